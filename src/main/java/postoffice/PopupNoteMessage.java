package postoffice;

/*
 * PopupNoteMessage.java
 *
 * One popup note: the filter (null removes the note) and the note text in item,
 * identified by id plus the applet ID and SAE name.
 */

public class PopupNoteMessage extends FilterMessage {
    public final static int MESSAGE_TYPE = 0x80000000;
    
    public int id;
    
    public PopupNoteMessage(int id, Object filterObject, String item, String ID, String name) {
	super(filterObject, null, item, ID, name);
	// Replaces the FilterMessage code set by the superclass.
	this.setMessageCode(MESSAGE_TYPE);
	this.id = id;
    }
}
