/*
 * Shows a check control at a rectangle taken from the applet parameter and reports its state to
 * the applet's group as a mouse-over state message. The constructor parses the spec, builds the
 * checkbox and posts the initial state through action. Later changes all end in action, so each
 * one is posted once: clicks on the box, clicks inside the optional hit area routed to mouseUp,
 * and setState. getState and setState save and restore the checkbox as a 'true' or 'false' string.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.HoneycombAppletMessage;
import postoffice.MouseOverStateMessage;
import postoffice.PostOffice;

public class SAE_MouseOverClick extends SupportAppletElement {
	SupportApplet supportApplet;
	Component label;
    Checkbox checkbox;
	String caption;
	Color color;
    boolean initialState = true;
	Rectangle bounds;
	Rectangle hitArea;

    public SAE_MouseOverClick(SupportApplet a, MediaTracker mt, String param, String spec) {
        super();
		if (a == null || spec == null) return;
		
        SAEid = getSAEid();
        paramName = param;
		supportApplet = a;
		if (!parseSpec(a, mt, spec)) {
            System.err.println("ERROR: SupportApplet: can't parse '" + spec + "'");
			return;
		}
		
		label = new Label();
		// The label has zero size at the corner of bounds and is handed to addCheckControl
		// together with the checkbox.
		label.reshape(bounds.x, bounds.y, 0, 0);
		checkbox = addCheckControl(a, color, initialState, bounds, label, null);
		// Posting here lets listeners see the initial state before any click.
		action(a, checkbox, null);
    }
	
    public FastHashtable getState() {
		FastHashtable ret = new FastHashtable(7);
        ret.put("param", paramName.toLowerCase());
        ret.put("checkstate", checkbox != null && checkbox.getState() ? "true" : "false");
		return ret;
	}

    public String setState(FastHashtable state) {
		String p = (String)state.get("param");
        String cs;
		
		// The match is case-sensitive. A missing checkstate, or a constructor that stopped before
		// creating the checkbox, throws inside the try and ends in the error string.
		if (!paramName.equals(p)) return "Not Found";
		try {
            cs = (String)state.get("checkstate");
            checkbox.setState(cs.equals("true"));
			action(supportApplet, checkbox, null);
		} catch (Exception e) {
			return "Unable to set state for " + p;
		}
		
		return null;
    }
	
    public static SupportAppletElement[] generateControls(SupportApplet fa, Object params, MediaTracker mt) {
        FastVector nextGen = new FastVector(5, 5);
		String param, spec;
        
		// At most one element results, and only when parseVersion returns a spec for the name
		// 'mouseoverclick'.
		spec = FieldApplet.parseVersion((int[])params, 4.0, param = "mouseoverclick", null, fa);
		if (spec != null)
			nextGen.addElement(new SAE_MouseOverClick(fa, mt, param, spec));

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
	    
	public boolean usesControl(Object o) {
        if (o != null && (o == checkbox)) return true;
        return false;
    }
	
    public Component getPrimaryControl() {
        return label;
    }
			
    // Call to notify handler of clicks that are outside control area
    // but for which mouseIn has returned 'true'
    public void mouseUp(SupportApplet applet, int x, int y) {
		// Toggling and then calling action posts the same message that a direct click on the box
		// would.
		checkbox.setState(!checkbox.getState());
        action(applet, checkbox, null);
    }
	
    public void action(SupportApplet applet, Object event, Object arg) {
        HoneycombAppletMessage message = null;
        
		if (event == checkbox) {
			// The message carries the negation of the checkbox state, so a checked box posts
			// false.
			message = new MouseOverStateMessage(!checkbox.getState());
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
		tokens = parseTokens(spec, "|", true);
        // Exactly four fields are needed: rectangles, caption, initial state and color. An initial
        // state of 'T', in any case, means checked; anything else means unchecked.
        if (tokens.length != 4) return false;          
            
        cs = tokens[i++].trim();
        caption = tokens[i++];
        initialState = tokens[i++].trim().equalsIgnoreCase("T");
		color = parseColor(tokens[i++].trim());
		rects = parseRectangles(cs);
		if (rects.length == 0 || rects[0] == null) return false;
		bounds = rects[0];
		// A second rectangle becomes the hit area. With only one rectangle, or more than two,
		// hitArea stays null and mouseIn always returns false.
		if (rects.length == 2) {
			hitArea = rects[1];
			if (hitArea == null) return false;
		}
        if (caption.length() > 0)
			parseLabel(caption);
		
		// finished
        return true;
    }

}
