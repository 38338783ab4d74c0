/*
 * Builds a tracking message whose code is set only for the "REMOVE" operator.
 */
package postoffice;

/*
 * TrackingMessage.java
 *
 * Message carrying a tracking operation; only "REMOVE" is supported.
 */

public class TrackingMessage extends HoneycombAppletMessage {
    public final static int REMOVE_OP_VAL = 0x90000000;
    public final static String REMOVE_OP = "REMOVE"; 
    
    public boolean b_all;
    
    public TrackingMessage(String operator, boolean b_all) { 
	super();
	this.b_all = b_all; 
	// Any other operator leaves the code at 0, so no subscriber mask can match it in dispatch.
	if (REMOVE_OP.equals(operator)) {
	    setMessageCode(REMOVE_OP_VAL);
	} else System.err.println("TrackingMessage:  Invalid operation");
    }
}
