package postoffice;

/*
 * HCStateMessage.java
 *
 * Sent by the FieldApplet before (0) and after (1) it builds the tree.
 */

public class HCStateMessage extends HoneycombAppletMessage {
    // the notify bit 0x04000000 with the state-change bit 0x0008
    public final static int MESSAGE_TYPE = 0x04000008;
    
    public int whatState;
    
    public HCStateMessage(int whatState) {
	super();
	this.setMessageCode(MESSAGE_TYPE);
	this.whatState = whatState;
    }
}
