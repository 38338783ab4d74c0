package postoffice;

/*
 * BlackboardMessage.java
 *
 * Key/value rows ({key, value}) to put on the FieldApplet blackboard.
 */

public class BlackboardMessage extends HoneycombAppletMessage {
    public final static int MESSAGE_TYPE = 0x02000000;
    
    public Object[][] data;
    
    public BlackboardMessage(Object[][] data) {
	super();
	this.setMessageCode(MESSAGE_TYPE);
	this.data = data;
    }
}
