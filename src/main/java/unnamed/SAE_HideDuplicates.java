package unnamed;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.FilterMessage;
import postoffice.HCStateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

/** A control element that hides nodes with duplicate values for a
  * named tag attribute.  Implementations of 'normalizer' are responsible
  * for determining what part of a tag attribute's value is used to
  * determine uniqueness.
  */
public class SAE_HideDuplicates extends SupportAppletElement {

  int messageKind; // FilterMessage (268435456) or SetIndicatorMessage (536870912)
  int subscriptions = 67108888; // state-control bit plus the 0x8 and 0x10 bits
  SupportApplet applet;
  Component primaryControl;
  Checkbox checkbox;
  FastHashtable seenValues = new FastHashtable();
  FastVector names = new FastVector(1,10);
  String caption;
  Color color;
  String groupName;
  String messageGroup;
  String messageName;
  boolean checkedByDefault=true;
  int imageAlignment;
  Image image;
  boolean invertResult;

  Rectangle bounds;			// (not inialized until parse)
  Rectangle hitArea;
  Rectangle labelArea;

  /** Object that extracts or builds a unique value for the given
    * graph node, for comparison with the unique values for all 
    * earlier nodes.
    */
  NormalizeAttribValue normalizer;
  /** The filter generated for this SAE (we need to keep track
    * of it for the purpose of notifiying it of zooming).
    */
  HideDupFilter filter;
  /** Key to use in a .config file to specify that a
    * SAE_HideDuplicates.NormalizeAttribStr object should be
    * used.
    */
  private static final String STRING_NORMALIZER_KEY = "DEFAULT_NORMALIZER_STRING";
  /** Key to use in a .config file to specify that a
    * SAE_HideDuplicates.NormalizeAttribNumber object should be
    * used.
    */
  private static final String NUMBER_NORMALIZER_KEY = "DEFAULT_NORMALIZER_NUMBER";

  /** This interface specifies methods for normalizing attribute values
    * for the purpose of comparing values for nodes.  Several HideDupFilters
    * may share the same normalizer.
    */
  public interface NormalizeAttribValue {
    /** Does checking on passed parameter to make sure it has right stuff.
      * See implementations for specifics.
      * @return true if the configuration string was accepted
      */
    public boolean init(String configStr);
    /** Extract uniqueness value(s) from node.
      * @param node The node to generate comparison data from.
      * @return An object that compares successfully with other
      * things returned from this same method (exact semantics defined
      * by implementers).
      */
    public Object normalize(NodeInterface node);
  }

  /** This normalizer assumes a data attribute has a String value which
    * may be composed of an id-type substring and a name-type substring
    * (the id-type part should come first in the string).  The name part
    * is ignored when determining uniqueness.
    */
  public class NormalizeAttribStr implements NormalizeAttribValue {
    /** ID-part of attribute value is assumed to come before
      * name-part of attribute value.
      */
    String attributeName;
    /** Separator character that separates ID-part of attribute value
      * from name-part of attribute value.
      */
    int separatorChar = -1;

    /** The given string is parsed to obtain an attribute name and
      * a second comma-separated token indicating the character that
      * separates the ID-part of attributes from the name-part of
      * attributes; if that token is empty, the entire string is used
      * to determine uniqueness.
      */
    public boolean init(String configStr) {
      // Exactly two comma tokens are required: the attribute name, then the separator character.
      String params[] = parseTokens(configStr, ",", true);
      if (params.length!=2)
        return false;
      attributeName = params[0];
      try {
        // An empty second token makes charAt throw, leaving -1, which disables splitting so the
        // whole value counts.
        separatorChar = params[1].charAt(0);
      } catch (Exception e) {
        separatorChar = -1;
      }
      return true;
    }

    public Object normalize(NodeInterface data) {
      Object dataval = data.getData(attributeName);
      String value = null;
      if (dataval!=null) {
	value = dataval.toString();
	if (value.length()<=0)
	  value = null;
      }
      // Only values longer than 12 characters take part; missing, empty or shorter values yield
      // null, which applyFilter never records as seen. The length test runs before the value is
      // cut at the separator.
      if (value!=null && value.length()>12) {
	if (separatorChar>=0) {
	  // Example: "ABC-1234567890:Widget" with ':' as separator gives "abc-1234567890", so values
	  // differing only after the separator, or in case or surrounding spaces, compare equal.
	  int foo = value.indexOf(separatorChar);
	  if (foo!=-1)
	    value = value.substring(0,foo);
	}
	value = value.trim();
	return value.toLowerCase();
      }
      return null; // ignore values of length <= 12
    }
  };

  /** This normalizer treats a data attribute's value as a number; object
    * value is a Double.
    */
  public class NormalizeAttribNumber implements NormalizeAttribValue {
    /** Name of the attribute whose numeric value is compared.
      */
    String attributeName;
    
    public boolean init(String configStr) {
      String params[] = parseTokens(configStr, ",", true);
      if (params.length!=1)
        return false;
      attributeName = params[0];
      return true;
    }

    public Object normalize(NodeInterface data) {
      // Keys are Doubles, so two nodes whose attribute values are numerically equal count as
      // duplicates.
      return new Double(data.getValue(attributeName));
    }
  };

  /** This is the FilterInterface object created by this SAE class
    * */
  public class HideDupFilter implements FilterInterface {
    private NormalizeAttribValue normalizer;
    /** Keeps track of which attribute values we've seen and thus
      * determines which nodes should be filtered.
      */
    private FastHashtable seenValues;
    /** If true, returns True for duplicated nodes and vise versa.
      */
    private boolean invertResult;
    /** Nodes outside of the current zoom view always return true.
      */
    private NodeInterface zoomRoot;
    
    public HideDupFilter(NormalizeAttribValue normalizer,
			 FastHashtable seenValues,
			 boolean invertResult) {
      this.normalizer = normalizer;
      // The table is the element's own seenValues instance, so the clear in receivePOmessage
      // resets every filter built from it.
      this.seenValues = seenValues;
      this.invertResult = invertResult;
    }

    /** Call this method to notify this class that zooming has occured.
      * @param zoomedNode The new view window root.
      */
    public void noteZoomRoot(NodeInterface zoomedNode) {
      zoomRoot = zoomedNode;
    }

    public boolean applyFilter(NodeInterface data, int[]matches) {
      // Returns true for the first node with a given key, for nodes whose key is null and for
      // nodes outside the zoom root; repeats return false. invertResult swaps true and false
      // except for nodes outside the zoom root.
      boolean hide = true;/*NB: zoom/not SHOW*/
      if (zoomRoot!=null) {
	Object myTitle = zoomRoot.getData("TITLE");
	boolean foundit=false;
	// A node is inside the zoom view only if one of its ancestors, not the node itself, has a
	// TITLE equal to the zoom root's TITLE; matching is by title, not by node identity.
	for (NodeInterface ancestor=data.getParent(); ancestor!=null; ancestor=ancestor.getParent()) {
	  Object otherTitle = ancestor.getData("TITLE");
	  if (otherTitle!=null && otherTitle.equals(myTitle))
	    foundit = true;
	}
	if (!foundit)
	  return true;
      }
      Object key = normalizer.normalize(data);
      if (key!=null) {
	// The first node seen with a key wins, so results depend on the order nodes are filtered, and
	// keys stay recorded until a state message clears the table.
	hide = !seenValues.containsKey(key);
	if (hide)
	  seenValues.put(key, null);
      }
      if (invertResult) {
	if (hide) return false;
	return true;
      }
      return hide;
    }

    public String[] getCompareValues() {return null;}
    
    public void setEnumerationValues(HCDataInterface g) {}
  };

  /** This constructor is called by generateControls.
    */
  public SAE_HideDuplicates(SupportApplet applet, MediaTracker mt,
			    String paramName, String config) {
    if (applet==null || config==null)
      return;
    SAEid = getSAEid();
    this.paramName = paramName;
    this.applet = applet;
    if (!parseConfig(applet, mt, config)) {
      System.err.println("ERROR: SupportApplet: can't parse '"+config+"'");
      return;
    }
    // Must add make some sort of visible control...
    primaryControl = new Label(); // inivisible label
    // The zero-size label only marks the element's position for layout and conflict detection.
    primaryControl.reshape(bounds.x, bounds.y, 0, 0);
    CheckboxGroup g = null;
    if (groupName!=null) {
      // Checkboxes naming the same group share one CheckboxGroup, stored in the applet's
      // lookupTable by the first element that uses that name.
      g = (CheckboxGroup) applet.lookupTable.get(groupName);
      if (g==null) {
	g = new CheckboxGroup();
	applet.lookupTable.put(groupName, g);
      }
    }
    checkbox = addCheckControl(applet, color, checkedByDefault, bounds, primaryControl, g);
    // Posts the default state right away, so the viewer starts with a filter, or with null
    // filters, that matches the checkbox.
    action(applet, checkbox, null);
  }

  public FastHashtable getState() {
   FastHashtable v = new FastHashtable(7);
    v.put("param", paramName.toLowerCase());
    v.put("checkstate", (checkbox.getState()?("true"):("false")));
    return v;
  }
 
  /** Needed to regenerate state.  Returns error message if not understood.
    */
  public String setState(FastHashtable v) {
    String id = (String) v.get("param");
    String reason = null;
    if (paramName.equals(id)) {
      String o=null;
      try {
        // The message is built before any state is applied, so it is ready if a later step throws,
        // for example when "checkstate" is missing. On success the method returns null.
        o = "Unable to set state for ";
        o+="hide duplicates filter '";
        if(label==null) o+=id;
        else o+=label;
        o+="'";
        if (reason!=null)
          o+=": "+reason;
        String chkstate=(String) v.get("checkstate");
        checkbox.setState(chkstate.equals("true"));
        action(applet, checkbox, null);
        // If not successful, must throw new Exception()
      } catch (Exception e) {
        return o;
      }
    } else return "Not Found";
    return null;
  }

  public static SupportAppletElement[] generateControls(SupportApplet app,
							Object info,
							MediaTracker mt) {
    FastVector result = new FastVector(5, 5);
    SAE_HideDuplicates el;
    int counter=1;

    /*******
     * Use parseVersion method which checks release and type parameters
     * of SupportApplet to determine the correct param tag to look for
     */
    String version=FieldApplet.parseVersion((int [])info,4.0,
					    "hidedups"+counter, null, app);
    // Looks up hidedups1, hidedups2 and so on, stopping at the first missing number, so a gap ends
    // the search.
    while (version!=null) {
      el = new SAE_HideDuplicates(app, mt, "hidedups"+counter, 
				  version);
      if (el.checkbox!=null)
	result.addElement(el);
      counter++;
      version=FieldApplet.parseVersion((int [])info,4.0,
				"hidedups"+counter, null, app);
    }
    // When no tags are found this is an empty array, never null.
    SupportAppletElement[] resultArr = new SupportAppletElement[0];
    if (result.size()>0) {
      resultArr = new SupportAppletElement[result.size()];
      result.copyInto(resultArr);
    }
    return resultArr;
  }

  public boolean mouseIn(int x, int y) {
    if (hitArea!=null && hitArea.inside(x,y))
      return true;
    return false;
  }
  
  public boolean usesControl(Object control) {
    if (control != null && control==checkbox) {
      return true;
    } else {
      return false;
    }
  }

  /** Expose names (used for conflict resolution).
    */
  public FastVector getNames() {return names;}

  /** Return area used for layout and conflict detection
    */
  public Component getPrimaryControl() {
    return primaryControl;
  }
  
  /** Mouse was big-clicked on area for this SAE
    */
  public void mouseUp(SupportApplet applet, int x, int y) {
    checkbox.setState(!checkbox.getState());
    action(applet, checkbox, null);
  }
  
  /** Button was pushed for this SAE.
    */
  public void action(SupportApplet applet, Object target, Object arg) {
    if (target==checkbox) {
      HideDupFilter[] filters = null;
      // Unchecking still posts a message, with null filters.
      if (checkbox.getState()) {
        filters = createFilters();
      }
      HoneycombAppletMessage post = null;
      // parseConfig chooses the kind: an indicator message when an "alignment,image" pair is
      // configured, otherwise a filter message.
      if (messageKind==SetIndicatorMessage.MESSAGE_TYPE) {
	post = new SetIndicatorMessage(filters, messageGroup, messageName,
				       image, imageAlignment,
				       this.applet.getID(), paramName);
	if (labelArea!=null)
	  applet.repaint();
      } else if (messageKind==FilterMessage.MESSAGE_TYPE) {
	post = new FilterMessage(filters, messageGroup, messageName,
				 this.applet.getID(), paramName);
      }
      post.SAEid = SAEid;
      if (post!=null)
	PostOffice.post(post, applet.getGroup());
    }
  }
  
  public void paint(Graphics g) {
    super.paint(g);
    if (labelArea!=null && image!=null) {
      drawClippedImage(g, labelArea, image);
      // The label area takes the image's size after each paint, so later clips cover the whole
      // image.
      labelArea.width = image.getWidth(null);
      labelArea.height = image.getHeight(null);
    }
  }

  public boolean subscribesTo(int messageCode) {
    /* Only state-control messages carrying the state-change (0x8)
     * or zoom (0x10) bit.
     */
    if ((messageCode & 0x4000000)!=0
	&& (messageCode & 0x18)!=0)
      return true;
    return false;
  }

  public int getSubscriptions() {return subscriptions;}

  public boolean receivePOmessage(HoneycombAppletMessage message) throws Exception {
    boolean handled = false;
    if ((message.messageCode&0x4000000)==0)
      return false;
    if ((message.messageCode & 8)!=0) {
      HCStateMessage hcsm = (HCStateMessage) message;
      // Both whatState 0 and 1 reset the seen values; any state message is reported as handled.
      switch (hcsm.whatState) {
      case 0:
	seenValues.clear();
	handled = true;
	break;
      case 1:
	seenValues.clear();
	handled = true;
	break;
      }
      handled = true;
    } else
      if ((message.messageCode & 0x10)!=0) {
	// A zoom message carries the data interface in object2; its zoom root is passed to the current
	// filter, if any.
	HCDataInterface g = (HCDataInterface) message.getObject2();
	NodeInterface zoomRoot = g.getZoomRoot();
	if (filter!=null)
	  filter.noteZoomRoot(zoomRoot); // notify object
	handled = true;
      }
    return handled;
  }

  /** Draw image, overlaying on possible background image
    */
  private void drawClippedImage(Graphics real, Rectangle clip, Image image) {
    Graphics g = real.create();
    g.clipRect(clip.x, clip.y, clip.width, clip.height);
    if (backgroundImage!=null)
      g.drawImage(backgroundImage, 0, 0, null);
    else
      g.clearRect(clip.x, clip.y, clip.width, clip.height);
    // The clipped copy is disposed first, so the image itself is drawn on the original, unclipped
    // context.
    g.dispose();
    real.drawImage(image, clip.x, clip.y, null);
  }

  /** Create our filter.
    */
  private HideDupFilter[] createFilters() {
    if (messageKind!=FilterMessage.MESSAGE_TYPE &&
	messageKind!=SetIndicatorMessage.MESSAGE_TYPE)
      return null;
    HideDupFilter[] filters = new HideDupFilter[1];
    // Each activation builds a new filter that shares the normalizer and seenValues. The field
    // keeps only the latest filter, and only that one receives zoom notices.
    filter = filters[0] = new HideDupFilter(normalizer, seenValues, invertResult);
    return filters;
  }
  
  /** Return internal int code for specified alignment
    */
  private int parseAlignment(String al) {
    if (al.equalsIgnoreCase("TL"))
      return 1;
    if (al.equalsIgnoreCase("TR"))
      return 2;
    if (al.equalsIgnoreCase("CT"))
      return 3;
    if (al.equalsIgnoreCase("BL"))
      return 4;
    if (al.equalsIgnoreCase("BR"))
      return 5;
    // Unrecognised alignments fall back to TR.
    return 2;
  }

  private boolean parseConfig(Applet applet, MediaTracker mt, String config) {
    Rectangle[] bounds;
    Rectangle labelArea;

    if (config==null) return false;
    String[] vals = parseTokens(config, "|");
    // Exactly 11 '|' fields, in this order: bounds, group name, label pixels, default-checked
    // flag, color, message group, image info, name, invert flag, normalizer rule, normalizer
    // parameters.
    if (vals.length!=11)
      return false;
    int origin=0;
    String coords = vals[origin++].trim();
    String labelCoords = vals[origin++].trim();
    String labelPixes = vals[origin++];
    checkedByDefault = vals[origin++].trim().equalsIgnoreCase("T");
    color = parseColor(vals[origin++].trim());
    messageGroup = vals[origin++].trim();
    String imgInfo = vals[origin++];
    names.addElement(vals[origin++].trim());
    invertResult = vals[origin++].trim().equalsIgnoreCase("T");
    String normRule = vals[origin++].trim();
    String normParams = vals[origin++].trim();
    // The second field is the checkbox group name; empty means no group.
    groupName = (labelCoords.length()==0) ? null : labelCoords;
    bounds = parseRectangles(coords);
    if (bounds.length==0 || bounds[0]==null)
      return false;
    this.bounds = bounds[0];
    // The optional second rectangle is the hit area; if it is present but does not parse, the
    // whole config is rejected.
    if (bounds.length==2) {
      this.hitArea = bounds[1];
      if (this.hitArea==null) // indicates parse error
	return false;
    }
    if (labelPixes.length() > 0) {
      labelArea = parseLabel(labelPixes);
      if (labelArea!=null)
        this.labelArea = labelArea;
    }
    int where = messageGroup.indexOf('.');
    // "view.main" splits into group "view" and name "main". A leading or trailing dot is rejected;
    // with no dot the whole string is the group and messageName stays null.
    if (where==0 || where+1>=messageGroup.length())
      return false;
    if (where>0) {
      messageName = messageGroup.substring(where+1);
      messageGroup = messageGroup.substring(0, where);
    }
    String[] imgParams = parseTokens(imgInfo, ",", true);
    // An "alignment,file" pair switches to indicator messages even if loading the image fails. The
    // load blocks on tracker ID 2 until the image is done.
    if (imgParams.length==2) {
      imageAlignment = parseAlignment(imgParams[0]);
      try {
	image = this.applet.getImage(this.applet.getDocumentBase(),
				    imgParams[1]);
	mt.addImage(image, 2);
	mt.waitForID(2);
	mt.removeImage(image);
      } catch (Exception e) {
	System.err.println("ERROR: can't load image: "+imgParams[1]+" ("+e+")");
	image = null;
      }
      messageKind=SetIndicatorMessage.MESSAGE_TYPE;
    } else {
      messageKind=FilterMessage.MESSAGE_TYPE;
    }
    // The rule is either one of the two keys or a class name loaded by reflection, which needs an
    // accessible no-argument constructor.
    if (normRule.equals(STRING_NORMALIZER_KEY)) {
      normalizer = new NormalizeAttribStr();
    } else if (normRule.equals(NUMBER_NORMALIZER_KEY)) {
      normalizer = new NormalizeAttribNumber();
    } else {
      try {
	normalizer = (NormalizeAttribValue) Statics.forName(normRule).newInstance();
      } catch (Exception e) {
	System.err.println("ERROR: can't load attribute normalizer class: "+normRule);
	return false;
      }
    }
    // The config is accepted only if the normalizer accepts its parameters.
    return normalizer.init(normParams);
  }

 }// SAE_HideDuplicates
