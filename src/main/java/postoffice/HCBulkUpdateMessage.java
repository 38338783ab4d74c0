package postoffice;

import unnamed.HCDataInterface;

// create a derivative of HCUpdate... that will have it's own subscribers
public class HCBulkUpdateMessage extends HCUpdateMessage {
    public final static int SUB_TYPE_BULK_UPDATED = 0x0200;
    public HCBulkUpdateMessage(HCDataInterface hcdi, 
			       int visible, 
			       int total) {
	super(hcdi, visible, total);
	// Replaces the code set by the superclass: 0x04000000 | 0x0200 = 0x04000200, dropping the
	// 0x0400 update bit.
	setMessageCode(MESSAGE_TYPE | SUB_TYPE_BULK_UPDATED); // set subcode
    }
}
