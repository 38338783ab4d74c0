package postoffice;

/*
 * ChangeCategoryMessage.java
 *
 * This is a message to change the grouping, sizing, contouring action of a particular group.
 * Classes interested in this must have these 4 bits set in the
 * message mask passed on subscribe/publish
 */


public class ChangeCategoryMessage extends HoneycombAppletMessage {
    // these constants are the bits to set in the MessageMask for this type of msg
    public final static int MESSAGE_TYPE = 0x40000000;
    /**
     * Change bits share the code with MESSAGE_TYPE, so any subscriber mask containing 0x40000000
     * matches every message of this class, whatever change bit is set.
     */
    public final static int CHANGE_GROUP = 0x0001;
    public final static int CHANGE_SIZE = 0x0002;
    public final static int CHANGE_COLOR = 0x0004;
    public final static int CHANGE_CELLTEXT = 0x0008;
    public final static int CHANGE_GROUP_COLOR = 0x0010;
    
    // contain the actual field, not the field display name
    public String groupName;
    public String sizeName;
    public String colorName;
    public String celltextName;
    public String color_pts;
    public boolean colorblind;
    public boolean enum_;
    public boolean override = false;
    
    /**
     * Field names given as null mean no change for that category.
     */
    public ChangeCategoryMessage(String groupName, String sizeName,
				 String colorName, String celltextName) {
	super();
	this.groupName = groupName;
	this.sizeName = sizeName;
	this.colorName = colorName;
	this.celltextName = celltextName;  
	// set message type first
	this.messageCode = MESSAGE_TYPE;
	// add type of update
	int type = MESSAGE_TYPE;
	// Only one change bit is set, with priority group, size, color, celltext. With all four null
	// it still gets CHANGE_CELLTEXT. Example: null group with a size name gives 0x40000002.
	if (this.groupName != null) {
	    type = type | CHANGE_GROUP;
	} 
	else if (this.sizeName != null) {
	    type = type | CHANGE_SIZE;
	} 
	else if (this.colorName != null) {
	    type = type | CHANGE_COLOR;
	} 
	else type = type | CHANGE_CELLTEXT;
	// Replaces the bare MESSAGE_TYPE code assigned just above.
	setMessageCode(type);
    }
    
}
