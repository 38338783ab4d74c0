package unnamed;

import java.applet.Applet;
import java.awt.Choice;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import postoffice.HoneycombAppletMessage;
import postoffice.PopupNoteMessage;
import postoffice.PostOffice;

/**
 * One element per 'popupnotes' or 'popupnotesN' parameter: a combo or text control plus a
 * checkbox, posting a PopupNoteMessage whenever either changes.
 */
public class SAE_PopupNotes extends SAE_FilterIndicator implements KeyListener
{
    /* MEMBER VARIABLES */
    int popupIndex;
    /**
     * Last accepted text of the text field, restored by keyReleased when a key is rejected for a
     * numeric filter.
     */
    String currentText = "";

    /**
     * One name per parsed filter, in the same order as the combo items, so a selected index picks
     * its name. For index 0 the entries are the value parts wrapped in braces.
     */
    FastVector filterNames = new FastVector(15, 10);

    /* MEMBER METHODS */
    public SAE_PopupNotes(SupportApplet app, MediaTracker tracker,
                          String paramName, int index, String spec)
    {
        /* make sure of init vars */
        if (app == null || spec == null)        // for subclass //
            return;                                 // //

        SAEid     = getSAEid();
        this.paramName   = paramName;
        supportApplet    = app;
        // Index 0 makes parseSpec read a value list; any other index makes it read a filter list.
        popupIndex = index;

        String parseError;
        
        /* check for syntax errors and fill out local vars */
        if ((parseError = parseSpec(app, tracker, spec)) != null)
        {
            System.err.println("ERROR: SupportApplet: " + paramName + ": " + parseError);
            // On a parse error no control or checkbox is created.
            return;
        }

        /* set up the controls (2 = combo, otherwise text) */
        if (controlType == 2)
        {
            // controlType stays 2 when the first part is COMBO or is neither keyword.
            control = addComboControl(app, names, dataName, bounds, autoEnum);
        }
        else
        {
            control = addTextFieldControl(app, textFieldName, bounds);
            // Only the text control gets the key listener, because keyReleased casts control to
            // TextField.
            control.addKeyListener(this);
            // Seed currentText so a rejected first key restores the initial text, not an empty
            // one.
            currentText = ((TextField)control).getText();
        }


        /* add in a checkbox */
        checkbox = addCheckControl(app, color, initialState, bounds, control);

        /* set up the very first popup note */
        if ( !autoEnum )
            action(app, checkbox, null);
    }
        
    // ///////////////////////////////////////////
    // Set SupportApplet to the specified STATE  //
    public String setState(FastHashtable state)
    {
        // After the superclass restores state, refresh currentText so the next rejected key
        // reverts to the restored text, not stale text.
        String errorString = super.setState(state);

        if (controlType == 3)
            currentText = ((TextField)control).getText();

        return errorString;
    }
    
    // ///////////////////////////////////////////////////////////
    // Creates one popup notes element for each 'popupnotes'   //
    // parameter of the applet                                 //
    public static SupportAppletElement[] generateControls(SupportApplet spa,
                                                          Object        insets,
                                                          MediaTracker  tracker)
    {
         // "popupnotes" gets index 0 and "popupnotes1", "popupnotes2" and so on follow. The
         // numbered scan stops at the first missing number: popupnotes1 and popupnotes3 without
         // popupnotes2 yield only popupnotes1.
         FastVector popupVect = new FastVector(5, 5);
        
        SupportAppletElement popupElm = null;
        SupportAppletElement[] popups;
        String paramName = spa.getParameter("popupnotes");

        /* parse the popupnotes specs, most error checking done in parseSpec */
        if (paramName != null)
        {
            popupElm = new SAE_PopupNotes(spa, tracker, "popupnotes", 0, paramName);
            popupVect.addElement(popupElm);
        }

        // try to match extra popup notes (NO ERROR CHECKING - let constructor handle) //
        int ii;
        for (ii=1; (paramName = spa.getParameter("popupnotes"+ii)) != null; ii++)
        {
            popupElm =  new SAE_PopupNotes(spa, tracker, "popupnotes"+ii, ii, paramName);
            popupVect.addElement(popupElm);
        }

        /* convert the vector to an array */
        popups = new SupportAppletElement[0];
        // Returns an empty array, never null, when no parameter is present.
        if (popupVect.size() > 0)
        {
            popups = new SupportAppletElement[popupVect.size()];
            popupVect.copyInto(popups);
        }

        /* finish */
        return popups;
        
    } //generateControls//

    //    ***** KEYLISTENER STUFF FOR TEXTFIELD  *****
    // ///////////////////////////////////////////////////////////
    // These events will be generated by the 'control'          //
    // when it is present and the filter is regular (not enum) //
    public void keyTyped(KeyEvent e) {}

    // ///////////////////////////////////////////////////////////
    // These events will be generated by the 'control'          //
    // when it is present and the filter is regular (not enum) //
    public void keyPressed(KeyEvent e) {}

    // ///////////////////////////////////////////////////////////
    // These events will be generated by the 'control'          //
    // when it is present and the filter is regular (not enum) //
    public void keyReleased(KeyEvent e)
    {
        // Text mode holds only one filter (parseFilterList enforces it), so names element 0 is the
        // field's filter.
        BasicFilter filter = getFilter((String)names.elementAt(0));

        /* make sure that numeric filters only have numeric input */
        if (filter.operator == 0 ||
            filter.operator == 1 ||
            filter.operator == 2   )
        {
            char keyChar = e.getKeyChar();
            int  code    = e.getKeyCode();
            // Runs on key release, so the character is already in the field and setText puts back
            // the whole previous text. A point or minus sign is rejected too, so only unsigned
            // whole numbers can be typed.
            if (!Character.isDigit(keyChar)  && // numeric//
                code != KeyEvent.VK_DELETE   && // delete//
                code != KeyEvent.VK_BACK_SPACE && // backsp//
                code != KeyEvent.VK_DOWN     && // down  //
                code != KeyEvent.VK_UP       && // up    //
                code != KeyEvent.VK_LEFT     && // left  //
                code != KeyEvent.VK_RIGHT    && // right //
                code != KeyEvent.VK_HOME     && // home  //
                code != KeyEvent.VK_END        ) // end   //
            {
                ((TextField)control).setText(currentText);
            }
        }
        // Taken after the possible revert, so it always holds the accepted text.
        currentText = ((TextField)control).getText();
        
        // Every key release posts a message, including arrow, Home and End keys.
        this.action(supportApplet, control, currentText);
    }

    // ///////////////////////////////////////////
    // The action method should be implemented //
    // to define responses to 'control' events //
    public void action(SupportApplet spa, Object source, Object item)
    {
        // These stay null when the checkbox has just been cleared, so the posted message carries
        // no filter.
        String filterName = null;
        BasicFilter  filter     = null;
        
        /* got either a change in the control state, or a new message */
        if (source == control ||
            (source == checkbox &&
             checkbox.getState() == true) )
        {
            
            // A change in the control re-checks the checkbox.
            checkbox.setState(true);
            
            if (controlType == 2)
            {
                int index = ((Choice)control).getSelectedIndex();
                    
                // The auto-enum branch of parseFilterList stops after one name, so only element 0
                // exists.
                if (autoEnum)
                    filterName = (String)filterNames.elementAt(0);
                else
                    filterName = (String)filterNames.elementAt(index);

                /* get the filter associated with the choice name */
                filter     = getFilter(((Choice)control).getSelectedItem());
            }
            else
            {
                filterName = (String)filterNames.elementAt(0);
                filter     = getFilter((String)names.elementAt(0));

                // CHECK FOR BLANK-O TEXTFIELD //
                if (controlType == 3)
                {
                    // Numeric types 0, 1 and 2 get the text as a Double, so "42" sets value 42.0.
                    // Other types keep their value. The text is read from the field, since a
                    // checkbox click brings no text.
                    String newText  = ((TextField)control).getText();
                    // Clearing the field sends the same message as clearing the checkbox: null
                    // filter and name.
                    if (newText.equals(""))
                    {
                        filterName = null;
                        filter     = null;
                        checkbox.setState(false);
                    }
                    else if (filter.operator == 0 ||
                             filter.operator == 1 ||
                             filter.operator == 2   ) 
                        filter.value= Double.valueOf(newText);
                }

            }
        }
        
        /* set up a new messages and fire it off */
        HoneycombAppletMessage message = new PopupNoteMessage(popupIndex, filter,
                                                              filterName,
                                                              supportApplet.getID(),paramName);
        message.SAEid = this.SAEid;
        // Posted to the group of the applet passed in, not necessarily supportApplet.
        PostOffice.post(message, spa.getGroup());
    }

    // ///////////////////////////////////
    // This routine parses the notes def. //
    // string extracting the info       //
    protected String parseSpec(SupportApplet spaImg, MediaTracker tracker, String paramName)
    {
        /* TEMP VARIABLES */
        String filterString, notesDef;

        
        /* make sure syntax is ok */
        if (paramName == null)
            return ( "no definition");

        /* parse string */
        try
        {
            // extract the parts //
            String[] options;
            options = parseTokens(paramName, "|", true);

            if (this.paramName.toLowerCase().equals("popupnotes"))
            {
                if (options.length < 6)
                    return ( "missing part of definition");
            }
            // Layout is [TEXT|COMBO|]size|label|color|state|data|list, where size may be
            // '#x#+#+#'.
            if (options.length < 6 ||
                (options.length < 7 &&
                 (options[0].toUpperCase().equals("TEXT") ||
                  options[0].toUpperCase().equals("COMBO"))))
                return ( "missing part of definition");

            /* put pieces in the right place */
            int counter = 0;
            String labelStr, filterSize;

            /* control type, image name, label, color, initial state, snd name */
            // may be in format 'text,#x#+#+#' or 'combo,#x#+#+#'          //
            notesDef = options[counter++].toUpperCase();

            // Without a keyword the first part is the size itself.
            filterSize = notesDef;
            controlType = 2;

            if (notesDef.equals("TEXT"))
            {
                controlType  = 3;
                filterSize = options[counter++];
            }
            else if (notesDef.equals("COMBO"))
            {
                filterSize = options[counter++];
            }

            labelStr     = options[counter++];
            color        = parseColor(options[counter++].trim());
            // Only "T", in either case, makes the checkbox start checked.
            initialState = ((options[counter++].trim()).equalsIgnoreCase("T"));
            dataName     = options[counter++].trim();
            
            /* parse filter pieces */
            if (popupIndex == 0)
            {
                // counter was already advanced, so counter-1 names the failing part.
                if (parseValueList(options[counter++]) == false)
                    return ( "can't parse list: " + options[counter-1]);
            }
            else if ((filterString = parseFilterList(options[counter++], null, null)) != null)
                return ( "error in filter list: " + filterString);

            /* set up static bounds for image */
            Rectangle[] bounds = parseRectangles(filterSize);
            // The first rectangle bounds the control. A second one becomes hitBounds only when
            // exactly two are given.
            if (bounds.length == 0 || bounds[0] == null)
                return ( "bad size definition: " + filterSize);

            super.bounds = bounds[0];

            if (bounds.length == 2)
                hitBounds = bounds[1];

            /* set up label stuff */
            if (labelStr.length() > 0)
                parseLabel(labelStr);
            
        }
        catch (Exception e)
        {
            // Any exception, including too few parts, becomes an error string rather than escaping
            // the constructor.
            e.printStackTrace();
            return ("error parsing: " + e);
        }

        // if necessary, subscribe to autoEnum filter updates //
        if (autoEnum)
        {
            // Subscribes only after a full parse. autoEnum is set inside parseFilterList.
            PostOffice.subscribe(spaImg, subscriptionMask, spaImg.applet_group);
        }

        /* WE MADE IT THROUGH ALL THE PERILS OF PARSING! */
        return ( null);
        
    } //parseSpec//
    
    
    //::::::::::::::::::::://
    // INTERNAL UTILITIES //
    //::::::::::::::::::::://
    
    // /////////////////////////////////////////////////
    // This routine parses out the filter             //
    // strings for 'parseSpec'                       //
    protected String parseFilterList(String filterString, Applet app,
                                   MediaTracker tracker)
    {
        /* TEMP VARS */
        boolean anySuccess;


        /* set up a tokenizer for the filter strings */
        if (filterString == null)
            return ( "no filters");

        /* parse string */
        FastStringTokenizer tk = new FastStringTokenizer(filterString,";");
        String name=null;
        String spec=null;
        int    counter;
        int    comma;

        // Each ';' entry is "name,spec". A missing comma, or one at position 0, fails the whole
        // list.
        for (anySuccess = false, counter = 0; tk.hasMoreTokens(); )
        {
            // put assumed name and specs in      //
            // prop form for parsing by 'genFilt' //
            spec = tk.nextToken();
            if ((comma = spec.indexOf(',')) <= 0)
                return ( "can't parse: " + spec);

            // autoEnum is reassigned on every entry. An auto-enum entry ends the loop and later
            // entries are ignored.
            name =  spec.substring(0, comma);

            // enum and regfilter are parsed very differently!!! //
            if ((autoEnum = setupAutoEnums(spec.substring(comma+1),
                                           null, null)))
            {
                if (controlType == 3)
                    return ( "AUTO_ENUM_LIST requires a COMBO filter");

                filterNames.addElement(name);
                anySuccess = true;
                break;
            }
            else
            {
                // grab the arguments for the filter parse //
                // pass string without its name            //
                try
                {
                    // Only the part after the name is handed on. counter tracks the entry in names
                    // expected to match this filter.
                    if (!parseFilterSpec(spec.substring(comma+1), app,
                                         tracker)) 
                        return ( "can't parse: " + spec);
                }
                catch (Exception e)
                {
                    return ( "can't parse: " + spec);
                }

                // make sure we don't use the nullfilter //
                if (((ValueSpec)filterTable.get((String)names.elementAt(counter))).name == null)
                    return ("NULLFILTER is not supported");

                // check for use of INVALID filters with TEXT controls //
                if (controlType == 3)
                {
                    // Text controls accept only short indexes 0, 1, 2 and 7.
                    short filterType = ((ValueSpec)filterTable.get((String)names.elementAt(0))).shortIndex;
                    if (filterType == 0 ||
                        filterType == 1 ||
                        filterType == 2 ||
                        filterType == 7
                        )
                    {}
                    else
                        return ("TEXT filter can only be EQ, LT, LTE, or HASTEXT");
                }
                    
                filterNames.addElement(name);
                anySuccess = true;
                counter += 1;
            }
            

        } //for(;;)//

        /* TEXT controls only support a single filter */
        if (controlType == 3 && filterTable.size() > 1)
            return ( "TEXT filter can only have one filter definition");

        // make sure at least one success //
        if (anySuccess == false)
            return ( "no filters parsable in: " + filterString);

        /* WE MADE IT THROUGH ALL THE PERILS OF PARSING! */
        return ( null);
        
    } //parseFilterList//

    /** parse a list of values that the popup will fire on.
     */
    private boolean parseValueList(String valueString)
    {
        // Each ';' entry "key,rest" becomes the filter spec "key,NO_VALUE,T,rest". For example
        // "a,b" gives "a,NO_VALUE,T,b" and the name "{b}".
        FastStringTokenizer tk = new FastStringTokenizer(valueString,";");
        
        while (tk.hasMoreTokens())
        {
            String value = tk.nextToken().trim();
            int index = value.indexOf(',');
            
            // Fails on the first entry without a comma. Names from earlier entries stay in
            // filterNames.
            if (index == -1)
                return false;
            
            String key = value.substring(0, index);
            
            String filterSpec = key+",NO_VALUE,T,"+value.substring(index+1);
            
            try
            {
                if (parseFilterSpec(filterSpec, null, null) == false) 
                    return false;
            }
            catch (Exception e)
            {
                return false;
            }
            
            filterNames.addElement("{"+value.substring(index+1)+"}");
        }
        return true;
    }
    
} //SAE_PopupNotes//
