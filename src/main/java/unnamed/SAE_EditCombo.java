package unnamed;

import java.applet.Applet;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.FilterMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

/** Edit Combo Support Applet Element.
* <br><br>
SAE_EditCombo is a Support Applet Element for filtering by a single
HC attribute and one of its applicable values. The control used to
receive user interaction is an editable AdvChoice instance. Values
the user enters are added to the list of filters. The filter may be
turned on/off by toggling a checkbox.
<pre>
  definitions   - editcomboindicatorN for indicators and
                  editcombofilterN for filters, N counting from 1.
  def format    - name|bounds|triggerlabel|initialState|color|
                  [IndicatorLocation|]filtergroup|dataname|filter list
                  IndicatorLocation is given for indicators only.
</pre>
SAE_EditCombo can generate multiple instances via
a static factory method, generateControls().
<br><br>
*/
public class SAE_EditCombo extends SAE_FilterIndicator {


  //
  // fields specific to SAE_EditCombo
  //

  // template cloned for values the user adds
  ValueSpec prototype;


  //
  // constructor
  //

  /** constructor - generate an instance of SAE_EditCombo at run time.
  */
  public SAE_EditCombo (SupportApplet applet, MediaTracker tracker,
        String paramName, String parameter, boolean isIndicator) {

    // do parents' stuff
    super(applet,tracker,paramName,parameter,isIndicator);

    // The parent constructor does the parsing. With null inputs, control is never cast.
    if (applet == null || parameter == null) {
      return;
    }

    ((AdvChoice)control).setEditable(true);

  }


  /** get the current state of the object.
  */
  public FastHashtable getState () {
    FastHashtable table = super.getState();
    // new params
    table.put("list",((AdvChoice)control).getItemList());
    // go
    return table;
  }


  /** restore object to the given state.
    * @return null if successful, or, returns a description
    * of the error.
    */
  public String setState (FastHashtable table) {
    String param = (String)table.get("param");
    String errorDetail = null;
    if (!paramName.equals(param)) {
      return "Not Found";
    }
    try {
      // boolean
      String text = (String)table.get("checkstate");
      // The check state is applied first. An empty list then returns success without rebuilding or
      // posting.
      checkbox.setState(text.equals("true"));
      // update the list of items
      String[] items = Statics.parseStrings((String)table.get("list"),',');
      if (items.length == 0) {
        // do nothing. no list specified is not an error.
        return null;
      }
      // The filters and combo items are replaced by the saved list.
      filterTable.clear();
      ((AdvChoice)control).removeAll();
      for (int i = 0; i < items.length; i++) {
        // skip items the control didn't add
        if (!((AdvChoice)control).addItem(items[i])) {
          // Items the control refuses get no ValueSpec.
          continue;
        }
        // be sure to create an appropriate ValueSpec!
        if (prototype != null) {
          try {
            ValueSpec vs = (ValueSpec)prototype.clone();
            vs.name = items[i];
            names.addElement(items[i]);
            filterTable.put(items[i],vs);
          } catch (Exception ee) {
            // couldn't clone. oh well.
          }
        }
      }
      // select
      text = (String)table.get("value");
      ((AdvChoice)control).select(text);
      // The saved selection must be in the rebuilt list, otherwise an error string is returned.
      if (!text.equals(((AdvChoice)control).getSelectedItem())) { throw new Exception(); }
      // go
      action(supportApplet,checkbox,null);
    } catch (Exception e) {
      String msg = "Unable to set state for ";
      // The message names the label when one is set, otherwise the parameter name.
      msg = label == null ? new StringBuffer(msg).append(param).toString()
        : new StringBuffer(msg).append(label).toString();
      msg = new StringBuffer(msg).append("'").toString();
      if (errorDetail != null) {
        msg = new StringBuffer(msg).append(": ").append(errorDetail).toString();
      }
      return msg;
    }
    return null;
  }


  /** factory method for generating instances of this class.
  */
  public static SupportAppletElement[] generateControls (
        SupportApplet applet, Object version, MediaTracker tracker) {

    FastVector v = new FastVector(5,5);
    String param;
    int i;

    // generate indicators
    i = 1;
    // Names are numbered from 1, and scanning stops at the first gap. With filter1, filter2 and
    // filter4 present, only 1 and 2 are built. Indicators are generated before filters.
    while (true) {
      param = new StringBuffer("editcomboindicator").append(i).toString();
      param = FieldApplet.parseVersion((int[])version,
          4.0,param,null,applet);
      if (param == null) {
        break;
      }
      v.addElement(new SAE_EditCombo(applet,tracker,
          new StringBuffer("editcomboindicator").append(i).toString(),
          param,true));
      i++;
    }

    // generate filters
    i = 1;
    while (true) {
      param = new StringBuffer("editcombofilter").append(i).toString();
      param = FieldApplet.parseVersion((int[])version,
          4.0,param,null,applet);
      if (param == null) {
        break;
      }
      v.addElement(new SAE_EditCombo(applet,tracker,
          new StringBuffer("editcombofilter").append(i).toString(),
          param,false));
      i++;
    }

    SupportAppletElement[] saes = new SupportAppletElement[0];
    if (v.size() > 0) {
      saes = new SupportAppletElement[v.size()];
      v.copyInto(saes);
    }
    return saes;
  }


  /** handle GUI action from control (or its label). typically a checkbox,
    * its label, or a combo box.
    */
  public void action (SupportApplet applet, Object target, Object arg) {
    // For an edit, arg is the typed text. Its spec is added before the parent handles the action
    // so the parent finds it.
    if (target == control) {
      // the user added an item to the combo box
      if (filterTable.get(arg) == null) {
        try {
          // With no prototype the clone fails, the exception is caught, and the text stays without
          // a spec.
          ValueSpec vs = (ValueSpec)prototype.clone();
          vs.name = (String)arg;
          names.addElement(arg);
          filterTable.put(arg,vs);
        } catch (Exception e) {
          // couldn't clone. oh well.
        }
      }
    }
    super.action(applet,target,arg);
  }


  //--------------------

  // aux

  /** parses the definition and sets the fields of this control.
    * @return null if successful, error descr. otherwise.
    */
  protected String parseSpec (SupportApplet applet, MediaTracker tracker,
      String def) {

    // returns null on success.

    if (def == null) { return "no definition"; }

    // reformatted parse instructions:

    String name;

    // name
    // dimensions and position
    // label
    // initialState
    // color
    // indicator location
    // filtergroup
    // dataname
    // filterlist

    String[] args = SupportAppletElement.parseTokens(def,"|");
    // Filters need at least 8 fields. Indicators need exactly 9, the extra one being the indicator
    // location.
    if (args.length < 8) {
      return "missing part of definition";
    }

    int nextArg = 0;

    name = args[nextArg++].trim();
    // always a combo control
    controlType = 5;
    // dimensions and position
    String sizeStr = args[nextArg++].trim();
    // label
    String labelStr = args[nextArg++];
    // initialState
    initialState = args[nextArg++].trim().equalsIgnoreCase("T");
    // color
    color = SupportAppletElement.parseColor(args[nextArg++].trim());
    // indicator location
    if (isIndicator) {
      if (args.length != 9) {
        return "missing part of definition";
      }
      indicatorLocation = getIndicatorLocation(args[nextArg++].trim());
    }
    // filtergroup
    filterGroup = args[nextArg++].trim();
    // set filterAttribute
    int dot = filterGroup.indexOf('.');
    // "group.attr" splits into group and attribute. A leading or trailing dot is rejected; without
    // a dot, filterAttribute is left unchanged.
    if (dot == 0 || dot+1 >= filterGroup.length()) {
      return "bad filtergroup: "+filterGroup;
    }
    if (dot > 0) {
      filterAttribute = filterGroup.substring(dot+1);
      filterGroup = filterGroup.substring(0,dot);
    }
    // dataname
    dataName = args[nextArg++].trim();
    // filterlist
    String nextPart = null;
    if (isIndicator) {
      // Only indicators pass the applet and tracker to the list parsers. Filters pass null for
      // both.
      autoEnum = setupAutoEnums(args[nextArg],applet,tracker);
      if (!autoEnum) {
        nextPart = parseFilterList(args[nextArg++],applet,tracker);
        if (nextPart != null) {
          // fatal error in parsing filterlist
          return "error in filter list: "+nextPart;
        }
      }
    } else {
      autoEnum = setupAutoEnums(args[nextArg],null,null);
      if (!autoEnum) {
        nextPart = parseFilterList(args[nextArg++],null,null);
        if (nextPart != null) {
          // fatal error in parsing filterlist
          return "error in filter list: "+nextPart;
        }
      }
    }
    // group name follows the dot in the name
    dot = name.indexOf('.');
    // The group name is the text after the first dot, e.g. "a.g" gives "g"; "a", ".g" and "a."
    // give null.
    if (dot >= 1 && dot+1 < name.length()) {
      groupName = name.substring(dot+1);
    } else {
      groupName = null;
    }
    // bounds
    Rectangle[] rects = SupportAppletElement.parseRectangles(sizeStr);
    if (rects.length == 0 || rects[0] == null) {
      return "bad size definition: "+sizeStr;
    }
    bounds = rects[0];
    // Two rectangles mean label bounds then control bounds, and no hit area is kept.
    if (rects.length == 2) {
      hitBounds = rects[1];
      if (hitBounds == null) {
        return "bad size definition: "+sizeStr;
      }
      // swap hit/label bounds
      labelBounds = bounds;
      bounds = hitBounds;
      hitBounds = null;
    }
    if (labelStr.length() > 0) {
      Rectangle r = parseLabel(labelStr);
      // Parsing the label may yield a rectangle, which then becomes the image bounds.
      if (r != null) {
        imageBounds = r;
      }
    }
    // set messageType
    if (isIndicator) {
      // Indicators and filters post different message types.
      messageType = SetIndicatorMessage.MESSAGE_TYPE;
    } else {
      messageType = FilterMessage.MESSAGE_TYPE;
    }
    // if autoenum, then subscribe
    if (autoEnum) {
      // Only auto-enumerated lists subscribe, using subscriptionMask on the applet's group.
      PostOffice.subscribe(applet,subscriptionMask,applet.applet_group);
    }

    return null;
  }


  /** parses a filter via the parent and, on success, picks the
    * prototype ValueSpec if none is set yet.
    */
  protected boolean parseFilterSpec (String name, Applet applet,
      MediaTracker tracker) {
    boolean ret;
    try {
      ret = super.parseFilterSpec(name,applet,tracker);
    } catch (Exception e) {
      // Any exception from the parent counts as a failed filter.
      return false;
    }
    if (ret) {
      // set prototype to appropriate filter!
      if (prototype == null) {
        if (autoEnum) {
          // special key for auto-enumerating filter.
          prototype = (ValueSpec)filterTable.get("AUTO_ENUM_LIST");
        } else {
          // get first filter as default
          name = (String)names.elementAt(0);
          prototype = (ValueSpec)filterTable.get(name);
        }
      }
    }
    return ret;
  }


}  // end SAE_EditCombo
