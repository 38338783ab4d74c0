package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;

public class SAE_SaveState extends SupportAppletElement implements DocHandler {

   int subscriptionMask = 67109888;

   String autoSaveId = "__AUTO_STATE__";
   String initialStateLabel = "Initial State";
   String initialStateDescription = "This state was saved automatically as the last known state.";

   static final String STATE_NONE = "NONE";

   // Set this to true to show some logging messages.    
   boolean debug = true;
   // Set this to true to print out the state being saved, as XML.
   boolean dumpState = false;

   // state variables for the parser:
   static final int MODE_IDLE = 0;
   static final int MODE_SAE = 1; // in an 'SAE' element.      
   static final int MODE_FIELD_APPLET = 2; // in a 'FieldApplet' element.
   static final int MODE_RESERVED = 3;
   static final int MODE_APPLET = 4;
   int parseMode = 0;

   // The support applet.    
   SupportApplet applet;
   // A map from applet IDs to applets.        
   FastHashtable appletsById = new FastHashtable(23);
   // A (small) cache for state XML, if caching is enabled.        
   FastHashtable stateCache = new FastHashtable(13);

   // for loading states:    

   // The name of the state to load, if specified in the html.    
   String stateName;
   // the URL for state-save servlet. 
   String servletUrl;
   // The URL for the state details page.     
   String detailsUrl;

   // This is used to identify the honeycomb when saving states.
   String honeycombId;
   // This is used to identify the current user when saving states.    
   String userId;
   // identifies the initial state, if specified.
   String initialState;

   // Set to true if auto save is enabled (use a scheme like "save_state.auto_save_state=true");
   // this is false by default.
   boolean autoSaveEnabled = false;

   // This flag is on while we're actually applying a saved state.    
   boolean applyingState = false;
   // This flag is on if we're starting up.
   boolean startingUp = false;
   // This flag is true if we're caching state.
   boolean cacheEnabled = true;
   // This flag is set if we're popping up notices about problems with states.        
   boolean popupNotice = false;
   // how long to wait after state changes before auto-saving
   int autoSaveDelayMs = 1000;
   // The thread for auto-saving.    
   AutoSaveStateThread autoSaveThread;
   // The thread for checking for the initial state.
   AppletStartWaiter initialStateThread;

   // The state qdparser deposits updates here.    
   FastVector pendingStates;
   // The state qdparser assembles intermediate results here.    
   Object[] currentStateArray;
   // The state qdparser assembles intermediate results here.    
   FastVector stateParts;
   // The state qdparser assembles information about the current state of the
   // current SAE here.    
   FastHashtable currentSaeData;

   // The result of the last servlet request, as reported by the servlet.    
   String result;
   // If the request was successful, this is the state id.    
   // If it failed, it's the error message.        
   String resultId;

   // these describe the graphical aspect of the SAE:    

   // If it's used, this is the background color of the list.   
   Color color;
   // If it's used, this is the label for the state list.    
   String label;
   // This is the layout of the SAE.
   Rectangle bounds;

   // The list of available state names
   Choice stateChoice;
   // The button to apply the state.
   Button applyButton;
   // The button to open the state details page.
   Button detailsButton;
   // The button to manage saved states.
   Button manageButton;

   // encoding for output. if null, use default.
   String encoding;
   // content type for states.
   String contentType;

   // The list of state records.
   FastVector stateRecords = new FastVector(15, 10);

   public SAE_SaveState(SupportApplet applet, MediaTracker media, String config,
      int[] layout) {
      super();
      if (applet == null || config == null) {
         return;
      }
      SAEid = SupportAppletElement.getSAEid();
      this.applet = applet;

      dumpState = "true".equalsIgnoreCase(applet.getParameter("save_state.dump_state"));

      String value = applet.getParameter("save_state.content_type");
      if (value != null) {
         contentType = value;
      }

      servletUrl = applet.getParameter("save_state.servletURL");

      honeycombId = applet.getParameter("save_state.HoneycombID");
      userId = applet.getParameter("HC.UserID");

      // Only "true" or "false", in any case, change caching; any other value leaves it on.
      value = applet.getParameter("save_state.cache.enable");
      if (value != null) {
         if (value.equalsIgnoreCase("false")) {
            cacheEnabled = false;
         } else if (value.equalsIgnoreCase("true")) {
            cacheEnabled = true;
         }
      } else {
         cacheEnabled = true;
      }

      // Notices stay off unless this is "true"; other values leave them off.
      value = applet.getParameter("save_state.popup_notice.enable");
      if (value != null) {
         if (value.equalsIgnoreCase("false")) {
            popupNotice = false;
         } else if (value.equalsIgnoreCase("true")) {
            popupNotice = true;
         }
      }

      value = applet.getParameter("save_state.auto_save_state.delay_ms");
      if (value != null) {
         autoSaveDelayMs = Integer.valueOf(value).intValue();
      }

      autoSaveEnabled = "true".equalsIgnoreCase(applet.getParameter("save_state.auto_save_state"));

      value = applet.getParameter("save_state.auto_save_state.ID");
      if (value != null) {
         autoSaveId = value;
      }

      value = applet.getParameter("save_state.encoding");
      if (value != null) {
         encoding = value;
      }

      // Must run before the combo is built: it fills stateRecords, label and bounds, which
      // addComboControl and getNames use. On failure no controls are made.
      if (!parseConfig(applet, config, layout)) {
         System.err.println("ERROR: SupportApplet: can't parse '" + config + "'");
         return;
      }

      // make the select control for choosing states.
      stateChoice = addComboControl(applet, getNames(), label, bounds, true);

      // if one of the states is selected, use it as the initial state:
      int i = stateChoice.getSelectedIndex();
      // Combo indices match stateRecords indices, so the selected item maps straight to its
      // record; field [0] is the id.
      if (i != -1) {
         initialState = ((String[]) stateRecords.elementAt(i))[0];
      }

      // The html parameter overrides any entry preselected in the list.
      if (applet.getParameter("save_state.initialState") != null) {
         initialState = applet.getParameter("save_state.initialState");
      }
      initialStateThread = null;
      if (initialState != null) {
         initialState = initialState.trim();
         selectState(initialState);
         // An empty id or NONE still selects the matching entry but starts no waiter, so no state
         // is applied at startup.
         if (initialState.length() > 0
            && !initialState.equals(STATE_NONE)) {
            initialStateThread = new AppletStartWaiter(initialState, this);
         }
      } else {
         // The page query is read only when neither the list nor the parameter gave an initial
         // state.
         String href = applet.getDocumentBase().getFile();
         int index = href.indexOf('?');
         // if there is query stuff to look at:
         if (index > 0) {
            String querystring = href.substring(index + 1);
            index = querystring.indexOf("initialState=");
            if (index != -1) {
               // 13 is the length of "initialState=", so this skips past the '='. The value runs
               // to the next '&', or to the end, and is used as written, not trimmed.
               initialState = querystring.substring(index + 13);
               i = initialState.indexOf('&');
               if (i > 0) {
                  initialState = initialState.substring(0, i);
               }
               initialStateThread =
                  new AppletStartWaiter(initialState, this);
            }
         }
      }
      // Daemon, so a waiter that never finishes does not keep the VM alive.
      if (initialStateThread != null) {
         initialStateThread.setDaemon(true);
         initialStateThread.start();
      }
   }

   public static SupportAppletElement[] generateControls(
      SupportApplet applet, Object object,
      MediaTracker media) {

      String str = applet.getParameter("save_state");
      // Zero or one element: the SAE exists only when the save_state parameter is present.
      SupportAppletElement[] out = new SupportAppletElement[0];

      if (str != null) {
         out = new SupportAppletElement[1];
         out[0] = new SAE_SaveState(applet, media, str, (int[]) object);
      }

      return out;
   }

   /**
    * The whole mask must match; a bitmask that shares only some bits with subscriptionMask is not
    * taken.
    */
   public boolean subscribesTo(int bitmask) {
      if (bitmask != subscriptionMask) {
         return false;
      }
      return true;
   }

   public int getSubscriptions() {
      return subscriptionMask;
   }

   /** 
    * Whenever we get a message and auto save is enabled, pause the
    * pending auto-save thread, or start a new one.
    */
   public boolean receivePOmessage(HoneycombAppletMessage msg) throws Exception {
      HCUpdateMessage update;

      if (msg instanceof HCUpdateMessage) {
         update = (HCUpdateMessage) msg;
         update.getApplyStateFlag();
      }

      // Debounce: while a thread exists that has not saved yet, it is paused rather than replaced,
      // so at most one auto-save is pending. Once it has saved, the next message starts a fresh
      // one. Nothing happens during startup.
      if (autoSaveEnabled && !startingUp) {
         if (autoSaveThread != null
            && !autoSaveThread.saved) {
            autoSaveThread.pause();
         } else {
            if (debug) {
               System.out.println("starting new AutoSaveStateThread");
            }
            autoSaveThread = new AutoSaveStateThread(this);
            autoSaveThread.setDaemon(true);
            autoSaveThread.start();
         }
      }
      return true;
   }

   public void destroy() {
      if (autoSaveThread != null) {
         autoSaveThread.stopped = true;
      }
      if (initialStateThread != null) {
         initialStateThread.stopRequested = true;
      }
   }

   /**
    * Each control is optional and null when its config field was empty.
    */
   public void setEnable(boolean flag) {
      if (stateChoice != null) {
         stateChoice.setEnabled(flag);
      }
      if (applyButton != null) {
         applyButton.setEnabled(flag);
      }
      if (detailsButton != null) {
         detailsButton.setEnabled(flag);
      }
      if (manageButton != null) {
         manageButton.setEnabled(flag);
      }
   }

   /**
    * Returns true if control is used by the SAE. 
    */
   public boolean usesControl(Object control) {

      // Checked first because absent buttons are null, and a null control would otherwise match
      // them.
      if (control == null) {
         return false;
      }
      if (control == stateChoice
         || control == applyButton
         || control == detailsButton
         || control == manageButton) {
         return true;
      }

      return false;
   }

   /**
    * return the list of names/labels for this SAE.
    */
   public FastVector getNames() {
      FastVector out;

      // Items are built in stateRecords order; that index correspondence between the menu and
      // stateRecords must hold wherever either changes.
      out = new FastVector(stateRecords.size(), 10);

      for (int i = 0; i < stateRecords.size(); i++) {
         String result = ((String[]) stateRecords.elementAt(i))[2];
         String desc = ((String[]) stateRecords.elementAt(i))[1];

         // include the description in parens if it's not blank
         if (!desc.equals("")) {
            // For example, label "Q1" with description "draft" shows as "Q1 (draft)"; an empty
            // description adds nothing.
            result += " (" + desc + ")";
         }

         out.addElement(result);
      }
      return out;
   }

   /** 
    * return the control that this SAE would prefer to be tabbed to
    * by default --- the primary entry for this SAE.  If there is
    * no such control, return null.
    */
   public Component getPrimaryControl() {
      return stateChoice;
   }

   /**
    * Called when the state list or one of the buttons has 
    * fired an action.
    */
   public void action(SupportApplet applet, Object control, Object object) {
      URL url = null;
      AppletContext c;
      // state record, if there is one:
      String[] record = null;
      // is the current state shared?
      boolean shared = false;

      if (control == stateChoice) {
         // if there isn't a separate apply button, 
         // then do the default action here on 'action'.          
         if (applyButton == null) {
            applyState();
         }
      } else if (control == applyButton) {
         applyState();
      } else if (control == detailsButton) {
         c = applet.getAppletContext();
         try {
            // detailsUrl may be relative to the document base; it is only set when the details
            // button exists.
            url = new URL(applet.getDocumentBase(), detailsUrl);
         } catch (MalformedURLException ex) {
            System.err.println("ERROR: save_state.detailsURL is malformed: " + detailsUrl);
         }
         if (url != null) {
            c.showDocument(url, "HC_STATE_DETAILS");
         }
      } else if (control == manageButton) {

         int index = stateChoice.getSelectedIndex();
         if (index != -1) {
            record = (String[]) stateRecords.elementAt(index);
            // Only "t", in any case, marks a shared record; a record with no fifth field is not
            // shared.
            shared = "t".equalsIgnoreCase(record[4]);
         }
         String dialogParam = this.applet.getParameter("save_state.dialog");
         String helpParam = this.applet.getParameter("save_state.helpURL");
         try {
            // is this the initial state?
            boolean initialized = false;

            // Tells the dialog whether the selected record is the state chosen at startup.
            if (record != null && record[0].equals(initialState)) {
               initialized = true;
            }

            Dialog dialog = new SaveStateDialog(new Frame(),
               "Manage State",
               true,
               record,
               shared,
               initialized,
               index,
               this.applet,
               dialogParam,
               helpParam,
               this);
            // Controls are disabled before the modal dialog shows, since show() blocks until it
            // closes.
            setEnable(false);
            // position the dialog next to the button, and on-screen:
            Point p = manageButton.getLocationOnScreen();
            // Centres the dialog vertically on the button's top edge. For example, a button at
            // y=100 and a 300-pixel dialog give y=-50, clamped to 0. Only negative coordinates are
            // clamped.
            int h = dialog.getSize().height;
            p.y -= h / 2;
            // if that put the dialog off-screen, go back:
            if (p.x < 0) {
               p.x = 0;
            }
            if (p.y < 0) {
               p.y = 0;
            }
            dialog.setLocation(p.x, p.y);
            dialog.show();
         } catch (Exception e) {
            System.err.println("ERROR: opening state dialog: " + e);
            e.printStackTrace();
         }
      }
   }

   /**
    * A factored method that parses the protocol string and does the grunt
    * work of the constructor.
    * Parse the config string.
    * We insist on 7 values:
    * <ol>
    * <li> display label.
    * <li> geometry: bounds of the choice menu control.
    * <li> apply button: empty for none, or "name^geometry".
    * <li> details button: empty for none, or "name^geometry".
    * <li> manage button: empty for none, or "name^geometry".
    * <li> label for the control list.
    * <li> list of entries:  
    * id, description, label; id, description, label; ...
    * </ol>
    * @param applet the containing applet.
    * @param config the object's protocol string.
    * @param layout the object's layout.
    */
   private boolean parseConfig(SupportApplet applet,
      String config,
      int[] layout) {

      String[] tuples;
      Rectangle[] rectangles;

      if (config == null) {
         return false;
      }

      // Exactly seven '|'-separated fields, or the whole config is rejected.
      tuples = parseTokens(config, "|");
      if (tuples.length != 7) {
         return false;
      }

      if (tuples[0].length() > 0) {
         parseLabel(tuples[0]);
      }
      // Only the first rectangle is used; none at all rejects the config.
      rectangles = parseRectangles(tuples[1]);
      if (rectangles.length == 0) {
         return false;
      }
      bounds = rectangles[0];
      // trim these as a convenience to the config maker:        
      if (tuples[2].trim().length() > 0) {
         applyButton = makeButton(tuples[2], applet);
      }
      // A details or manage button needs its page parameter; without it the whole config is
      // rejected, not just the button.
      if (tuples[3].trim().length() > 0) {
         detailsUrl = applet.getParameter("save_state.detailsURL");
         if (detailsUrl == null) {
            System.err.println("ERROR: missing save_state.detailsURL parameter");
            return false;
         }
         detailsButton = makeButton(tuples[3], applet);
      }
      if (tuples[4].trim().length() > 0) {
         if (applet.getParameter("save_state.dialog") == null) {
            System.err.println("ERROR: missing save_state.dialog parameter");
            return false;
         }
         manageButton = makeButton(tuples[4], applet);
      }
      label = tuples[5];
      if (!parseStateList(tuples[6], applet)) {
         return false;
      }
      return true;
   }

   /**
    * Parses a button element and returns the button.
    */
   private Button makeButton(String text, Applet applet) {
      Button button = null;
      String[] tokens;
      try {
         // Expects "name^geometry"; any exception leaves this button null and the SAE runs without
         // it.
         tokens = parseTokens(text, "^");
         Rectangle[] rectangles = parseRectangles(tokens[1]);
         button = addButtonControl(applet,
            tokens[0],
            rectangles[0]);
      } catch (Exception ex) {
         System.err.println("ERROR: can't make button in saveState SAE: '" +
            text + "', " + ex);
         if (button != null) {
            applet.remove(button);
         }
         button = null;
      }

      return button;
   }

   /**
    * Parses the "id, description, label; id, description, label; ..." list.
    */
   private boolean parseStateList(String text, Applet applet) {
      FastStringTokenizer list = new FastStringTokenizer(text, ";");
      String element;

      String[] tokens;
      while (list.hasMoreTokens()) {
         element = list.nextToken();

         // parse each element: id, description, label and optional
         // long description and shared flag, separated by commas.
         try {
            tokens = parseTokens(element, ",");
            if (tokens.length < 3)
               throw new Exception("too few tokens");

            // Record layout used everywhere: [0] id, [1] short description, [2] menu label, [3]
            // long description, [4] shared flag ("t" means shared). Fields [3] and [4] stay null
            // when absent.
            String[] tuple = new String[5];

            tuple[0] = tokens[0].trim();
            tuple[1] = tokens[1].trim();
            tuple[2] = tokens[2];
            // just trim the label if it's not just whitespace
            if (tuple[2].trim().length() > 0) {
               tuple[2] = tuple[2].trim();
            }
            if (tokens.length > 3) {
               tuple[3] = tokens[3].trim();
            }

            // check if it's the auto-save state:
            if (tuple[0].equals(autoSaveId)) {
               initialStateLabel = tuple[2];
               if (tuple[3] != null) {
                  initialStateDescription = tuple[3];
               }
            }

            if (tokens.length > 4) {
               tuple[4] = tokens[4].trim();
            }

            stateRecords.addElement(tuple);
         } catch (Exception ex) {
            // A bad element is reported and skipped; the list as a whole never fails.
            System.err.println("ERROR: in SAE_SaveState: state element: '" +
               element + "' " + ex);
            continue;
         }
      }
      return true;
   }

   /**
    * Rebuilds the table of applets by ID.
    */
   public void getApplets()
      throws Exception {
      try {
         Enumeration enumeration;
         Applet a;
         String group;
         String id;

         // Rebuilt from scratch each time, so applets gone from the page drop out.
         appletsById.clear();
         enumeration = applet.getAppletContext().getApplets();
         a = null;
         int errcount = 0;
         // while an applet has no group yet, wait and retry the same applet.
         while (errcount > 0 || enumeration.hasMoreElements()) {
            // A new applet is fetched only when errcount is 0; while it is above 0 the same applet
            // is retried.
            if (errcount == 0)
               a = (Applet) enumeration.nextElement();
            if (a instanceof HoneycombLoader) {
               group = ((HoneycombLoader) a).getGroup();
               // An applet with no group yet is retried every 100 ms. After 11 tries (about 1.1 s)
               // a warning is printed and errcount resets, which moves on to the next applet.
               if (group == null) {
                  errcount++;
                  if (errcount > 10) {
                     errcount = 0;
                     System.err.println("WARNING: no applet group for " +
                        ((HoneycombLoader) a).getName());
                  }
                  try {
                     Thread.sleep(100);
                  } catch (InterruptedException ex) {
                  }
                  continue;
               }
               // Only applets in this applet's group are collected; one without an ID is left out.
               if (group.equals(applet.applet_group)) {
                  id = ((HoneycombLoader) a).getID();
                  if (id != null) {
                     appletsById.put(id, a);
                  } else {
                     System.err.println("WARNING: no applet ID for " +
                        ((HoneycombLoader) a).getName());
                  }
               }
               errcount = 0;
            }
         }
      } catch (Exception ex) {
         throw ex;
      }
   }

   /** 
    * Applies the state currently selected in the list.
    */
   public void applyState() {
      int index = stateChoice.getSelectedIndex();
      if (index != -1) {
         String[] record = (String[]) stateRecords.elementAt(index);

         applyingState = true;
         applyState(record[0]);
         applyingState = false;
      }
   }

   /**
    * Decodes %3C, %3E and %22 in a stored state back to
    * <, > and " so the XML parses.
    */
   private String unescapeState(String text) {
      String out;
      out = Statics.findReplace(text, "%3C", "<");
      out = Statics.findReplace(out, "%3E", ">");
      out = Statics.findReplace(out, "%22", "\"");
      return out;
   }

   /**
    * The opposite of unescapeState()
    */
   private String escapeState(String text) {
      String out;
      // Only <, > and " are encoded. Newlines become spaces, which unescapeState does not turn
      // back.
      out = Statics.findReplace(text, "<", "%3C");
      out = Statics.findReplace(out, ">", "%3E");
      out = Statics.findReplace(out, "\"", "%22");
      // replace newlines with spaces.
      out = Statics.findReplace(out, "\n", " ");
      return out;
   }

   /**
    * Setup the select menu to select the id state.
    */
   private void selectState(String id) {
      // make sure the list is setup:
      int index = stateChoice.getSelectedIndex();
      // With nothing selected (an empty list) this does nothing.
      if (index == -1) {
         return;
      }
      // if there's a match, return: it's already selected:
      String[] record = (String[]) stateRecords.elementAt(index);
      if (record[0].equals(id)) {
         return;
      }
      // else find it:
      for (int i = 0; i < stateRecords.size(); i++) {
         if (((String[]) stateRecords.elementAt(i))[0].equals(id)) {
            stateChoice.select(i);
         }
      }
   }

   /**
    * Apply the state named by id.
    */
   public void applyState(String id) {
      String xml;

      // select the correct option:
      selectState(id);
      // the state "NONE" means don't change the current state.
      if (id.equals(STATE_NONE)) {
         return;
      }

      try {
         // Refreshes the id table; failures are ignored and leave whatever applets were found.
         getApplets();
      } catch (Exception ex) {
      }
      // see if there's a locally stored state:
      xml = applet.getParameter("save_state.state." + id);
      if (xml != null) {
         try {
            xml = unescapeState(xml);
            QDParser.parse(this, new StringReader(xml));
         } catch (Exception ex) {
            System.err.println("ERROR: loading state - " + ex);
            ex.printStackTrace();
            if (popupNotice) {
               showNotice("Unable to parse state from save_state.state." +
                  id + " parameter.\n" + ex);
            }
            return;
         }
      } else {
         // send the servlet the id, and get back a full state.
         if (servletUrl == null) {
            System.err.println("ERROR: missing stateServlet.URL");
            return;
         }
         String query = "<load>\n" +
            "<HC_state id=\"" + URL_IO.xmlEncode(id) + "\"/>\n" +
            "</load>";

         PrintWriter writer = null;
         BufferedReader reader = null;
         URL_IO httpConn;
         String temp;

         StringReader stateReader = new StringReader("");
         // open the connection, do the write, and read the result.
         try {
            // Only servlet replies are cached here. saveState also caches the document it sends,
            // which this handler reads the same way since it holds the same HC_state element.
            xml = (String) stateCache.get(id);
            if (xml == null) {
               // not cached, so ask the servlet for the state:
               httpConn = new URL_IO(servletUrl, applet);
               if (contentType != null) {
                  httpConn.setContentType(contentType);
               }
               writer = httpConn.getWriter(encoding);
               // send query:
               writer.print(query);
               writer.flush();
               writer.close();
               reader = httpConn.getReader(encoding);
               StringBuffer builder = new StringBuffer();
               while ((temp = reader.readLine()) != null) {
                  // readLine drops line breaks, so the lines are joined without them.
                  builder.append(temp);
               }
               reader.close();
               xml = builder.toString();
               if (cacheEnabled) {
                  stateCache.put(id, xml);
               }
            }
            // either way, xml is the result.
            stateReader = new StringReader(xml);
            // The handler callbacks fill pendingStates while parsing.
            QDParser.parse(this, stateReader);
         } catch (Exception ex) {
            if (writer != null) {
               writer.close();
            }
            try {
               if (reader != null) {
                  reader.close();
               }
            } catch (Exception ex1) {
            }
            // send "continue" since we're no longer in the initial state:
            sendContinue();
            System.err.println("ERROR: loading state - " + ex);
            ex.printStackTrace();
            if (popupNotice) {
               showNotice("Unable to load state from server.\n" + ex);
            }
            return;
         }

      }

      // apply the results to the current appletgroup.
      if (pendingStates == null || pendingStates.size() == 0) {
         // send "continue" since we're no longer in the initial state:
         sendContinue();
         System.out.println("WARNING: no state data returned");
         pendingStates = null;
         if (popupNotice) {
            showNotice("No state data received.");
         }
         return;
      }

      HoneycombLoader loader;
      // tell the FieldApplet whether this is the initial state
      // or the start_state
      loader = (HoneycombLoader) appletsById.get("FieldApplet");
      if (loader != null) {
         Object[] state = new Object[1];
         if (startingUp) {
            state[0] = "initial_state";
         } else {
            state[0] = "start_state";
         }
         loader.setState(state);
      }

      // else apply the states. op[0] is the applet id, 
      // op[1] is the state variables, an array of Hashtable objects.
      FastVector errors = null;
      String[] errArr;
      Object[] op;
      Object[] state;
      // wait until the FieldApplet gets it's state in a second pass:
      int fieldAppletIndex = -1;
      errors = new FastVector(10, 10);
      for (int i = 0; i < pendingStates.size(); i++) {
         op = (Object[]) pendingStates.elementAt(i);
         errArr = null;
         // A blank element leaves an entry with no applet id; it is skipped.
         if (op[0] == null) {
            continue;
         }
         // The FieldApplet is held back and applied only after all other applets.
         if ("FieldApplet".equals(op[0])) {
            fieldAppletIndex = i;
            continue;
         }
         // else apply the states to the non-fieldApplets here.            
         loader = (HoneycombLoader) appletsById.get((String) op[0]);

         state = (Object[]) op[1];
         if (loader != null) {
            errArr = loader.setState(state);
         }

         // check the errors.
         for (int j = 0; j < state.length; j++) {
            // errArr runs parallel to state. A null array (no loader, or no result) reports every
            // entry as not found; otherwise a non-null entry is that parameter's error.
            if (errArr == null || errArr[j] == "Not Found") {
               errors.addElement("Couldn't find control for " +
                  ((FastHashtable) state[j]).get("param"));
            } else if (errArr[j] != null) {
               errors.addElement(errArr[j]);
            }
         }
      }

      // finally apply the pending state for the FieldApplet.
      loader = (HoneycombLoader) appletsById.get("FieldApplet");
      if (fieldAppletIndex != -1) {
         if (loader != null) {
            state = (Object[]) (((Object[]) pendingStates.elementAt(fieldAppletIndex))[1]);
            errArr = loader.setState(state);

            // FieldApplet's errors are returned in a 2 element array:
            if (errArr == null) {
               errors.addElement("Couldn't apply state to FieldApplet");
            } else {
               if (errArr[0] != null) {
                  errors.addElement(errArr[0]);
               }
               if (errArr[1] != null) {
                  errors.addElement(errArr[1]);
               }
            }
         } else {
            errors.addElement("FieldApplet");
         }
      }

      // Errors go to a notice if enabled, else to stderr; they never stop other applets from
      // getting their state.
      if (errors.size() > 0) {
         StringBuffer b = new StringBuffer();
         b.append("Errors applying state data:\n");
         for (int i = 0; i < errors.size(); i++) {
            b.append("    ");
            b.append(errors.elementAt(i));
            b.append("\n");
         }
         if (popupNotice) {
            showNotice(b.toString());
         } else {
            System.err.println(b.toString());
         }
      }
      // Cleared so a later apply cannot reuse this result.
      pendingStates = null;
   }

   /**
    * Send the continue state to the FieldApplet:
    */
   private void sendContinue() {
      // Lets the FieldApplet leave its initial state when loading fails or returns nothing.
      HoneycombLoader loader =
         (HoneycombLoader) appletsById.get("FieldApplet");
      Object[] state = new Object[1];
      state[0] = "continue";
      if (loader != null) {
         loader.setState(state);
      }
   }

   /**
    * Opens the notice dialog.
    */
   private void showNotice(String msg) {
      try {
         Dialog dialog = new NoticeDialog(new Frame(),
            "Warning",
            true,
            msg,
            this);
         // Controls stay disabled while the notice is up.
         setEnable(false);
         dialog.show();
      } catch (Exception e) {
         System.err.println("ERROR: opening notice dialog: " + e);
         return;
      }
   }

   /**
    * Deletes the state id from the server and removes its
    * record from the state list.   
    */
   public boolean deleteState(String id, int index) {
      StringBuffer b = new StringBuffer();
      // index must be the record's position in both stateRecords and the menu; it is checked
      // before any request.
      if (index < 0 || index >= stateRecords.size()) {
         return false;
      }

      // build the delete XML:
      b.append("<delete>\n");
      b.append("<HC_state id=\"" + URL_IO.xmlEncode(id) + "\"/>\n");
      b.append("</delete>\n");

      // send the delete request and wait for ok.
      PrintWriter writer = null;
      BufferedReader reader = null;
      URL_IO httpConn;
      try {
         httpConn = new URL_IO(servletUrl, applet);
         if (contentType != null) {
            httpConn.setContentType(contentType);
         }
         writer = httpConn.getWriter(encoding);
         // send query:
         writer.print(b.toString());
         writer.flush();
         writer.close();
         // get the results.
         reader = httpConn.getReader(encoding);
         QDParser.parse(this, reader);
         reader.close();
         // result and resultId come from the status element read by startElement.
         if ("FAIL".equals(result)) {
            throw new Exception("Server error: " + resultId);
         }
      } catch (Exception ex) {
         System.err.println("ERROR: deleting state - " + ex);
         if (popupNotice) {
            showNotice("Unable to delete state.\n" + ex);
         } else {
            // Without a notice the controls are re-enabled here; with one they stay disabled while
            // it shows.
            setEnable(true);
         }
         return false;
      }

      // remove it from the table & the menu:
      stateRecords.removeElementAt(index);
      stateChoice.remove(index);
      return true;
   }

   /**
    * Saves the current honeycomb state by posting it to the servlet.
    * If id is not null, this overwrites the existing state.   
    * @param shared is true if the new state should be shared
    * @param mailto the optional address sent with the state, or null.
    * @param index is the record to overwrite, or -1 for new records.
    * @param setInitial the value sent as the set_initial attribute.
    */
   public boolean saveState(String id, String name,
      String desc,
      String shared,
      String mailto,
      int index,
      String setInitial) {
      FastHashtable table;
      Object[] state;
      HoneycombLoader loader = null;
      Enumeration e;
      StringBuffer b;

      try {
         // Refreshes the id table; failures are ignored and the applets already found are saved.
         getApplets();
      } catch (Exception ex) {
      }
      b = new StringBuffer();

      e = appletsById.keys();

      b.append("<save>\n");
      b.append("<HC_state");
      // A null id asks for a new state; the server's reply supplies its id.
      if (id != null) {
         b.append(" id=\"" + URL_IO.xmlEncode(id) + "\"");
      }
      b.append(" name=\"" + URL_IO.xmlEncode(name) + "\"");
      b.append(" desc=\"" + URL_IO.xmlEncode(desc) + "\"");
      b.append(" shared=\"" + URL_IO.xmlEncode(shared) + "\"");
      b.append(" set_initial=\"" + URL_IO.xmlEncode(setInitial) + "\"");
      if (mailto != null) {
         b.append(" mailto=\"" + URL_IO.xmlEncode(mailto) + "\"");
      }
      if (honeycombId != null) {
         b.append(" HC_ID=\"" + URL_IO.xmlEncode(honeycombId) + "\"");
      }
      if (userId != null) {
         b.append(" User_ID=\"" + URL_IO.xmlEncode(userId) + "\"");
      }
      b.append(">\n");
      // output the states for each applet:
      while (e.hasMoreElements()) {
         int mark = b.length();
         try {
            String appletId = (String) e.nextElement();
            loader = (HoneycombLoader)
               appletsById.get(appletId);
            state = loader.getState();
            if (state != null) {

               b.append("  <applet id=\"" + URL_IO.xmlEncode(appletId) + "\">\n");
               // The FieldApplet has its own format; every other applet's state is an array of
               // per-SAE tables, and null tables are skipped.
               if (!appletId.equals("FieldApplet")) {
                  // write the SAE's state.
                  for (int i = 0; i < state.length; i++) {
                     table = (FastHashtable) state[i];
                     if (table != null) {
                        writeSaeXml(b, table);
                     }
                  }
               } else {
                  writeFieldAppletXml(b, state);
               }
               b.append("  </applet>\n");
            }
         } catch (Exception ex) {
            // A failure on one applet is logged and the rest are still saved.
            b.setLength(mark);
            System.err.println("ERROR: problem getting state for applet " +
               loader.getName() + ", " + ex);
         }
      }

      b.append("</HC_state>\n");
      b.append("</save>\n");

      if (dumpState) {
         System.out.println("XML state:");
         System.out.println(b.toString());
      }

      // update the cache:
      if (id != null && cacheEnabled) {
         stateCache.put(id, b.toString());
      }

      // save the state and wait for ok.
      PrintWriter writer = null;
      BufferedReader reader = null;
      URL_IO httpConn;
      try {
         httpConn = new URL_IO(servletUrl, applet);
         if (contentType != null) {
            httpConn.setContentType(contentType);
         }
         writer = httpConn.getWriter(encoding);
         // send query:
         writer.print(b.toString());
         writer.flush();
         writer.close();
         // get the results.
         reader = httpConn.getReader(encoding);
         QDParser.parse(this, reader);
         reader.close();
         if ("FAIL".equals(result)) {
            throw new Exception("Server error: " + resultId);
         }
         // if it's just saving as another name, resultId won't match the id:
         id = resultId;
      } catch (Exception ex) {
         System.err.println("ERROR: saving state - " + ex);
         ex.printStackTrace();
         if (popupNotice) {
            showNotice("Unable to save state.\n" + ex);
         } else {
            setEnable(true);
         }
         return false;
      }

      // update the menu records, except for the auto-save state:
      if (!id.equals(autoSaveId)) {
         updateStateEntry(id, name, desc, shared, index);
      }

      return true;
   }

   /**
    * Updates the state record at index; if index is -1, then
    * this appends the state entry, otherwise this repleces
    * the entry at index.    
    */
   private void updateStateEntry(String id, String name, String desc,
      String shared, int index) {
      if (index == -1) {
         // A new record has an empty short description, and its menu item shows the name only,
         // without the suffix getNames adds. desc goes to the long-description slot.
         String[] record = {id, "", name, desc, shared};
         stateRecords.addElement(record);
         stateChoice.add(name);
         stateChoice.select(stateChoice.getItemCount() - 1);
      } else if (index >= stateRecords.size()) {
         // An index past the end is ignored.
         return;
      } else {
         // update the entry:
         String[] record = (String[]) stateRecords.elementAt(index);
         record[2] = name;
         record[3] = desc;
         record[4] = shared;
         // remove and insert, to force ui update:
         stateRecords.setElementAt(record, index);
         stateChoice.remove(index);
         stateChoice.insert(name, index);
         stateChoice.select(index);
      }
   }

   /**
    * Write out a FieldApplet state: state[0] is the display root,
    * state[1] the list of tracked cell ids, and state[4] the
    * last selected cell, if any.
    */
   private void writeFieldAppletXml(StringBuffer buffer, Object[] state) {
      buffer.append("    <FieldApplet ");

      // The display root is always written; last_selected and tracked cells only when present.
      buffer.append("displayroot=\"" +
         URL_IO.xmlEncode((String) state[0]) + "\" ");
      if (state[4] != null) {
         buffer.append("last_selected=\"" +
            URL_IO.xmlEncode((String) state[4]) + "\" ");
      }
      buffer.append(">\n");
      if (state[1] != null) {
         String[] list = (String[]) state[1];
         for (int i = 0; i < list.length; i++) {
            buffer.append("      <tracked cellID=\"" +
               URL_IO.xmlEncode(list[i]) + "\"/>\n");
         }
      }

      buffer.append("    </FieldApplet>\n");
   }

   /**
    * Output the SAE's state as XML.
    * Only Strings and String arrays in the Hashtable are written.
    * @param buffer the string buffer to add the XML to.
    * @param table the hashtable to add.
    */
   private void writeSaeXml(StringBuffer buffer, FastHashtable table) {
      Enumeration e;
      // output the applet state:
      buffer.append("    <SAE>\n");
      e = table.keys();
      Object valueObject;
      while ((e.hasMoreElements())) {
         String key = (String) e.nextElement();
         valueObject = table.get(key);
         if (valueObject instanceof String) {
            // The key becomes the attribute name. Values that are neither String nor String[] are
            // dropped.
            buffer.append("      <set " + URL_IO.xmlEncode(key) + "=\"" + URL_IO.xmlEncode((String) valueObject) + "\"/>\n");
         } else if (valueObject instanceof String[]) {
            // output an element for each set value:
            String[] valueList = (String[]) valueObject;
            // Each array value is written as its own set element with the same key, and
            // startElement gathers repeats back into an array. For example {"a","b"} gives two set
            // elements and reads back as String[]{"a","b"}. A one-element array reads back as the
            // plain String "a", and an empty array writes nothing, so the key is absent after
            // reload.
            for (int i = 0; i < valueList.length; i++) {
               // Null entries are written as empty values so the count and positions survive.
               String value = (valueList[i] == null) ? "" : valueList[i];
               buffer.append("      <set " + URL_IO.xmlEncode(key) +
                  "=\"" + URL_IO.xmlEncode(value) +
                  "\"/>\n");
            }
         }
      }
      buffer.append("    </SAE>\n");
   }

   /**
    * Start an element with information stored in items.
    */
   public void startElement(String tagName, FastHashtable items) {
      // HC_state starts a fresh result. blank and applet are only taken inside one, SAE and
      // FieldApplet only inside an applet.
      if (tagName.equals("HC_state")) {
         pendingStates = new FastVector(10, 10);
      } else if (tagName.equals("blank")
         && pendingStates != null) {
         // Keeps a slot in the order with no applet id; applyState skips it.
         Object[] state = new Object[2]; // length 2 
         state[1] = null;
         pendingStates.addElement(state);
      } else if (tagName.equals("applet")
         && pendingStates != null) {
         parseMode = MODE_APPLET;
         currentStateArray = new Object[2]; // length 2         
         currentStateArray[0] = items.get("id");
         // store parts of the overall state here:
         stateParts = new FastVector(10, 10);
      } else if (tagName.equals("SAE") && currentStateArray != null) {
         parseMode = MODE_SAE;
         currentSaeData = new FastHashtable(7);
      } else if (tagName.equals("set")
         && parseMode == MODE_SAE) {
         Enumeration en = items.keys();
         while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            // The first value is stored as is; a second promotes it to a FastVector, which
            // endElement turns into a String[].
            Object tempObject = currentSaeData.get(key);
            // make a new record:
            if (tempObject == null) {
               currentSaeData.put(key, items.get(key));
            } else if (tempObject instanceof FastVector) {
               // just add any others
               ((FastVector) tempObject).addElement(items.get(key));
            } else {
               // promote the existing item to a FastVector:
               FastVector list = new FastVector(10, 10);
               // add existing and current items to the list:
               list.addElement(tempObject);
               list.addElement(items.get(key));
               // save the list as the state value:
               currentSaeData.put(key, list);
            }
         }
      } else if (tagName.equals("FieldApplet")
         && currentStateArray != null) {
         parseMode = MODE_FIELD_APPLET;
         startFieldApplet(items);
      } else if (tagName.equals("tracked")
         && parseMode == MODE_FIELD_APPLET) {
         ((FastVector) stateParts.lastElement()).addElement(items.get("cellID"));
      } else if (tagName.equals("status")) {
         // OK puts the state id in resultId; any other result puts the error text there.
         result = (String) items.get("result");
         if ("OK".equals(result)) {
            resultId = (String) items.get("id");
         } else {
            resultId = (String) items.get("error");
         }
      }
   }

   /**
    * Starts the FieldApplet record with its display root and
    * last selected cell (-1 if none); tracked cells follow.
    */
   private void startFieldApplet(FastHashtable attrs) {
      // Vector layout: [0] display root, [1] last selected cell or "-1", then one entry per
      // tracked cell.
      FastVector state = new FastVector(10, 10);
      state.addElement(attrs.get("displayroot"));
      Object selected = attrs.get("last_selected");
      if (selected != null) {
         state.addElement(String.valueOf(selected));
      } else {
         state.addElement(String.valueOf(-1));
      }
      stateParts.addElement(state);
   }

   /**
    * End the element -- store the finished applet or SAE state.
    * @param tagName is the name of the element just concluded.
    */
   public void endElement(String tagName) {
      if (tagName.equals("applet")) {
         Object[] fieldAppletState;

         // For example, displayroot "r", no last_selected and two tracked cells give the vector
         // [r, -1, c1, c2]. Size 4 minus 2 leaves 2 cells, stored as {"r", {c1, c2}, "-1"}.
         if (parseMode == MODE_FIELD_APPLET) {
            FastVector vector;
            // convert from one of my vectors to the appropriate 
            // format at the end.
            fieldAppletState = new Object[3];
            // the appletstate is {path, list of tracked cells, last selected}
            vector = (FastVector) stateParts.elementAt(0);
            // 0'th element of v is the path name.
            fieldAppletState[0] = (String) vector.elementAt(0);
            // 1'st element is the last selected cell
            fieldAppletState[2] = (String) vector.elementAt(1);

            // I have an extra path record, so subtract 2: 
            //  r 0 is path, r 1 is last_selected
            String[] cellList = new String[vector.size() - 2];
            // copy over to the tracked records array:
            for (int i = 0; i < cellList.length; i++) {
               cellList[i] = (String) vector.elementAt(i + 2);
            }
            // save the path and tracked records:
            fieldAppletState[1] = cellList;
         } else {
            // regular element storage:
            fieldAppletState = new Object[stateParts.size()];
            for (int i = 0; i < fieldAppletState.length; i++) {
               fieldAppletState[i] = stateParts.elementAt(i);
            }
         }
         // store the states for this applet
         currentStateArray[1] = fieldAppletState;
         // store the array for this applet
         pendingStates.addElement(currentStateArray);
         // Reset, so an SAE or FieldApplet element outside an applet element is ignored.
         currentStateArray = null;
      } else if (tagName.equals("SAE") && parseMode == MODE_SAE) {
         // convert the value lists to String[]'s here.
         if (currentSaeData != null) {
            Enumeration en = currentSaeData.keys();
            String key;
            Object tempObject;
            while (en.hasMoreElements()) {
               key = (String) en.nextElement();
               tempObject = currentSaeData.get(key);
               if (tempObject instanceof FastVector) {
                  String[] temp = new String[((FastVector) tempObject).size()];
                  // copy:
                  ((FastVector) tempObject).copyInto(temp);
                  // replace in data:
                  currentSaeData.put(key, temp);
               }
            }
         }

         stateParts.addElement(currentSaeData);
         // Back to applet mode, so later set elements outside an SAE are ignored.
         parseMode = MODE_APPLET;
      }
   }

   public void startDocument() {
      if (debug) {
         System.out.println("  start document");
      }
   }

   public void endDocument() {
      if (debug) {
         System.out.println("  end document");
      }
   }

   public void text(String s) {
   }
}
