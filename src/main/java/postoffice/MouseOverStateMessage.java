package postoffice;

/*
 * MouseOverStateMessage.java
 *
 * Switches the FieldApplet between mouse-over (true) and on-click (false) mode.
 */

public class MouseOverStateMessage extends HoneycombAppletMessage {
    public final static int MESSAGE_TYPE = 0x01000002;
    
    public boolean state;
    
    public MouseOverStateMessage(boolean state) {
	super();
	this.setMessageCode(MESSAGE_TYPE);
	this.state = state;
    }
}
