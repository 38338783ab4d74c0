package postoffice;

/*
 * MenuActionMessage.java
 *
 * Sets the one-click cell action of the FieldApplet; null turns it off.
 */

public class MenuActionMessage extends HoneycombAppletMessage {
    public final static int MESSAGE_TYPE = 0x01000001;
    
    public String action;
    
    public MenuActionMessage(String action) {
	super();
	this.setMessageCode(MESSAGE_TYPE);
	this.action = action;
    }
}
