/*
 * A configurable range-slider control for an applet, built from a pipe-separated definition
 * string, that turns slider positions into a data filter and broadcasts it. generateControls reads
 * the applet parameters "slider1", "slider2" and so on, and builds one instance per parameter.
 * Each constructor runs parseDefinition to configure an AdvSlider and an optional checkbox, then
 * calls action to post the starting filter. Later slider events (AdvSliderChanged) and checkbox
 * toggles (action) both go through postFilter, which runs buildFilters, setValues and buildFilter,
 * and hands a SetIndicatorMessage or FilterMessage to PostOffice. getState and setState save and
 * restore the slider position as strings, shown as dates when a date format is configured.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Date;

import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

public class SAE_Slider extends SupportAppletElement implements AdvSliderListener {

   /**
    * When true, getState, AdvSliderChanged and parseDefinition print diagnostics to standard
    * output.
    */
   public boolean DEBUG = true;
   // 536870912: post SetIndicatorMessage, 268435456: post FilterMessage
   int messageType;

   SupportApplet applet;
   HCDataInterface dataInterface;
   AdvSlider slider;
   Checkbox checkBox;
   /**
    * Set in parseDefinition from the initial values: 0, 1 or 2 for a one-sided filter, 11 for a
    * two-sided range; buildFilter returns null for any other value.
    */
   short filterType;
   /**
    * Set true only in the branch that picks filterType 1 with fill enabled; otherwise it keeps its
    * default of false.
    */
   boolean filterFlag;
   String sliderName;
   /**
    * Sized to one or two entries in parseDefinition to match filterType; setValues refreshes it
    * before buildFilter reads it.
    */
   Double[] values;
   String[] labelTokens;
   /**
    * When non-null, slider positions are Julian day numbers, and every value or label string is
    * parsed and formatted through this pattern.
    */
   SimpleDateFormat dateFormat;
   int sigDigits = 2;               // used to adjust data min/max to be a bit higher/lower than data min/max
   /**
    * Non-null only while a drag is in progress; it holds the first adjusting event so that the
    * throttle timer starts there.
    */
   AdvSliderEvent lastEvent;
   Image indicatorImage;
   /**
    * Minimum gap between filter posts while the slider is still being dragged; a definition value
    * of -1 becomes Long.MAX_VALUE, so that only the release event posts.
    */
   long throttleMillis = 250;
   long lastChangeTime;
   String unusedString;
   Color checkColor;
   String unusedText;
   String filterGroup;
   String filterSubgroup;
   boolean unusedFlag;
   /**
    * Read from a "^T" or "^F" suffix on the bounds token; passed to addCheckControl as the
    * checkbox's initial state.
    */
   boolean checkDefault = true;
   boolean unusedFlag2 = false;
   /**
    * One of 1 to 5 from parseAlignment; sent with every SetIndicatorMessage.
    */
   int indicatorAlign;
   int[] sliderOptions;
   /**
    * Area that paintIndicator clears and draws into; after each paint its size follows the
    * indicator image.
    */
   Rectangle labelBounds;
   /**
    * Second rectangle of the bounds token; when present, the constructor creates the checkbox
    * there.
    */
   Rectangle checkBounds;
   String unusedLabel1 = "";
   String unusedLabel2 = "";
   /**
    * Set by parseDefinition when the range is missing (negative infinity) or has zero width; once
    * set, state, action and event methods do nothing.
    */
   private boolean disabled = false;

   public SAE_Slider(SupportApplet applet, MediaTracker tracker, String id, String definition, int[] sliderOptions,
         HCDataInterface dataInterface) {

      // With no applet or definition the object stays unconfigured: slider is null and messageType
      // is 0, so later calls post nothing.
      if ((applet == null) || (definition == null))
         return;

      this.sliderOptions = sliderOptions;
      SAEid = SupportAppletElement.getSAEid();
      paramName = id;
      this.applet = applet;
      lastChangeTime = System.currentTimeMillis();
      this.dataInterface = dataInterface;

      String err = null;

      try {
         // Must run before the checkbox is created, because parseDefinition is what sets
         // checkBounds.
         err = parseDefinition(applet, tracker, definition);

         if (checkBounds != null) {
            checkBox = SupportAppletElement.addCheckControl(applet, checkColor, checkDefault, checkBounds, null, null);
         }

         // A non-null error, including the "disabled" result, greys out the checkbox and returns
         // before the initial filter post.
         if (err != null) {
            if (checkBox != null) {
               checkBox.setState(false);
               checkBox.setEnabled(false);
               checkBox.setForeground(new Color(225, 220, 220));
            }
            System.err.println("SupportApplet: " + err);
            return;
         }
      } catch (Exception e) {
         // A thrown exception is only logged, and construction continues to the initial action
         // call below.
         System.err.println("ERROR: SupportApplet: can't parse '" +
               definition + "'" + "\n" + e);
      }

      // forces slider to report initial value --
      // this allows data in field to be filtered initially
      action(applet, checkBox, null);

      return;
   }

   public FastHashtable getState() {

      // A disabled slider saves no state, so callers receive null.
      if (disabled)
         return null;

      FastHashtable ht = new FastHashtable(7);

      // The parameter name is stored lower-cased, while setState compares it exactly against
      // paramName.
      ht.put("param", paramName.toLowerCase());

      if (checkBox != null) {
         ht.put("checkstate", checkBox.getState() ? "true" : "false");
      }

      double left = slider.getLeft();
      double right = slider.getRight();

      if (DEBUG) {
         System.out.println("SAE_Slider " + sliderName + ": getState()");
         System.out.println("\tleft = " + left + ", right = " + right);
      }

      String leftString;
      String rightString;

      // Negative infinity stands for the slider's N/A position and is saved as the text "N/A".
      if (left == Double.NEGATIVE_INFINITY)
         leftString = "N/A";
      else if (dateFormat != null)
         leftString = dateFormat.format(Statics.fromJulianDate(left));
      else
         leftString = Double.toString(left);

      if (right == Double.NEGATIVE_INFINITY)
         rightString = "N/A";
      else if (dateFormat != null)
         rightString = dateFormat.format(Statics.fromJulianDate(right));
      else
         rightString = Double.toString(right);

      // Positive infinity on one side marks a one-sided slider, so only the other side is saved as
      // a single String; for example, left=+inf and right=3.5 gives "3.5". A two-sided slider
      // saves a two-element String array.
      if (left == Double.POSITIVE_INFINITY)
         ht.put("value", rightString);
      else if (right == Double.POSITIVE_INFINITY)
         ht.put("value", leftString);
      else
         ht.put("value", new String[] {leftString, rightString});

      return ht;
   }

   public String setState(FastHashtable params) {

      String name = (String)params.get("param");
      // Returns "Not Found" so that a caller can offer the same table to each element until one
      // accepts it.
      if (!paramName.equals(name))
         return "Not Found";

      if (disabled)
         return null;

      try {
         Object o = params.get("value");
         if (o != null) {
            // A single String restores a one-sided slider and a String array restores both thumbs,
            // the reverse of how getState writes them.
            if (o instanceof String) {
               if (o.equals("N/A")) {
                  slider.setValue(Double.NEGATIVE_INFINITY);
               }
               else {
                  if (dateFormat != null) {
                     // toJulianDate falls back to reading the text as epoch milliseconds if the
                     // date pattern fails; if both fail, the exception leads to the error message
                     // below.
                     slider.setValue(toJulianDate((String)o));
                  }
                  else {
                     slider.setValue((Double.valueOf((String)o)));
                  }
               }
            }

            else {
               double vals[] = new double[2];

               String str = ((String[])o)[0];
               if (str.equals("N/A"))
                  vals[0] = Double.NEGATIVE_INFINITY;
               else if (dateFormat != null)
                  vals[0] = toJulianDate(str);
               else
                  vals[0] = (Double.valueOf(str)).doubleValue();

               str = ((String[])o)[1];
               if (str.equals("N/A"))
                  vals[1] = Double.NEGATIVE_INFINITY;
               else if (dateFormat != null)
                  vals[1] = toJulianDate(str);
               else
                  vals[1] = (Double.valueOf(str)).doubleValue();

               slider.setValues(vals);
            }
         }

         // If the table has no "checkstate" entry while a checkbox exists, equals throws, and the
         // method returns the "Unable to set state" message.
         String state = (String)params.get("checkstate");
         if (checkBox != null) {
            checkBox.setState(state.equals("true"));
         }
         // Re-posts the filter so that the restored position and checkbox state take effect; with
         // no checkbox, no filter is posted here.
         if (checkBox != null) {
            action(applet, checkBox, null);
         }
      } catch (Exception e) {
         String msg = "Unable to set state for ";
         String item;
         if (label == null) {
            msg += ("slider '");
            item = msg + name;
         }
         else {
            msg += ("slider '");
            item = msg + label;
         }
         return item + "'";
      }
      return null;
   }

   public static SupportAppletElement[] generateControls(SupportApplet applet, Object sliderOptions, MediaTracker tracker,
         HCDataInterface dataInterface) {
      // Parameters are read as slider1, slider2, ... and scanning stops at the first missing
      // number, so a gap hides every later slider.
      int i = 1;
      String param;
      FastVector v = new FastVector(5, 5);

      while (true) {
         param = applet.getParameter("slider" + i);
         if (param == null)
            break;

         else {
            try {
               // The constructor handles most definition errors itself, so a slider that failed to
               // parse or was disabled is still added to the list.
               SAE_Slider slider = new SAE_Slider(applet, tracker, "slider" + i, param, (int[])sliderOptions, dataInterface);
               v.addElement(slider);
            } catch (Exception e) {
               System.err.println("Error creating slider " + i + ":");
               e.printStackTrace();
            }
            ++i;
         }
      }

      // With no slider parameters at all, an empty array is returned rather than null.
      SupportAppletElement[] elements = new SupportAppletElement[0];
      if (v.size() > 0) {
         elements = new SupportAppletElement[v.size()];
         v.copyInto(elements);
      }
      return elements;
   }

   public boolean isDisabled() {
      return disabled;
   }

   public boolean usesControl(Object control) {
      if (control == null)
         return false;

      if ((control == slider) || (control == checkBox))
         return true;

      else
         return false;
   }

   public Component getPrimaryControl() {
      return slider;
   }

   /**
    * Only a checkbox toggle, or a null source such as the constructor's call when there is no
    * checkbox, triggers a post; other sources are ignored.
    */
   public void action(SupportApplet applet, Object from, Object clientData) {

      if (disabled)
         return;

      // Check to see if checkbox was toggled
      if ((from == checkBox) || (from == null)) {

         // slider is null when the constructor returned early or parsing failed before the slider
         // was built.
         if (slider == null)
            return;

         try {
            double left = slider.getLeft();
            double right = slider.getRight();
            postFilter(left, right);

         } catch (Exception e) {
            System.err.println("SAE_Slider " + sliderName + ": Error getting slider value. ");
            e.printStackTrace();
         }
      }
   }

   public void AdvSliderChanged(AdvSliderEvent event) {

      if (disabled)
         return;

      // Any slider movement ticks the checkbox, so that postFilter builds real filters instead of
      // sending null.
      if (checkBox != null)
         checkBox.setState(true);

      // Throttling trace with throttleMillis 250: a first adjusting event at 0 ms is stored and
      // not posted; one at 100 ms is dropped; one at 300 ms posts and resets the timer; one at 400
      // ms is dropped; the release event always posts and clears lastEvent.
      if (event.isAdjusting) {
         if (lastEvent == null) {
            lastChangeTime = System.currentTimeMillis();
            lastEvent = event;
            return;
         }
         else if ((System.currentTimeMillis() - lastChangeTime) < throttleMillis)
            return;
      }
      else
         lastEvent = null;

      // Reset on every post so that the throttle measures from the last message sent, not from the
      // start of the drag.
      lastChangeTime = System.currentTimeMillis();

      if (DEBUG) {
         System.out.println("SAE_Slider " + sliderName + " AdvSliderChanged: left = " + event.leftValue + ", right = " + event.rightValue);
      }
      postFilter(event.leftValue, event.rightValue);
   }

   public void paint(Graphics g) {
      super.paint(g);
      // The label area is repainted first with its parsed size; it then takes the image's width
      // and height for later paints.
      if (labelBounds != null && indicatorImage != null) {
         paintIndicator(g, labelBounds, indicatorImage);
         labelBounds.width = indicatorImage.getWidth(null);
         labelBounds.height = indicatorImage.getHeight(null);
      }
   }

   /***********************************************************************
    * Methods
    ***********************************************************************/

   private double toJulianDate(String dateString) throws Exception {

      Date date;
      double d;

      // The date pattern is tried first; on failure the text is read as epoch milliseconds and
      // converted, and a second failure propagates to the caller.
      try {
         date = dateFormat.parse(dateString);
         d = Statics.toJulianDate(date);

      } catch (Exception e) {
         d = (Double.valueOf(dateString)).doubleValue();
         date = new Date((long)d);
         d = Statics.toJulianDate(date);
      }
      return d;
   }

   private void postFilter(double left, double right) {

      if (!disabled) {
         BasicFilter[] filters = null;
         // An unchecked checkbox still causes a message to be posted, but with null filters.
         if (checkBox == null || checkBox.getState())
            filters = buildFilters(left, right);

         HoneycombAppletMessage msg = null;
         // messageType stays 0 unless parseDefinition succeeded, and in that case neither branch
         // matches and nothing is posted.
         if (messageType == SetIndicatorMessage.MESSAGE_TYPE) {
            msg = new SetIndicatorMessage(filters, filterGroup, filterSubgroup, indicatorImage, indicatorAlign, applet.getID(), paramName);
            // Repaints the applet so that paint redraws the indicator image inside labelBounds.
            if (labelBounds != null)
               applet.repaint();
         }
         else if (messageType == FilterMessage.MESSAGE_TYPE) {
            msg = new FilterMessage(filters, filterGroup, filterSubgroup, applet.getID(), paramName);
         }

         if (msg != null) {
            // Tags the message with this element's id before posting it to the applet's group.
            msg.SAEid = SAEid;
            PostOffice.post(msg, applet.getGroup());
         }
      }
   }

   private void paintIndicator(Graphics g, Rectangle bounds, Image image) {

      // The clear happens on a clipped copy, so the background draw or clearRect touches only the
      // label area; the indicator is then drawn through the original, unclipped Graphics.
      Graphics graph = g.create();
      graph.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
      if (backgroundImage != null)
         graph.drawImage(backgroundImage, 0, 0, null);
      else
         graph.clearRect(bounds.x, bounds.y, bounds.width, bounds.height);
      graph.dispose();
      g.drawImage(image, bounds.x, bounds.y, null);
   }

   /**
    * Codes are matched ignoring case; any unrecognised code falls back to 2, the same as "TR".
    */
   private int parseAlignment(String a) {

      if (a.equalsIgnoreCase("TL")) {
         return 1;
      }
      else if (a.equalsIgnoreCase("TR")) {
         return 2;
      }
      else if (a.equalsIgnoreCase("CT")) {
         return 3;
      }
      else if (a.equalsIgnoreCase("BL")) {
         return 4;
      }
      else if (a.equalsIgnoreCase("BR")) {
         return 5;
      }
      else {
         return 2;
      }
   }

   private void setValues(double left, double right) {

      // For a one-sided slider the live side is chosen: left equal to +inf means only the right
      // thumb carries a value, otherwise the left does.
      if (values.length == 1) {
         if (left == Double.POSITIVE_INFINITY) {
            values[0] = new Double(right);
            return;
         }
         else {
            values[0] = new Double(left);
            return;
         }
      }
      else {
         values[0] = new Double(left);
         values[1] = new Double(right);
      }
   }

   private BasicFilter[] buildFilters(double left, double right) {
      // Matches the check in postFilter; with messageType still 0, values is not touched.
      if (messageType != FilterMessage.MESSAGE_TYPE && messageType != SetIndicatorMessage.MESSAGE_TYPE)
         return null;

      // Refreshes values from the current thumbs before buildFilter reads them.
      setValues(left, right);

      BasicFilter[] filters = new BasicFilter[1];
      BasicFilter f = buildFilter();
      filters[0] = f;
      return filters;
   }

   private BasicFilter buildFilter() {
      String param[] = {
            sliderName
         };

      try {
         Double val = values[0];
         // Cases 0 to 2 filter on one value; case 11 filters on the range values[0] to values[1].
         switch (filterType) {

            case 0:
            case 1:
            case 2:
               // When sliderOptions is below 5.0 and the slider shows dates, the Julian value is
               // sent as epoch milliseconds instead.
               if (!ParserRegistry.isAtLeast(sliderOptions, 5.0)
                     && dateFormat != null) { // julian date to epoch milliseconds
                  val = new Double(Statics.fromJulianDate(val.doubleValue()).getTime());
               }
               return (new BasicFilter(filterFlag, filterType, param, val, null));

            case 11:
               // Guard for case 11: a one-entry values array yields no filter.
               if (values.length != (2))
                  return null;

               Double val2 = ((Double)values[1]);

               if (!ParserRegistry.isAtLeast(sliderOptions, 5.0) && dateFormat != null) { // julian date to epoch milliseconds
                  val = new Double(Statics.fromJulianDate(val.doubleValue()).getTime());
                  val2 = new Double(Statics.fromJulianDate(val2.doubleValue()).getTime());
               }
               return (new BasicFilter(filterFlag, filterType, param, val, val2));

            default:
               break;
        }
      } catch (Exception e) {
         // Any exception in building the filter is logged, and null is returned below.
         System.err.println("ERROR: in SAE_Slider: bad filter definition");
      }
      return null;
   }

   /**
    * Returns null on success or an error message. In order, the tokens are: bounds[^T|F], label,
    * field name, scale[,ticks], date pattern[,display pattern], min,max, initial values, fill,
    * snap, NA text,value, x spacing, sig digits, colours, alignment,image, sub-ticks, throttle,
    * filter group, divider labels, range definitions.
    */
   private String parseDefinition(Applet applet, MediaTracker tracker, String definition) throws Exception {

      if (definition == null) {
         return "no definition";
      }

      try {
         String[] tokens = SupportAppletElement.parseTokens(definition, "|", true);

         if (tokens.length < 18) {
            return "not enough parameters in definition";
         }

         int index = 0;
         String bounds = tokens[index++];
         String label = tokens[index++];
         sliderName = tokens[index++];

         int ptr;
         // ptr must be above 0, so a '^' at the very start of the token is not read as the
         // checkbox default.
         if ((ptr = bounds.indexOf('^')) > 0) {
            checkDefault = bounds.substring(ptr + 1).equalsIgnoreCase("T");
            bounds = bounds.substring(0, ptr);
         }

         double scaleFactor = 1.0;
         boolean tmpTicks = true;

         // A scale token such as "2.5,t" gives the scale factor 2.5 with ticks on; a value that
         // fails to parse leaves scale 1.0 and ticks on.
         try {
            if ((ptr = tokens[index].indexOf(',')) > 0) {
               tmpTicks = tokens[index].substring(ptr + 1).equalsIgnoreCase("t");
               scaleFactor = (new Double(tokens[index++].substring(0, ptr)));
            }
            else {
               scaleFactor = (new Double(tokens[index++]));
            }
         } catch (Exception e) { /* just use default */
         }

         // parse parameters for date data
         String[] dateTokens = SupportAppletElement.parseTokens(tokens[index++], ",", true);
         // An empty first date token means numeric data; a second date token, if present, is
         // passed to the slider as its display format.
         dateFormat = (dateTokens.length == 0 || dateTokens[0].length() == 0) ? null : new SimpleDateFormat(dateTokens[0]);

         String[] rangeTokens = SupportAppletElement.parseTokens(tokens[index++], ",", true);
         double[] minMax = new double [2];
         double[] scaleMinMax = new double [2];
         boolean[] scaleAdjust = {
               false, false
            };
         // "_min" or "_max" takes the data's own range from the data interface, which must then be
         // a FieldApplet; scaleAdjust records which end may be rounded later.
         if (rangeTokens[0].equalsIgnoreCase("_min") || rangeTokens[1].equalsIgnoreCase("_max")) {
            // here we simply obtain the minimum and maximum values
            // and adjust the slider accordingly
            String targetName = sliderName;
            scaleMinMax = ((FieldApplet)dataInterface).getMinMaxRanges(targetName);
            if (DEBUG)
               System.out.println("SAE_Slider " + sliderName + ": min = " + scaleMinMax[0] + ", max = " + scaleMinMax[1]);
         }
         if (rangeTokens[0].equalsIgnoreCase("_min")) {
            minMax[0] = scaleMinMax[0];
            scaleAdjust[0] = true;
         }
         else if (dateFormat != null)
            minMax[0] = Statics.toJulianDate(dateFormat.parse(rangeTokens[0]));
         else
            minMax[0] = (new Double(rangeTokens[0])).doubleValue();

         if (rangeTokens[1].equalsIgnoreCase("_max")) {
            minMax[1] = scaleMinMax[1];
            scaleAdjust[1] = true;
         }
         else if (dateFormat != null)
            minMax[1] = Statics.toJulianDate(dateFormat.parse(rangeTokens[1]));
         else
            minMax[1] = (new Double(rangeTokens[1])).doubleValue();

         // A data range reported as negative infinity means that the field has no values.
         if ((minMax[1] == Double.NEGATIVE_INFINITY) || (minMax[0] == Double.NEGATIVE_INFINITY)) {
            disabled = true;
            System.out.println("Slider " + sliderName + ": attribute \"" + sliderName + "\" has no values; slider will be disabled");
         }
         else if ((minMax[1] - minMax[0] == 0) || (minMax[1] == minMax[0])) {
            disabled = true;
            System.out.println("Slider " + sliderName + ": min value == max value == " + minMax[0] + "; slider will be disabled");
            minMax[1] = Double.NEGATIVE_INFINITY;
            minMax[0] = Double.NEGATIVE_INFINITY;
         }

         String[] initTokens = SupportAppletElement.parseTokens(tokens[index], ",", true);
         index++;

         double[] initMinMax = {
               Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
            };
         // Read before the initial values are interpreted because the fill flag decides filterType
         // below.
         boolean defaultFill = tokens[index++].equalsIgnoreCase("T");
         boolean naCheck = false;

         // An empty first initial token leaves it at +inf, which makes the slider one-sided with
         // only a right thumb.
         if (initTokens[0].length() > 0) {
            if (initTokens[0].equalsIgnoreCase("_min")) {
               initMinMax[0] = minMax[0];
            }
            else if (initTokens[0].equalsIgnoreCase("_max")) {
               initMinMax[0] = minMax[1];
            }
            else
               try {
                  if (dateFormat != null)
                     initMinMax[0] = Statics.toJulianDate(dateFormat.parse(initTokens[0]));
                  else
                     initMinMax[0] = (new Double(initTokens[0])).doubleValue();
               } catch (Exception e) {
                  // Text that cannot be parsed starts the left thumb at the minimum and turns on
                  // the N/A check passed to setNA.
                  naCheck = true;
                  initMinMax[0] = minMax[0]; // just set it the same as min
               }
         }

         if (initTokens[1].equalsIgnoreCase("_max")) {
            initMinMax[1] = minMax[1];
         }
         else if (initTokens[1].equalsIgnoreCase("_min")) {
            initMinMax[1] = minMax[0];
         }
         else
            try {
               if (dateFormat != null)
                  initMinMax[1] = Statics.toJulianDate(dateFormat.parse(initTokens[1]));
               else
                  initMinMax[1] = (new Double(initTokens[1])).doubleValue();
            } catch (Exception e) {
            }

         // Choice by initial values: no left value gives one entry and filterType 2 (or 0 without
         // fill); no right value gives one entry and filterType 1 with filterFlag true (or 0
         // without fill); both values give two entries and filterType 11.
         filterType = 0;
         if (initMinMax[0] == Double.POSITIVE_INFINITY) {
            if (defaultFill)
               filterType = 2;
            values = new Double[1];
         }
         else if (initMinMax[1] == Double.POSITIVE_INFINITY) {
            if (defaultFill) {
               filterType = 1;
               filterFlag = true;
            }
            values = new Double[1];
         }
         else {
            filterType = 11;
            values = new Double[2];
         }
         setValues(initMinMax[0], initMinMax[1]);

         slider = new AdvSlider(scaleFactor, tmpTicks, minMax[0], minMax[1], initMinMax[0], initMinMax[1]);
         if (dateTokens.length == 2)
            slider.setDateFormat(dateTokens[1]);
         slider.setFill(defaultFill);
         // Each optional token below is read inside its own try block, so a bad value keeps that
         // setting's default while index still advances past the token.
         slider.setSnapTo(tokens[index++].equalsIgnoreCase("T"));

         double naVal = .15;
         String naText = "";
         boolean naValid = false;

         // The NA token is "text,value"; setNA is called only if both parts parse, so the 0.15
         // default alone is never applied.
         try {
            String[] naTokens = SupportAppletElement.parseTokens(tokens[index++], ",", true);
            naVal = (new Double(naTokens[1]));
            naText = naTokens[0];
            naValid = true;
         } catch (Exception e) {
         }

         try {
            slider.setXSpacing(Integer.parseInt(tokens[index++]));
         } catch (Exception e) {
         }

         sigDigits = 2;
         try {
            sigDigits = Integer.parseInt(tokens[index++]);
            slider.setSigDigits(sigDigits);
         } catch (Exception e) {
         }

         // The colour token is "bar,pointer label"; it is used only when it has exactly two parts,
         // and a colour that cannot be parsed is skipped.
         String[] colorStrings = SupportAppletElement.parseTokens(tokens[index++], ",");
         if (colorStrings.length == 2) {
            Color c = SupportAppletElement.parseColor(colorStrings[0]);
            if (c != null)
               slider.setBarColor(c);
            c = SupportAppletElement.parseColor(colorStrings[1]);
            if (c != null)
               slider.setPointerLabelColor(c);
         }

         // The indicator image is loaded synchronously through the MediaTracker under id 2 and
         // then removed from it; a load failure leaves indicatorImage null, which later selects
         // FilterMessage.
         String[] indicatorStrings = SupportAppletElement.parseTokens(tokens[index++], ",", true);
         if (indicatorStrings.length == 2) {
            indicatorAlign = parseAlignment(indicatorStrings[0]);
            try {
               indicatorImage = this.applet.getImage(this.applet.getDocumentBase(), indicatorStrings[1]);
               tracker.addImage(indicatorImage, 2);
               tracker.waitForID(2);
               tracker.removeImage(indicatorImage);
            } catch (Exception e) {
               System.err.println("ERROR: can't load image: " + indicatorStrings[1] + " (" + e + ")");
               indicatorImage = null;
            }
         }

         try {
            slider.setSubTicks(Integer.parseInt(tokens[index++]));
         } catch (Exception e) {
         }


         try {
            throttleMillis = Integer.parseInt(tokens[index++]);
            if (throttleMillis == -1)
               throttleMillis = Long.MAX_VALUE;
         } catch (Exception e) {
         }

         filterGroup = tokens[index++];

         String labelStrings = tokens[index++];
         String rangeStrings = tokens[index];

         setRangeDefinitions(dateFormat, rangeStrings, slider, minMax);

         // The range definitions covering the data extremes give multipliers: the one at the data
         // minimum sets maxScale and the one at the data maximum sets minScale, each defaulting to
         // 1.0.
         SliderRangeDefinition maxRangeDef = slider.getRangeDefinitionFor(scaleMinMax[1]);
         SliderRangeDefinition minRangeDef = slider.getRangeDefinitionFor(scaleMinMax[0]);

         double maxScale = 1.0;
         double minScale = 1.0;

         if (minRangeDef != null) {
            maxScale = minRangeDef.rangeLimit;
         }
         if (maxRangeDef != null) {
            minScale = maxRangeDef.rangeLimit;
         }
         // An automatic maximum is rounded only when its scaled value has more decimal places than
         // sigDigits; for example, with sigDigits 2, 12.3456 qualifies and 12.3 does not. The
         // result is divided back by the multiplier.
         if (scaleAdjust[1]) {
            if (sigDigits < Statics.getNumberOfDecimalPlaces(scaleMinMax[1] * minScale)) {

               double maxValue = Statics.truncateWithCeil(scaleMinMax[1] * minScale, sigDigits);
               maxValue = maxValue / minScale;
               if (maxRangeDef != null)
                  maxRangeDef.rangeStep = maxValue + 1;

               // The slider maximum and initial right value move only if they still equal the raw
               // data maximum.
               if (scaleMinMax[1] == minMax[1])
                  minMax[1] = maxValue;
               if (initMinMax[1] == scaleMinMax[1])
                  initMinMax[1] = maxValue;

               scaleMinMax[1] = maxValue;
            }
         }
         if (scaleAdjust[0]) {
            // Mirrors the maximum case for an automatic minimum, using truncateWithFloor and
            // writing the result into the minimum range definition's rangeValue.
            if (sigDigits < Statics.getNumberOfDecimalPlaces(scaleMinMax[0] * maxScale)) {

               double minValue = Statics.truncateWithFloor(scaleMinMax[0] * maxScale, sigDigits);
               minValue = minValue / maxScale;
               if (minRangeDef != null)
                  minRangeDef.rangeValue = minValue;

               if (scaleMinMax[0] == minMax[0])
                  minMax[0] = minValue;
               if (initMinMax[0] == scaleMinMax[0])
                  initMinMax[0] = minValue;

               scaleMinMax[0] = minValue;
            }
         }

         // Pushes the rounded limits into the slider, which was built before the rounding.
         if (scaleAdjust[0] || scaleAdjust[1]) {
            slider.updateMinMax(minMax[0], minMax[1], initMinMax[0], initMinMax[1]);
         }

         if (naValid) {
            slider.setNA(naText, naVal, naCheck);
         }

         // Divider labels are checked against minMax, so they are added only after the limits have
         // been rounded.
         if (!disabled)
            setDividerLabels(dateFormat, labelStrings, slider, minMax);

         // parse filter group
         int periodIndex = filterGroup.indexOf('.');
         // A group that starts or ends with '.' is rejected; for example, "grp.sub" splits into
         // group "grp" and subgroup "sub", and a group without a period keeps a null subgroup.
         if (periodIndex == 0 || ((periodIndex + 1) >= filterGroup.length())) {
            return "bad filter group: " + filterGroup;
         }
         else if (periodIndex > 0) {
            filterSubgroup = filterGroup.substring(periodIndex + 1);
            filterGroup = filterGroup.substring(0, periodIndex);
         }

         // parse slider label and location definitions
         Rectangle[] rects = SupportAppletElement.parseRectangles(bounds);
         // The first rectangle places the slider; a second rectangle, if present, places the
         // checkbox.
         if (rects.length == 0 || rects[0] == null) {
            return "no location specified";
         }
         else {
            this.applet.add(slider);
            // A disabled slider is still added and positioned, but it is greyed out and gets no
            // listener, so it never posts.
            if (disabled)
               slider.disable();
            slider.setBounds(rects[0]);
            if (!disabled)
               slider.addAdvSliderListener(this);
         }

         if (rects.length == 2)
            checkBounds = rects[1];

         if (label.length() > 0) {
            Rectangle r = parseLabel(label);
            if (r != null) {
               labelBounds = r;
            }
         }

         // Returned after layout so that the slider is still shown, while the constructor skips
         // the initial filter post.
         if (disabled) {
            return "Slider " + sliderName + " disabled";
         }

         // Reached only when parsing succeeds, which is why messageType stays 0 on every error
         // path.
         if (indicatorImage != null)
            messageType = SetIndicatorMessage.MESSAGE_TYPE;
         else
            messageType = FilterMessage.MESSAGE_TYPE;

         return null;
      } catch (Exception e) {
         e.printStackTrace();
         return "can't parse spec: " + definition;
      }
   }

   private void setDividerLabels(SimpleDateFormat dateFormat, String labels, AdvSlider slider, double[] minMax) throws Exception {

      // Each entry is "value,text"; an entry without a comma makes substring throw, and
      // parseDefinition reports that as a parse error.
      String[] labels_array = SupportAppletElement.parseTokens(labels, ";");
      FastHashtable ht = new FastHashtable(11);
      for (int i = 0; i < labels_array.length; i++) {
         int index = labels_array[i].indexOf(',');
         String d = labels_array[i].substring(0, index++).trim();
         String s = labels_array[i].substring(index).trim();
         double d_julian;

         // For "_min" and "_max", the text is replaced: numbers are formatted with sigDigits;
         // dates use the text as a pattern, or the slider's display format when the text is empty.
         if (d.equalsIgnoreCase("_min")) {
            d_julian = minMax[0];
            if (dateFormat == null)
               s = Statics.formatNumber(d_julian, sigDigits);
            else if (s.length() == 0) {
               s = slider.getDateFormat().format(Statics.fromJulianDate(d_julian));
            }
            else {
               try {
                  s = new SimpleDateFormat(s).format(Statics.fromJulianDate(d_julian));
               } catch (Exception e) {
                  System.err.println("SAE_Slider " + sliderName + ": Invalid divider label date format: " + s);
                  s = Statics.formatNumber(d_julian, sigDigits);
               }
            }
         }
         else if (d.equalsIgnoreCase("_max")) {
            d_julian = minMax[1];
            if (dateFormat == null)
               s = Statics.formatNumber(d_julian, sigDigits);
            else if (s.length() == 0) {
               s = slider.getDateFormat().format(Statics.fromJulianDate(d_julian));
            }
            else {
               try {
                  s = new SimpleDateFormat(s).format(Statics.fromJulianDate(d_julian));
               } catch (Exception e) {
                  System.err.println("SAE_Slider " + sliderName + ": Invalid divider label date format: " + s);
                  s = Statics.formatNumber(d_julian, sigDigits);
               }
            }
         }
         else {
            if (dateFormat != null)
               d_julian = Statics.toJulianDate(dateFormat.parse(d));
            else
               d_julian = (new Double(d)).doubleValue();
         }

         // Labels outside the slider's limits are logged and dropped; the remaining ones are keyed
         // by their numeric position.
         if ((minMax[0] > d_julian) || (minMax[1] < d_julian)) {
            System.out.println("SAE_Slider " + sliderName + ":  Error in slider divider label for " + d + " -- outside of slider range");
         }
         else {
            Double jo = new Double(d_julian);
            ht.put(jo, s);
         }
      }
      slider.setLabels(ht);
   }

   private void setRangeDefinitions(SimpleDateFormat dateFormat, String rangeDefs, AdvSlider slider, double[] minMax) throws Exception {

      // "NONE" turns off slider labels, and this check runs even when the slider is disabled.
      if (rangeDefs.equalsIgnoreCase("NONE")) {
         slider.setNoSliderLabels(true);
         return;
      }

      if (disabled)
         return;

      // Each entry is "start,end,factor,x,y" with ';' between entries; "_min" and "_max" refer to
      // the slider's limits.
      String[] rangeDef_array = SupportAppletElement.parseTokens(rangeDefs, ";");
      for (int i = 0; i < rangeDef_array.length; i++) {
         String[] ar = SupportAppletElement.parseTokens(rangeDef_array[i], ",");

         double r1, r2;

         if (ar[0].equalsIgnoreCase("_min")) {
            r1 = minMax[0];
         }
         else {
            if (dateFormat != null)
               r1 = Statics.toJulianDate(dateFormat.parse(ar[0].trim()));
            else
               r1 = (new Double(ar[0].trim())).doubleValue();
         }

         // One is added to the "_max" end so that the top value itself falls inside the last
         // range.
         if (ar[1].equalsIgnoreCase("_max"))
            r2 = minMax[1] + 1;
         else {
            if (dateFormat != null)
               r2 = Statics.toJulianDate(dateFormat.parse(ar[1].trim()));
            else
               r2 = (new Double(ar[1].trim())).doubleValue();
         }

         slider.setRangeDefinition(r1, r2, new Double(ar[2].trim()), ar[3], ar[4]);
      }
   }
}
