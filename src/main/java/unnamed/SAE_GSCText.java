/*
 * Builds one selector control from an applet parameter spec: a combo box, plus a check box for the
 * cell-text kind. When the selection changes, it posts a ChangeCategoryMessage to the applet's
 * group. parseSpec splits the spec, picks one of four kinds and fills the parallel
 * names/values/images vectors; for the color kind it also builds one legend slot per entry. action
 * resolves the selected name through categoryMessage and getValue and posts the result through
 * PostOffice. The color kind also tracks data ranges from update messages, paints the selected
 * legend or image, and opens a ColorPickerDialog whose result arrives through setColorBar.
 * getState and setState save and restore the selection, check state, colorblind flag and legend
 * data.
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

import postoffice.ChangeCategoryMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

public class SAE_GSCText extends SupportAppletElement
{ 
    int baseFlags;
    int controlType; // 1=group, 2=size, 4=color, 8=celltext

    SupportApplet hostApplet;
    Color checkColor;
    String keyName;
    Font font;
    /**
     * comboRect places the combo. For the color kind labelRect is the legend area, and it may be
     * replaced by a rectangle from the label spec. editRect is the optional third rectangle, used
     * as the edit area of enumerated legends.
     */
    Rectangle labelRect, editRect, comboRect;
    /**
     * checkRect is set only for cell-text specs with two rectangles. clipRect starts with zero
     * width; parseSpec checks that width to decide whether to grow it or replace it, and
     * paintItemImage keeps enlarging it.
     */
    Rectangle checkRect, clipRect=new Rectangle();
    boolean checkEnabled=true;
    boolean showLabels=true;

    /**
     * Toggled by clicks inside colorBlindRect, which is passed to drawLegend and moved off-canvas
     * while an image entry is shown; colorBlindColor can be overridden by the hex
     * "color.colorblind" parameter.
     */
    boolean colorBlind=false;
    Rectangle colorBlindRect=new Rectangle();
    Color colorBlindColor=Color.blue;

    /**
     * Read from "color.edit_level" and left at 0 when missing or not numeric. 0 disables legend
     * clicks and restored data names, above 0 allows them, and above 2 also restores labels in
     * setState.
     */
    int editLevel;

    /**
     * True when the value of the current entry contains "^r"; then ranges from update messages are
     * also pushed into the legend's renderer.
     */
    boolean relColor=false;
    /**
     * Holds at most one open dialog; popupEditor brings it forward instead of opening another, and
     * cancelEditor and setColorBar clear it.
     */
    ColorPickerDialog editor;
    Choice choice;
    Checkbox checkbox;
    /**
     * names, values and images are parallel: index i holds the combo text, the value sent in
     * messages, and an image or null. parseNameValues adds one element to each for every entry.
     */
    FastVector names=new FastVector(15,10);
    FastVector values=new FastVector(15,10);
    FastVector images=new FastVector(15,10);
    
    /**
     * Only filled for the color kind, with exactly one slot per name (null for image or undefined
     * entries) so the combo's selected index also indexes this vector.
     */
    FastVector legends=new FastVector(15,10); // legend data for color
           
    public SAE_GSCText()
        {}

    public SAE_GSCText(SupportApplet suppApplet, MediaTracker mt, String pname, String pvalue, int[] appletVersion)
    {
        // With a null applet or spec, or a spec that fails to parse, the element stays without a
        // combo; getState tolerates a null choice.
        if (suppApplet==null || pvalue==null) return;
        SAEid=SupportAppletElement.getSAEid();
        paramName=pname;

        hostApplet=suppApplet;
        
        if (!parseSpec(suppApplet, mt, pvalue, appletVersion)) {
            System.err.println("ERROR: SupportApplet: "+
                "can't parse '"+pvalue+"'");
            return;
        }

        // The combo is filled from names and selects keyName, and the cell-text check box is tied
        // to the same combo.
        choice=SupportAppletElement.addComboControl(suppApplet, 
            names, keyName, comboRect, false);
        if (controlType==8) {
            checkbox=SupportAppletElement.addCheckControl(suppApplet, 
                checkColor, checkEnabled, comboRect, choice);
        }

        // Fires once at startup so the group receives the initial selection; cell text goes
        // through the check box so an unchecked box posts a null cell value.
        if (controlType==8) action(suppApplet, checkbox, null);
        else action(suppApplet, choice, choice.getSelectedItem());
    }

    public FastHashtable getState()
    {
        FastHashtable ht=new FastHashtable(7);
        ht.put("param", paramName.toLowerCase());
        ht.put("comboval", (choice!=null? choice.getSelectedItem() : null));
        if (controlType==4 && choice!=null) {
            ht.put("colorblind", (colorBlind? "true":"false"));
            for (int i=0; i<legends.size(); i++) {
                // Skips entries with an image or no legend; keys use the combo index, so
                // "cbd2_labels" belongs to the third entry.
                if (getImage(choice.getItem(i))!=null || legends.elementAt(i)==null) continue;
                ColorBarLegend cbd=(ColorBarLegend) legends.elementAt(i);
                ht.put("cbd"+i+"_color_points", cbd.dataName);
                StringBuffer sb=new StringBuffer();
                for (int l=0; l<cbd.labels.size(); l++) {
                    String s=(String) cbd.labels.elementAt(l);
                    if (s==null) s="";
                    sb.append(s).append(',');
                }
                String s=sb.toString();
                // Joins labels with commas and drops the trailing comma, so labels "low", null and
                // "high" are stored as "low,,high".
                ht.put("cbd"+i+"_labels", s.substring(0, s.length()-1));
            }
        }
        if (checkbox!=null) ht.put("checkstate", (checkbox.getState() ? "true":"false"));
        return ht;
    }

    public String setState(FastHashtable ht)
    {
        String myKey=(String) ht.get("param");
        // Only the element whose paramName matches the saved "param" applies the state; every
        // other element answers "Not Found" untouched.
        if (!paramName.equals(myKey)) return "Not Found";

        String retText=null;
        try {
            String s=(String) ht.get("comboval");
            if (choice!=null) choice.select(s);
            // A saved value that is no longer among the combo items leaves the selection unchanged
            // and reports failure through the catch below; a null combo fails the same way.
            if (!s.equals(choice.getSelectedItem())) throw new Exception();
            String cbState=(String) ht.get("colorblind");
            if (cbState!=null) colorBlind=cbState.equals("true");
            String checkState=(String) ht.get("checkstate");
            boolean dataSet=false;
            if (controlType==4) {
                for (int i=0; i<legends.size(); i++) {
                    if (getImage(choice.getItem(i))!=null) continue;
                    ColorBarLegend cbd=(ColorBarLegend) legends.elementAt(i);
                    String dataName=(String) ht.get("cbd"+i+"_color_points");
                    // Legend data is read in index order and reading stops at the first index with
                    // no saved data name.
                    if (dataName==null) break;
                    String labels[]=Statics.parseStrings((String) ht.get("cbd"+i+"_labels"), ',');
                    // The label count must equal the legend's, or exceed it by one trailing empty
                    // string; for example two labels accept three parsed strings when the last is
                    // "".
                    if (labels.length!=cbd.labels.size() && 
                        !(labels.length==cbd.labels.size()+1 && labels[labels.length-1].equals(""))) {
                        retText="Can't apply color state";
                        continue;
                    }
                    dataSet=true;
                    // The renderer is re-initialised with the legend's current data name either
                    // way, but only edit levels above 0 adopt the saved name, and only above 2 the
                    // saved labels.
                    if (editLevel>0) {
                        cbd.dataName=dataName;
                        if (editLevel>2) for (int l=0; l<cbd.labels.size(); l++) 
                            cbd.labels.setElementAt(labels[l], l);
                    }
                    cbd.colorRenderer.init(cbd.initArg, cbd.dataName,
                        null, cbd.noDataColor, cbd.enumMode);
                }
            }
            // A saved state without "checkstate" makes this throw for cell-text elements, so the
            // whole restore reports failure.
            if (checkbox!=null) checkbox.setState(checkState.equals("true"));
            // Posts the restored selection; when legend data was applied the color change is
            // allowed so the message carries the override flag.
            if (checkbox!=null) action(hostApplet, checkbox,null);
            else if (dataSet) action(hostApplet, choice, s, true);
            else action(hostApplet, choice, s);
            return retText;
        }
        catch (Exception e) {
            return "Couldn't set value for "+myKey;
        }
    }

    public static SupportAppletElement[] generateControls(SupportApplet suppApplet,
                          Object acv,  MediaTracker mt) 
    {
        // Collects "group", then "group1" to "group5" stopping at the first missing one, then
        // "size", "color" and the version-resolved "celltext"; each spec found becomes one element
        // in that order.
        FastVector v=new FastVector(5,5);

        String s=suppApplet.getParameter("group");
        if (s!=null) v.addElement(new SAE_GSCText(suppApplet, mt, "group", s, (int[]) acv));
        for (int i=1; i<6; i++) {
            String key="group"+i;
            s=suppApplet.getParameter(key);
            if (s==null) break;
            v.addElement(new SAE_GSCText(suppApplet, mt, key, s, (int[]) acv));
        }

        s=suppApplet.getParameter("size");
        if (s!=null) v.addElement(new SAE_GSCText(suppApplet, mt, "size", s, (int[]) acv));

        s=suppApplet.getParameter("color");
        if (s!=null) v.addElement(new SAE_GSCText(suppApplet, mt, "color", s, (int[]) acv));

        s= FieldApplet.parseVersion((int[]) acv, 4.0, "celltext", null, suppApplet);
        if (s!=null) v.addElement(new SAE_GSCText(suppApplet, mt, "celltext", s, (int[]) acv));

        // Returns an empty array rather than null when no parameters are present.
        SupportAppletElement[] sa=new SupportAppletElement[0];
        if (v.size()>0) {
            sa=new SupportAppletElement[v.size()];
            v.copyInto(sa);
        }
        return sa;
    }

    /**
     * Returns true if controls handle the coordinate
     */
    public boolean mouseIn(int x, int y)
    {
        // The legend area only counts when editing is enabled, since clicks there open the editor.
        if ( (checkRect!=null && checkRect.inside(x, y)) || 
             (colorBlindRect!=null && colorBlindRect.inside(x, y)) || 
             (editLevel>0 && labelRect.inside(x, y)) ) return true;
        return false;
    }

    /**
     * Returns true if the "uiSource" is a control handled by this element
     * Normally, this is determined by identity, but if need be, subclasses
     * may overide this to implement other criteria.
     */
    public boolean usesControl(Object uiSource)
    {
        boolean rv=false;

        if (uiSource!=null && (uiSource==choice || uiSource==checkbox) ) rv=true;
        return rv;
    }

    public FastVector getNames() { return names; }

    public Component getPrimaryControl() { return choice; }

    /**
     * Handle mouse clicks on the check box, colorblind and legend areas
     */
    public void mouseUp(SupportApplet suppApplet, int x, int y)
    {
        // The AWT check box state is toggled by hand because the click lands in the drawn area,
        // then the new state is posted.
        if (checkRect!=null && checkRect.inside(x, y)) {
            checkbox.setState(! checkbox.getState());
            action(suppApplet, checkbox, null);
            return;
        }

        // Toggling colorblind reposts the current selection so the message and the renderer pick
        // up the new flag.
        if (colorBlindRect!=null && colorBlindRect.inside(x, y)) {
            colorBlind=!colorBlind;
            action(suppApplet, choice, choice.getSelectedItem());
            return;
        }
        // Editing is off while colorblind is on; enumerated legends open the editor from editRect,
        // continuous ones from labelRect.
        if (!colorBlind && editLevel>0) {
            ColorBarLegend cbd=(ColorBarLegend)
                legends.elementAt(choice.getSelectedIndex());
            if ( cbd!=null && ((cbd.enumMode && editRect.inside(x, y)) ||
                 (!cbd.enumMode && labelRect.inside(x, y))) )
                popupEditor();
        }
    }


    /**
     * Handle a click on the edit icon.
     * Override for your favorite editor popup routine
     */
    protected void popupEditor() 
    {
        // Image entries have no legend, so there is nothing to edit.
        if (getImage(choice.getSelectedItem())!=null) return;
        try { 
            if (editor!=null) { editor.toFront(); return; }
            ColorBarLegend cbd=(ColorBarLegend)
                legends.elementAt(choice.getSelectedIndex());
            editor=new ColorPickerDialog(new Frame(), this);

            // The dialog gets a rectangle at the origin sized like the legend area, or like the
            // edit area for enumerated legends.
            Rectangle r=new Rectangle(0, 0, labelRect.width, labelRect.height);
            if (cbd.enumMode) { r.width=editRect.width; r.height=editRect.height; }

            // The dialog works on copy() of the labels and a renderer newly made from the live
            // renderer's class by reflection; a class that cannot be instantiated ends up in the
            // catch below.
            editor.setColorData(cbd.initArg, cbd.dataName,
                        cbd.labels.copy(), 
                        (NodeColorInterface)cbd.colorRenderer.getClass().newInstance(),
                        cbd.minValue, cbd.maxValue, r, font, editLevel, 
                        cbd.enumMode, cbd.maxWidth);

            // Places the dialog at the legend's screen position, raised by half its height and
            // clamped at 0; applet at (100,200), labelRect at (10,20), dialog height 300 gives
            // (110,70).
            Point loc=hostApplet.getLocationOnScreen();
            loc.x+=labelRect.x; loc.y+=labelRect.y;
            int yOff=editor.getSize().height/2;
            loc.y-=yOff;
            if (loc.x<0) loc.x=0; if (loc.y<0) loc.y=0;
            editor.setLocation(loc.x, loc.y);
            editor.show(); 
        }
        catch (Exception e) {
            e.printStackTrace();
            System.err.println("ERROR: opening colorbar editor: "+e);
        }
    }

    /**
     * Cancel the editor
     */
    public void cancelEditor() { editor=null; }
    
    /**
     * Set a colorbar description
     */
    public void setColorBar(String dataDescription, FastVector labels)
    {
        // Any result closes the editing session, so the next legend click opens a new dialog.
        editor=null;
        try {
            ColorBarLegend cbd=(ColorBarLegend)
                legends.elementAt(choice.getSelectedIndex());
            // Two nulls mean reset: labels go back to the frozen copy and the data name to its
            // alias; otherwise the supplied description and labels are adopted.
            if (dataDescription==null && labels==null) {
                cbd.labels=cbd.frozenLabels.copy();
                cbd.dataName=cbd.dataAlias;
            }
            else {
                cbd.dataName=dataDescription;
                cbd.labels=labels;
            }
	    cbd.colorRenderer.init(cbd.initArg, cbd.dataName, null,
                cbd.noDataColor, cbd.enumMode);
            // Passes true so the posted message carries the override flag for the new colors.
            this.action(hostApplet, choice, choice.getSelectedItem(), true);
        }
        catch (Exception e) {
            System.err.println("ERROR: changing colorbar: "+e);
        }
    }

    /**
     * Generate a change category message and post it to the group
     * associated with suppApplet.
     */
    public void action(SupportApplet suppApplet, Object src, Object arg)
        { action(suppApplet, src, arg, false); }

    public void action(SupportApplet suppApplet, Object src, Object arg, 
                                                boolean allowColorChange)
    {
        ChangeCategoryMessage ccm=null;

        if (src==choice) {
            // A null message, when the name has no value, means nothing is posted.
            ccm=categoryMessage((String) arg);
            if (ccm!=null) {
                // For messages with the color bit (4), relColor is recomputed for the new entry
                // and the colorblind flag, enumeration mode and data name go out with the message.
                if ((ccm.messageCode&4)!=0) {
                    updateRelColorState( (String) arg);
                    ccm.colorblind=colorBlind;
                    // The index guard keeps a selection with no legend slot from reading past the
                    // vector.
                    if (choice.getSelectedIndex()<legends.size()) {
                        ColorBarLegend cbd=(ColorBarLegend)
                            legends.elementAt(choice.getSelectedIndex());
                        if (cbd!=null) {
                            ccm.enum_=cbd.enumMode;
                            ccm.color_pts=cbd.dataName;
                            // The override flag is set when the caller allows a color change or
                            // the legend is enumerated.
                            if (allowColorChange || cbd.enumMode) ccm.override=true;
                        }
                    }
                    // Only elements with a legend area repaint, after the renderer learns the
                    // colorblind flag.
                    if (labelRect!=null) {
                        if (choice.getSelectedIndex()<legends.size()) {
                            ColorBarLegend cbd=(ColorBarLegend)
                                legends.elementAt(choice.getSelectedIndex());
                            if (cbd!=null) { 
                                cbd.colorRenderer.setColorblind(colorBlind);
                            }
                        }
                        suppApplet.repaint();
                    }
                }
                else if ((ccm.messageCode&8)!=0) {
                    // Choosing a cell-text entry in the combo also ticks the check box so its
                    // state matches the posted value.
                    checkbox.setState(true);
                }
            }
        }
        else if (src==checkbox) {
            // An unchecked box posts a message with a null cell value; a checked one posts the
            // selected entry's value.
            String s=null;
            if (checkbox.getState()) s=choice.getSelectedItem();
            ccm=categoryMessage(s);
        }

        if (ccm!=null) {
            // Tags the message with this element's id before posting to the applet's group.
            ccm.SAEid=SAEid;
            PostOffice.post(ccm, suppApplet.getGroup() );
        }
    }

    /**
     * Paint the element on the basic graphics surface.
     */
    public void paint(Graphics g)
    {
        // The color before super.paint is kept to erase the colorblind box when an image entry
        // replaces the legend.
        Color qc=g.getColor();
        super.paint(g);
        if (labelRect!=null) {
            Image im=getImage(choice.getSelectedItem());
            if (im!=null) {
                g.setColor(qc);
                // Erase the colorblind icon box
                g.fillRect(colorBlindRect.x, colorBlindRect.y, 
                    colorBlindRect.width+1, colorBlindRect.height+1);
                // Moving the box off-canvas with zero size keeps clicks from toggling colorblind
                // while an image is shown.
                colorBlindRect.setBounds(-1, -1, 0, 0);
                paintItemImage(g, labelRect, im);
            }
            else if (legends.size()>0) {
                if (choice.getSelectedIndex()<legends.size()) {
                    ColorBarLegend cbd=(ColorBarLegend)
                        legends.elementAt(choice.getSelectedIndex());
                    if (cbd!=null) {
                        g.setFont(font);
                        cbd.drawLegend(g, labelRect, editRect, clipRect,
                            labelC, colorBlind, colorBlindRect,
                            showLabels, colorBlindColor);
                    }
                }
            }
        }
    }

    // Start giving color brooms data updates for color maps
    public boolean subscribesTo(int messageCode)
    {
        boolean rv=false;    
        // Only the color kind subscribes, and only to this one message code; getSubscriptions
        // reports the same code for every kind.
        if (controlType==4 &&
            messageCode==67109888) 
            rv=true; 
        return rv;
    }   

    public int getSubscriptions()
    {
        return 67109888;
    }

    // Process color brooms
    public boolean receivePOmessage(HoneycombAppletMessage ham)
        throws Exception
    {   
        boolean rv=false;
        if (controlType==4) {
            // A range end of negative infinity means no usable range and the update is ignored;
            // otherwise the legend's min and max always follow it for the editor, and the renderer
            // only when relColor is set.
            HCUpdateMessage hcum=(HCUpdateMessage) ham;
            double[] range=hcum.hcdi.getColorRange(relColor);
            if (range[0]!=Double.NEGATIVE_INFINITY && 
                range[1]!=Double.NEGATIVE_INFINITY) {
                ColorBarLegend cbd=(ColorBarLegend)
                    legends.elementAt(choice.getSelectedIndex());
                if (cbd!=null) { 
                    cbd.minValue=range[0];
                    cbd.maxValue=range[1];
                    if (relColor)
                        cbd.colorRenderer.setDataRange(range, null, null);
                }
            }
            // The color kind reports the message as handled even when the range was ignored.
            rv=true;
        }
        return rv;
    }

    /**
     * Get the relative root color state
     * @param keyName the value text of the combo's current choice
     */
    protected void updateRelColorState(String keyName)
    {
        // Finds the first name equal to keyName and stops there; a value like "Sales^r" sets
        // relColor, and an unmatched name leaves it false.
        relColor=false;

        for (int i=0; i<names.size(); i++) {
            if (!names.elementAt(i).equals(keyName)) continue;
            String sh=(String) values.elementAt(i);
            if (sh.indexOf("^r")!=-1) { relColor=true; break; }
            break;
        }
    }


    /**
     * paint an image based item. This routine may be overriden by subclasses.
     * In this implementation we clear a bounding box before drawing.
     */
    protected void paintItemImage(Graphics g, Rectangle lRect, Image im)
    {   
        // Clears an area at least as big as lRect, grown to the image size; a width of -1 from an
        // unloaded image falls back to the rectangle.
        Graphics gh=g.create();
        int x=im.getWidth(null);
        if (x<lRect.width) x=lRect.width;
        int y=im.getHeight(null);
        if (y<lRect.height) y=lRect.height;
        // clipRect grows and stays grown; with lRect (10,10,50,20) and an 80x15 image it is
        // extended to include the point (90,30).
        clipRect.add(lRect.x+x, lRect.y+y);
        gh.clipRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        // The background image is redrawn at the origin inside the clip to erase the old legend,
        // or the area is cleared when there is none.
        if (backgroundImage!=null)
            gh.drawImage(backgroundImage, 0, 0, null);
        else gh.clearRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        gh.dispose();

        g.drawImage(im, lRect.x, lRect.y, null);
    }
   
    /**
     * Get any image associated with a menu choice
     */
    protected Image getImage(String key)
    {
        // Elements other than color get only null images, so this returns null for them.
        if (images.size()<=0) return null;
        for (int i=0; i<names.size(); i++) {
            if  (((String)names.elementAt(i)).equals(key)) {
                return (Image) images.elementAt(i);
            }
        }
        return null;
    }

    /**
     * get the value for the selected key, by searching either
     * based on the key name passed in, or if that fails,
     * by searching for the "keyName" field.
     */
    protected String getValue(String key)
    {
        // An unknown key falls back to the value of the default keyName, so a stale combo text
        // still resolves; null when neither matches.
        for (int i=0; i<names.size(); i++) {
            if (((String)names.elementAt(i)).equals(key)) 
                return (String) values.elementAt(i);
        }

        for (int i=0; i<names.size(); i++) {
            if (((String)names.elementAt(i)).equals(keyName)) 
                return (String) values.elementAt(i);
        }
        return null;
    }

    /**
     * Parse the selector name into a field name and options.
     * @return A String[2] array with the field name and the
     * options, or with null options
     */
    protected String[] parseNCIname(String nci4Text)
    {
        // The text before the first "^" is skipped, the second token is the field name, and the
        // last later token starting with 'p' gives the option; "a^Revenue^o^pHeat" yields
        // {"Revenue","Heat"}.
        FastStringTokenizer fst=new FastStringTokenizer(nci4Text, "^");
        String fn=fst.nextToken();
        fn=fst.nextToken().trim();
        String opt=null;
        while (fst.hasMoreTokens()) {
            String sh=fst.nextToken().trim();
            if (sh.charAt(0)=='p') opt=sh.substring(1);
        }
        return new String[] { fn, opt };
    }

    /**
     * Parse the data for the color bars, loads font too, applies
     * the defaults from color.legend.default and color.range.default
     * @return true on success.
     */
    protected boolean parseColorBarData(java.applet.Applet pApplet, int[] acv)
    {
        try {
            // The font is fixed here and shared by all legends and the editor.
            font=new Font("SansSerif", Font.PLAIN, 10);
            try { 
                String sh=pApplet.getParameter("color.edit_level");
                sh=sh.trim(); editLevel=Integer.parseInt(sh); 
            } catch (Exception e) {}

            for (int i=0; i<names.size(); i++) {
                String defs[]=parseNCIname( (String) values.elementAt(i));
                String lspec;
                // Entries without a 'p' option use the default legend spec and range; with option
                // "Heat" they read "color.legend.Heat" and "color.range.Heat". defs[1] then holds
                // the range text instead of the option name.
                if (defs[1]==null) {
                    lspec=FieldApplet.parseVersion(acv, 4.0, 
                        "color.legend.default", new Integer(i), pApplet);
                    defs[1]=pApplet.getParameter("color.range.default");
                }
                else {
                    lspec=FieldApplet.parseVersion(acv, 4.0, 
                        "color.legend."+defs[1], new Integer(i), pApplet);
                    defs[1]=pApplet.getParameter("color.range."+defs[1]);
                }
                // Every branch adds exactly one slot so legend indices keep matching combo
                // indices; a missing spec or range leaves a null slot and warns only when there is
                // no image either.
                if (defs[1]==null || lspec==null) {
                    legends.addElement(null);
                    if (i>=images.size() || images.elementAt(i)==null)
                        System.err.println("WARNING: no image or legend definition "+
                            "specified for '"+values.elementAt(i)+"'");
                }
                else if (i<images.size() && images.elementAt(i)!=null) {
                    legends.addElement(null);
                    System.err.println("WARNING: image legend specified for '"+
                        values.elementAt(i)+"'; legend def will be ignored");
                }
                else {
                    legends.addElement(new ColorBarLegend(font, defs,
                        lspec, (String) values.elementAt(i), pApplet));
                }
            }
        }
        catch (Exception e) {
            // Any exception while reading legends fails the whole spec.
            System.err.println("Error in SupportApplet color.legend def: "+e);
            return false;
        }

        return true;
    }

    /**
     * Parse the entire name/value pair list into the names and values arrays
     * It may contain image file names too, as a third comma separated field.
     */
    protected boolean parseNameValues(String sh, MediaTracker mt, Applet pApplet)
    {
        // Entries are separated by ";" as "name,value" or, for color, "name,value,image";
        // "Sales,a^Revenue,bar.gif" gives name "Sales", value "a^Revenue^o" and the image bar.gif
        // relative to the document base.
        FastStringTokenizer fst=new FastStringTokenizer(sh, ";");
        while (fst.hasMoreTokens()) {
            sh=fst.nextToken().trim();
            int i=sh.indexOf(',');
            // An entry without a comma fails the whole list, though the entries before it stay in
            // the vectors.
            if (i==-1) return false;
            int j=-1;
            // A third field is only looked for when an applet is passed, which parseSpec does for
            // the color kind alone.
            if (pApplet!=null) j=sh.indexOf(',', i+1);
            names.addElement(sh.substring(0, i));
            if (pApplet==null || j==-1) {
                values.addElement(sh.substring(i+1));
                images.addElement(null);
            }
            else {
                // Always add an ^o to the value; image entries are only parsed for colors
                values.addElement(sh.substring(i+1, j)+"^o");
                try {
                    sh=sh.substring(j+1);
                    if (sh.length()<=0) images.addElement(null);
                    else {
                        // The image is loaded synchronously: waitForID blocks until tracker id 1
                        // finishes, then the image is removed from the tracker; an empty field or
                        // any failure stores null.
                        Image im = pApplet.getImage(pApplet.getDocumentBase(), sh);
                        images.addElement(im);
                        mt.addImage(im, 1);
                        mt.waitForID(1);
                        mt.removeImage(im);
                    }
                }
                catch (Exception e) { images.addElement(null); }
            }
        }
        return true;
    }


    protected boolean parseSpec(Applet pApplet, MediaTracker mt, 
                                String stackDef, int[] appletVersion)
    {
        if (stackDef==null) return false;
    
        // Fields are kind, rectangles, label spec, then for cell text an optional enable flag and
        // a check color, then the default key and the name/value list; at least 5 fields, 6 for
        // cell text.
        String[] defs=SupportAppletElement.parseTokens(stackDef, "|");
        if (defs.length<5) return false;
        int count=0;
    
        String pname=defs[count++].trim();
        baseFlags=ChangeCategoryMessage.MESSAGE_TYPE;
        if (pname.equalsIgnoreCase("GROUP"))  controlType=1;
        else if (pname.equalsIgnoreCase("SIZE"))  controlType=2;
        else if (pname.equalsIgnoreCase("COLOR")) controlType=4;
        else if (pname.equalsIgnoreCase("CELLTEXT"))  controlType=8;
        else return false;
    
        String pvalue=defs[count++].trim();
        String sh=defs[count++];

        if (controlType==4) {
            try {
                // Parsed as hex, so "ff0000" gives red; a missing or malformed value keeps blue.
                colorBlindColor=new Color(Integer.parseInt(pApplet.getParameter("color.colorblind"), 16));
            }
            catch (Exception e) {}
        }

        if (controlType==8) {
            if (defs.length<6) return false;
            // Seven fields mean the enable flag is present; anything other than "t" or "true" in
            // any case disables the check box.
            if (defs.length==7) {
                String flag=defs[count++].trim();
                if (!(
                    flag.equalsIgnoreCase("t") |
                    flag.equalsIgnoreCase("true") ) )  checkEnabled=false;
            }
            checkColor=SupportAppletElement.parseColor(defs[count++].trim());
        }
    
        keyName=defs[count++].trim();
    
        if (!parseNameValues(defs[count], mt, 
                             (controlType==4? pApplet:null)) ) {
            return false;
        }
    
        // The first rectangle is the combo; color needs a second for the legend and may have a
        // third for editing, and cell text may have a second for the check box.
        Rectangle[] r= SupportAppletElement.parseRectangles(pvalue);
        if (r.length==0) return false;
    
        if (controlType==4) {
            // Legends are parsed after the name/value list because they are built per entry and
            // depend on its images.
            if (!parseColorBarData(pApplet, appletVersion)) return false;
            if (r.length<2) return false;
            comboRect=r[0]; labelRect=r[1];
            if (labelRect==null) return false;
            if (r.length==3) {
                editRect=r[2]; clipRect=new Rectangle(editRect);
            }

            // relColor starts from the default key so range updates before any selection use the
            // right mode.
            updateRelColorState(keyName);
        }
        else { comboRect=r[0]; }
    
        if (controlType==8) {
            if (r.length==2) checkRect=r[1];
        }

        if (comboRect==null) return false;
    
        // A rectangle from a non-empty label spec replaces labelRect, including the legend area of
        // the color kind.
        if (sh.length()>0) {
            Rectangle lr=parseLabel(sh);
            if (lr!=null) labelRect=lr;
        }
    
        // clipRect grows to cover the label when already set from editRect, otherwise it starts as
        // a copy of the label.
        if (labelRect!=null) {
            if (clipRect.width!=0) clipRect.add(labelRect);
            else clipRect=new Rectangle(labelRect.x, labelRect.y, 
                                        labelRect.width, labelRect.height);
        }
        return true;
    }

    protected ChangeCategoryMessage categoryMessage(String keyValue)
    {
        String group=null;
        String size=null;
        String color=null;
        String cell=null;

        String sh=keyValue; keyValue=null;

        // A null key for cell text skips the lookup so the cell value stays null; for other kinds
        // a null key resolves through the keyName fallback in getValue.
        if (controlType!=8 || sh!=null) {
            keyValue=getValue(sh);
            if (keyValue==null) return null;
        }
        // The value fills the slot for this kind; the color kind takes the last branch.
        if (controlType==1) group=keyValue;
        else if (controlType==2) size=keyValue;
        else if (controlType==8) cell=keyValue;
        else color=keyValue;
        
        return new ChangeCategoryMessage(group, size, color, cell);
    }
}
