/*
 * Implements a choice-control element that an applet builds from one parameter spec per category
 * (group, size, color or cell text). parseSpec fills the parallel vectors names, values, images
 * and legends, which share an index with the combo's items. It also fills idMap, which maps each
 * shown name to an option id. Selections from the combo, the checkbox or mouse clicks go through
 * action, which turns the chosen name into a ChangeCategoryMessage and posts it to the applet's
 * group. getState and setState save and restore the selection by option id, along with any edited
 * color bar legends. For color elements, popupEditor opens a ColorPickerDialog, which calls back
 * setColorBar or cancelEditor.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;

import postoffice.ChangeCategoryMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

/**
 * Choice control whose displayed names are mapped to option ids,
 * which are carried along in the saved state.
 */
public class SAE_GSCTextWithID extends SAE_GSCText {

    /**
     * Set in parseSpec to ChangeCategoryMessage.MESSAGE_TYPE.
     */
    int flagBase;

    /**
     * Category code from the first spec entry: 1 for GROUP, 2 for SIZE, 4 for COLOR, 8 for
     * CELLTEXT. It chooses the message field that carries the selection and which extras (legends,
     * checkbox) apply.
     */
    int kind;
    SupportApplet applet;
    Color cellColor;
    String defaultName;
    Font labelFont;
    /**
     * For color elements this comes from the second spec rectangle; a non-empty label entry in the
     * spec can replace it through parseLabel.
     */
    Rectangle   legendBounds;
    /**
     * Optional third rectangle of a color spec; enum-mode legends are edited and drawn through it.
     */
    Rectangle   editBounds;
    Rectangle   mainBounds;
    /**
     * Set only for cell text elements that give a second rectangle; clicks inside it toggle the
     * checkbox.
     */
    Rectangle   toggleBounds;
    /**
     * Area cleared before an image legend is drawn; parseSpec grows it to cover the legend and
     * edit rectangles, and paintItemImage grows it to the drawn image size.
     */
    Rectangle dirtyBounds = new Rectangle();
    boolean     checkVisible = true;
    boolean showLabels = true;
    boolean colorBlind = false;
    /**
     * Passed to drawLegend while a legend is drawn; paint collapses it to zero size when an image
     * is shown, so mouseIn and mouseUp no longer hit it.
     */
    Rectangle colorblindBounds = new Rectangle();
    Color colorblindColor = Color.blue;

    /**
     * Read from the color.edit_level parameter and 0 when that parameter is absent or not a
     * number. Above 0 it allows the editor and lets setState replace the data name; above 2
     * setState also replaces labels.
     */
    int editLevel;

    /**
     * True when the selected entry's value contains "^r"; receivePOmessage then pushes the data
     * range into the renderer.
     */
    boolean rangeFromData = false;

    ColorPickerDialog colorEditor;

    Choice combo;
    Checkbox checkbox;
    /**
     * Parallel vectors with one element per spec entry, in combo order. legends is filled only for
     * color elements, one element per name, and holds null where no color bar applies.
     */
    FastVector names = new FastVector(15, 10);
    FastVector values = new FastVector(15, 10);
    FastVector images = new FastVector(15, 10);
    FastVector legends = new FastVector(15, 10);

    /**
     * When true, each spec entry carries an option id as its second comma-separated field, and the
     * saved state carries an option_id.
     */
    private boolean useIds = true;

    // map name strings to id strings
    private FastHashtable idMap = new FastHashtable(11);

    /**
     * Leaves combo, checkbox and all parsed data unset.
     */
    public SAE_GSCTextWithID() {};

    /**
     * Parses spec into the vectors and bounds, then creates the combo (plus a checkbox for cell
     * text) and fires one action so the initial selection is posted.
     */
    public SAE_GSCTextWithID(SupportApplet applet, MediaTracker watcher,
                       String name, String spec, int[] version) {
        super();
        // Returns before an id is assigned, so the element has no controls.
        if (applet == null || spec == null) {
            return;
        }
        SAEid = SupportAppletElement.getSAEid();
        paramName = name;
        this.applet = applet;

        // On a parse failure no controls are created, and combo stays null.
        if (!parseSpec(applet, watcher, spec, version)) {

            System.err.println("ERROR: SupportApplet: can't parse '" + spec + "'");

        } else {

            combo = SupportAppletElement.addComboControl(applet, names, defaultName, mainBounds, false);

            if (kind == 8)
                checkbox = SupportAppletElement.addCheckControl(applet, cellColor, checkVisible, mainBounds, combo);

            // For cell text the initial message depends on the checkbox: when it is checked it
            // carries the selected item's value, and otherwise every category is null.
            if (kind == 8)
                action(applet, checkbox, (String) null);
            else
                //fake a change of state to set the combo's initial state
                action(applet, combo, combo.getSelectedItem());
        }
    }

    /** returns a FastHashtable describing the current state of the element,
     *  suitable for a later call to setState */
    public FastHashtable getState() {

        // Holds keys param, comboval, option_id, colorblind, the cbdN_color_points and cbdN_labels
        // pairs, and checkstate, according to kind and which controls exist.
        FastHashtable results = new FastHashtable(7);

        results.put("param", paramName.toLowerCase());
        results.put("comboval", combo != null ? combo.getSelectedItem() : null);

        if (useIds && combo != null) {
            // map the value string to the id string
            String selectedValue = combo.getSelectedItem();
            // Looks up the id by the displayed name; the result is null if the name was never put
            // in idMap.
            results.put("option_id", (String)idMap.get(selectedValue));
        }

        if (kind == 4 && combo != null) {
            results.put("colorblind", colorBlind ? "true" : "false");

            for (int cbdNum = 0; cbdNum < legends.size(); cbdNum++) {
                // Only blocks with a legend and without an image entry are saved, under keys
                // numbered by combo position, such as "cbd2_labels".
                if (getImage(combo.getItem(cbdNum)) == null && legends.elementAt(cbdNum) != null) {

                    ColorBarLegend cbd = (ColorBarLegend) legends.elementAt(cbdNum);

                    results.put("cbd" + cbdNum + "_color_points", cbd.dataName);
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < cbd.labels.size(); i++) {
                        String label = (String) cbd.labels.elementAt(i);
                        if (label == null) label = "";
                        sb.append(label);
                        sb.append(',');
                    }
                    String labelString = sb.toString();
                    // Drops the trailing comma, so labels "low", null and "high" are saved as
                    // "low,,high", with null written as an empty field.
                    results.put("cbd" + cbdNum + "_labels", labelString.substring(0, labelString.length() - 1));
                }
            }
        }

        if (checkbox != null)
            results.put("checkstate", checkbox.getState() ? "true" : "false");

        return results;
    }

    /** if possible, sets the state of current element to match
     *  newState were newState was returned earlier by a call to getState
     *  returns "Not Found" if not applicable, an error string, or null */
    public String setState(FastHashtable newState)  {

        String errorReturn;

        // Compared exactly with paramName; getState stores the name lowercased.
        String paramNameTarget = (String) newState.get("param");

        if (!paramName.equals(paramNameTarget)) {
                return "Not Found";
        }

        errorReturn = null;

        try {
            String comboVal = (String) newState.get("comboval");

            // A saved option_id takes priority over comboval. The loop takes the first name whose
            // id matches and keeps comboval when no id is given or none matches.
            if (useIds) {
                //
                // Check to see if the id string has been passed instead
                // of, or in addition to the value string
                //
                String idVal = (String) newState.get("option_id");

                // Try to find the value string that matches the passed id string.
                for (Enumeration ki = idMap.keys(); ki.hasMoreElements(); ) {
                    String key = (String)ki.nextElement();
                    String value = (String) idMap.get(key);
                    if (idVal != null && idVal.equals(value)) {
                        // set the combo select
                        comboVal = key;
                        break;
                    }
                }
            }

            // Choice.select leaves the selection unchanged for an unknown item. The check below
            // then throws into the catch, as does a missing comboval, and the method returns the
            // failure string.
            if (combo != null)
                combo.select(comboVal);
            if (!comboVal.equals(combo.getSelectedItem()))
                throw new Exception();

            String strVal = (String) newState.get("colorblind");

            if (strVal != null)
                colorBlind = strVal.equals("true");

            // checkstate is read into strVal before the color loop reuses that variable. The two
            // uses don't meet, because the loop runs only for kind 4 and the checkbox exists only
            // for kind 8.
            strVal = (String) newState.get("checkstate");

            boolean dataAdaptedHCapplet = false;

            if (kind == 4) {

                // check values on color blocks

                for (int colorBlock = 0; colorBlock < legends.size(); colorBlock++) {
                    // Only blocks without an image are restored, which matches the blocks getState
                    // writes.
                    if (getImage(combo.getItem(colorBlock)) == null) {
                        ColorBarLegend cbd = (ColorBarLegend) legends.elementAt(colorBlock);

                        strVal = (String) newState.get("cbd" + colorBlock + "_color_points");

                        // Stops at the first block with no saved color points, so later blocks
                        // keep their current settings.
                        if (strVal == null) {
                            break;
                        }

                        String[] stringVals = Statics.parseStrings((String) newState.get("cbd" + colorBlock + "_labels"), ',');

                        // Accepts a label list of the same length, or one entry longer with an
                        // empty last entry. For example, three labels and a saved list of four
                        // ending in "" pass. Any other count records an error and skips the block,
                        // leaving it unchanged.
                        if (stringVals.length == cbd.labels.size()
                                || (stringVals.length == cbd.labels.size() + 1
                                    && stringVals[stringVals.length - 1].equals("")))
                            dataAdaptedHCapplet = true;
                        else {
                            errorReturn = "Can't apply color state";
                            continue;
                        }

                        if (editLevel > 0) {
                            cbd.dataName = strVal;
                            if (editLevel > 2)
                                for (int i = 0; i < cbd.labels.size(); i++)
                                    cbd.labels.setElementAt(stringVals[i], i);
                        }
                        // Re-initialised even when editLevel blocks the edits, so the renderer
                        // follows whatever dataName the block now has.
                        cbd.colorRenderer.init(cbd.initArg, cbd.dataName, null, cbd.noDataColor, cbd.enumMode);

                    }
                }
            }

            if (checkbox != null)
                checkbox.setState(strVal.equals("true"));

            // A restored color block forces the override flag on the posted color message;
            // otherwise the normal path runs.
            if (checkbox != null)
                action(applet, checkbox, (String) null); // toggle value
            else if (dataAdaptedHCapplet)
                action(applet, combo, comboVal, true);
            else
                action(applet, combo, comboVal);

        } catch (Exception e) {
            return "Couldn't set value for " + paramNameTarget;
        }

        // Null on full success. Returns "Can't apply color state" when some blocks were skipped
        // even though the selection and other blocks were applied.
        return errorReturn;
    }

    /** creates and returns instances of SAE_GSCTextWithID for the
     *  group, size, color and celltext parameters of the given applet */
    public static SupportAppletElement[] generateControls(SupportApplet applet, Object extraData, MediaTracker watcher) {

        String spec;
        SAE_GSCTextWithID sae;
        String parseName;

        // Builds elements in a fixed order: group, then group1 to group5, then size, color and
        // celltext. extraData is cast to the int[] version passed to each constructor.
        FastVector results = new FastVector(5, 5);

        parseName = "group";
        spec = applet.getParameter(parseName);
        if (spec != null) {
            sae = new SAE_GSCTextWithID(applet, watcher, parseName, spec,
                                        (int[]) extraData);
            results.addElement(sae);
        }
        // Numbered group parameters must run without gaps. For example, group1 and group3 without
        // group2 yield only group1.
        for (int i = 1; i < 6; i++) {
            spec = applet.getParameter(parseName + i);
            if (spec == null) {
                break;
            }

            sae = new SAE_GSCTextWithID(applet, watcher, parseName + i, spec,
                                        (int[]) extraData);
            results.addElement(sae);
        }

        parseName = "size";
        spec = applet.getParameter(parseName);
        if (spec != null) {
            sae = new SAE_GSCTextWithID(applet, watcher, parseName, spec,
                                        (int[]) extraData);
            results.addElement(sae);
        }

        parseName = "color";
        spec = applet.getParameter(parseName);
        if (spec != null) {
            sae = new SAE_GSCTextWithID(applet, watcher, parseName, spec,
                                        (int[]) extraData);
            results.addElement(sae);
        }

        parseName = "celltext";
        // The celltext spec is looked up through FieldApplet.parseVersion with the version array
        // and 4.0, not read directly like the others.
        spec = FieldApplet.parseVersion((int[]) extraData, 4.0, parseName, null, applet);
        if (spec != null) {
            sae = new SAE_GSCTextWithID(applet, watcher, parseName, spec,
                                        (int[]) extraData);
            results.addElement(sae);
        }

        // Returns an empty array, never null, when no parameter is present.
        SupportAppletElement[] elements = new SupportAppletElement[0];
        if (results.size() > 0) {
            elements = new SupportAppletElement[results.size()];
            results.copyInto(elements);
        }
        return elements;
    }

    /** returns true if current element 'wants' to respond to a mouse event */
    public boolean mouseIn(int x, int y) {

        boolean val;

        val = false;

        // Tests the toggle, colorblind and legend areas in that order; the legend area only counts
        // when editing is allowed.
        if ((toggleBounds != null && toggleBounds.inside(x, y))) {
            val = true;
        } else if ((colorblindBounds != null && colorblindBounds.inside(x, y))) {
            val = true;
        } else if (editLevel > 0 && legendBounds.inside(x, y))
            val = true;

        return val;
    }

    /** return true if the given control is used by the current element */
    public boolean usesControl(Object giveable) {
        boolean val;

        val = false;

        if (giveable != null) {
            // Matches by identity against this element's own combo and checkbox.
            if (giveable == combo || giveable == checkbox)
                val = true;
        }

        return val;
    }

    /** returns the names shown in the choice control */
    public FastVector getNames() {
        return names;
    }

    public Component getPrimaryControl() {
        return combo;
    }

    /** handles a mouse release: toggles the checkbox or colorblind mode,
     *  or opens the colorbar editor */
    public void mouseUp(SupportApplet targetApplet, int x, int y) {

        // toggleBounds is set only for cell text elements, which are the only ones given a
        // checkbox.
        if (toggleBounds != null && toggleBounds.inside(x, y)) {
            checkbox.setState(! checkbox.getState());
            action(targetApplet, checkbox, (String) null);
        } else if (colorblindBounds != null && colorblindBounds.inside(x, y)) {
            // Flipping colorblind mode re-sends the current selection, so the new mode is posted
            // and repainted.
            colorBlind = ! colorBlind;
            action(targetApplet, combo, combo.getSelectedItem());
        } else if (! colorBlind && editLevel > 0) {

            ColorBarLegend cbd = (ColorBarLegend) legends.elementAt(combo.getSelectedIndex());

            // Enum-mode legends open the editor from the edit rectangle, and other legends from
            // the legend rectangle.
            if (cbd != null && ((cbd.enumMode && editBounds.inside(x, y))
                    || (! cbd.enumMode && legendBounds.inside(x, y))))
                popupEditor();
        }
    }

    /**
     * Opens the color bar editor for the selected entry; the dialog reports back through
     * setColorBar or cancelEditor.
     */
    protected void popupEditor() {

        String selection;

        selection = combo.getSelectedItem();

        // Entries shown as images have no editable legend.
        if (getImage(selection) != null) {
            return;
        }

        try {
            // Only one editor exists at a time; a second request raises the open one, and
            // colorEditor is cleared by the dialog's callbacks.
            if (colorEditor != null) {
                colorEditor.toFront();
                return;
            }

            ColorBarLegend cbd = (ColorBarLegend) legends.elementAt(combo.getSelectedIndex());

            // The dialog works on its own renderer, made as a new instance of the live renderer's
            // class, so the legend keeps its renderer until setColorBar applies a result.
            colorEditor = new ColorPickerDialog(new Frame(), this);

            // Render area starts at the origin and has the legend's size, or the edit rectangle's
            // size for enum mode.
            Rectangle renderBounds = new Rectangle(0, 0, legendBounds.width,
                                      legendBounds.height);

            if (cbd.enumMode) {
                renderBounds.width = editBounds.width;
                renderBounds.height = editBounds.height;
            }

            colorEditor.setColorData(cbd.initArg, cbd.dataName,
                                     cbd.labels.copy(),
                                     (NodeColorInterface)
                                     cbd.colorRenderer.getClass().newInstance(),
                                     cbd.minValue, cbd.maxValue,
                                     renderBounds,
                                     labelFont,
                                     editLevel, cbd.enumMode, cbd.maxWidth);

            // move to right position
            Point appLoc = applet.getLocationOnScreen();
            // Places the dialog at the legend's screen position, raised by half the dialog's
            // height and clamped to the screen edge. For example, an applet at y 50, a legend at y
            // 10 and a dialog 200 high give 60 - 100 = -40, clamped to 0.
            appLoc.x += legendBounds.x;
            appLoc.y += legendBounds.y;
            appLoc.y -= colorEditor.getSize().height / 2;

            if (appLoc.x < 0)
                appLoc.x = 0;
            if (appLoc.y < 0)
                appLoc.y = 0;

            colorEditor.setLocation(appLoc.x, appLoc.y);

            colorEditor.show();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("ERROR: opening colorbar editor: " + e);
        }
    }

    /**
     * Called when the dialog closes without a result, so the next click builds a new editor.
     */
    public void cancelEditor() {
        colorEditor = null;
    }

    /**
     * Applies the editor's result to the selected legend. Null for both arguments restores the
     * frozen labels and the alias data name.
     */
    public void setColorBar(String customDataName, FastVector labels) {

        colorEditor = null;

        try {
            ColorBarLegend cbd = (ColorBarLegend) legends.elementAt(combo.getSelectedIndex());

            if (customDataName == null && labels == null) {
                // revert to original settings
                cbd.labels = cbd.frozenLabels.copy();
                cbd.dataName = cbd.dataAlias;
            } else {
                cbd.dataName = customDataName;
                cbd.labels = labels;
            }

            cbd.colorRenderer.init(cbd.initArg, cbd.dataName, null, cbd.noDataColor, cbd.enumMode);

            // Posts the selection again with the override flag set, so the new color points
            // replace the current ones.
            action(applet, combo, combo.getSelectedItem(), true);
        } catch (Exception e) {
            System.err.println("ERROR: changing colorbar: " + e);
        }
    }


    /**
     * send attribute change out through the applet.
     * @param sae source of selection
     * @param newVal new label for the given attribute
     */
    public void action(SupportApplet applet, Object sae, Object newVal) {
        // Posts without forcing the color override.
        action(applet, sae, newVal, false);
    }

    /**
     * send attribute change out through the applet.
     * @param sae source of selection
     * @param newVal new label for the given attribute
     * @param forceCBDChange sets the override flag on a color message
     */
    public void action(SupportApplet applet, Object sae, Object newVal, boolean forceCBDChange) {

        ChangeCategoryMessage ccm;
        String aVal;

        ccm = null;

        // A combo change posts the value mapped from the chosen name; categoryMessage returns null
        // when no value is found, and nothing is posted then.
        if (sae == combo) {

            ccm = categoryMessage((String) newVal);

            if (ccm != null) {

                // When the message code has bit 4 set, the range mode is refreshed for the new
                // selection and colorblind, enum and color-point fields are copied from the
                // selected legend.
                if ((ccm.messageCode & 4) != 0) {

                    updateRelColorState((String) newVal);

                    ccm.colorblind = colorBlind;

                    // legends may be shorter than the combo or hold null, so the index and entry
                    // are checked before use.
                    if (combo.getSelectedIndex() < legends.size()) {
                        ColorBarLegend cbd = (ColorBarLegend) legends.elementAt(combo.getSelectedIndex());
                        if (cbd != null) {
                            ccm.enum_ = cbd.enumMode;
                            ccm.color_pts = cbd.dataName;
                            // Enum-mode legends always set override; others set it only when
                            // forced.
                            if (forceCBDChange || cbd.enumMode) {
                                ccm.override = true;
                            }
                        }
                    }

                    if (legendBounds != null) {
                        if (combo.getSelectedIndex() < legends.size()) {
                            ColorBarLegend cbd = (ColorBarLegend) legends.elementAt(combo.getSelectedIndex());
                            if (cbd != null) {
                                cbd.colorRenderer.setColorblind(colorBlind);
                            }
                        }

                        applet.repaint();
                    }

                } else if ((ccm.messageCode & 8) != 0)
                    checkbox.setState(true);
            }

        } else if (sae == checkbox) {

            aVal = null;

            // An unchecked box sends a null selection, which categoryMessage turns into a message
            // with every category null for cell text.
            if (checkbox.getState())
                aVal = combo.getSelectedItem();

            ccm = categoryMessage(aVal);
        }

        // post the message to the applet's group
        if (ccm != null) {
            // Stamped with this element's id before posting to the applet's group.
            ccm.SAEid = SAEid;
            PostOffice.post(ccm, applet.getGroup());
        }
    }

    public void paint(Graphics g) {

        Color old;

        old = g.getColor();

        super.paint(g);

        if (legendBounds != null) {

            // An image entry replaces the drawn legend. The colorblind area is filled with the
            // color in effect at entry to erase it, then collapsed so it can't be clicked.
            Image image = getImage(combo.getSelectedItem());

            if (image != null) {
                g.setColor(old);
                g.fillRect(colorblindBounds.x, colorblindBounds.y,
                           colorblindBounds.width + 1, colorblindBounds.height + 1);
                colorblindBounds.setBounds( -1, -1, 0, 0);
                paintItemImage(g, legendBounds, image);

            } else {
                // Draws the color bar legend only when the selected index has a non-null legend;
                // drawLegend also receives colorblindBounds and dirtyBounds.
                if (legends.size() > 0 && combo.getSelectedIndex() < legends.size()) {

                    ColorBarLegend cbd = (ColorBarLegend) legends.elementAt(combo.getSelectedIndex());
                    if (cbd != null) {
                        g.setFont(labelFont);
                        cbd.drawLegend(g, legendBounds, editBounds, dirtyBounds,
                                       labelC, colorBlind, colorblindBounds,
                                       showLabels, colorblindColor);
                    }
                }
            }
        }
    }

    /** return true if the client is interested in receiving messages
     *  of the given ID */
    public boolean subscribesTo(int id) {
        boolean result;

        result = false;

        // Only color elements accept this message id.
        if (kind == 4
            && id == 67109888)
            result = true;

        return result;
    }

    /** returns the message ids this client subscribes to */
    public int getSubscriptions() {
        // Returns the same id for every kind; subscribesTo narrows it to color elements.
        return 67109888;
    }

    public boolean receivePOmessage(HoneycombAppletMessage msg) throws Exception {

        ColorBarLegend cbd;
        double[] minmax;

        if (kind == 4) {

            // The message is cast to HCUpdateMessage, and its color range is asked for according
            // to rangeFromData.
            minmax = ((HCUpdateMessage) msg).hcdi.getColorRange(rangeFromData);

            // A range with either end at negative infinity is ignored.
            if (minmax[0] != Double.NEGATIVE_INFINITY
                && minmax[1] != Double.NEGATIVE_INFINITY) {

                cbd = (ColorBarLegend) legends.elementAt(combo.getSelectedIndex());

                if (cbd != null) {
                    // Min and max are always stored on the selected legend, but the renderer's
                    // range changes only when the selection's value asks for a data-driven range.
                    cbd.minValue = minmax[0];
                    cbd.maxValue = minmax[1];
                    if (rangeFromData)
                        cbd.colorRenderer.setDataRange(minmax, null, null);
                }
            }

            // Returns true for color elements even when the range was ignored.
            return true;
        }

        return false;
    }

    //implementation details
    protected void updateRelColorState(String selection) {

        int i;

        // Reset first, so a selection that isn't found or has no "^r" in its value leaves it
        // false.
        rangeFromData = false;

        for (i = 0; i < names.size(); i++) {

            // Only the first matching name is checked; the method stops there whether or not its
            // value has the marker.
            if (names.elementAt(i).equals(selection)) {
                if (((String) values.elementAt(i)).indexOf("^r") != -1) {
                    rangeFromData = true;
                    break;
                }
                return;
            }
        }
    }

    protected void paintItemImage(Graphics g, Rectangle bounds, Image legend) {

        Graphics clipped = g.create();

        int w, h;

        // Cleared area is at least the bounds and grows to the image size. For example, bounds
        // 100x20 and an image 120x15 give w 120 and h 20, extending dirtyBounds to x+120, y+20.
        w = legend.getWidth(null);
        if (w < bounds.width)
            w = bounds.width;
        h = legend.getHeight(null);
        if (h < bounds.height)
            h = bounds.height;

        dirtyBounds.add(bounds.x + w, bounds.y + h);

        // Clears through a clipped copy, so the background image or clearRect affects only the
        // dirty area before the image is drawn at the bounds origin.
        clipped.clipRect(dirtyBounds.x, dirtyBounds.y, dirtyBounds.width,
                   dirtyBounds.height);

        if (backgroundImage != null)
            clipped.drawImage(backgroundImage, 0, 0, null);
        else
            clipped.clearRect(dirtyBounds.x, dirtyBounds.y, dirtyBounds.width, dirtyBounds.height);

        clipped.dispose();

        g.drawImage(legend, bounds.x, bounds.y, null);
    }

    protected Image getImage(String val) {

        // Returns null when no images were loaded at all, or the image for the first name equal to
        // val.
        if (images.size() > 0) {
            for (int i = 0; i < names.size(); i++) {
                if (((String) names.elementAt(i)).equals(val))
                    return (Image) images.elementAt(i);
            }

            return null;
        }

        return null;
    }

    protected String getValue(String name) {
        int i;

        // Unknown names, including null, fall back to the default name's value; the result is null
        // only when the default is also absent.
        for (i = 0; i < names.size(); i++) {
            if (((String) names.elementAt(i)).equals(name)) {
                return (String) values.elementAt(i);
            }
        }
        for (i = 0; i < names.size(); i++) {
            if (((String) names.elementAt(i)).equals(defaultName)) {
                return (String) values.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Splits on '^', drops the first token and keeps the trimmed second token as the first result.
     * Later tokens starting with 'p' give the second result, and the last one wins. For example,
     * "a^b^pc" yields "b" and "c".
     */
    protected String[] parseNCIname(String spec) {

        String[] val;
        FastStringTokenizer fst;
        String temp, letsGo, fileName;

        fst = new FastStringTokenizer(spec, "^");

        fst.nextToken();
        letsGo = fst.nextToken().trim();
        fileName = null;

        while (fst.hasMoreTokens()) {
            temp = fst.nextToken().trim();
            switch (temp.charAt(0)) {
                case 'p':
                    fileName = temp.substring(1);
                    break;
            }
        }

        val = new String[2];
        val[0] = letsGo;
        val[1] = fileName;
        return val;
    }

    protected boolean parseColorBarData(Applet app, int[] version) {

        String[] nciName;
        String legend;
        int i;

        try {
            // Fixed font used for legend labels and handed to the editor.
            labelFont = new Font("SansSerif", Font.PLAIN, 10);

            try {
                // A missing or non-numeric edit level leaves editLevel unchanged.
                editLevel = Integer.parseInt(app.getParameter("color.edit_level").trim());
            } catch (Exception ooops) {
            }

            for (i = 0; i < names.size(); i++) {

                nciName = parseNCIname((String) values.elementAt(i));

                // Without a 'p' token the default legend and range parameters are used; otherwise
                // both are looked up under the 'p' suffix.
                if (nciName[1] == null) {
                    legend = FieldApplet.parseVersion(version, 4.0, "color.legend.default", new Integer(i), app);
                    nciName[1] = app.getParameter("color.range.default");
                } else {
                    legend = FieldApplet.parseVersion(version, 4.0, "color.legend." + nciName[1], new Integer(i), app);
                    nciName[1] = app.getParameter("color.range." + nciName[1]);
                }

                // Every name adds exactly one legends element, possibly null, so legends stays
                // aligned with names and the combo.
                if (nciName[1] == null || legend == null) {
                    legends.addElement(null);
                    if (i >= images.size() || images.elementAt(i) == null)
                        System.err.println("WARNING: no image or legend definition specified for '"
                                           + values.elementAt(i) + "'");
                } else {
                    // When an entry has both an image and a legend definition, the image wins.
                    if (i < images.size() && images.elementAt(i) != null) {
                        legends.addElement(null);
                        System.err.println("WARNING: image legend specified for '"
                                           + values.elementAt(i) + "'; " +
                                           "legend def will be ignored");
                    } else {
                        legends.addElement(new ColorBarLegend(labelFont, nciName, legend,
                                (String) values.elementAt(i), app));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during parsing makes the whole spec fail.
            System.err.println("Error in SupportApplet color.legend def: " + e);
            return false;
        }

        return true;
    }

    protected boolean parseNameValues(String spec, MediaTracker watcher, Applet app) {

        Image item;
        FastStringTokenizer fst;
        String temp;
        int subdiv, subdiv2;

        // Entries are separated by ';'. With ids each is name,id,value,image, and the image field
        // is honoured only when app is non-null, which parseSpec arranges for color elements.
        fst = new FastStringTokenizer(spec, ";");

        while (fst.hasMoreTokens()) {

            temp = fst.nextToken().trim();

            subdiv = temp.indexOf(',');

            // An entry without a comma fails the parse, though earlier entries have already been
            // added to the vectors.
            if (subdiv == -1)
                return false;

            // positions of the second separator and of the image separator
            subdiv2 = -1;
            int imgPos = -1;
            if (useIds) {
                subdiv2 = temp.indexOf(',', subdiv+1);
            }
            if (app != null) {
                if (useIds) {
                    imgPos = temp.indexOf(',', subdiv2+1);
                } else {
                    subdiv2 = temp.indexOf(',', subdiv + 1);
                }
            }

            names.addElement(temp.substring(0, subdiv));

            if (useIds) {
                // For example, "Age,a7,age^x,pic.gif" maps Age to a7, stores value "age^x^o" and
                // loads pic.gif.
                idMap.put(temp.substring(0, subdiv), temp.substring(subdiv+1, subdiv2));

                if (app != null && imgPos != -1) {
                    // "^o" is appended only when an image field is present; with three fields the
                    // value is stored as given.
                    values.addElement(temp.substring(subdiv2+1, imgPos) + "^o");
                    try {
                        if (temp.substring(imgPos + 1).length() > 0) {
                            item = app.getImage(app.getDocumentBase(), temp.substring(imgPos + 1));
                            images.addElement(item);
                            // Blocks until each image has loaded, one at a time, under tracker id
                            // 1, then removes it from the tracker.
                            watcher.addImage(item, 1);
                            watcher.waitForID(1);
                            watcher.removeImage(item);
                        } else {
                            // An empty image field or a load error stores null, keeping images
                            // aligned with names.
                            images.addElement(null);
                        }
                    } catch (Exception eXmE) {
                        images.addElement(null);
                    }
                } else {
                    values.addElement(temp.substring(subdiv2 + 1));
                    images.addElement(null);
                }

            } else {
                // Without ids each entry is name,value, with an optional image field for color
                // elements.
                if (app != null && subdiv2 != -1) {
                    values.addElement(temp.substring(subdiv+1, subdiv2) + "^o");
                    System.out.println("SAE_GSCTextWithID: adding " + temp.substring(subdiv+1, subdiv2) + "^o to values");
                    try {
                        if (temp.substring(subdiv2 + 1).length() > 0) {
                            item = app.getImage(app.getDocumentBase(), temp.substring(subdiv2 + 1));
                            images.addElement(item);
                            watcher.addImage(item, 1);
                            watcher.waitForID(1);
                            watcher.removeImage(item);
                        } else {
                            images.addElement(null);
                        }
                    } catch (Exception eXmE) {
                        images.addElement(null);
                    }
                } else {
                    values.addElement(temp.substring(subdiv+1));
                    images.addElement(null);
                    System.out.println("SAE_GSCTextWithID: adding " + temp.substring(subdiv+1) + " image null");
                }
            }
        }
        return true;
    }

    /** parses the element spec; returns false if it is malformed */
    protected boolean parseSpec(Applet applet, MediaTracker watcher, String spec, int[] version) {
        String[] entries;
        String temp, temp2;
        boolean checkSet;
        int i;

        if (spec == null) {
            return false;
        }

        // Fields are separated by '|': kind, rectangles, label, then for cell text an optional
        // checkbox flag and a cell color, then the default name and the name/value list.
        entries = SupportAppletElement.parseTokens(spec, "|");
        if (entries.length < 5) {
            return false;
        }

        flagBase = ChangeCategoryMessage.MESSAGE_TYPE;

        i = 0;
        temp = entries[i++].trim();
        if (temp.equalsIgnoreCase("GROUP")) {
            kind = 1;
        } else if (temp.equalsIgnoreCase("SIZE")) {
            kind = 2;
        } else if (temp.equalsIgnoreCase("COLOR")) {
            kind = 4;
        } else if (temp.equalsIgnoreCase("CELLTEXT")) {
            kind = 8;
        } else  {
            return false;
        }

        temp = entries[i++].trim();

        // Entry 2 is the label spec, used untrimmed below.
        temp2 = entries[i++];
        if (kind == 4) {
            try {
                // The colorblind color is a hex parameter; a missing or bad value keeps blue.
                colorblindColor = new Color(Integer.parseInt(applet.getParameter("color.colorblind"), 16));
            } catch (Exception eXmE) {
            }
        }

        if (kind == 8) {

            if (entries.length < 6) {
                return false;
            }

            // A seven-entry cell text spec carries a checkbox flag, and the checkbox stays visible
            // only when the flag is "t" or "true" in any case.
            if (entries.length == 7) {
                checkSet = true;
                temp2 = entries[i++].trim();

                checkSet &= !temp2.equalsIgnoreCase("t");
                checkSet &= !temp2.equalsIgnoreCase("true");

                if (checkSet) {
                    checkVisible = false;
                }
            }
            cellColor = SupportAppletElement.parseColor(entries[i++].trim());
        }

        defaultName = entries[i++].trim();

        // Images are loaded only for color elements, since only they receive the applet.
        if (!parseNameValues(entries[i], watcher, kind == 4 ? applet : null)) {
            return false;
        }

        Rectangle[] rects = SupportAppletElement.parseRectangles(temp);
        if (rects.length == 0) {
            return false;
        }

        // Color elements need at least two rectangles: main and legend, plus an optional edit
        // rectangle that seeds dirtyBounds.
        if (kind == 4) {
            if (!parseColorBarData(applet, version)) {
                return false;
            }
            if (rects.length < 2) {
                return false;
            }
            mainBounds = rects[0];
            legendBounds = rects[1];
            if (legendBounds == null) {
                return false;
            }
            if (rects.length == 3) {
                editBounds = rects[2];
                dirtyBounds = new Rectangle(editBounds);
            }
            // Sets rangeFromData for the initial selection before any message is posted.
            updateRelColorState(defaultName);

        } else {
            mainBounds = rects[0];
        }

        if (kind == 8) {
            if (rects.length == 2) {
                toggleBounds = rects[1];
            }
        }

        if (mainBounds == null) {
            return false;
        }

        // A label entry that parseLabel accepts overrides the legend bounds for any kind.
        if (entries[2].length() > 0) {
            Rectangle bounds = parseLabel(entries[2]);
            if (bounds != null) {
                legendBounds = bounds;
            }
        }

        // dirtyBounds becomes the union of the edit and legend rectangles, or just the legend when
        // there is no edit rectangle.
        if (legendBounds != null) {
            if (dirtyBounds.width != 0)
                dirtyBounds.add(legendBounds);
            else
                dirtyBounds = new Rectangle(legendBounds.x, legendBounds.y, legendBounds.width, legendBounds.height);
        }

        return true;
    }

    protected ChangeCategoryMessage categoryMessage(String selection) {

        String groupBy, sizeBy, colorBy, cellBy;

        groupBy = sizeBy = colorBy = cellBy = null;

        // A null selection passes through only for cell text; for other kinds getValue turns null
        // into the default name's value.
        if (kind != 8 || selection != null) {
               /* for cellText, if they send us null, send back null,
                * otherwise, works like groupBy
                */
            selection = getValue(selection);
            if (selection == null) {
                return null;
            }
        }

        // Kind 4, and any kind not matched above, fills the color field.
        if (kind == 1) {
            groupBy = selection;
        } else if (kind == 2) {
            sizeBy = selection;
        } else if (kind == 8) {
            cellBy = selection;
        } else {
            colorBy = selection;
        }

        return new ChangeCategoryMessage(groupBy, sizeBy, colorBy, cellBy);
    }
}
