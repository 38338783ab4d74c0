/*
 * Draws a mouse-over panel in a fixed rectangle of the applet, choosing its layout from each bulk
 * update posted to the element. receivePOmessage stores the update's data interface, current node
 * and either the group or the single layout, then asks the applet to repaint. paint later reads
 * those three fields to draw. The rectangle comes from the spec parsed once in the constructor.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import sybedex.MouseOverLayout;

import postoffice.HCBulkUpdateMessage;
import postoffice.HoneycombAppletMessage;

public class SAE_MouseOver extends SupportAppletElement {
    int mask = 67109376;
	MouseOverLayout overlay;
	Rectangle bounds;
	FastHashtable params;
	NodeInterface currentNode;
	HCDataInterface dataInterface;
	Applet applet;

    public SAE_MouseOver(SupportApplet a, MediaTracker mt, String spec) {
        super();
		if (a == null || spec == null) return;
		
        SAEid = getSAEid();
		applet = a;
		if (!parseSpec(a, spec))
            System.err.println("ERROR: SupportApplet: can't parse '" + spec + "'");
    }
	
    public static SupportAppletElement[] generateControls
			(SupportApplet fa, Object params, MediaTracker mt) {
        String spec = fa.getParameter("mouseover");
        SupportAppletElement[] nextGen = new SupportAppletElement[0];

		if (spec != null) {
			nextGen = new SupportAppletElement[1];
            nextGen[0] = new SAE_MouseOver(fa, mt, spec);
        }
        return nextGen;
    }
	
    public boolean subscribesTo(int filter) {
        // Only an exact match with mask counts; a filter that merely shares some bits with it is
        // refused.
        if (filter != mask) return false;
        return true;
    }

    public int getSubscriptions() { return mask; }
	
    public boolean receivePOmessage(HoneycombAppletMessage message) throws Exception {
		// Any other message type fails this cast, and the exception goes to the caller.
		HCBulkUpdateMessage m = (HCBulkUpdateMessage)message;
		dataInterface = m.hcdi;
		currentNode = dataInterface.getCurrentNode();
		if (currentNode == null) {
			overlay = null;
		} else if (currentNode.isGroup()) {
			overlay = (MouseOverLayout)dataInterface.getParam(Statics.VARIABLE_MOLAYOUT_GROUP);
		} else {
			overlay = (MouseOverLayout)dataInterface.getParam(Statics.VARIABLE_MOLAYOUT_SINGLE);
		}
		applet.repaint();
		return true;
	}
	
    public void paint(Graphics _g) {
		super.paint(_g);
		if (bounds == null) return;
		// Drawing into a copy keeps the clip off the caller's Graphics, and dispose releases the
		// copy afterwards.
		Graphics g = _g.create();
		g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
		if (overlay != null) {
			overlay.layoutFor(g, dataInterface, bounds.width, 0, currentNode);
			overlay.paint(g, dataInterface, bounds.x, bounds.y);
		} else {
			// With no current node, the area is filled with the applet background so an earlier
			// overlay does not stay visible.
			g.setColor(applet.getBackground());
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		g.dispose();
	}
	
    private boolean parseSpec(SupportApplet fa, String spec) {
		String[] tokens;
		Rectangle[] rects;
        
		if (spec == null) return false;
		tokens = parseTokens(spec, "|");
		// The spec must be exactly a label and a rectangle list split by '|'. When parsing fails,
		// bounds stays null and paint draws nothing beyond the superclass.
		if (tokens.length != 2) return false;          
		parseLabel(tokens[0]);
		rects = parseRectangles(tokens[1]);
		if (rects.length == 0) return false;
		bounds = rects[0];
		
		// finished
        return true;
    }
	
}
