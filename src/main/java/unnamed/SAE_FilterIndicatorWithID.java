/*
 * Builds one filter or indicator element of a support applet from a '|'-separated spec, then
 * creates its AWT control and an enabling checkbox, and posts a FilterMessage or
 * SetIndicatorMessage through PostOffice when the user changes it. The constructor runs parseSpec
 * first, which fills names, filterTable (label to ValueSpec) and, for indicators, images in
 * matching index order; every later method reads those. User events (action, keyUp, mouseUp) call
 * getFilterObject, which turns the selected labels into BasicFilter arrays through getFilter and
 * hands them to postMessage. getState and setState save and restore the checkbox and selection,
 * storing each option's description as option_id so a restore can match by id rather than by
 * label. Auto-enum elements get their labels later, from a NotifyMessage.
 */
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
import java.util.Enumeration;

import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.NotifyMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

/**
* Filter or indicator element like SAE_FilterIndicator, whose options
* may carry option ids that are saved and restored with its state.
*/

public class SAE_FilterIndicatorWithID extends SAE_FilterIndicator
{
  /**
   * Set at the end of parseSpec to the indicator or filter message type; getFilterObject,
   * postMessage and indicatorMessage branch on it, and while it stays 0 they build nothing.
   */
  int messageType;

  /**
   * Bit mask that subscribesTo compares as a whole against an event; it matters only for auto-enum
   * elements.
   */
  int subscriptions = 67108866;
  int controlType;
  SupportApplet supportApplet;
  HCDataInterface dataInterface;
  Component control;
  Checkbox checkbox;
  /**
   * Maps each option label to its ValueSpec; an auto-enum element holds the single key
   * "AUTO_ENUM_LIST" instead.
   */
  FastHashtable filterTable;
  /**
   * Option labels in spec order; for indicators, images holds one entry per label at the same
   * index, and getImage relies on that alignment.
   */
  FastVector names = new FastVector(15,10);
  FastVector values = new FastVector(15,10);
  FastVector images = new FastVector(15,10);

  String controlLabel;
  Color color;
  String groupName;                     // CheckboxGroup name
  String filterGroup;                   // group in filter table
  String filterName;                    // name in filter table


  boolean indicator;
  boolean checkedByDefault = true;
  boolean multiSelect = false;
  boolean autoEnum = false;

  int indicatorLocation;                // location in referenced SupportApplet

  /**
   * Cleared for TEXT controls and auto-enum lists; it decides whether parseFilterSpec reads a
   * description token after the label and whether getState and setState use option_id.
   */
  private boolean hasOptionIds = true;

  Rectangle bounds;
  Rectangle checkBounds;
  Rectangle hitArea;
  Rectangle imageBounds;

  /**
   * keyUp posts only when the trimmed text differs from this value.
   */
  String lastText = ""; // for key events
  /**
   * Initial text of a TEXT control, taken by parseFilterSpec from controlLabel unless that is
   * "NODATA".
   */
  String dataField = "";

public static final int FILTER_STATIC = 1;
public static final int FILTER_COMBO = 2;
public static final int FILTER_TEXT = 3;
public static final int FILTER_LIST = 4;
public static final int FILTER_ADVCOMBO = 5;

protected SAE_FilterIndicatorWithID()
{
	super();
}

/**
* Constructor
* @param s reference to the applet to which this filter indicator
*   is attached.  All attributes for initialization are obtained
*   from this applet.
* @param tracker media tracker for loading images (used when
*   indicator == true)
* @param paramName parameter name in htm file.
* @param spec the specification string of the filter indicator
* @param isIndicator true if an indicator is desired, rather
*   than a filter.
*/
public SAE_FilterIndicatorWithID(SupportApplet s, MediaTracker tracker,
	String paramName, String spec, boolean isIndicator)
{
  // With no applet or spec the element stays unconfigured, with no control and no checkbox.
  if (s == null || spec == null)
	return;

  String error;

  dataInterface = s.getHCDataInterface();

  SAEid = SupportAppletElement.getSAEid();

  this.paramName = paramName;
  supportApplet = s;
  indicator = isIndicator;

  // parseSpec must run before any control is built, because it sets controlType, bounds, names and
  // autoEnum, which the add calls below read; on error no control or checkbox is created.
  if ((error = parseSpec(s,tracker,spec)) != null)
  {
	System.err.println("ERROR: SupportApplet: " + paramName + ": " + error);
	return;
  }


  if (controlType == FILTER_COMBO)
  {
    control = SupportAppletElement.addComboControl(s,names,controlLabel,bounds,autoEnum);
  }
  else if (controlType == FILTER_ADVCOMBO)
    control = SupportAppletElement.addAdvComboControl(s,names,controlLabel,bounds,autoEnum);
  else if (controlType == FILTER_LIST)
    control = SupportAppletElement.addListControl(s,names,controlLabel,bounds,multiSelect);
  else if (controlType == FILTER_TEXT)
    control = SupportAppletElement.addTextFieldControl(s,dataField,bounds);
  else if (controlType == FILTER_STATIC) // StaticText (Label)
  {
    control = new Label();
    // A static element gets a zero-size label so that control is not null and the checkbox has
    // something to attach to.
    control.setBounds(bounds.x,bounds.y,0,0);
  }

  CheckboxGroup cbg = null;
  if (groupName != null)
  {
    // CheckboxGroups are shared by name within the applet
    cbg = (CheckboxGroup) s.lookupTable.get(groupName);
    if (cbg == null)
    {
	cbg = new CheckboxGroup();
	s.lookupTable.put(groupName,cbg);
    }
  }
  // Without separate checkbox bounds, the checkbox takes the control's bounds and is passed the
  // control; otherwise it gets its own rectangle and no control.
  checkbox = SupportAppletElement.addCheckControl(s,color,checkedByDefault,
		(checkBounds == null) ? bounds   : checkBounds,
		(checkBounds == null) ? control  : null,
		cbg);

  // turn on this filter automatically if != autoEnum
  // and IF default selection is enabled.
  if (!autoEnum &&
	checkbox.getState())
    action(s,checkbox,null);
}

/**
 * Records the keys param, checkstate, value and, where ids apply, option_id (the description of
 * each selected label). For example, a multi-select list with A and B selected stores value
 * {"A","B"} and an option_id array of their two descriptions; with nothing selected, no option_id
 * is put.
 */
public FastHashtable getState()
{
  FastHashtable sv = new FastHashtable(7);

  sv.put("param",paramName.toLowerCase());
  sv.put("checkstate",checkbox != null && checkbox.getState() ? "true" : "false");

  switch (controlType)
  {
  case FILTER_COMBO :
    sv.put("value",((Choice)control).getSelectedItem());
	if(hasOptionIds)
	{
		String selected = ((Choice)control).getSelectedItem();
		ValueSpec spec = (ValueSpec)filterTable.get(selected);
		sv.put("option_id",spec.description);
	}
	break;
  case FILTER_ADVCOMBO :
    sv.put("value",((AdvChoice)control).getSelectedItem());
	if(hasOptionIds)
	{
		String selected = ((AdvChoice)control).getSelectedItem();
		ValueSpec spec = (ValueSpec)filterTable.get(selected);
		sv.put("option_id",spec.description);
	}
	break;
  case FILTER_TEXT  :
    sv.put("value",((TextField)control).getText().trim());
	if(hasOptionIds)
	{
		String key = ((TextField)control).getText().trim();
		ValueSpec spec = (ValueSpec)filterTable.get(key);
		// text fields store an empty option id
		sv.put("option_id","");
	}
	break;
  case FILTER_LIST:
	// In multiple mode the value is a String array; in single mode it is one String, or null when
	// nothing is selected.
	if (((List)control).isMultipleMode())
	{
		String [] selectedItems = ((List)control).getSelectedItems();
		sv.put("value",selectedItems);
		if(hasOptionIds)
		{
			if(selectedItems.length != 0)
			{
				String ids[] = new String[selectedItems.length];
				for(int i = 0; i < selectedItems.length; i++)
				{
					ValueSpec spec = (ValueSpec)filterTable.get(selectedItems[i]);
					ids[i] = spec.description;
				}
				sv.put("option_id",ids);
			}
		}
	}
	else
	{
		sv.put("value",((List)control).getSelectedItem());
	}
	// a multi-select list keeps the ids array put above
	if(hasOptionIds && !((List)control).isMultipleMode())
	{
		String selected = ((List)control).getSelectedItem();
	    if(selected != null)
		{
			ValueSpec spec = (ValueSpec)filterTable.get(selected);
			sv.put("option_id",spec.description);
		}
	}
    break;
  case FILTER_STATIC:
	break;
  default:
    break;
  }

  return sv;
}

/**
 * Returns null on success, "Not Found" when the saved param does not name this element, and
 * otherwise an error text naming the label or param. Steps run in order: checkbox state, mapping
 * option_id back to a label, selecting it, then firing action so the restored state is posted.
 */
public String setState(FastHashtable sv)
{
  String str;
  String param = (String)sv.get("param");
  String more = null;

  if (!paramName.equals(param))
    return "Not Found";

  try
  {
    str = (String)sv.get("checkstate");
    checkbox.setState(str.equals("true"));

    Object obj = sv.get("value");
	Object newValue = null;
	Object idObject = sv.get("option_id");
	// A saved id overrides the saved label, so a restore still works after a label's text changes,
	// provided its description stayed the same; when no id matches, the saved label is used as is.
	if(hasOptionIds && idObject != null)
	{
		if(controlType != FILTER_LIST)
		{
			String id = (String)idObject;
			// Linear scan over every entry; the first key whose description equals the id wins, so
			// with duplicate descriptions the result depends on hashtable enumeration order.
			Enumeration keys = filterTable.keys();
			while(keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				ValueSpec testspec = (ValueSpec)filterTable.get(key);
				if(id.equals(testspec.description))
				{
					newValue = key;
					break;
				}
			}
		}
		//Listboxes handle things a little differently
		else if(controlType == FILTER_LIST)
		{
			// newValue is set only when every saved id is found. The labels come out in hashtable
			// order, not in saved order.
			// a single-select list saves one id
			String selectedIds[] = idObject instanceof String ? new String[] {(String)idObject} : (String[])idObject;
			// val counts matched labels, and the loop stops as soon as every id has one. For ids
			// {"x","y"} and entries A(x), B(y), C(z), newValue becomes {A,B}; if only x is found,
			// newValue stays null and the saved value array is used instead.
			String objs[] = new String[selectedIds.length];

			Enumeration keys = filterTable.keys();
			int val = 0;
			while(keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				ValueSpec testspec = (ValueSpec)filterTable.get(key);
				for(int i = 0; i < selectedIds.length; i++)
				{
					if(selectedIds[i].equals(testspec.description))
					{
						objs[val] = (String)key;
						val++;
						break;
					}
				}
				if(val == selectedIds.length)
				{
					newValue = objs;
					break;
				}
			}

		}
		
		if(newValue != null)
		{
			obj = newValue;
		}
	}

    switch (controlType)
    {
    // Choice.select leaves the selection unchanged when the label is absent, so the comparison
    // that follows throws and an error text is returned.
    case FILTER_COMBO :
      ((Choice)control).select((String) obj);
      if (!((String)obj).equals(((Choice)control).getSelectedItem()))
	throw new Exception();
      break;
    case FILTER_ADVCOMBO :
      ((AdvChoice)control).select((String) obj);
      if (!((String)obj).equals(((AdvChoice)control).getSelectedItem()))
	throw new Exception();
      break;
    case FILTER_TEXT :
      ((TextField)control).setText((String) obj);
      break;
    case FILTER_LIST:
      String [] items;
      // Clearing first leaves only the restored items selected.
      SupportAppletElement.deselectAll((List)control);
      if (obj != null)
      {
        if (obj instanceof String)
        {
          items = new String [1];
          items[0] = (String) obj;
        }
        else
          items = (String[]) obj;

	// Each requested label selects the first list item equal to it.
	int n = ((List)control).getItemCount();
	for (int r=0; r < items.length; r++)
	  for (int s=0; s < n; s++)
	    if (((List)control).getItem(s).equals(items[r]))
	    {
	      ((List)control).select(s);
	      break;
	    }

	// every requested item must have been found
	if (((List)control).getSelectedIndexes().length != items.length)
	{
	  more="couldn't find all items";
	  throw new Exception();
	}
      }
      break;
    case FILTER_STATIC :
      break;
    default:
      break;
    }

    // The checkbox is passed as the source, so the current selection is posted if it is checked,
    // or a null filter if not.
    action(supportApplet,checkbox,null); // cause it to fire...
  }
  catch (Exception e)
  {
    if (indicator)
      str = "Unable to set state for indicator '";
    else
      str = "Unable to set state for filter '";
    if (label == null)
      str  += param;
    else
      str  += label;
    str += "'";
    if (more != null) str += ": " + more;
    return str;
  }

  return null;
}

/**
 * Reads indicator1, indicator2, … and then filter1, filter2, … through FieldApplet.parseVersion at
 * version 4.0, and each series stops at its first missing number, so indicator3 is never read if
 * indicator2 is absent. Indicators come before filters in the result; with none of either, an
 * empty array is returned.
 */
static public SupportAppletElement [] generateControls(SupportApplet s, Object ob, MediaTracker tracker)
{
  int i;
  FastVector v = new FastVector(5,5);
  String tmpS;

  for (i=1; (tmpS = FieldApplet.parseVersion((int[])ob,(double)4.0,"indicator"+i,
						null,s)) != null; i++)
    v.addElement(new SAE_FilterIndicatorWithID(s, tracker,"indicator"+i,tmpS,true));

  for (i=1; (tmpS = FieldApplet.parseVersion((int[])ob,(double)4.0,"filter"+i,
						null,s)) != null; i++)
    v.addElement(new SAE_FilterIndicatorWithID(s, tracker,"filter"+i,tmpS,false));

  SupportAppletElement [] ret = new SupportAppletElement[0];

  if (v.size() > 0)
  {
    ret = new SupportAppletElement [v.size()];
    v.copyInto(ret);
  }

  return ret;
}

/**
 * True only for auto-enum elements, and only when the event contains every bit of subscriptions.
 */
public boolean subscribesTo(int event)
{
  if (!autoEnum)
    return false;
  if ( (event & subscriptions) == subscriptions)
    return true;
  return false;
}

public int getSubscriptions()
{
  return subscriptions;
}

/**
 * On a NotifyMessage, replaces names with the enumerations of the data type named by the
 * AUTO_ENUM_LIST entry and refreshes the control. It returns false on every path.
 */
public boolean receivePOmessage(HoneycombAppletMessage message) throws Exception
{

  if (message instanceof NotifyMessage)
  {
    HCDataInterface hcdi = ((NotifyMessage) message).hcdi;
    ValueSpec v = (ValueSpec) filterTable.get("AUTO_ENUM_LIST");
    String [] vals = hcdi.getDataType(v.name).getEnumerations();

    if (vals == null)
    {
      System.err.println("ERROR: " + v.name + " is not an enumeration");
      return false;
    }

    // Must be computed before names is emptied: it is true only on the first fill, which passes
    // controlLabel and fires action; later refreshes pass a null label and post nothing.
    boolean update = (autoEnum && names.size() == 0);
    names.removeAllElements();

    for (int i=0; i < vals.length; i++)
      names.addElement(vals[i]);

    if (update)
    {
      updateListValues(supportApplet,control,names,controlLabel,multiSelect);
      action(supportApplet,checkbox,null); // cause it to fire...
    }
    else
      updateListValues(supportApplet,control,names,null,multiSelect);

    return false;
  }
  
  return false;
}

/**
 * hitArea survives parseSpec only for STATIC elements given a second rectangle, so only those
 * report hits.
 */
public boolean mouseIn(int x, int y)
{
  if (hitArea != null && hitArea.inside(x,y))
    return true;
  return false;
}

public boolean usesControl(Object ob)
{
  if (ob == null)
    return false;
  if (ob == control || ob == checkbox)
    return true;
  return false;
}

public FastVector getNames()
{
	return names;
}

public Component getPrimaryControl()
{
	return control;
}

/**
 * Acts only on the element's own TEXT control. A backspace while unchecked is ignored, so deleting
 * text in a disabled filter neither checks nor posts it. The checkbox follows whether the text is
 * empty, and empty text posts a null filter, clearing it.
 */
public void keyUp(SupportApplet s, Object ob, int key)
{
  if (ob != control) return;
  if (controlType != FILTER_TEXT || (!checkbox.getState() && key == KeyEvent.VK_BACK_SPACE))
    return;

  String text = ((TextField)ob).getText().trim();
  if (text.equals(lastText))
    return;

  BasicFilter [] obj = null;
  
  if (text.length() > 0)
    obj = getFilterObject();
  checkbox.setState(text.length() > 0);

  postMessage(obj,null);

  lastText = text;
}

/**
 * Toggles the checkbox and reposts through action, using the checkbox as the source.
 */
public void mouseUp(SupportApplet s, int x, int y)
{
  checkbox.setState(!checkbox.getState());
  action(s,checkbox,null);
}

/**
 * Handles three sources: the "deselect all" entry of a multi-select list (uncheck, clear, post
 * null), any other control event (check and post the selection, with obj passed on as the item
 * name used to pick an indicator image), and the checkbox itself (post the filters if checked,
 * else null).
 */
public void action(SupportApplet s, Object ob, Object obj)
{
  // check 'deselect all'

  if (ob == control && ob instanceof List && multiSelect &&
      s.deselectAllText.equals(obj))
  {
    checkbox.setState(false);
    SupportAppletElement.deselectAll((List)control);
    postMessage(null,null);
  }
  else if (ob == control)
  {
    checkbox.setState(true);
    postMessage(getFilterObject(),(String) obj);
  }
  else if (ob == checkbox)
  {
    BasicFilter [] ob2 = null;

    if (checkbox.getState())
	    ob2 = getFilterObject();
    postMessage(ob2,null);
  }
}

/**
 * Non-auto-enum combos show the image of their selected label; other controls show the first
 * image. imageBounds then takes the image's size, so later clipping in paintItemImage matches it.
 */
public void paint(Graphics g)
{
  super.paint(g);

  if (imageBounds == null)
	return;

  Image im = null;
  if (control instanceof Choice && !autoEnum)
	im = getImage(((Choice)control).getSelectedItem());
  else if (control instanceof AdvChoice && !autoEnum )
	im = getImage(((AdvChoice)control).getSelectedItem());
  else if (images.size() > 0)
	im = (Image) images.elementAt(0);

  if (im != null)
  {
	paintItemImage(g,imageBounds,im);
	imageBounds.width  = im.getWidth(null);
	imageBounds.height = im.getHeight(null);
  }
}

/**
 * type reaches only indicatorMessage. Indicators with an image area also repaint the applet so the
 * new image shows. Each message is tagged with SAEid and posted to the applet's group.
 */
protected void postMessage(BasicFilter [] obj, String type)
{
  HoneycombAppletMessage m = null;

  if (messageType == SetIndicatorMessage.MESSAGE_TYPE) // indicator
  {
    m = indicatorMessage(obj,type);
    if (imageBounds != null)
     supportApplet.repaint();
  }
  else if (messageType == FilterMessage.MESSAGE_TYPE) // filter
    m = new FilterMessage(obj,filterGroup,filterName,supportApplet.getID(),paramName);

  if (m != null)
  {
    m.SAEid = SAEid;
    PostOffice.post(m,supportApplet.getGroup());
  }
}

/**
 * Clears the rectangle by drawing the background image at the origin, clipped to r (or by
 * clearRect when there is none), on a disposable copy of the Graphics, then draws the item image
 * unclipped at r's corner.
 */
protected void paintItemImage(Graphics g, Rectangle r, Image im)
{
  Graphics g2 = g.create();
  g2.clipRect(r.x,r.y,r.width,r.height);

  if (backgroundImage != null)
    g2.drawImage(backgroundImage,0,0,null);
  else
    g2.clearRect(r.x,r.y,r.width,r.height);

  g2.dispose();

  g.drawImage(im,r.x,r.y,null);
}

/**
 * Finds the label's index in names and returns the image at that same index; returns null when
 * there are no images or no label matches.
 */
protected Image getImage(String obj2)
{
  if (images.size() > 0)
  {
    for (int i=0; i < names.size(); i++)
    {
      if (((String)names.elementAt(i)).equals(obj2))
	  return (Image) images.elementAt(i);
    }
    return null;
  }

  return null;
}

/**
 * Case-insensitive: TL 1, TR 2, CT 3, BL 4, BR 5; any other code gives 2, the same as TR.
 */
protected int getIndicatorLocation(String s)
{
  if (s.equalsIgnoreCase("TL"))
    return 1;
  if (s.equalsIgnoreCase("TR"))
    return 2;
  if (s.equalsIgnoreCase("CT"))
    return 3;
  if (s.equalsIgnoreCase("BL"))
    return 4;
  if (s.equalsIgnoreCase("BR"))
    return 5;

  // default...
  return 2;
}

/**
 * STATIC and TEXT controls use the first option (for TEXT, getFilter then reads the field's text);
 * combos use their selected label, and lists their single or multiple selection. As a side effect,
 * the checkbox is enabled when something is selected and unchecked when nothing is. Array elements
 * can be null where getFilter rejects a label.
 */
protected BasicFilter [] getFilterObject()
{
  if (messageType != FilterMessage.MESSAGE_TYPE &&
      messageType != SetIndicatorMessage.MESSAGE_TYPE)
    return null;

  Object obj = null;
  String [] objs = null;

  if (controlType == FILTER_STATIC ||
      controlType == FILTER_TEXT)
  {
    obj = names.elementAt(0);
  }
  else if (controlType == FILTER_COMBO)
  {
    obj = ((Choice)control).getSelectedItem();
  }
  else if (controlType == FILTER_ADVCOMBO)
  {
    obj = ((AdvChoice)control).getSelectedItem();
  }
  else if (controlType == FILTER_LIST)
  {
    // java.awt.List.getSelectedItem returns null when zero or several items are selected, so the
    // full selection is then taken from getSelectedItems.
    obj = ((List)control).getSelectedItem();
    if (obj == null)
      objs = ((List)control).getSelectedItems();
  }

  BasicFilter [] ret = null;

  if (objs != null && objs.length > 0)
  {
    checkbox.enable();
    ret = new BasicFilter[objs.length];
    for (int i=0; i < objs.length; i++)
      ret[i] = getFilter(objs[i]);
  }
  else if (obj != null)
  {
    checkbox.enable();
    ret = new BasicFilter[1];
    ret[0] = getFilter((String) obj);
  }
  else
    checkbox.setState(false);

  return ret;
}

/**
 * Builds a BasicFilter from the label's ValueSpec (or from the single auto-enum entry) according
 * to shortIndex. It returns null for an unknown label, a NULLFILTER entry, empty or unparsable
 * search text, a range with fewer than two values, an unknown index, or any exception during
 * construction.
 */
protected BasicFilter getFilter(String name)
{
  ValueSpec v;
  
  if (autoEnum)
    v = (ValueSpec) filterTable.get("AUTO_ENUM_LIST");
  else
    v = (ValueSpec) filterTable.get(name);

  if (v == null) return null;

  if (v.name == null) return null; // a null name marks a NULLFILTER entry

  // make up filter(s)
  BasicFilter f;
  String [] s = new String[1];
  s[0] = v.name;

  try
  {
    switch (v.shortIndex)
    {
    case 0 : // EQ, NEQ
      // Auto-enum items have no values, so the label itself is passed as the compared value;
      // non-numeric EQ tokens fall back to their label in the same way.
      if (autoEnum)
	f = new BasicFilter(v.enabled,v.shortIndex,s,name,null);
      else if (v.values[0] == null) // not numeric: use the label
	f = new BasicFilter(v.enabled,v.shortIndex,s,v.labels[0],null);
      else
	f = new BasicFilter(v.enabled,v.shortIndex,s,v.values[0],null);
      break;
    case 1 : // LT, GTE
    case 2 : // LTE, GT
    case 6 : // BITTEST
      f = new BasicFilter(v.enabled,v.shortIndex,s,v.values[0],null);
      break;

    case 5 : // SET
      f = new BasicFilter(v.enabled,v.shortIndex,s,v.values,v.labels);
      break;

    case 7 : // HASTEXT
    {
      String tmp;
      // The search text is the text field's content for TEXT controls, or else the attribute name.
      // It is lowercased and parsed by SearchTree, and a syntax error yields no filter rather than
      // a failure.
      if (controlType == FILTER_TEXT)
        tmp = ((TextField)control).getText().trim();
      else
        tmp = v.name;
      if (tmp.length() ==0)
        return null;

      SearchTree filters=null;
      try
      {
        filters = SearchTree.parse(tmp.toLowerCase());
      }
      catch (Exception syntaxerr)
      {
        return null;
      }

      f = new BasicFilter(v.enabled,v.shortIndex,
          v.labels,filters,null);
      break;
    }

    case 12 : // NO_VALUE
      f = new BasicFilter(v.enabled,v.shortIndex,s,null,null);
      break;
    case 4 : // BOOL
      f = new BasicFilter(v.enabled,v.shortIndex,s,null,null);
      break;

    case 8 :  // ()
    case 11 : // []
    case 9 :  // (]
    case 10 : // [)
      // For example, "[]" with values {1.0, 5.0} gives 1.0 as the lower bound and 5.0 as the
      // upper.
      if (v.values.length < 2)
	return null;

      f = new BasicFilter(v.enabled,v.shortIndex,s,v.values[0],v.values[1]);
      break;

    default :
      f = null;
      break;
    }
  }
  catch (Exception e)
  {
    f = null;
    System.err.println("ERROR: in SAE_FilterIndicatorWithID: bad filter def for: "+name);
  }

  return f;
}


/**
 * Picks the first image when there is no control, when the control is a text field, or for
 * auto-enum; otherwise it picks the image of name, which defaults to the combo's selection or the
 * first label. An unchecked box sends null filters, so the indicator is cleared.
 */
protected SetIndicatorMessage indicatorMessage(BasicFilter [] obj, String name)
{
  if (messageType != SetIndicatorMessage.MESSAGE_TYPE)
    return null;

  Image im = null;

  if (control == null || control instanceof TextField)
    im = (Image) images.elementAt(0);
  else
  {
    if (name == null)
    {
      if (control instanceof Choice)
	name = ((Choice)control).getSelectedItem();
      else if (control instanceof AdvChoice)
	name = ((AdvChoice)control).getSelectedItem();
      else name = (String)names.elementAt(0);
    }

    if (autoEnum)
      im = (Image) images.elementAt(0);
    else
      im = getImage(name);
  }

  if (!checkbox.getState())
    obj = null;

  return new SetIndicatorMessage(obj,filterGroup,filterName,im,
			   indicatorLocation,supportApplet.getID(),paramName);
}

/**
 * Token layout: name|type|bounds|label|checked|color|[location, indicators
 * only]|filtergroup|controllabel|filterlist, which is at least 9 tokens for a filter and exactly
 * 10 for an indicator. It returns null on success or an error text, and the first failure stops
 * parsing.
 */
protected String parseSpec(SupportApplet s, MediaTracker tracker, String str)
{
  if (str == null)
    return "no definition";

  int i=0;

  // parse '|' separated items
  String [] tmp = SupportAppletElement.parseTokens(str,"|");
  if (tmp.length < 9)
    return "missing part of definition";

  String name    = tmp[i++].trim();
  String type    = tmp[i++].trim().toUpperCase();

  if (type.equals("STATIC"))
    controlType = FILTER_STATIC;
  else if (type.equals("COMBO"))
    controlType = FILTER_COMBO;
  else if (type.equals("ADVCOMBO"))
    controlType = FILTER_ADVCOMBO;
  else if (type.equals("TEXT"))
  {
    controlType = FILTER_TEXT;
    hasOptionIds = false;
  }
  else if (type.startsWith("LIST"))
  {
    controlType = FILTER_LIST;
    if (type.indexOf("MULTI") != -1)
      multiSelect = true;
  }
  else
    return "unknown type";

  String boundsSpec = tmp[i++].trim();
  String label   = tmp[i++];

  // Only "T", in either case, makes the checkbox start checked.
  checkedByDefault = tmp[i++].trim().equalsIgnoreCase("T");
  color    = SupportAppletElement.parseColor(tmp[i++].trim());

  if (indicator)
  {
    if (tmp.length != 10)
      return "missing part of definition";

    indicatorLocation = getIndicatorLocation(tmp[i++].trim());
  }

  // For example, "Sales.Region" splits into filterGroup "Sales" and filterName "Region". A leading
  // dot, a trailing dot or an empty value is rejected, and no dot leaves filterName null.
  filterGroup = tmp[i++].trim();
  int jj = filterGroup.indexOf('.');
  if (jj == 0 || jj+1 >= filterGroup.length())
    return "bad filtergroup: "+filterGroup;

  if (jj > 0)
  {
    filterName = filterGroup.substring(jj+1);
    filterGroup = filterGroup.substring(0,jj);
  }

  controlLabel = tmp[i++].trim();

  String err;

  if (indicator)
  {
	  
    // setupAutoEnums is tried first; the list is parsed as filter specs only when it is not an
    // AUTO_ENUM_LIST. Filters pass no tracker, so no images are loaded for them.
    if ((autoEnum = setupAutoEnums(tmp[i],s,tracker)) == false &&
        (err = parseFilterList(tmp[i++],s,tracker)) != null)
      return "error in filter list: " + err;
  }
  else
  {
    if ((autoEnum = setupAutoEnums(tmp[i],null,null)) == false &&
	    (err = parseFilterList(tmp[i++],s,null)) != null)
      return "error in filter list: " + err;
  }

  // The text after the first dot of the name, e.g. "f.radio" gives "radio", names the shared
  // CheckboxGroup; both the prefix and the suffix must be non-empty, or no group is used.
  jj = name.indexOf('.');
  groupName = (jj >= 1 && (jj+1) < name.length())
		? name.substring(jj+1) : null;

  // With two rectangles: text and combo controls give the first to the checkbox and the second to
  // the control; a list keeps the first size but moves to the second's corner, with a zero-size
  // checkbox at the first corner; a static element keeps the second as its hit area.
  Rectangle [] r = SupportAppletElement.parseRectangles(boundsSpec);
  if (r.length == 0 || r[0] == null)
    return "bad size definition: " + boundsSpec;

  bounds = r[0];
  if (r.length == 2)
  {
    hitArea = r[1];
    if (hitArea == null)
      return "bad size definition: " + boundsSpec;

    if (controlType == FILTER_TEXT ||
	controlType == FILTER_COMBO ||
	controlType == FILTER_ADVCOMBO)
    {
      checkBounds = bounds;
      bounds = hitArea;
      hitArea = null;
    }
    else if (controlType == FILTER_LIST)
    {
      // let the CB overlap the listbox...
      checkBounds = new Rectangle(bounds.x,bounds.y,0,0);
      bounds.x = hitArea.x;
      bounds.y = hitArea.y;
      hitArea = null;
    }
  }

  // An AdvChoice with zero height gets 100 so that it still has room for images.
  if (controlType == FILTER_ADVCOMBO && bounds.height == 0)
    bounds.height = 100; // sort of handle the combo+img case varying sized images

  // A non-empty label goes through the inherited parseLabel, and a non-null result becomes the
  // image area painted by paint.
  if (label.length() > 0)
  {
    Rectangle d = parseLabel(label);
    if (d != null) imageBounds = d;
  }

  if (indicator)
    messageType = SetIndicatorMessage.MESSAGE_TYPE;
  else
    messageType = FilterMessage.MESSAGE_TYPE;

  return null;
}

/**
 * "AUTO_ENUM_LIST,attr[,image]" creates one EQ ValueSpec on attr with no values or labels; an
 * indicator with an applet also needs the image token, or this returns false. A failed image load
 * adds a null so images stays aligned.
 */
protected boolean setupAutoEnums(String list,Applet s, MediaTracker tracker)
{
  if (list == null)
    return false;

  String [] vlist;
  ValueSpec v;

  int i=0;
  if (list.trim().startsWith("AUTO_ENUM_LIST"))
  {
    vlist = SupportAppletElement.parseTokens(list,",",true);
    if (vlist.length < 2)
      return false;

    v = new ValueSpec();
    v.shortIndex = 0;
    v.name = vlist[i+1];
    v.values = null; v.labels = null;

    if (s != null && indicator)
    {
      try
      {
	if (vlist.length < 3)
	  return false;

        loadImage(s,tracker,vlist[i+2],2,images);
      }
      catch (Exception e)
      {
	images.addElement(null);
      }
    }

    if (filterTable == null)
      filterTable = new FastHashtable(1);

    filterTable.put("AUTO_ENUM_LIST",v);
    hasOptionIds = false; // the enumerated items have no specs, so no option ids

    return true;
  }

  return false;
}

/**
 * Parses ';'-separated specs and returns the first error text, or null. For a TEXT control the
 * first spec must be HASTEXT (index 7), and a list with no tokens is rejected.
 */
protected String parseFilterList(String list, Applet s, MediaTracker tracker)
{
  if (list == null)
    return "no filters";

  FastStringTokenizer st = new FastStringTokenizer(list,";");
  String tmp;
  boolean foundone = false;
  boolean first = true;

  while (st.hasMoreTokens())
  {
    tmp = st.nextToken();
    try
    {
      if (!parseFilterSpec(tmp,s, tracker))
        return "can't parse: "+tmp;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return "Can't parse filter spec: "+tmp;
    }

    // names.elementAt(0) is the label that the first spec has just added.
    if (first &&
        controlType == FILTER_TEXT &&
        ((ValueSpec)filterTable.get((String)names.elementAt(0))).shortIndex != 7)
	return "bad definition for TEXT filter";

    foundone = true;
    first = false;
  }

  if (!foundone)
    return "no filters parsable in: "+list;

  return null;
}

/**
 * Comma tokens: label, [description when option ids apply], operator, enabled flag T/F, attribute,
 * [image for an indicator with an applet], then the value tokens. It appends the label to names
 * and maps it in filterTable; a repeated label replaces the map entry but appears twice in names.
 */
protected boolean parseFilterSpec(String name, Applet s, MediaTracker tracker) throws Exception
{
  String tmp [] = SupportAppletElement.parseTokens(name,",");

  if (tmp.length < 4)
    return false;

  int i=0;
  int j;
  String part;

  ValueSpec v = new ValueSpec();
  String label = tmp[i++].trim();
  if (hasOptionIds)
    v.description = tmp[i++].trim();
  else
    v.description = "";
  part = tmp[i++].trim();
  v.enabled = tmp[i++].trim().equalsIgnoreCase("T");
  String attName = tmp[i++].trim();

  int attType = -1;  // will store attribute type, if applicable
  // Value count = total tokens minus fixed tokens. For example, "Low,id1,LT,T,price,low.gif,100"
  // in an indicator with ids has 7 tokens, so j = 7 - 6 = 1 value.
  j=tmp.length;	 // number of value tokens, reduced below
  DateFormat df = null;  // format for date attributes
  // A date attribute (type 1) needs an applet parameter "filter.dateformat." plus the attribute
  // name, holding a SimpleDateFormat pattern; a missing or invalid pattern throws and aborts the
  // whole list.
  if ((dataInterface!= null) &&
         !attName.equalsIgnoreCase("NULLFILTER") &&
         !attName.equalsIgnoreCase("NOTUSED"))
  {
    DataTypeInterface dsd = dataInterface.getDataType(attName);
    if(dsd!= null)
    {
      attType = dsd.getType();
      if(attType == 1) // date type
      {
        //need to get dateformat string; try applet parameter
        String dstring = s.getParameter("filter.dateformat."+attName);
        if((dstring==null)|| (dstring.trim().length() <=0))
        {
          throw new Exception("Filter spec for \"" + label +
                                "\": No date format provided, can't parse spec values");
        }
        try
        {
          df = new SimpleDateFormat(dstring);
        }
        catch (Exception e)
        {
          throw new Exception("Error in filter definition for " + label +
                                ": Invalid date format string \"" + dstring +
                                "\" for attribute \"" + attName + "\"");
        }
      }
    }
  }

  if(hasOptionIds)
  {
    if (s != null && indicator)
    {
      try
      {
	j -= 6;
	if (tmp.length < 6)
	  return false;

        // A failed load adds a null image so images stays index-aligned with names.
        loadImage(s,tracker,tmp[i++].trim(),2,images);
      }
      catch (Exception e)
      {
	images.addElement(null);
      }
    }
    else
      j -= 5;
  }
  else
  {
    if (s != null && indicator)
    {
      try
      {
	j -= 5;
	if (tmp.length < 5)
	  return false;

        loadImage(s,tracker,tmp[i++].trim(),2,images);
      }
      catch (Exception e)
      {
	images.addElement(null);
      }
    }
    else
      j -= 4;
  }

  // GT is stored as LTE with enabled inverted, GTE as LT inverted and NEQ as EQ inverted; for
  // example, "GT,T" gives shortIndex 2 with enabled false.
  if (part.equalsIgnoreCase("LT"))
    v.shortIndex = 1;
  else if (part.equalsIgnoreCase("LTE"))
    v.shortIndex = 2;
  else if (part.equalsIgnoreCase("GT"))
  {
    v.shortIndex = 2;
    v.enabled = !v.enabled;
  }
  else if (part.equalsIgnoreCase("GTE"))
  {
    v.shortIndex = 1;
    v.enabled = !v.enabled;
  }
  else if (part.equalsIgnoreCase("EQ"))
    v.shortIndex = 0;
  else if (part.equalsIgnoreCase("NEQ"))
  {
    v.shortIndex = 0;
    v.enabled = !v.enabled;
  }
  else if (part.equals("()"))
    v.shortIndex = 8;
  else if (part.equals("(]"))
    v.shortIndex = 9;
  else if (part.equals("[)"))
    v.shortIndex = 10;
  else if (part.equals("[]"))
    v.shortIndex = 11;
  else if (part.equalsIgnoreCase("SET"))
    v.shortIndex = 5;
  else if (part.equalsIgnoreCase("BOOL"))
    v.shortIndex = 4;
  else if (part.equalsIgnoreCase("BITTEST"))
    v.shortIndex = 6;
  else if (part.equalsIgnoreCase("HASTEXT"))
    v.shortIndex = 7;
  else if (part.equalsIgnoreCase("NO_VALUE"))
    v.shortIndex = 12;
  else return false;

  // EQ, SET and HASTEXT keep the raw value tokens as labels, and HASTEXT needs at least one of
  // them. The same tokens are then read again as numbers below.
  if (v.shortIndex == 7 ||
      v.shortIndex == 0 ||
      v.shortIndex == 5)
  {
    // set optional exposed text field...
    if (j <= 0 && v.shortIndex == 7)
      return false;

    int start = i;
    v.labels = new String[j];
    int tindex = 0;
    while (i < tmp.length)
    {
      part = tmp[i++].trim();
      v.labels[tindex++] = part;
    }

    // Any EQ, SET or HASTEXT spec sets the text field's initial content from controlLabel.
    if (!controlLabel.equalsIgnoreCase("NODATA"))
      dataField = controlLabel;

    // the same tokens are parsed again as values below
    i = start;
  }


  // HASTEXT and NO_VALUE skip value parsing entirely.
  if (v.shortIndex == 7 ||
      v.shortIndex == 12)
  {
    // these take no values
  }
  else if (j > 0)
  {
    // Date tokens become Julian day numbers through Statics.toJulianDate; attribute type 3 stores
    // null for every token. A non-numeric token is tolerated only for EQ and SET, where its null
    // slot makes getFilter use the label instead; for example, EQ "Red" compares against "Red".
    v.values = new Double[j];
    int vindex = 0;
    Double tmpD;

    Object valstr = null;
    while (i < tmp.length)
    {
      valstr=tmp[i++].trim();

      if (attType != -1)
      {
        if (attType==1)
        {
          if (df != null)
          {
            Date dt = null;
            try
            {
              dt = df.parse((String)valstr);
              tmpD = new Double(Statics.toJulianDate(dt));
              v.values[vindex++] = tmpD;
            }
            catch (ParseException pe)
            {
              throw new Exception("Filter spec for \"" + label +
                                "\": Can't parse \"" + (String) valstr + "\" as a date");
            }
          }
          else
          {
            // should never happen (null df), as exception will have been thrown earlier
            throw new Exception("Filter spec for \"" + label +
                                "\": No date format provided, can't parse spec values");
          }
        }
        else if (attType == 3)
        {
          v.values[vindex++] = null;
        }
        else
        // regular numeric type
        try
        {
          v.values[vindex++] = Double.valueOf(((String) valstr).trim());
        }
        catch (Exception e)
        {
          if (v.shortIndex != 0 && v.shortIndex != 5)
            return false;
          v.values[vindex-1] = null;
        }
      }
      else
      {
        try
        {
          v.values[vindex++] = Double.valueOf(((String) valstr).trim());
        }
        catch (Exception e)
        {
          if (v.shortIndex != 0 && v.shortIndex != 5)
            return false;
          v.values[vindex-1] = null;
        }
      }
    }
  }
  else
    v.values = null;

  // A NULLFILTER entry keeps a null name, which getFilter turns into no filter.
  if (attName.equalsIgnoreCase("NULLFILTER"))
    attName = null;
  v.name = attName;

  if (filterTable == null)
    filterTable = new FastHashtable(11);

  // names and filterTable change only after every check above has passed.
  names.addElement(label);
  filterTable.put(label,v);

  return true;
}
}
