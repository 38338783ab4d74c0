package unnamed;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;

/** A control element that spawns a thread which periodically updates
  * the data (graph) of the viewer connnected to this applet.  User can 
  * turn automatic updating on/off using the supplied checkbox.
  *
  * CAVEATS : Each instance starts its own loader thread, which is not
  * stopped when the element is discarded.
  */
public class SAE_LoadData extends SupportAppletElement {

  /**
   * 67109888 is 0x4000400; subscribesTo accepts only this exact code, not any code that includes
   * these bits.
   */
  int subscription = 67109888;
  SupportApplet applet;
  Component primaryControl;
  Checkbox checkbox;
  private String buttonLabel; 
  private Button button;
  private boolean resetOnButton = false;
  FastVector names = new FastVector(1,10);
  Color color;
  boolean checkedByDefault=true;
  Image image;

  Rectangle bounds;			
  Rectangle hitArea;
  Rectangle labelArea;
  HCDataInterface dataInterface;
  RunSchedule schedule;
  long serverTime;  // server's time in ms, used to offset the schedule
  double ageWindow; 
  String nodeAttribId;  
  String ageAttributeId; 
  DataLoader dataLoader;  // created from the configured class name
  String updateDataUrl;  // the url from which up to date data can be read
  boolean cacheData;
  char delimiter;
  RealtimeLoaderThread loadThread;

  /** This constructor is called by generateControls.
    */
  public SAE_LoadData(SupportApplet applet, MediaTracker mt, String paramName, String config) {
    if (applet==null || config==null)
      return;
    SAEid = getSAEid();
    this.paramName = paramName;
    this.applet = applet;
    if (!parseConfig(applet, mt, config)) {
      System.err.println("ERROR: SAE_LoadData: can't parse '"+config+"'");
      return;
    }
    // Must add make some sort of visible control...
    primaryControl = new Label(); // inivisible label
    primaryControl.reshape(bounds.x, bounds.y, 0, 0);
    checkbox = addCheckControl(applet, color, checkedByDefault, bounds, primaryControl, null);
    // The thread is built after the checkbox exists, and action sets its enabled state before
    // start, so it starts with the default state. It also gets the HC.UserID parameter and whether
    // loaddata.urlIsFile is present at all.
    loadThread = 
     new RealtimeLoaderThread(this, schedule, serverTime, ageWindow, 
       nodeAttribId, ageAttributeId, dataLoader, updateDataUrl, cacheData, 
       delimiter, applet.getParameter("HC.UserID"), 
       applet.getParameter("loaddata.urlIsFile") != null);
    action(applet, checkbox, null);
    loadThread.start();  
  }

  /**
   * Synchronized because the data interface is set during message delivery and is read through
   * this element, which is also handed to the loader thread.
   */
  public synchronized HCDataInterface getHCDI () { 
    return dataInterface; 
  }
  
  public synchronized void setHCDI (HCDataInterface g) { 
    dataInterface = g; 
  }
 
  public FastHashtable getState() {
   FastHashtable v = new FastHashtable(7);
    v.put("param", paramName.toLowerCase());
    v.put("checkstate", (checkbox != null && checkbox.getState() ? "true":"false"));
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
        o = "Unable to set state for ";
        o+="load data duplicates control '";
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

  public static SupportAppletElement[] generateControls(SupportApplet app, Object info, MediaTracker mt) 
 {
    FastVector result = new FastVector(5, 5);
    SAE_LoadData el;

    /*******
     * Use parseVersion method which checks release and type parameters
     * of SupportApplet to determine the correct param tag to look for; 
     * there should be only one corresponding control per applet
     */
    String version=FieldApplet.parseVersion((int [])info,4.0, 
      "loaddata", null, app);
      // Exactly one element is always created, even when no tag matched; with a null config the
      // constructor returns early and leaves it unconfigured.
      el = new SAE_LoadData(app, mt, "loaddata", version);
      result.addElement(el);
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
    if (control != null && (control==checkbox || control==button)) {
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
      // Turn automatic updating on or off depending on the state
      // of the checkbox
      loadThread.setEnabled(checkbox.getState());
    } else if(target==button) {
      // With resetOnButton set, a click turns automatic updating off before it runs the one-off
      // fetch.
      if(resetOnButton) {
        checkbox.setState(false);
        loadThread.setEnabled(checkbox.getState());
      }
      loadThread.fetchRealtimeData();
    }
  }
  
  public void paint(Graphics g) {
    super.paint(g);
    if (labelArea!=null && image!=null) {
      drawClippedImage(g, labelArea, image);
      labelArea.width = image.getWidth(null);
      labelArea.height = image.getHeight(null);
    }
  }

  public boolean subscribesTo(int messageCode) {
    if (messageCode != subscription)
      return false;
    return true;
  }

  public int getSubscriptions() {return subscription;}

  public boolean receivePOmessage(HoneycombAppletMessage message) throws Exception {
    // Only the first update message's data interface is kept; later ones are ignored but still
    // reported as handled.
    if (getHCDI() == null) 
      setHCDI(((HCUpdateMessage)message).hcdi);
    return true;
  }

  private void drawClippedImage(Graphics real, Rectangle clip, Image image) {
    Graphics g = real.create();
    g.clipRect(clip.x, clip.y, clip.width, clip.height);
    if (backgroundImage!=null)
      g.drawImage(backgroundImage, 0, 0, null);
    else
      g.clearRect(clip.x, clip.y, clip.width, clip.height);
    g.dispose();
    real.drawImage(image, clip.x, clip.y, null);
  }

  private boolean parseConfig(Applet applet, MediaTracker mt, String config) {
    Rectangle[] bounds;
    Rectangle labelArea;

    if (config==null) return false;
    String[] vals = parseTokens(config, "|");
    // At least 14 '|' fields are required. An optional 15th field gives the button as
    // "label^rectangle", and a 16th field is the reset-on-button flag.
    if (vals.length<14)
      return false;
    int origin=0;
    String coords = vals[origin++].trim();
    String labelPixes = vals[origin++];
    checkedByDefault = vals[origin++].trim().equalsIgnoreCase("T");
    color = parseColor(vals[origin++].trim());
    names.addElement(vals[origin++].trim());
    String serverTimeStr = vals[origin++].trim();
    String scheduleStr = vals[origin++].trim();
    String rangeInDays = vals[origin++].trim();
    ageAttributeId = vals[origin++].trim();
    nodeAttribId = vals[origin++].trim();
    String dataLoaderClass = vals[origin++].trim();
    updateDataUrl = vals[origin++].trim();
    cacheData = vals[origin++].trim().equalsIgnoreCase("t");
    delimiter = vals[origin++].trim().charAt(0);  // raw data delimiter character
    if(vals.length>14) {
      String buttonInfo[] = parseTokens(vals[origin++], "^");
      buttonLabel = buttonInfo[0].trim();
      Rectangle labelCoords = parseRectangle(buttonInfo[1]);
      if(labelCoords==null) {
        System.out.println("SAE_LoadData Param Error: Invalid button location");
        return false;
      }
      button = addButtonControl(applet, buttonLabel, labelCoords);
      button.setVisible(true);
    }
    if(vals.length>15) {
      // origin has already moved past the button field, so this reads field 16.
      resetOnButton = vals[origin].trim().equalsIgnoreCase("T");
    }

    bounds = parseRectangles(coords);
    if (bounds.length==0 || bounds[0]==null)
      return false;
    this.bounds = bounds[0];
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
    
    // Parse the remaining parameters
    try {
      serverTime = Long.valueOf(serverTimeStr).longValue();
    } catch (Exception x) {
      System.err.println("SAE_LoadData: invalid serverTime: " + serverTimeStr);
      return false;
    }
    try {
      // The schedule offset is in seconds, server clock minus local clock. Example: a server 5,000
      // ms ahead gives an offset of 5.
      schedule = 
       new RunSchedule(scheduleStr, (serverTime-System.currentTimeMillis())/1000);
    } catch(DataLoadException x) {
      System.out.println("SAE_LoadData: invalid schedule\nReason: " + x.getMessage());
      return false;
    } catch(Exception x) {
      System.err.println("SAE_LoadData (failed schedule parse): " + x.getMessage());
      return false;
    }
    try {
      // The age window is in days and may be fractional, for example "0.5".
      ageWindow = Double.valueOf(rangeInDays).doubleValue();
    } catch (Exception x) {
      System.err.println("SAE_LoadData: invalid ageWindow: " + rangeInDays);
      return false;
    }
    if (ageAttributeId.length() == 0) {
      System.err.println("SAE_LoadData: no ageAttributeId specified");
      return false;
    }
    if (nodeAttribId.length() == 0) {
      System.err.println("SAE_LoadData: no nodeAttribId specified");
      return false;
    }
    try {
      // The loader class is instantiated by reflection, so it needs an accessible no-argument
      // constructor.
      dataLoader = (DataLoader) Statics.forName(dataLoaderClass).newInstance();
    } catch (Exception e) {
      System.err.println("ERROR: can't load data loader class: "+dataLoaderClass);
      return false;
    }
    if (updateDataUrl.length() == 0) {
      System.err.println("SAE_LoadData: no updateDataUrl specified");
      return false;
    }
    return true;
  }

}// SAE_LoadData
