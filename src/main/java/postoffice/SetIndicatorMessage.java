package postoffice;

import java.awt.Image;

/*
 * SetIndicatorMessage.java
 *
 * A FilterMessage whose matching cells are marked with an indicator image
 * instead of being filtered out.
 */

public class SetIndicatorMessage extends FilterMessage {
    public final static int MESSAGE_TYPE = 0x20000000;
    
    public Image image;
    public int location;		// 1-5: top left, top right, center, bottom left, bottom right
    
    public SetIndicatorMessage(Object filterObject, String group, String item, Image image,
			       int location, String ID, String name) {
	super(filterObject, group, item, ID, name);
	// Replaces the FilterMessage code set by the superclass.
	this.setMessageCode(MESSAGE_TYPE);
	this.image = image;
	this.location = location;
    }
}
