package unnamed;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.BlackboardMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

/** <b>Cell Image Chooser Support Applet Element</b>.
<br><br>
SAE_CellImages is a Support Applet Element for selecting
cell images. A combo box lists the images and a checkbox turns
the cell image on or off. Changes are posted as a CELL_IMAGE
blackboard message.
<br><br>
<b>Parameter Definition</b>
<br><br>
<pre>
  cellimages=bounds|triggerlabel|color|initial|label|entries
  bounds=x,y,w,h[/hit bounds]
  initial=T|F
  entries=name,value[;...]
</pre>
<br><br>
SAE_CellImages generates at most one instance via
a static factory method, generateControls().
*/
public class SAE_CellImages extends SupportAppletElement {
  


  //
  // fields specific to SAE_CellImages
  //
  
  int flags;
  
  SupportApplet supportApplet;
  Checkbox checkBox;
  Choice choice;
  /**
   * names and values are parallel: combo index i shows names[i] and posts values[i]. parseEntries
   * always adds to both together.
   */
  FastVector names = new FastVector(15,10);
  FastVector values = new FastVector(15,10);
  String comboLabel;
  Color color;
  boolean initiallyChecked = true;
  Rectangle bounds; 
  Rectangle hitBounds;

  
  
  //
  // constructor
  //

  /** constructor - generate an instance of SAE_CellImages at run time.
  */
  public SAE_CellImages (SupportApplet applet, MediaTracker tracker,
        String paramName, String parameter) {
      
    // With a null applet or parameter, no controls are created and choice and checkBox stay null.
    if (applet == null || parameter == null) {
      return;
    }
    
    // for posting pending events to post office
    this.SAEid = SupportAppletElement.getSAEid();
    
    // remember which HTML parameter we're dealing with
    this.paramName = paramName;
    
    // other params
    this.supportApplet = applet;

    // parse definition, if successful ...
    if (parseDefinition(applet,tracker,parameter)) {
      // The checkbox is placed using the same bounds as the combo it belongs to.
      choice = SupportAppletElement.addComboControl(applet,names,comboLabel,
          bounds,false);
      checkBox = SupportAppletElement.addCheckControl(applet,color,initiallyChecked,
          bounds,choice);
    } else {
      // On a parse failure no controls exist and no initial message is posted.
      System.err.println(new StringBuffer("ERROR: SupportApplet: can't parse '").
          append(parameter).append("'"));
      return;
    }
    
    // enable the appropriate controls
    action(applet,checkBox,null);

  }


  /** get the current state of the object.
  */
  public FastHashtable getState () {
    FastHashtable table = new FastHashtable(7);
    table.put("param",paramName.toLowerCase());
    table.put("comboval",choice != null ? choice.getSelectedItem() : null);
    // Stored as "true"/"false" text, which setState compares against.
    table.put("checkstate",checkBox != null && checkBox.getState() ? "true" : "false");
    return table;
  }


  /** restore object to the given state.
  */
  public String setState (FastHashtable table) {
    String param = (String)table.get("param");
    // The comparison is case-sensitive. getState lowercases the name, and "cellimages" is already
    // lowercase.
    if (!paramName.equals(param)) {
      return "Not Found";
    }
    try {
      // combo
      String text = (String)table.get("comboval");
      if (choice != null) {
        choice.select(text);
      }
      // A missing or unlisted combo value throws here, leaving the check state untouched and
      // returning the error text.
      if (!text.equals(choice.getSelectedItem())) { throw new Exception(); }
      // check
      text = (String)table.get("checkstate");
      checkBox.setState(text.equals("true"));
      // go
      action(supportApplet,checkBox,null);
    } catch (Exception e) {
      return new StringBuffer("Couldn't set value for ").append(param).toString();
    }
    // null means the state was restored and a message was posted.
    return null;
  }


  /** factory method for generating instances of this class.
  */
  public static SupportAppletElement[] generateControls (
        SupportApplet applet, Object version, MediaTracker tracker) {
      
    FastVector v = new FastVector(5,5);
    String param;

    // single instance to generate
    param = "cellimages";
    param = applet.getParameter(param);
    if (param != null) {
      v.addElement(new SAE_CellImages(applet,tracker,"cellimages",param));
    }

    // Returns an empty array, never null, when the parameter is absent.
    SupportAppletElement[] saes = new SupportAppletElement[0];
    if (v.size() > 0) {
      saes = new SupportAppletElement[v.size()];
      v.copyInto(saes);
    }
    return saes;
  }


  /** return true if (x,y) is an "active" pixel and false otherwise.
  */
  public boolean mouseIn (int x, int y) {
  
    // Only the optional second rectangle is active. Without it, clicks on the applet never toggle
    // this element.
    if (hitBounds != null && hitBounds.inside(x,y)) {
      return true;
    }
    
    return false;
  }
  

  /** do appropriate thing when mouse (applet) is up.
  */
  public void mouseUp (SupportApplet applet, int x, int y) {
    // toggle!
    checkBox.setState(!checkBox.getState());
    // fake an action
    action(applet,checkBox,null);
  }
  

  /** returns true if the given object appears to be a component created and
    * maintained by this SAE, or otherwise uses it. else returns false.
    */
  public boolean usesControl (Object guilty) {
    if (guilty != null) {
      if (guilty == choice || guilty == checkBox) {
        return true;
      }
    }
    return false;
  }


  /** return the choice box.
  */
  public Component getPrimaryControl () {
    return choice;
  }


  /** get values stored in names. useful for constructing views.
  */
  public FastVector getNames () {
    return names;
  }


  /** handle actions on the controls and post the selected cell
    * image (or none) as a blackboard message.
    */
  public void action (SupportApplet applet, Object target, Object arg) {

    HoneycombAppletMessage gm = null;

    // get the (new) value to send with the message
    if (target == choice) {
      // get the value from the choice box
      
      // turn on if choice touched
      checkBox.setState(true);
      // select
      int whichImage = choice.getSelectedIndex();
      // The payload is one key/value row: CELL_IMAGE and the value paired with the selected name.
      String[][] images = new String[1][2];
      images[0][0] = "CELL_IMAGE";
      images[0][1] = (String)values.elementAt(whichImage);
      gm = new BlackboardMessage(images);


    } else if (target == checkBox) {
      // get the value from the choice box (if checked)
      String hpv;
      // When unchecked, CELL_IMAGE is posted with a null value.
      if (checkBox.getState()) {
        // checked
        int whichImage = choice.getSelectedIndex();
        hpv = whichImage >= 0 ? (String)values.elementAt(whichImage) : null;
      } else {
        // unchecked
        hpv = null;
      }
      String[][] images = new String[1][2];
      images[0][0] = "CELL_IMAGE";
      images[0][1] = (String)hpv;
      gm = new BlackboardMessage(images);
    }
    
    // if a message was generated ...
    if (gm != null) {

      // post event on post office
      gm.SAEid = SAEid;
      // Tagged with this element's SAEid before posting to the applet's group.
      PostOffice.post(gm,applet.getGroup());

    }
  }

  
  //--------------------
  
  // aux

  /** returns true on success, false on failure.
    * traverses and sets values of vars.
    */
  private boolean parseDefinition (Applet applet, MediaTracker tracker,
      String def) {
    if (def == null) { return false; }
    try {
      String[] args = SupportAppletElement.parseTokens(def,"|",true);
      // Fields in order: bounds, label, color, initial, combo label, entries. Extra fields are
      // ignored.
      if (args.length < 6) {
        return false;
      }
      int nextArg = 0;
      // dimensions and position
      def = args[nextArg++];
      // label
      String label = args[nextArg++];
      // color
      String colorStr = args[nextArg++];
      color = SupportAppletElement.parseColor(colorStr.trim());
      // initially checked?
      initiallyChecked = args[nextArg++].trim().equalsIgnoreCase("T");
      // combo box label
      comboLabel = args[nextArg++].trim();
      // entries
      if (!parseEntries(args[nextArg++])) {
        return false;
      }
      Rectangle[] rects = SupportAppletElement.parseRectangles(def);
      if (rects.length == 0 || rects[0] == null) {
        return false;
      }
      bounds = rects[0];
      // Only exactly two rectangles set hitBounds; a third is ignored.
      if (rects.length == 2) {
        hitBounds = rects[1];
      }
      if (label.length() > 0) {
        parseLabel(label);
      }
    } catch (Exception e) {
      // Any exception during parsing counts as failure.
      e.printStackTrace();
      return false;
    }
    return true;
  }


  /** parse entries and fill up the names and values tables!
  */
  private boolean parseEntries (String def) {
    FastStringTokenizer st = new FastStringTokenizer(def,";");
    while (st.hasMoreTokens()) {
      String item = st.nextToken().trim();
      // The split is at the first comma only, so values may contain commas, e.g. "Red,a,b" gives
      // name "Red" and value "a,b".
      int sep = item.indexOf(',');
      // An entry without a comma fails the parse.
      if (sep == -1) { return false; }
      names.addElement(item.substring(0,sep));
      values.addElement(item.substring(sep+1));
    }
    return true;
  }
  
}  // end SAE_CellImages
