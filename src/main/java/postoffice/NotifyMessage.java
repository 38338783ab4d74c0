package postoffice;

import unnamed.HCDataInterface;

/*
 * NotifyMessage.java
 *
 * Notification to all Subscribing SAE's that we have new data
 * filled in.
 */

public class NotifyMessage extends HoneycombAppletMessage {
    public final static int MESSAGE_TYPE = 0x04000000;
    public final static int SUB_TYPE_GROUP_PREVIEW	= 0x0010; // preview new groupings
    public final static int SUB_TYPE_DYNAMIC_DATA_UPDATED = 0x0001; // DynamicData updated
    public final static int SUB_TYPE_ENUMS_UPDATED         = 0x0002; // Enums updated
    
    public HCDataInterface hcdi;
    
    public NotifyMessage(String dcid, int messageCode, HCDataInterface hcdi) {
	super();
	// The sub-type is ORed onto MESSAGE_TYPE. Example: SUB_TYPE_ENUMS_UPDATED gives 0x04000002.
	this.setMessageCode(MESSAGE_TYPE | messageCode);
	this.hcdi = hcdi;
    }
}
