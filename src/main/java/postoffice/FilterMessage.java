/*
 * Carries a filter object with its group and item; the constructor also records the sender's
 * applet ID, and the name argument goes into the inherited SAEname.
 */
package postoffice;

public class FilterMessage extends HoneycombAppletMessage {
    public final static int MESSAGE_TYPE = 0x10000000;
    
    public Object filterObject;
    public String group;
    public String item;
    public String name;
    
    public FilterMessage(Object filterObject, String group, String item, String ID, String name) {
	this.filterObject = filterObject;
	this.group = group;
	this.item = item;
	this.setMessageCode(MESSAGE_TYPE);
	this.appletID = ID;
	this.SAEname = name;
    }


}
