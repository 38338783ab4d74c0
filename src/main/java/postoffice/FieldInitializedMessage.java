package postoffice;

import unnamed.HCDataInterface;

/*
 * This should only be sent once when the FIeldApplet is first created.
 * It is used to send the complete DataInterface to the subscribing
 * Applets. 
 */
public class FieldInitializedMessage extends HoneycombAppletMessage {
    /**
     * Subscribers need this bit in their mask to receive the data interface.
     */
    public final static int MESSAGE_TYPE = 0x00800000;
    
    private HCDataInterface hcdi;
    
    /**
     * The message only carries the reference it is given.
     */
    public FieldInitializedMessage(HCDataInterface hcdi) {
	super(MESSAGE_TYPE);
	this.hcdi = hcdi;
    }
    
    public HCDataInterface getHCDataInterface() {
	return hcdi;
    }

}
