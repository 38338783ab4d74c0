package unnamed;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;

import postoffice.HoneycombAppletMessage;

/**
 * Base of the controls (SAE_*) a SupportApplet hosts. SupportApplet calls the methods below on
 * every element; each has a do-nothing default that the elements override as needed. The static
 * helpers parse the parts of the element specs and add the AWT controls to the applet.
 * <p>
 * A label spec is <code>text^x,y[,w,h][^font[^color]]</code>: the text is drawn with its
 * baseline at x,y, in the font (java.awt.Font.decode form, e.g. "SansSerif-bold-12") and the
 * hex RGB color; w,h give the element an area at x,y (parseLabel returns it).
 * A rectangle is <code>x,y,w,h</code> or <code>WxH+X+Y</code>; rectangles are separated by '/'.
 */
public abstract class SupportAppletElement {
	protected String paramName;	// name of the applet parameter the element was built from
	protected int SAEid;
	protected String label;		// label text, drawn at labelLoc
	protected Point labelLoc;	// label baseline; null if the label spec was bad
	protected Font labelF;
	protected Color labelC;
	protected Image backgroundImage;

	private static int lastSAEid = 0;

	protected SupportAppletElement() { }

	// a new id for each element: cached messages are kept per message code and SAEid
	public static synchronized int getSAEid() {
		return ++lastSAEid;
	}

	public String getParamName() {
		return paramName;
	}

	public void setBackgroundImage(Image img) {
		backgroundImage = img;
	}

	public FastHashtable getState() {
		return null;
	}

	// SupportApplet compares the answer with this very string
	public String setState(FastHashtable state) {
		return "Not Found";
	}

	public void paint(Graphics g) {
		if (label != null) drawLabel(g);
	}

	protected void drawLabel(Graphics g) {
		g.setFont(labelF);
		g.setColor(labelC);
		g.drawString(label, labelLoc.x, labelLoc.y);
	}

	public int getSubscriptions() {
		return 0;
	}

	public boolean subscribesTo(int messageCode) {
		return false;
	}

	// returns true if the applet should repaint
	public boolean receivePOmessage(HoneycombAppletMessage m) throws Exception {
		return false;
	}

	public boolean mouseIn(int x, int y) {
		return false;
	}

	public void mouseUp(SupportApplet applet, int x, int y) { }

	public void keyUp(SupportApplet applet, Object target, int key) { }

	public boolean usesControl(Object target) {
		return false;
	}

	public void action(SupportApplet applet, Object target, Object arg) { }

	// the control to be tabbed to by default, or null
	public Component getPrimaryControl() {
		return null;
	}

	// names used for conflict resolution
	public FastVector getNames() {
		return null;
	}

// Start of parsing utilities *******************************************************

	// split on any of delims; empty fields are kept, tokens are not trimmed
	public static String[] parseTokens(String s, String delims) {
		return Statics.parseStrings(s, delims, true, false);
	}

	public static String[] parseTokens(String s, String delims, boolean trim) {
		return Statics.parseStrings(s, delims, true, trim);
	}

	// hex RGB, e.g. FF0000; null if empty or bad
	public static Color parseColor(String s) {
		try {
			return new Color(Integer.parseInt(s.trim(), 16));
		} catch (Exception e) {
			return null;
		}
	}

	// x,y,w,h or WxH+X+Y; null if bad
	public static Rectangle parseRectangle(String s) {
		try {
			String[] t = parseTokens(s.trim(), ",x+", true);
			if (t.length != 4) return null;
			int[] v = new int[4];
			for (int i = 0; i < 4; i++) v[i] = Integer.parseInt(t[i]);
			if (s.indexOf(',') >= 0) return new Rectangle(v[0], v[1], v[2], v[3]);
			return new Rectangle(v[2], v[3], v[0], v[1]);
		} catch (Exception e) {
			return null;
		}
	}

	// '/'-separated rectangles; a bad one gives a null entry
	public static Rectangle[] parseRectangles(String s) {
		String[] t = parseTokens(s, "/");
		Rectangle[] r = new Rectangle[t.length];
		for (int i = 0; i < t.length; i++) r[i] = parseRectangle(t[i]);
		return r;
	}

	// text^x,y[,w,h][^font[^color]] gives {text, Point, Font, Color, Rectangle or null}; null if bad
	public static Object[] parseLabelStr(String s) {
		String[] t = parseTokens(s, "^");
		if (t.length < 2) return null;
		String[] p = parseTokens(t[1], ",", true);
		try {
			Point loc = new Point(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
			Rectangle area = null;
			if (p.length == 4) area = new Rectangle(loc.x, loc.y, Integer.parseInt(p[2]), Integer.parseInt(p[3]));
			else if (p.length != 2) return null;
			Color c = t.length > 3 && t[3].trim().length() > 0 ? parseColor(t[3]) : Color.black;
			if (c == null) return null;
			return new Object[] {t[0], loc, Font.decode(t.length > 2 ? t[2].trim() : null), c, area};
		} catch (Exception e) {
			return null;
		}
	}

	// fills label, labelLoc, labelF and labelC; returns the label's area if the spec gives one
	protected Rectangle parseLabel(String s) {
		Object[] l = parseLabelStr(s);
		if (l == null) return null;
		label = (String)l[0];
		labelLoc = (Point)l[1];
		labelF = (Font)l[2];
		labelC = (Color)l[3];
		return (Rectangle)l[4];
	}

	// loads an image relative to the document base and adds it to into; throws if it can't be loaded
	protected static void loadImage(Applet a, MediaTracker mt, String name, int id, FastVector into) throws Exception {
		Image img = a.getImage(a.getDocumentBase(), name.trim());
		mt.addImage(img, id);
		mt.waitForID(id);
		boolean bad = mt.isErrorID(id);
		mt.removeImage(img);
		if (bad) throw new Exception("can't load image " + name);
		into.addElement(img);
	}

// Start of control utilities *******************************************************

	// replaces the items of a Choice, AdvChoice or List; select == null keeps the current selection
	protected static void updateListValues(SupportApplet a, Component control, FastVector names, String select, boolean multiSelect) {
		if (control instanceof Choice) {
			Choice c = (Choice)control;
			if (select == null) select = c.getSelectedItem();
			c.removeAll();
			for (int i = 0; i < names.size(); i++) c.add((String)names.elementAt(i));
			if (select != null) c.select(select);
		}
		else if (control instanceof AdvChoice) {
			AdvChoice c = (AdvChoice)control;
			if (select == null && c.getSelectedIndex() >= 0) select = c.getSelectedItem();
			c.removeAll();
			for (int i = 0; i < names.size(); i++) c.add((String)names.elementAt(i));
			if (select != null) c.select(select);
		}
		else if (control instanceof List) {
			List l = (List)control;
			String[] keep = select == null ? l.getSelectedItems() : new String[] {select};
			l.removeAll();
			if (multiSelect) l.add(a.deselectAllText);
			for (int i = 0; i < names.size(); i++) l.add((String)names.elementAt(i));
			for (int i = 0; i < l.getItemCount(); i++)
				for (int k = 0; k < keep.length; k++)
					if (l.getItem(i).equals(keep[k])) l.select(i);
		}
	}

	public static void deselectAll(List l) {
		for (int i = 0; i < l.getItemCount(); i++) l.deselect(i);
	}

	public static Choice addComboControl(SupportApplet a, FastVector items, String selected, Rectangle bounds, boolean flag) {
		Choice c = new Choice();
		for (int i = 0; i < items.size(); i++) c.add((String)items.elementAt(i));
		if (selected != null) c.select(selected);
		a.add(c);
		c.setBounds(bounds);
		return c;
	}

	public static AdvChoice addAdvComboControl(SupportApplet a, FastVector items, String selected, Rectangle bounds, boolean autoEnum) {
		AdvChoice c = new AdvChoice(a);
		for (int i = 0; i < items.size(); i++) c.add((String)items.elementAt(i));
		if (selected != null) c.select(selected);
		a.add(c);
		c.reshape(bounds.x, bounds.y, bounds.width, bounds.height);
		return c;
	}

	// a multiSelect list starts with the applet's deselect-all entry
	public static List addListControl(SupportApplet a, FastVector items, String selected, Rectangle bounds, boolean multiSelect) {
		List l = new List(0, multiSelect);
		updateListValues(a, l, items, selected, multiSelect);
		a.add(l);
		l.setBounds(bounds);
		return l;
	}

	public static TextField addTextFieldControl(SupportApplet a, String text, Rectangle bounds) {
		TextField t = new TextField(text);
		a.add(t);
		t.setBounds(bounds);
		return t;
	}

	public static Checkbox addCheckControl(SupportApplet a, Color c, boolean state, Rectangle bounds, Component control) {
		return addCheckControl(a, c, state, bounds, control, null);
	}

	// without a control the box goes at bounds (its own size if bounds has none), else left of the control
	public static Checkbox addCheckControl(SupportApplet a, Color c, boolean state, Rectangle bounds, Component control, CheckboxGroup group) {
		Checkbox cb = new Checkbox("", state, group);
		if (c != null) cb.setBackground(c);
		a.add(cb);
		Dimension d = cb.getPreferredSize();
		if (control != null) cb.setBounds(bounds.x - d.width, bounds.y, d.width, d.height);
		else if (bounds.width == 0 || bounds.height == 0) cb.setBounds(bounds.x, bounds.y, d.width, d.height);
		else cb.setBounds(bounds);
		return cb;
	}

	public static Button addButtonControl(Applet a, String text, Rectangle bounds) {
		Button b = new Button(text);
		a.add(b);
		b.setBounds(bounds);
		return b;
	}

	public static Button addButtonControl(Applet a, String text, Point p) {
		Button b = new Button(text);
		a.add(b);
		b.setBounds(p.x, p.y, b.getPreferredSize().width, b.getPreferredSize().height);
		return b;
	}
}
