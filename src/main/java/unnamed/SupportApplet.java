package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Point;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import postoffice.AppletMessageEvent;
import postoffice.FieldInitializedMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

/**
 *  SupportApplet provides an "outer layer" to a set of controls and their
 *  handling code.
 *  <p>
 *
 *  This class:
 *  <ul>
 *    <li>initializes the control set</li>
 *    <li>receives events and forwards them to the controls</li>
 *    <li>paints the controls</li>
 *    <li>receives and dispatches messages from the Post Office</li>
 *    <li>allows flexibility in choosing classes to run, via applet
 *      parameters.</li>
 *    <li>can set and save the state of the applet.  A default set of controls
 *     is always included.</li>
 *  </ul>
 *
 * <p>
 *
 * <b>Parameters:</b>
 * <ul>
 *   <li> <b>SupportAppletElements</b>: optional--list of SAEs, comma-separated.
 *     The default SAEs are added if missing.
 *   <li> <b>applet.height</b>, <b>applet.width</b>: optional--if both are
 *     given, the applet is resized to these dimensions.
 *   <li> all parameters used by included SAEs.
 * </ul>
 */
public class SupportApplet extends Applet
                           implements HoneycombLoader {
  /**
   * Gates all the progress output to the console.
   */
  public boolean DEBUG = true;

  private HCDataInterface dataInterface;

  public HCDataInterface getHCDataInterface() {
    return dataInterface;
  }

  /**
   *  If true, applet dimensions passed in via params.
   */
  public boolean overrideAppletDim = false;

  /**
   * Used as the group for every PostOffice subscription unless applet.group replaces it.
   */
  public String applet_group = "$#*!";

  public String getGroup() {
    return applet_group;
  }

  private String appletId;

  public String getID() {
    return appletId;
  }

  public void setID(String id) {
    appletId = id;
  }
  String deselectAllText = "- Deselect All -";

  /**
   *  Controls created from the SAE classes.
   */
  FastVector elements = new FastVector(10, 10);

  FastHashtable lookupTable = new FastHashtable(9);

  /**
   *  Last size requested via resizeApplet().
   */
  Dimension requestedSize;

  /**
   *  If defined, draw via a background image.
   */
  Image backgroundImage;
  MediaTracker mediaTracker;

  /**
   *  Border color, from applet.border.color; no border if undefined.
   */
  Color borderColor;

  /**
   *  Title color; black unless the title parameter sets one.
   */
  Color titleColor = Color.black;
  String titleText;
  Font titleFont;
  Point titlePosition;

  /**
   *  True after all controls are created; enables painting.
   */
  boolean controlsReady = false;

  boolean initComplete = false;
  /**
   *  Let SAE_SaveState apply its start-up state and auto-save; nothing turns them off.
   */
  boolean hasState = true;
  boolean saveStateEnabled = true;
  boolean initStarted = false;
  boolean elementsCreated = false;
  /**
   * Guards the one-time slider setup in receivePOmessage.
   */
  boolean sliderInitComplete = false;

  /**
   *  If true, applet is not stopped.
   */
  boolean running = false;

  /**
   *  Save slider class count--this way we can finish slider
   *  initialization after datainterface is received.
   */
  int sliderClassCount;

  private int[] hcVersion;


  public boolean started() {
    return running;
  }


  public SupportApplet() {
  }


  /**
   *  Relays a set of saved states to the individual controls.
   *
   *  @param  state		An array of states, each a FastHashtable.
   *  @return String[]			For each state, the result from the
   *      element that took it, "Not Found" if none did, or null if that
   *      element is listed in save_state.ignore_errors_from.
   */
  public String[] setState(Object[] state) {
    String[] toF = new String[state.length];

    String[] ignore = Statics.parseStrings(getParameter("save_state.ignore_errors_from"), ",");

    // iterate over all the state objects, loading each in turn into
    // the controls.
    for (int i = 0; i < state.length; i++) {
      // Stays "Not Found" if no element takes this state, including when there are no elements.
      toF[i] = "Not Found";  // to track which elements are found

      // iterate over all the elements
      for (int j = 0; j < elements.size(); j++) {
        // Each state goes to the first element whose setState result differs from "Not Found".
        // Later elements never see it.
        toF[i] = ((SupportAppletElement) elements.elementAt(j)).setState((FastHashtable) state[i]);

        // an element took this state -- ignore its errors if requested
        if (toF[i] != "Not Found") {
          for (int k = 0; k < ignore.length; k++) {
            if (ignore[k].equals(((SupportAppletElement) elements.elementAt(j)).getParamName())) {
              // A null entry tells the caller that this element's result is to be ignored.
              toF[i] = null;
              break;
            }
          }

          // in any case, go on to next vector.
          break;
        }  // end of found -- check ignore
      }    // end of element list
    }      // end of state vector

    return toF;
  }      // end of setstate()


  /**
   *  Collects the current state of each control.
   */
  public Object[] getState() {
    // The states come out in element order, one entry per element, sliders included once created.
    Object states[] = new Object[elements.size()];

    for (int i = 0; i < states.length; i++) {
      Object state = ((SupportAppletElement) elements.elementAt(i)).getState();

      states[i] = state;
    }

    return states;
  }      // end of getstate()


  /**
   *  Resizes the applet.
   */
  public void resizeApplet(int w, int h) {
    System.out.println("SupportApplet.resizeApplet: dim " + w + "x" + h +
        " getSize=(" + getSize() + ")");
    Dimension d = getSize();

    // A request for the current size does nothing, and requestedSize is left as it was.
    if ((d.width == w) && (d.height == h)) {
      return;
    }

    try {
      requestedSize = new Dimension(w, h);
      setSize(requestedSize);
    } catch (Exception e) {
      System.err.println("ERROR resizing applet: " + getID());
    }

  }      // end of resizeApplet()


  /**
   *  Parses parameters and creates the controls, then waits for a field
   *    initialized message.
   */
  public void init() {
    parseParameters();

    /*
     *  Finish setting up applet -- called from here so that, if
     *       necessary, initialization can happen in a separate step.
     */
    createControls();

    /*
     *  Wait for a field initialized message.
     */
    if (DEBUG) {
      System.out.println("SupportApplet init: subscribing to FieldInitializedMessage");
    }
    // The same mask is tested in receivePOmessage. Slider creation and all other element
    // subscriptions wait until that message arrives.
    PostOffice.subscribe(this, FieldInitializedMessage.MESSAGE_TYPE, applet_group);
  }      // end of init()


  /**
   *  Create everything but the slider controls, which need the data
   *    interface delivered by the field initialized message.
   */
  private void createControls() {
    initStarted = true;
    if (DEBUG) {
      System.out.println("SupportApplet " + this + " id = " + appletId + ": finishing init");
    }

    // Must exist before initAppearance, which registers the background image with this tracker.
    mediaTracker = new MediaTracker(this);

    // set applet background & title, if any, and others...
    initAppearance();
    setLayout(null);

    // have to load classes first...
    String list = getParameter("SupportAppletElements");
    Class[] classes;

    if (list == null) {
      classes = loadClasses("SAE_GSCText,SAE_StatusBar,SAE_FilterIndicator");
    } else {
      // indexOf is a substring test, so any name containing SAE_GSCText, including
      // SAE_GSCTextWithID, counts as present. The same holds for the other two checks. Missing
      // defaults are added to the end of the list, after the given SAEs.
      if ((list.indexOf("SAE_GSCText") < 0) &&
          (list.indexOf("SAE_GSCTextWithID") < 0)) {
        list = list + ",SAE_GSCText";
      }

      if (list.indexOf("SAE_StatusBar") < 0) {
        list = list + ",SAE_StatusBar";
      }

      if ((list.indexOf("SAE_FilterIndicator") < 0) &&
          (list.indexOf("SAE_FilterIndicatorWithID") < 0)) {
        list = list + ",SAE_FilterIndicator";
      }

      classes = loadClasses(list);
    }

    /*
     *  Signature of each SAE's static generateControls() method.
     */
    Class parms[] = new Class[3];

    try {
      parms[0] = Statics.forName("SupportApplet");
      parms[1] = Class.forName("java.lang.Object");
      parms[2] = Class.forName("java.awt.MediaTracker");
    } catch (Exception e) {
    }

    // enter the parameters
    Object vals[] = {this, hcVersion, mediaTracker};

    // wait for all images to load before proceeding.
    try {
      // Blocks until the background image is loaded, so every element receives a fully loaded
      // image. An interruption is ignored and creation goes ahead.
      mediaTracker.waitForAll();
    } catch (InterruptedException e) {
    }

    // After loading, the image is no longer tracked. The elements keep their own reference through
    // setBackgroundImage.
    mediaTracker.removeImage(backgroundImage);

    for (int i = 0; i < classes.length; i++) {
      // classes that failed to load are null
      if (classes[i] != null) {
        try {
          SupportAppletElement pObjs[];

          // Sliders are only counted here. They need the data interface from the field initialized
          // message and are built later in finishSliderInit.
          if (!classes[i].getName().equals("unnamed.SAE_Slider")) {
            pObjs = (SupportAppletElement[]) classes[i].getMethod("generateControls",
                parms).invoke(null, vals);

            if (DEBUG) {
              System.out.println("SupportApplet: generating controls for " + classes[i].getName());
            }

            for (int j = 0; j < pObjs.length; j++) {
              pObjs[j].setBackgroundImage(backgroundImage);
              elements.addElement(pObjs[j]);
            }      // end of j
          } else {
            sliderClassCount++;
          }    // end of have slider
        } catch (InvocationTargetException ite) {
          // A failing SAE is logged and skipped, and the remaining classes are still processed.
          System.err.println("ERROR: SupportApplet: error creating controls for " +
              classes[i] + ": " + ite.getTargetException());
          ite.getTargetException().printStackTrace();
          continue;
        } catch (Exception ex) {
          System.err.println("ERROR: SupportApplet: error creating controls for " +
              classes[i] + ": " + ex);
          continue;
        }
      }        // end of if (classes[i]!=null)

    }      // end of i

    // Set even if some classes failed to load or generate, so painting and events run with
    // whatever elements were created.
    controlsReady = true;
    initComplete = true;
    elementsCreated = true;

    // repaint the frame and return
    repaint();
  }      // end of createControls()


  /**
   *  Create slider controls.
   */
  public void finishSliderInit() {
    if (DEBUG) {
      System.out.println("finishSliderInit: begin");
    }

    // have to load classes first...
    String list = "SAE_Slider";
    Class[] classes = loadClasses(list);

    /*
     *  Signature of the slider's static generateControls() method.
     */
    Class parms[] = new Class[4];

    try {
      parms[0] = Statics.forName("SupportApplet");
      parms[1] = Class.forName("java.lang.Object");
      parms[2] = Class.forName("java.awt.MediaTracker");
      parms[3] = Statics.forName("HCDataInterface");
    } catch (Exception e) {
    }

    // enter the parameters
    Object vals[] = {this, hcVersion, mediaTracker, dataInterface};

    if (DEBUG) {
      System.out.println("finishSliderInit: saeSliderClassCnt = " + sliderClassCount);
    }

    for (int i = 0; (i < sliderClassCount) && (i < classes.length); i++) {
      // classes that failed to load are null
      if (classes[i] != null) {
        try {
          SupportAppletElement pObjs[];

          if (classes[i].getName().equals("unnamed.SAE_Slider")) {
            pObjs = (SupportAppletElement[]) classes[i].getMethod("generateControls",
                parms).invoke(null, vals);

            if (DEBUG) {
              System.out.println("finishSliderInit: generateControls for " +
                                 classes[i].getName());
            }

            for (int j = 0; j < pObjs.length; j++) {
              pObjs[j].setBackgroundImage(backgroundImage);
              elements.addElement(pObjs[j]);

              if (DEBUG) {
                System.out.println("finishSliderInit: adding control for " +
                                   pObjs[j].getParamName());
              }
            }      // end of j
          }    // end of have slider
        } catch (InvocationTargetException ite) {
          System.err.println("ERROR: SupportApplet: error creating controls for " +
              classes[i] + ": " + ite.getTargetException());
          ite.getTargetException().printStackTrace();
          continue;
        } catch (Exception ex) {
          System.err.println("ERROR: SupportApplet: error creating controls for " +
              classes[i] + ": " + ex);
          continue;
        }
      }        // end of if (classes[i]!=null)

    }      // end of i

    // repaint the frame and return
    repaint();
    sliderInitComplete = true;

    if (DEBUG) {
      System.out.println("finishSliderInit: end");
    }
  }      // end of finishSliderInit()


  /**
   *  Replacement getImage that returns null instead of throwing when the
   *  image can't be loaded.
   *
   *  @param  srcURL				Path to image file.
   *  @param  srcImageName				Name of image.
   */
  public Image getImage(URL srcURL, String srcImageName) {
    Image returnImage;

    // Any exception from loading is logged and turned into a null result.
    try {
      returnImage = super.getImage(srcURL, srcImageName);
      return returnImage;
    } catch (Exception e) {
      System.err.println("ERROR: can't load image: " + srcImageName + " (" + e + ")");
      return null;
    }
  }

  public void start() {
    running = true;

    // Each start creates a new TimerThread. Stop and destroy only clear the running flag, which
    // isRunning reports.
    TimerThread thread = new TimerThread(this);
    thread.start();
  }

  public boolean isRunning() {
    return running;
  }

  public void stop() {
    running = false;
  }

  public void destroy() {
    running = false;

    // unsubscribe from PostOffice event system
    PostOffice.unsubscribe(this);
  }

  /**
   *  Public paint() method--just calls update().
   *  @param g              Supplied graphics context.
   */
  public void paint(Graphics g) {
    // Routing paint through update means every paint clears the whole area before drawing.
    update(g);
  }

  /**
   *  Paints the applet window: fills it with the background color, then,
   *  once the controls are ready, draws the background image, the border,
   *  the title and the elements, each if defined.
   *
   *  @param	g			Supplied graphics context.
   */
  public void update(Graphics g) {
    Dimension d = size();

    // update the background first
    g.setColor(getBackground());

    // The background is filled even before the controls are ready, so until then the applet shows
    // only its background color.
    g.fillRect(0, 0, d.width, d.height);

    // wait until loaded to allow painting
    if (!controlsReady) {
      return;
    }

    // 1.  Draw background image.
    if (backgroundImage != null) {
      g.drawImage(backgroundImage, 0, 0, null);
    }

    // 2.  Draw border, if one is defined.
    if (borderColor != null) {
      g.setColor(borderColor);

      // drawRect covers width+1 by height+1 pixels. For a 200x100 applet the outline therefore
      // runs from 0,0 to 199,99, on the last visible pixels.
      g.drawRect(0, 0, d.width - 1, d.height - 1);
    }

    // 3.  Write title, if one is defined.
    if (titleText != null) {
      g.setColor(titleColor);
      g.setFont(titleFont);
      g.drawString(titleText, titlePosition.x, titlePosition.y);
    }

    // paint the elements, letting them enforce their own positioning.
    for (int i = 0; i < elements.size(); i++) {
      // Each element starts painting with the background color as the current color.
      g.setColor(getBackground());

      // paint each element
      ((SupportAppletElement) elements.elementAt(i)).paint(g);
    }    // end of elements

  }      // end of update()


  //////////////////////
  //
  // the event handling
  //

  /**
   *  The custom <code>handleEvent(Event)</code> method in this class
   *  filters out "Post Office" Messages and sends them to method
   *  <code>receivePOmessage(HoneycombAppletMessage)</code>.  List
   *  select and deselect events are passed to <code>action()</code>.
   *
   *  @param  evt				Event being handled by this
   *      component.
   */
  public boolean handleEvent(Event evt) {
    // PostOffice messages arrive as AppletMessageEvent with the message in evt.arg. Errors are
    // printed, and the event is still reported as handled.
    if (evt instanceof AppletMessageEvent) {
      try {
        receivePOmessage(((HoneycombAppletMessage) evt.arg));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return true;
    }
    if ((evt.id == Event.LIST_SELECT) || (evt.id == Event.LIST_DESELECT)) {
      // For list events evt.arg holds the item index. The item's text is what action passes on to
      // the elements.
      return action(evt, ((List) evt.target).getItem(((Integer) evt.arg).intValue()));
    } else {
      return super.handleEvent(evt);
    }
  }      // end of handleEvent()


  /**
   *  For dealing with "Honeycomb PostOffice" messages.
   *
   *  <p>
   *
   *  The first field initialized message finishes the slider setup and
   *  subscribes to the messages the elements want.  Other messages go to
   *  the elements that subscribe to them.
   *
   *  @param  msg    Generic message object.
   */
  public void receivePOmessage(HoneycombAppletMessage msg)
                        throws Exception {

    if ((msg.messageCode & FieldInitializedMessage.MESSAGE_TYPE) == FieldInitializedMessage.MESSAGE_TYPE) {
      // Only the first field initialized message acts, because sliderInitComplete is set at the
      // end of finishSliderInit and every later one falls through untouched. The data interface
      // must be stored before finishSliderInit runs, since it is passed into each slider's
      // generateControls.
      if (!sliderInitComplete) {
        dataInterface = ((FieldInitializedMessage) msg).getHCDataInterface();
        finishSliderInit();

        // Subscriptions are gathered only after the sliders exist, so the slider masks are part of
        // the combined set.
        int subs = collectSubscriptions();

        // When no element wants any message, there is no second subscription and only the init
        // mask stays registered.
        if (subs > 0) {
          PostOffice.subscribe(this, subs, applet_group);
        }
      }
    } else {
      for (int i = 0; i < elements.size(); i++) {
        SupportAppletElement elem = (SupportAppletElement) elements.elementAt(i);

        if (elem.subscribesTo(msg.messageCode)) {
          if (elem.receivePOmessage(msg)) {
            repaint();
          }
        }
      }
    }  // end process other messages
  }      // end of receivePOmessage()


  /**
   *  Forwards the mouse release to every element containing the point.
   */
  public boolean mouseUp(Event evt, int x, int y) {
    for (int i = 0; i < elements.size(); i++) {
      SupportAppletElement elem = (SupportAppletElement) elements.elementAt(i);

      // Every element containing the point gets the release, not just one. The event is always
      // reported as handled.
      if (elem.mouseIn(x, y)) {
        elem.mouseUp(this, x, y);
      }
    }      // end of i

    return true;
  }      // end of mouseUp(Event)


  public boolean keyUp(Event evt, int key) {
    for (int i = 0; i < elements.size(); i++) {
      SupportAppletElement elem = (SupportAppletElement) elements.elementAt(i);

      // Keys go only to the elements that own the target component.
      if (elem.usesControl(evt.target)) {
        elem.keyUp(this, evt.target, key);
      }
    }      // end of i

    return true;
  }      // end of keyUp()


  /**
   *  Forwards actions to the elements that use the target control.
   */
  public boolean action(Event evt, Object what) {
    for (int i = 0; i < elements.size(); i++) {
      SupportAppletElement elem = (SupportAppletElement) elements.elementAt(i);

      if (elem.usesControl(evt.target)) {
        elem.action(this, evt.target, what);
      }
    }      // end of i

    return true;
  }      // end of action()


  /////////////////////////////////////////////////////////////////
  //
  // private methods
  //

  /**
   *  Parses the parameters passed from the applet tag.
   *  Also calls <code>ParserRegistry.parseVersion</code> to
   *  process and store the 'HCVersion' string.
   *
   *  @see ParserRegistry#parseVersion(String)
   */
  private void parseParameters() {
    appletId = getParameter("applet.ID");
    // first check for stated applet size and resize ASAP
    int w = 0;
    int h = 0;
    String param = getParameter("applet.width");

    if (param != null) {
      try {
        w = Integer.parseInt(param);
      } catch (NumberFormatException e) {
      }
    }

    param = getParameter("applet.height");

    if (param != null) {
      try {
        h = Integer.parseInt(param);
      } catch (NumberFormatException e) {
      }
    }

    // Both dimensions must be positive. A missing, zero or negative value leaves the applet size
    // alone. This runs first in init, so the resize happens before any control is created.
    if ((w > 0) && (h > 0)) {
      if (DEBUG) {
        System.out.println("Using applet dim from params: applet.width = " + w +
                           " applet.height = " + h + " ID=" + getID());
      }

      overrideAppletDim = true;
      resizeApplet(w, h);
    }  // end of override

    param = getParameter("sae.deselect_all.text");

    if (param != null) {
      deselectAllText = param;
    }

    // set the group ID.
    param = getParameter("applet.group");

    if (param != null) {
      applet_group = param;
    }

    // stash the Honeycomb version (will be passed into applet controls)
    param = getParameter("HCVersion");
    // Parsed once and then handed to every SAE's generateControls as its second argument.
    hcVersion = ParserRegistry.parseVersion(param);

    // applet name for the debug output
    param = getParameter("loader.applet_name");

    if (param == null) {
      param = "Support Applet";
    }

    if (DEBUG) {
      System.out.println(param + ": parsing parameters for v" +
                         ParserRegistry.toString(hcVersion) + " spec");
    }
  }      // end of parseParameters()


  /**
   *  Reads a boolean applet parameter; "1", "true" and "yes" count as true.
   *
   *  @param  param            Name of the parameter
   */
  private boolean readBooleanParam(String param) {
    String val = getParameter(param);

    if ((val != null) && (val.equalsIgnoreCase("1") || val.equalsIgnoreCase("true") ||
                          val.equalsIgnoreCase("yes"))) {
      return true;
    } else {
      return false;
    }
  }


  /**
   *  Sets up background image, border and background colors, and title.
   */
  private void initAppearance() {
    if (getParameter("applet.bg.image") != null) {
      backgroundImage = getImage(getDocumentBase(),
                                 getParameter("applet.bg.image").trim());

      mediaTracker.addImage(backgroundImage, 0);

      // Passing true starts loading now, so the load overlaps the rest of init before waitForAll.
      mediaTracker.checkID(0, true);
    }

    try {
      // Read as hex, so "FF0000" gives 0xFF0000, which is red. A missing or unparsable value
      // throws inside the try, and borderColor stays null, so no border is drawn.
      borderColor = new Color(Integer.parseInt(getParameter("applet.border.color").trim(), 16));
    } catch (Exception e) {
    }

    // background color
    try {
      // Same hex format. On failure the applet keeps its current background color.
      setBackground(new Color(Integer.parseInt(getParameter("applet.bg.color").trim(), 16)));
    } catch (Exception e) {
    }

    // check for a title -- parse this, if it exists.
    String title = getParameter("applet.title");

    if (title != null) {
      Object titleProfiles[] = SupportAppletElement.parseLabelStr(title);

      // The profile array is read as text, position, font and color in that order. On null,
      // titleText stays null and update draws no title.
      if (titleProfiles != null) {
        titleText = (String) titleProfiles[0];
        titlePosition = (Point) titleProfiles[1];
        titleFont = (Font) titleProfiles[2];
        titleColor = (Color) titleProfiles[3];
      }
    }
  }      // end of initAppearance()



  /**
   *  Loads SupportAppletElement classes from a comma-separated list of
   *  class names.
   *
   *  @param  list            The list of appletElements to load.
   *  @return Class[]           An array of classes from which SAEs will be
   *      created; entries that couldn't be loaded are null.
   */
  private Class[] loadClasses(String list) {
    String saeName = null;

    try {
      list = list.trim();

      // An empty list gives an empty array, so the creation loops do nothing.
      if (list.length() == 0) {
        throw (new Exception());
      }

      FastStringTokenizer ftr = new FastStringTokenizer(list, ",");
      // One slot per token, so indexes match the names in the list. A name that fails to load
      // leaves a null slot and the rest are still loaded.
      Class classes[] = new Class[ftr.countTokens()];

      for (int i = 0; i < classes.length; i++) {
        try {
          saeName = ftr.nextToken().trim();

          classes[i] = Statics.forName(saeName);
        } catch (Exception e) {
          System.err.println("ERROR: Support Applet: couldn't load SAE: " + saeName);
          classes[i] = null;  // if one cant be loaded, set it null
          continue;  // still work on the others
        }
      }  // end of i

      return classes;
    } catch (Exception e) {
      System.err.println("ERROR: Support Applet: error loading SAEs: " + e);

      return new Class[0];
    }
  }      // end of loadClasses()


  /**
   *  Combines the message subscriptions of all elements.
   */
  private int collectSubscriptions() {
    // collect a set of messages subscribed to by elements.
    int toF = 0;

    for (int j = 0; j < elements.size(); j++) {
      int mask = ((SupportAppletElement) elements.elementAt(j)).getSubscriptions();
      // The masks are ORed together, so 0x01 and 0x04 combine to 0x05. The applet then receives
      // the union, and receivePOmessage filters per element with subscribesTo.
      toF |= mask;
    }

    if (DEBUG) {
      System.out.println("SupportApplet " + appletId + ": got subscriptions -- " +
                         Integer.toHexString(toF));
    }

    return toF;
  }      // end of collectSubscriptions()

}  // end of SupportApplet.java
