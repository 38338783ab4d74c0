/*
 * Pairs a drop-down of named actions with a checkbox that switches the chosen action on and off,
 * posting each change to the applet's group as a menu action message. parseSpec fills parallel
 * lists of names and values, and the constructor builds the combo and checkbox and posts the
 * starting state. Combo picks, checkbox clicks, clicks inside the optional hit area routed to
 * mouseUp, and setState all end in action.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.HoneycombAppletMessage;
import postoffice.MenuActionMessage;
import postoffice.PostOffice;

public class SAE_OneClickAction extends SupportAppletElement {
    int mask;
	SupportApplet supportApplet;
    Checkbox checkbox;
    Choice combo;
	FastVector choices = new FastVector(15, 10);
	FastVector values = new FastVector(15, 10);
	String caption;
	Color color;
    boolean initialState = true;
	Rectangle bounds;
	Rectangle hitArea;

    public SAE_OneClickAction(SupportApplet applet, MediaTracker mt, String param, String spec) {
        super();
		if (applet == null || spec == null) return;
		
        SAEid = getSAEid();
        paramName = param;
		supportApplet = applet;
		if (!parseSpec(applet, mt, spec)) {
            System.err.println("ERROR: SupportApplet: can't parse '" + spec + "'");
			return;
		}
				
		combo = addComboControl(applet, choices, caption, bounds, false);
		// The checkbox gets the same bounds as the combo and is passed the combo itself.
		checkbox = addCheckControl(applet, color, initialState, bounds, combo);
		
		// initialize values
		action(applet, checkbox, null);
    }
	
    public FastHashtable getState() {
		FastHashtable ret = new FastHashtable(7);
        ret.put("param", paramName.toLowerCase());
        ret.put("comboval", (combo != null) ? combo.getSelectedItem() : null);
        ret.put("checkstate", checkbox != null && checkbox.getState() ? "true" : "false");
		return ret;
	}

    public String setState(FastHashtable state) {
		String p = (String)state.get("param");
        String cv;
		
		// Restoring selects comboval first and fails if the combo did not end up on that item;
		// only then is checkstate applied and posted. A missing key throws and ends in the error
		// string.
		if (!paramName.equals(p)) return "Not Found";
		try {
            cv = (String)state.get("comboval");
            if (combo != null)
                combo.select(cv);
            if (!cv.equals(combo.getSelectedItem())) throw new Exception();
            cv = (String)state.get("checkstate");
            checkbox.setState(cv.equals("true"));
			action(supportApplet, checkbox, null);
		} catch (Exception e) {
			return "Couldn't set value for " + p;
		}
		
		return null;
    }
	
    public static SupportAppletElement[] generateControls(SupportApplet fa, Object params, MediaTracker mt) {
        FastVector nextGen = new FastVector(5, 5);
        String param = "oneclickaction";
		String spec;
        
		// Only the single parameter 'oneclickaction' is read, so at most one element results.
		spec = fa.getParameter(param);
		if (spec != null) {
			nextGen.addElement(new SAE_OneClickAction(fa, mt, param, spec));
		}
		
		SupportAppletElement[] ret;
        if (nextGen.size() > 0) {
            ret = new SupportAppletElement[nextGen.size()];
            nextGen.copyInto(ret);
        } else {
            ret = new SupportAppletElement[0];
        }
        return ret;
    }
    
	public boolean mouseIn(int x, int y) {
        if (hitArea != null && hitArea.inside(x, y)) return true;
        return false;
    }
	    
    // Call to notify handler of clicks that are outside control area
    // but for which mouseIn has returned 'true'
    public void mouseUp(SupportApplet applet, int x, int y) {
		checkbox.setState(!checkbox.getState());
        action(applet, checkbox, null);
    }
	
	public boolean usesControl(Object o) {
        if (o != null && (o == combo || o == checkbox)) return true;
        return false;
    }
	
    public Component getPrimaryControl() {
        return combo;
    }
			
    public void action(SupportApplet applet, Object event, Object arg) {
        HoneycombAppletMessage message = null;
        int i;
        String s;
        
		if (event == combo) {
			checkbox.setState(true);	// selecting from menu turns action on
			i = combo.getSelectedIndex();
            // The value of the selected entry is posted. For example, picking Pan from
            // 'Zoom,zoomIn;Pan,pan' posts pan.
            message = new MenuActionMessage((String)values.elementAt(i));
		} else if (event == checkbox) {
			// A checked box posts the selected entry's value, and an unchecked one posts a null
			// value. The constructor sends the initial state this way too.
			s = null;
			if (checkbox.getState()) {
				i = combo.getSelectedIndex();
				s = (String)values.elementAt(i);
			}
            message = new MenuActionMessage(s);
		}
        if (message != null) {
            message.SAEid = SAEid;
            PostOffice.post(message, applet.getGroup());
        }
    }
	
    private boolean parseSpec(Applet a, MediaTracker mt, String spec) {
		String[] tokens;
		int i = 0;
		Rectangle[] rects;
        String cs, caption;
        
        if (spec == null) return false;
		try {
			tokens = parseTokens(spec, "|", true);          
			// At least six fields are needed: rectangles, label caption, color, initial state ('T'
			// in any case means checked), combo caption and choice list. Any fields after the
			// sixth are ignored.
			if (tokens.length < 6) return false;          

			cs = tokens[i++];
            caption = tokens[i++];
			color = parseColor(tokens[i++].trim());
			initialState = tokens[i++].trim().equalsIgnoreCase("T");
			// The local caption feeds only the label, while the caption field set here goes to the
			// combo.
			this.caption = tokens[i++].trim();
			if (!parseChoices(tokens[i++])) return false;
			rects = parseRectangles(cs);
			if (rects.length == 0 || rects[0] == null) return false;
			bounds = rects[0];
			// A second rectangle, if present, becomes the hit area; any further rectangles are
			// ignored.
			if (rects.length >= 2) hitArea = rects[1];
			if (caption.length() > 0)
				parseLabel(caption);
		} catch (Exception e) {
            e.printStackTrace();
			return false;
		}
		
		// finished
        return true;
    }

	private boolean parseChoices(String cs) {
		String string;
		FastStringTokenizer tokenizer = new FastStringTokenizer(cs, ";");
		int i;
		
		while (tokenizer.hasMoreTokens()) {
			string = tokenizer.nextToken().trim();
			i = string.indexOf(',');
			// An entry without a comma fails the whole spec. Names and values are split at the
			// first comma and not trimmed around it, so 'Zoom , zoomIn' keeps its spaces.
			if (i == -1) return false;
			choices.addElement(string.substring(0, i));
			values.addElement(string.substring(i + 1));
		}
		
		return true;
	}

}
