package unnamed;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.NotifyMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

public class SAE_FilterIndicator extends SupportAppletElement {
	int messageType;
	int subscriptionMask = 67108866;
	int controlType;
	SupportApplet supportApplet;
	HCDataInterface hcDataInterface;
	Component control;
	Checkbox checkbox;
	FastHashtable filterTable; // filter specifications keyed by displayed name
	
	FastVector names = new FastVector(15,10);	// control item names and lookup table keys
	FastVector values = new FastVector(15,10);
	FastVector images = new FastVector(15,10);
	String dataName; // attribute name associate with control
	Color color;
	String groupName;
	String filterGroup;
	String filterAttribute;
	boolean isIndicator;
	boolean initialState = true;
	boolean multiSelect = false;
	boolean autoEnum = false;
	int indicatorLocation;
	
	Rectangle bounds;		// control bounds rectangle
	Rectangle labelBounds;	// checkbox label location, if label is stored separately
	Rectangle hitBounds;	// extra alloted location, if more room than default is needed
	Rectangle imageBounds;	// location to display control item image
	String lastText = ""; // contents of the last TextField modified

	String textFieldName = "";

	public static final int FILTER_STATIC = 1;
	public static final int FILTER_COMBO = 2;
	public static final int FILTER_TEXT = 3;
	public static final int FILTER_LIST = 4;
	public static final int FILTER_ADVCOMBO = 5;

//************************************************
	protected SAE_FilterIndicator() { }		// disable this

	public SAE_FilterIndicator(SupportApplet applet, MediaTracker tracker, String element, String spec, boolean isIndicator) {
		if (applet == null || spec == null)
			return;
		hcDataInterface = applet.getHCDataInterface();
		SAEid = SupportAppletElement.getSAEid();
		this.paramName = element;
		supportApplet = applet;
		this.isIndicator = isIndicator;

		String retval;
		// On a parse error the element is still created, but without a control or checkbox.
		if ((retval = parseSpec(applet, tracker, spec)) != null) {
			System.err.println("ERROR: SupportApplet: " + element + ": " + retval);
			return;
			}
		// create the control for the control type
		if (controlType == FILTER_COMBO)
			control = SupportAppletElement.addComboControl(applet, names, dataName, bounds, autoEnum);
		else if (controlType == FILTER_ADVCOMBO)
			control = SupportAppletElement.addAdvComboControl(applet, names, dataName, bounds, autoEnum);
		else if (controlType == FILTER_LIST)
			control = SupportAppletElement.addListControl(applet, names, dataName, bounds, multiSelect);
		else if (controlType == FILTER_TEXT) 
			control = SupportAppletElement.addTextFieldControl(applet, textFieldName, bounds);
		else if (controlType == FILTER_STATIC) {
			control = new Label();
			control.setBounds(bounds.x,bounds.y,0,0);
			}
		// create a CheckboxGroup that is valid within the applet 
		CheckboxGroup cbg = null;
		if (groupName != null) {
			// Elements whose labels share a group suffix share one CheckboxGroup through the
			// applet's lookup table, so only one of them can be checked.
			if ((cbg = (CheckboxGroup)applet.lookupTable.get(groupName)) == null) {
				cbg = new CheckboxGroup();
				applet.lookupTable.put(groupName, cbg);
				}
			}
		// if there is no separate labelBounds we'll let addCheckControl figure out a good place to put the label
		checkbox = SupportAppletElement.addCheckControl(applet, color, initialState, 
				labelBounds == null ? bounds : labelBounds,
				labelBounds == null ? control : null, cbg);
		// post the initial state unless the choices are filled in later by auto enumeration
		if (!autoEnum && checkbox.getState()) action(applet, checkbox, null);
	}

	public FastHashtable getState() {
		FastHashtable h = new FastHashtable(7);
		h.put("param",paramName.toLowerCase());
		h.put("checkstate", checkbox != null && checkbox.getState() ? "true" : "false");
		switch (controlType) {
		case FILTER_COMBO: 		h.put("value", ((Choice)control).getSelectedItem()); break;
		case FILTER_ADVCOMBO: 	h.put("value", ((AdvChoice)control).getSelectedItem()); break;
		case FILTER_LIST: 
			if (((List)control).isMultipleMode())
				h.put("value", ((List)control).getSelectedItems());
			else 
				h.put("value", ((List)control).getSelectedItem());	
			break;
		case FILTER_TEXT: 		h.put("value", ((TextField)control).getText().trim()); break;
			}
		return h;
	}

	public String setState(FastHashtable h) {
		String n = (String)h.get("param");
		String msg = null;
		// A param that doesn't match returns "Not Found" so the caller can try other elements.
		// Generated param names are lowercase, so they survive the lowercasing in getState.
		if (!paramName.equals(n))
			return "Not Found";
		try {
			String state = (String)h.get("checkstate");
			checkbox.setState(state.equals("true"));
			Object val = h.get("value");
			switch (controlType) {
			case FILTER_STATIC: // never contains data  
				break;
			case FILTER_COMBO: 		// value is a single string
				((Choice)control).select((String)val);
				// select leaves the choice unchanged for an unknown item, so the read-back detects
				// a missing value.
				if (!((String)val).equals(((Choice)control).getSelectedItem()))
					throw new Exception();
				break;
			case FILTER_ADVCOMBO: 		// value is a single string
				((AdvChoice)control).select((String)val);
				if (!((String)val).equals(((AdvChoice)control).getSelectedItem()))
					throw new Exception();
				break;
			case FILTER_LIST: 		// value can be a single string or an array of strings
				SupportAppletElement.deselectAll((List)control);
				if (val != null) { // null means deselect all list items
					String[] sArray;
					if (val instanceof String) {
						sArray = new String[1];
						sArray[0] = (String)val;
						}
					else 
						sArray = (String[])val;
					int count = ((List)control).getItemCount();
					// select just the things we're supposed to select
					for (int i = 0; i < sArray.length; i++) { 
						for (int ii = 0; ii < count; ii++) {
							if (((List)control).getItem(ii).equals(sArray[i])) {
								((List)control).select(ii);
								break;
								} } }
					// if the selected count differs, something is missing
					if (((List)control).getSelectedIndexes().length != sArray.length) {
						msg = "couldn't find all items";
						throw new Exception();
						}
					}
				break;
			case FILTER_TEXT: 		((TextField)control).setText((String)val);	break;
				}
			action(supportApplet, checkbox, null);
			return null;
		} catch (Exception x) {
			String err = "Unable to set state for ";
			if (isIndicator) err += "indicator '";
				else err += "filter '";
			if (label == null) err += n;
				else err += label;
			err += "'";
			if (msg != null) err += ": " + msg;
			return err;
			}
	}

	public static SupportAppletElement[] generateControls(SupportApplet applet, Object oversions, MediaTracker tracker) {
		FastVector controlVector = new FastVector(5,5);
		String paramSpec;
		Object dummy = null;
		int i = 1;
		int[] versions = (int[])oversions;
		// generate all indicator controls
		while ((paramSpec = FieldApplet.parseVersion(versions, 4.0, "indicator"+i, null, applet)) != null) {
			controlVector.addElement(new SAE_FilterIndicator(applet, tracker, "indicator"+i, paramSpec, true));
			i++;
			}
		i = 1;
		// generate all filter controls
		while ((paramSpec = FieldApplet.parseVersion(versions, 4.0, "filter"+i, null, applet)) != null) {
			controlVector.addElement(new SAE_FilterIndicator(applet, tracker, "filter"+i, paramSpec, false));
			i++;
			}
		SupportAppletElement[] con = new SupportAppletElement[0];
		// consolidate the controls into an array and return them
		if (controlVector.size() > 0) {
			con = new SupportAppletElement[controlVector.size()];
			controlVector.copyInto(con);
			}
		return con;
	}

	// was the message listened for?
	public boolean subscribesTo(int messageMask) {
		// This requires every bit of subscriptionMask to be set, and only auto-enum elements
		// subscribe.
		if (autoEnum && (messageMask & subscriptionMask) == subscriptionMask)
			return true;
		else return false;
	}

	// What is the subscribeMask set for this object?
	public int getSubscriptions() {
		return subscriptionMask;
	}

	// A listener function, to receive messages posted to the PostOffice. Only used with auto enums
	public boolean receivePOmessage(HoneycombAppletMessage m) throws Exception {
		if (m instanceof NotifyMessage) {
			HCDataInterface hcDataInterface = ((NotifyMessage)m).hcdi;
			ValueSpec vs = (ValueSpec)filterTable.get("AUTO_ENUM_LIST");
			DataTypeInterface dti = hcDataInterface.getDataType(vs.name);  
			String[] sv = dti.getEnumerations();
			if (sv == null) {
				System.err.println("ERROR: "+vs.name+" is not an enumeration");
				return false;
				}
			// The first notification fills an empty list, selects dataName and posts the initial
			// state that the constructor skipped for auto-enum. Later notifications only refresh
			// the items.
			boolean doInit = autoEnum && names.size() == 0;
			names.removeAllElements();
			for (int i = 0; i < sv.length; i++)
				names.addElement(sv[i]);
			if (doInit) { 
				updateListValues(supportApplet, control, names, dataName, multiSelect);
				action(supportApplet, checkbox, null); 
				}
			else 
				updateListValues(supportApplet, control, names, null, multiSelect);
			}
		// The message is never consumed.
		return false;
	}

// Start of call-back functions *******************************************************


	// is the x,y point within the hit bounds of this SupportAppletElement?
	public boolean mouseIn(int x, int y) {
		if (hitBounds != null && hitBounds.inside(x, y))
			return true;
		return false;
	}

	public boolean usesControl(Object c) {
		if (c != null && (c == control || c == checkbox))
			return true;
		return false;
	}

	public FastVector getNames() {
		return names;
	}

	// return control for primary control
	public Component getPrimaryControl() {
		return control;
	}

	// some kind of key activity - we use this for Textfield controls only
	public void keyUp(SupportApplet applet, Object control, int keyCode) {
		if (control != this.control) return;
		if (controlType == FILTER_TEXT) {
			// While unchecked, Backspace is ignored. Comparing against lastText keeps keys that
			// don't change the text from reposting.
			if (checkbox.getState() || keyCode != KeyEvent.VK_BACK_SPACE) {
				String currentText = ((TextField)control).getText().trim();
				// if the textfield contents are not the same as last time
				if (!(currentText).equals(lastText)) {
					BasicFilter[] bfo = null;
					if (currentText.length() > 0) {
						bfo = getFilterObject();
						}
					// if there is text, then select this control and perform the action for it
					checkbox.setState(currentText.length() > 0);
					postMessage(bfo, (String)null);
					lastText = currentText;	// catch up
					} 
				}
			}
	}

	// a mouse click on the element toggles the checkbox
	public void mouseUp(SupportApplet applet, int x, int y) {
		checkbox.setState(!checkbox.getState());
		action(applet, checkbox, null);
	}
		
	// some kind of mouse activity - this is done through action for TextField controls
	public void action(SupportApplet applet, Object control, Object arg) {
		// Picking the deselect-all entry in a multi-select list clears both the list and the
		// checkbox.
		if (control == this.control && control instanceof List && multiSelect && applet.deselectAllText.equals(arg)) {
			// someone selected the deselectAll text for a Control, which deselects all items
			checkbox.setState(false);
			SupportAppletElement.deselectAll((List)this.control);
			postMessage(null, (String)null); 
			}
		else if (control == this.control) { // the selected control
			checkbox.setState(true); // select the checkbox
			postMessage(getFilterObject(), (String)arg);
			}
		else if (control == checkbox) { // the checkbox itself
			BasicFilter[] bfo = null;
			if (checkbox.getState()) bfo = getFilterObject();
			postMessage(bfo, (String)null); 
			}
	}

	// if we are showing an item image, paint it
	public void paint(Graphics g) {
		super.paint(g);
		if (imageBounds == null) 
			return;
		Image img = null;
		if (control instanceof Choice && !autoEnum)
			img = getImage(((Choice)control).getSelectedItem());
		else if (control instanceof AdvChoice && !autoEnum)
			img = getImage(((AdvChoice)control).getSelectedItem());
		else if (images.size() > 0)
			img = (Image)images.elementAt(0);
		if (img != null) {
			paintItemImage(g, imageBounds, img);
			// The image size is stored so that the next paintItemImage clears exactly the area the
			// last image covered.
			imageBounds.width = img.getWidth(null);
			imageBounds.height = img.getHeight(null);
			}
	}

// Start of utility functions *******************************************************

	protected void postMessage(BasicFilter[] bfo, String cmd) {
		HoneycombAppletMessage msg = null;
		// parseSpec sets 536870912 for indicators and 268435456 for filters. Any other value posts
		// nothing.
		if (messageType == SetIndicatorMessage.MESSAGE_TYPE)
			{
			msg = indicatorMessage(bfo, cmd);
			if (imageBounds != null) // need to repaint the image of the indicator
				supportApplet.repaint();
			}
		else if (messageType == FilterMessage.MESSAGE_TYPE)
			msg = new FilterMessage(bfo, filterGroup, filterAttribute, supportApplet.getID(), paramName);
		if (msg != null)  {
			msg.SAEid = SAEid;
			PostOffice.post(msg, supportApplet.getGroup());
			}
	}

	protected void paintItemImage(Graphics g, Rectangle r, Image img) {
		// The clipped copy limits the background redraw to r. Drawing the background at 0,0 keeps
		// it aligned with the full applet background.
		Graphics g2 = g.create();
		g2.clipRect(r.x, r.y, r.width, r.height);
		if (backgroundImage != null)
			g2.drawImage(backgroundImage,0,0,null);
		else
			g2.clearRect(r.x, r.y, r.width, r.height);
		g2.dispose();
		// draw the image
		g.drawImage(img, r.x, r.y, null);
	}

	protected Image getImage(String key) {
		if (images.size() > 0) {
			String name;
			for (int i = 0; i < names.size(); i++) {
				name = (String)names.elementAt(i);
				if (name.equals(key))
					return (Image)images.elementAt(i);
				}
			return null;
			}
		else return null;
	}

	protected int getIndicatorLocation(String s) {
		if (s.equalsIgnoreCase("TL")) return 1;
		if (s.equalsIgnoreCase("TR")) return 2;
		if (s.equalsIgnoreCase("CT")) return 3;
		if (s.equalsIgnoreCase("BL")) return 4;
		if (s.equalsIgnoreCase("BR")) return 5;
		// Location codes 1 to 5 follow the order TL, TR, CT, BL, BR. Any other text maps to TR.
		return 2;  // default to TR
	}

	protected BasicFilter[] getFilterObject() {
		if (messageType != FilterMessage.MESSAGE_TYPE && messageType != SetIndicatorMessage.MESSAGE_TYPE)
			return null;
		String controlName = null;	// single current item or null
		String[] cnList = null; 	// current items are a String[] or null
		// STATIC and TEXT have a single filter spec standing for every state of the control.
		if (controlType == FILTER_STATIC || controlType == FILTER_TEXT) 
			controlName = (String)names.elementAt(0);	// there is only one static name representing all control states
		else if (controlType == FILTER_COMBO)
			controlName = ((Choice)control).getSelectedItem();
		else if (controlType == FILTER_ADVCOMBO)
			controlName = ((AdvChoice)control).getSelectedItem();
		else if (controlType == FILTER_LIST) {
			// getSelectedItem returns null unless exactly one item is selected, so multiple
			// selections go through getSelectedItems. With none selected the array is empty, the
			// checkbox is cleared and null is returned.
			controlName = ((List)control).getSelectedItem();
			if (controlName == null)
				cnList = ((List)control).getSelectedItems();
			}
		BasicFilter[] bfo = null;
		if (cnList != null && cnList.length > 0) {
			checkbox.enable();
			bfo = new BasicFilter[cnList.length];
			for (int i = 0; i < cnList.length; i++) 
				bfo[i] = getFilter(cnList[i]);
			}
		else if (controlName != null) {
			checkbox.enable();
			bfo = new BasicFilter[1];
			bfo[0] = getFilter(controlName);
			}
		else 
			checkbox.setState(false);
		return bfo;
	}

	// returns null if there is no filter for the itemName or the filter is a no-op
	protected BasicFilter getFilter(String itemName) {
		ValueSpec fv;
		if (autoEnum)
			fv = (ValueSpec)filterTable.get("AUTO_ENUM_LIST");
		else 
			fv = (ValueSpec)filterTable.get(itemName);
		if (fv == null)
			return null;	// no error if no enum list matches
		if (fv.name == null) // null data name means no filter, such as "all stuff" or reset filter
			return null;
		String[] attName = new String[1];
		attName[0] = fv.name;
		try { 
			// The codes are those set in parseFilterSpec. Any exception from a malformed spec is
			// logged and yields null, meaning no filter.
			switch (fv.shortIndex) {
			case 1: 	// "LT" compare, or "GTE" with negation
			case 2: 	// "LTE" compare, or "GT" with negation
			case 6: 	// BITTEST
				return new BasicFilter(fv.enabled, fv.shortIndex, 
					attName, fv.values[0], null);
			case 0:
				// For auto-enum the choice text itself is the constraint. Otherwise a null first
				// value means the label is the constraint.
				if (autoEnum) 			// for autoEnum the item name is the constraint
					return new BasicFilter(fv.enabled, fv.shortIndex, 
						attName, itemName, null);
				else if (fv.values[0] == null) // if first filter value is null then constraints are labels 
					return new BasicFilter(fv.enabled, fv.shortIndex, 
						attName, fv.labels[0], null); // for single string set constraint
				else 									// then constraints are values
					return new BasicFilter(fv.enabled, fv.shortIndex, 
						attName, fv.values[0], null);
			case 5:
				return new BasicFilter(fv.enabled, fv.shortIndex, attName, fv.values, fv.labels);
			case 4: 	// value must be true - no second arg so false follows
				return new BasicFilter(fv.enabled, fv.shortIndex, attName, null, null);
			case 7: // string containment	
				String val;
				if (controlType == FILTER_TEXT)
					val = ((TextField)control).getText().trim();
				else // otherwise the attribute name is the search text
					val = fv.name;
				if (val.length() == 0) 
					return null; // non-selection - filter no-op
				SearchTree tr = null;
				try {
					tr = SearchTree.parse(val.toLowerCase());
				} catch(Exception x) { return null; }
				// HASTEXT searches the attributes listed in labels, matching the lowercased text
				// against a parsed search tree. Text that fails to parse posts no filter.
				return new BasicFilter(fv.enabled, fv.shortIndex, fv.labels, tr, null);
			case 9: // range (item1, item2]
			case 10: // range [item1, item2)
			case 11: // range [item1, item2]
				// A range needs both endpoints. With fewer values the item is a no-op.
				if (fv.values.length < 2)
					return null;
				return new BasicFilter(fv.enabled, fv.shortIndex, attName, 
					fv.values[0], fv.values[1]);
			case 8: // range for open interval (item1, item2)
				if (fv.values.length < 2)
					return null;
				return new BasicFilter(fv.enabled, fv.shortIndex, attName, 
					fv.values[0], fv.values[1]);
			case 12: // test for the absence of a name and associated data
				return new BasicFilter(fv.enabled, fv.shortIndex, attName, null, null);
				}
		} catch(Exception x) { 
			System.err.println("ERROR: in SAE_FilterIndicator: bad filter def for: " + itemName);
			}
		return null;
	}

	protected SetIndicatorMessage indicatorMessage(BasicFilter[] bfo, String itemName) {
		if (messageType != SetIndicatorMessage.MESSAGE_TYPE)
			return null;
		Image img;
		// TEXT and control-less indicators always show the first image, as do auto-enum ones,
		// which load a single image.
		if (control == null || control instanceof TextField) 
			img = (Image)images.elementAt(0); // for textfield and simple digital indicator
		else {
			// With no item given, a List falls back to the first name, because only choices are
			// asked for their selection.
			if (itemName == null) {
				if (control instanceof Choice)
					itemName = ((Choice)control).getSelectedItem();
				else if (control instanceof AdvChoice)
					itemName = ((AdvChoice)control).getSelectedItem();
				else
					itemName = (String)names.elementAt(0);
				}
			if (autoEnum)
				img = (Image)images.elementAt(0);
			else
				img = getImage(itemName);
			}
		// an unchecked indicator posts no filters
		if (!checkbox.getState())
			bfo = null;
		return new SetIndicatorMessage(bfo, filterGroup, filterAttribute,
			img, indicatorLocation, supportApplet.getID(), paramName);
	}

	// parse the value from the specification, and update instance variables 
	protected String parseSpec(SupportApplet applet, MediaTracker tracker, String spec) {
		if (spec == null)
			return "no definition";
		int index = 0;
		String[] spa = SupportAppletElement.parseTokens(spec, "|");
		if (spa.length < 9)
			return "missing part of definition";
		// get the label|type|size|imageLabel|initialState|color|{location}|filterGroup|dataName|filterList
		// fields from the spec
		String label = spa[index++].trim();		// label and lookup key
		String type = spa[index++].trim().toUpperCase();
		if (type.equals("STATIC")) controlType = FILTER_STATIC; // non-interactive item
		else if (type.equals("COMBO")) controlType = FILTER_COMBO;
		else if (type.equals("ADVCOMBO")) controlType = FILTER_ADVCOMBO;
		else if (type.equals("TEXT")) controlType = FILTER_TEXT;
		else if (type.startsWith("LIST")) {
			controlType = FILTER_LIST;
			if (type.indexOf("MULTI") != -1) multiSelect = true;
			}
		else return "unknown type";

		// the LIST type can accept "multi" in it's name, and if it contains the string "MULTI", then allow multiselect
		String size = spa[index++].trim();	// required size spec
		String label2 = spa[index++];	// label for image - may be empty
		initialState = spa[index++].trim().equalsIgnoreCase("T");
							
		color = SupportAppletElement.parseColor(spa[index++].trim());
		if (isIndicator) {
			// Indicators need exactly 10 fields because of the extra location field. Filters need
			// at least 9, and any fields past the ninth are ignored.
			if (spa.length != 10) 
				return "missing part of definition";
			indicatorLocation = getIndicatorLocation(spa[index++].trim());
			}
		filterGroup = spa[index++].trim();
		// The group may be "group.attribute" or a bare group. "g.a" gives group g and attribute a,
		// while "g" gives group g with a null attribute. ".a", "g." and an empty string are
		// rejected.
		int dot = filterGroup.indexOf('.');
		if (dot != 0 && dot + 1 < filterGroup.length()) {
			if (dot > 0) {
				filterAttribute = filterGroup.substring(dot + 1);
				filterGroup = filterGroup.substring(0, dot);
				}
			}
		else
			return "bad filtergroup: " + filterGroup;
		dataName = spa[index++].trim();	// value of one of the enums that this control displays as choices

		if (isIndicator) {
			String err;
			// The auto-enum form is tried first on the same field, and parseFilterList runs only
			// if that fails. Filters pass a null applet to setupAutoEnums, so no image is loaded
			// for them.
			if ((autoEnum = setupAutoEnums(spa[index], applet, tracker)) ||
					(err = parseFilterList(spa[index++], applet, tracker)) == null)
				{ }
			else {
				return "error in filter list: " + err; 
				}
			}
		else {
			String err;
			if ((autoEnum = setupAutoEnums(spa[index], null, null))||
					(err = parseFilterList(spa[index++], applet, null)) == null)
				{ }
			else {
				return "error in filter list: " + err; 
				}
			}
		int gp;
		// The text after the first dot of the label names a shared radio group, so "Ready.g1"
		// joins group g1. A dot in the first or last position gives no group.
		groupName = ((gp = label.indexOf('.')) >= 1 && gp + 1 < label.length()) 
				? label.substring(gp + 1) 
				: null;
		Rectangle[] ra = SupportAppletElement.parseRectangles(size);
		if (ra.length == 0 || ra[0] == null) {
			return "bad size definition: " + size;
			}
		else {
			bounds = ra[0];
			// With two rectangles, TEXT, COMBO and ADVCOMBO take the first as the checkbox label
			// and the second as the control. LIST keeps its first size but moves to the second
			// position, leaving a zero-size label at the first. STATIC keeps the second as an
			// extra hit area for mouseIn.
			if (ra.length == 2) {  // we had optional checkbox location and size to be stored separately
				hitBounds = ra[1];
				if (hitBounds == null)
					return "bad size definition: " + size;
				if (controlType == FILTER_TEXT || controlType == FILTER_COMBO || controlType == FILTER_ADVCOMBO) {
					labelBounds = bounds;
					bounds = hitBounds;
					hitBounds = null;
					}
				else if (controlType == FILTER_LIST) {
					// we'll move the labelbounds out of the listbounds
					labelBounds = new Rectangle(bounds.x, bounds.y, 0, 0);
					bounds.x = hitBounds.x;
					bounds.y = hitBounds.y;
					hitBounds = null;	// it's not a user hit
					}
				}
			// An ADVCOMBO given zero height gets 100.
			if (controlType == FILTER_ADVCOMBO && bounds.height == 0)
				bounds.height = 100;
			}
		if (label2.length() > 0) {
			Rectangle r = parseLabel(label2);
			if (r != null)
				imageBounds = r;
			}
		if (isIndicator)
			messageType = SetIndicatorMessage.MESSAGE_TYPE;
		else 
			messageType = FilterMessage.MESSAGE_TYPE;
		return null;
	}

	// return true and set up the filter table entry if auto enumeration is successfully set up,
	// otherwise return false
	protected boolean setupAutoEnums(String a, Applet applet, MediaTracker mt) {
		if (a == null) 
			return false;
		// The expected form is "AUTO_ENUM_LIST,<attribute>[,<image>]". Indicators need the image
		// token, and if it is missing auto-enum is not used.
		if (a.trim().startsWith("AUTO_ENUM_LIST")) {
			String[] vspec = SupportAppletElement.parseTokens(a, ",", true);
			if (vspec.length < 2)
				return false;	// malformed enum description
			ValueSpec fv = new ValueSpec();
			fv.shortIndex = 0;
			// name will be looked up in the hc data interface
			fv.name = vspec[1];
			fv.values = null;
			fv.labels = null;
			if (applet != null && isIndicator)	{// autoenum indicators need an image spec
				try {
					if (vspec.length < 3)
						return false;
					loadImage(applet, mt, vspec[2], 2, images);
					}
					catch (Exception mx) { images.addElement(null); }
				}
			if (filterTable == null) filterTable = new FastHashtable(1);
			filterTable.put("AUTO_ENUM_LIST", fv);
			return true;
			}
		else
			return false;
		}
	
	// parse a ';' separated list of filter specs
	protected String parseFilterList(String a, Applet applet, MediaTracker mt) {
		if (a == null) return "no filters";
		FastStringTokenizer filterTokens = new FastStringTokenizer(a, ";");
		String s;
		boolean b;
		boolean parsed = false;
		boolean first = true;
		Object dummy = null;
		// for a TEXT filter, the first filter spec must be a HASTEXT filter
		while (filterTokens.hasMoreTokens()) {
			s = filterTokens.nextToken();
			try {
				b = parseFilterSpec(s, applet, mt);
				if (!b) return "can't parse: " + s;
				}
			catch (Exception x) { 
				x.printStackTrace();
				return "Can't parse filter spec: " + s; 
				}
			if (first && controlType == FILTER_TEXT) {
				// For TEXT, the first spec parsed (names[0]) must be HASTEXT, since
				// getFilterObject always uses names[0] for a TEXT control.
				ValueSpec fv = (ValueSpec)filterTable.get((String)names.elementAt(0));
				if (fv.shortIndex != 7)
					return "bad definition for TEXT filter";
				}
			parsed = true;
			first = false;
			}
		if (!parsed) return "no filters parsable in: " + a;
		return null;
	}

	// parse a tuple of "name", "type", "initialState", "dataAttributeName", {"image"}, values...
	protected boolean parseFilterSpec(String a, Applet applet, MediaTracker mt) throws Exception {
		String[] vspec = SupportAppletElement.parseTokens(a, ",");
		if (vspec.length < 4)
			return false;	// malformed description
		int index = 0;
		ValueSpec fv = new ValueSpec();
		String name = vspec[index++].trim();
		String type = vspec[index++].trim();

		// initial enabled state of the filter
		fv.enabled = vspec[index++].trim().equalsIgnoreCase("T");

		String attribute = vspec[index++].trim();
		// if the attribute needs to be parsed to set up date-values for the filter,
		// then we get the attribute type here
		String dateFormatString = null;
		int attrType = -1;
		DateFormat dateFormat = null;
		if (	   hcDataInterface != null
				&&!attribute.equalsIgnoreCase("NULLFILTER")
				&&!attribute.equalsIgnoreCase("NOTUSED"))
				{
			DataTypeInterface dataType = hcDataInterface.getDataType(attribute);
			if (dataType != null)
			{
				attrType = dataType.getType();
				// filter vals for date fields must be set up using a date format string given as
				// an applet parameter, followed by the attribute name
				if (attrType == 1) // it's a date field
				{
					dateFormatString = applet.getParameter("filter.dateformat." + attribute);
					if (dateFormatString == null || dateFormatString.trim().length() <= 0)
					{
						throw new Exception("Filter spec for \"" + name + 
									"\": No date format provided, can't parse spec values");
					}
					try
					{
						dateFormat = new SimpleDateFormat(dateFormatString);
					}
					catch (Exception e)
					{
						throw new Exception("Error in filter definition for " + name +
											": Invalid date format string \"" + dateFormatString +
											"\" for attribute \"" + attribute + "\"");
					}
				}
			}
		}
		// valuesIndex counts the value slots after the fixed fields. Indicators have name, type,
		// enabled, attribute and image; filters have no image. For example,
		// "Ready,EQ,T,status,r.gif,1,2" has 7 tokens, which gives an indicator 2 values.
		int valuesIndex = vspec.length;
		String v;
		if (applet != null && isIndicator)	{// if we are supposed to load an image, we should have five slots for each value
			try {
				// if we're loading images, then valuesIndex marks where the image spec is
				valuesIndex -= 5;
				if (vspec.length < 5)
					return false;		// not enough values
				v = vspec[index++].trim();
				loadImage(applet, mt, v, 2, images);
				}
				catch (Exception mx) { images.addElement(null); }
			}
		// otherwise the arguments should have four slots
		else valuesIndex -= 4;
		
		// GT and GTE are stored as the opposite compare with the enabled flag inverted, and NEQ as
		// EQ inverted, so enabled acts as a negation flag for the compare. GT becomes LTE negated,
		// GTE becomes LT negated.
		if (type.equalsIgnoreCase("LT")) fv.shortIndex = 1;
		else if (type.equalsIgnoreCase("LTE")) fv.shortIndex = 2;
		else if (type.equalsIgnoreCase("GT")) {	fv.shortIndex = 2; fv.enabled = !fv.enabled; }
		else if (type.equalsIgnoreCase("GTE")) { 	fv.shortIndex = 1; fv.enabled = !fv.enabled; }
		else if (type.equalsIgnoreCase("EQ")) fv.shortIndex = 0;
		else if (type.equalsIgnoreCase("NEQ")) {	fv.shortIndex = 0; fv.enabled = !fv.enabled; }
		else if (type.equals("()")) fv.shortIndex = 8;
		else if (type.equals("(]")) fv.shortIndex = 9;
		else if (type.equals("[)")) fv.shortIndex = 10;
		else if (type.equals("[]")) fv.shortIndex = 11;
		else if (type.equalsIgnoreCase("SET")) 	fv.shortIndex = 5;
		else if (type.equalsIgnoreCase("BOOL")) 	fv.shortIndex = 4;
		else if (type.equalsIgnoreCase("BITTEST")) 	fv.shortIndex = 6;
		else if (type.equalsIgnoreCase("HASTEXT")) 	fv.shortIndex = 7;
		else if (type.equalsIgnoreCase("NO_VALUE")) 	fv.shortIndex = 12;
		else return false;
		
		// EQ, SET and HASTEXT keep the raw value strings as labels. They stay usable when a value
		// doesn't parse as a number or date, and HASTEXT uses them as its attribute names. HASTEXT
		// needs at least one label.
		if (fv.shortIndex == 7 || fv.shortIndex == 0 || fv.shortIndex == 5) {
			// keep the filter list as labels too, in case they can't be parsed into doubles
			if (valuesIndex <= 0 && fv.shortIndex == 7)
				return false;
			int base = index;
			fv.labels = new String[valuesIndex];
			int labelIndex = 0;
			for (index = base; index < vspec.length; ) 
				fv.labels[labelIndex++] = vspec[index++].trim();
			// Only specs of these three types set textFieldName, and a dataName of NODATA leaves
			// it unset.
			if (!dataName.equalsIgnoreCase("NODATA"))
				textFieldName = dataName;
			index = base;
			}
		// HASTEXT and NO_VALUE carry no numeric values. Date attributes are converted to Julian
		// dates with the format from the "filter.dateformat.<attribute>" parameter, and attribute
		// type 3 gets all-null values.
		if (fv.shortIndex != 7 && fv.shortIndex != 12) {
			if (valuesIndex > 0) {
				fv.values = new Double[valuesIndex];
				int valIndex = 0;
				Object dummy = null;
				while (index < vspec.length) {
					v = vspec[index++].trim();
					if (attrType == 1)
					{
						if (dateFormat != null)
						{
							try
							{
								Date d = dateFormat.parse(v);
								fv.values[valIndex++] = new Double(Statics.toJulianDate(d));
							}
							catch (ParseException e)
							{
								throw new Exception("Filter spec for \"" + name + "\"" +
									": Can't parse \"" + v + "\" as a date");
							}
						}
						else
						{
							throw new Exception("Filter spec for \"" + name + 
								"\": No date format provided, can't parse spec values");
						}
					}
					else if (attrType == 3)
					{
						fv.values[valIndex++] = null;
					}
					else
					{
						try {
							fv.values[valIndex++] = Double.valueOf(v); }
						catch (Exception x) {
							// An unparsable number becomes a null value for EQ and SET, which then
							// fall back to the label. Any other type rejects the whole spec.
							if (fv.shortIndex == 0 || fv.shortIndex == 5)
								fv.values[valIndex - 1] = null; // only list and single selection are OK
							else
								return false;
							}
					}
				}
				}
			else {	// no values
				fv.values = null;
				}
			}
		// NULLFILTER stores a null name, and getFilter then returns null for that item, so
		// choosing it posts no filter.
		fv.name = attribute.equalsIgnoreCase("NULLFILTER") ? null : attribute;
		if (filterTable == null) filterTable = new FastHashtable(11);
		// names and filterTable share this key, and the order of names fixes the order of the
		// choices and of the images.
		names.addElement(name); // the names we used (e.g. - "Ready") to create the filter menu (for lookup that filter description) 
		filterTable.put(name, fv);
		return true;
	}
}
