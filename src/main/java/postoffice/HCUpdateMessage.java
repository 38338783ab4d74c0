/*
 * Notifies subscribers of updated data with visible and total counts, plus an apply-state flag
 * that starts at 0 and is set afterward by the caller.
 */
package postoffice;

import unnamed.HCDataInterface;

public class HCUpdateMessage extends NotifyMessage {
    public final static int SUB_TYPE = 0x0400;
    public final static int APPLY_INITIAL_STATE = 0x00000001;
    public final static int APPLY_GENERAL_STATE = 0x00000002;
    
    public int visible;
    public int total;
    private int applyStateFlag;
    
    public HCUpdateMessage(HCDataInterface hcdi, int visible, int total) {
	// The code becomes 0x04000000 | 0x0400 = 0x04000400, so a mask holding either bit receives it.
	super(null, SUB_TYPE, hcdi);
	this.visible = visible;
	this.total = total;
	this.applyStateFlag=0;
    }
    
    public void setApplyStateFlag(final int aStateFlag) {
	applyStateFlag = aStateFlag;
    }
    
    public int getApplyStateFlag() {
	return applyStateFlag;
    }
    
}
