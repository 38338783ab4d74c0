package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Parses a label spec such as "MODE,label1,label2", builds the named color renderer, and draws the
 * bar or enum legend.
 */
class ColorBarLegend
{
	boolean enumMode = false;
	boolean showNoData = true;
	FastVector labels = new FastVector(5, 5); // of Strings
	FastVector frozenLabels;
	
	NodeColorInterface colorRenderer;
	int maxWidth = 60;		// width of the widest label
	double minValue, maxValue;
	String initArg;
	String dataName;
	String dataAlias;
	Color noDataColor;		// special color for when attribute/metric not available/valid
	String no_data_text;		// text appearing when attribute/metric not available/valid

	public 
	ColorBarLegend(
		Font labelFont,
		String [] nameAndAlias,
		String spec, 
		String initArg,
		Applet applet)
	throws Exception
	{
		try {
			// load the color bar render
			String clsName = nameAndAlias[0];
			Class cls = Statics.forName(clsName);

			// read in the startup colorbar attributes
			String valstr;
			// color.maxwidth caps each label's pixel width. The default is 60.
			if ((valstr = applet.getParameter("color.maxwidth")) != null) maxWidth = Integer.parseInt(valstr);

			// number of labels: one more than the number of commas
			int numlbls = 1; 
            
			// an optional "no_n/a," prefix hides the no-data entry
			int splen = spec.length();
			// The prefix is stripped before the mode is read. splen is then reset to the length
			// after the strip.
			if (spec.toLowerCase().startsWith("no_n/a,")) { 
				showNoData = false;
				spec = spec.substring(7);
				splen = spec.length();
			}

            // parse out the spec portion for what follows: start of labels info
			int labels_start = spec.indexOf(',');
			String mode=(labels_start < 0) ? spec : spec.substring(0, labels_start);
			// The mode is the text before the first comma, and only "ENUM" (any case) switches
			// enum mode on.
			if (mode.equalsIgnoreCase("ENUM")) enumMode = true;
			labels_start++;
			if (labels_start >= splen)
				System.err.println ("WARNING: colorbar: no labels listed: "
					+ spec);

			// find limits on string index for parsing label strings
			String dyn_labels = spec.substring(labels_start);
			int dyn_labels_len = splen-labels_start;
			int commaPos = -1;
			// Counts commas after the mode. "ENUM,low,mid,high" has 2 commas after the mode, so 3
			// labels.
			while (++commaPos < dyn_labels_len) {
				if ((commaPos=dyn_labels.indexOf(',', commaPos)) == -1)
					break;
				numlbls++;
			}

			// first construct the color bar, based on the attribute/metric
			colorRenderer = (NodeColorInterface) cls.newInstance();
			if (applet.getParameter("color.nodata") != null)
				noDataColor = new Color(Integer.parseInt(applet.getParameter("color.nodata"), 16));
			else
				noDataColor = Color.gray;
			if (applet.getParameter("color.nodata.text") != null)
				no_data_text = applet.getParameter("color.nodata.text");			
			else
				no_data_text = "n/a";

			this.initArg = initArg;
			dataName = nameAndAlias[1];
			dataAlias = nameAndAlias[1];
			colorRenderer.init(initArg, dataName, null, noDataColor, enumMode);
	
			// compare the number of labels and points in current colorbar
			int numcpts = colorRenderer.numPoints();
			// The label count must equal the renderer's point count. On mismatch the renderer is
			// dropped, the exception is caught and logged below, and drawLegend then draws
			// nothing.
			if (numlbls != numcpts) {
                colorRenderer = null;
				throw new Exception ("Number of labels != number of color pts "
                		+ numlbls + ":" + numcpts + "('"
                    	+ mode + "' vs '"+nameAndAlias[1]+"')");
			}

			// compute max width in pixels of all labels
			FontMetrics fontmet = applet.getToolkit().getFontMetrics(labelFont);
			int w;
			String lbl;
			int maxw = 0;
			int end = -1;
			do {
				int start = end + 1;
				if (start > dyn_labels_len)
					break;
				end = dyn_labels.indexOf(',', start);
				lbl = (end<0) ? dyn_labels.substring(start) : dyn_labels.substring(start, end);
				lbl = lbl.trim();
				w = 0;
				// Empty labels are stored as null, so positions still line up with the color
				// points.
				if (lbl.length() == 0) {
					lbl = null;
				} else if ((w=fontmet.stringWidth(lbl)) > maxWidth) {
					w = maxWidth;
					lbl = truncateString (lbl, maxWidth, fontmet);
				}
				if (w > maxw)
					maxw = w;
				labels.addElement(lbl);
			} while (end != -1);
			frozenLabels = labels.copy();
			// maxWidth now holds the widest label actually kept, not the configured cap.
			maxWidth = maxw;
		} catch (Exception e) {
			colorRenderer = null;
			System.err.println("Error in colorbar def: " + e.getMessage());
		}
	}
	private String truncateString (String p, int maxwid, FontMetrics fm) { // keep characters of p until the accumulated pixel width exceeds maxwid, and return that prefix
		// The character that crosses maxwid is kept, so the result can be one character wider than
		// maxwid.
		int i=0; int stringwidth = 0;
		while (i < p.length() && !(stringwidth > maxwid)) {
			stringwidth += fm.stringWidth(p.substring(i, i+1));
			i++;
		}
		return p.substring(0, i);
	}

	
/**
 * Draw the color bars and their labels, if any.
 */
public void
drawLegend(
	Graphics g,
	Rectangle s_bounds,
	Rectangle p_bounds,
	Rectangle clip_nodes,
	Color background,
	boolean cb_dyn_mode,
	Rectangle colorblind_bounds,
	boolean colorblind_on,
	Color hyperlink_color)
{
	if (colorRenderer == null)
		return;

	// draw the colorblind mode title if it's up
	if (colorblind_on 
		&& colorRenderer.supportsColorblind())
	{
		FontMetrics fontmet = g.getFontMetrics();
		// get the x & y
		int x = 0, y = -10;
		// Enum mode anchors the link on p_bounds and bar mode on s_bounds. With neither, the link
		// goes at (0, -10).
		if (enumMode && p_bounds != null) { // if enum mode is on
			x = p_bounds.x; y = p_bounds.y;
		}
		else if (s_bounds != null) {
			x = s_bounds.x; y = s_bounds.y;
		}
		g.setColor(hyperlink_color);
		
		int width, height = fontmet.getHeight();
		if (cb_dyn_mode) {
			g.drawString("Click here for standard version", x, y-5);
			width = fontmet.stringWidth("Click here for standard version");
			g.drawLine(x, y-4, x+width, y-4);
		} else {
			g.drawString("Click here for colorblind version", x, y-5);
			width = fontmet.stringWidth("Click here for colorblind version");
			g.drawLine(x, y-4, x+width, y-4);
		}
		// Records the clickable link area. It is set to (-1,-1,0,0) when the link is hidden, so no
		// click matches.
		colorblind_bounds.setBounds(x, y-height, width, height);
	} else {
		colorblind_bounds.setBounds(-1, -1, 0, 0);
	}

	// draw the colorbars
	Graphics g_trunc = g.create();
	if (s_bounds != null) {
		// Widens the caller's clip_nodes to cover the bar plus room for labels: 20 px below a
		// horizontal bar, 100 px right of a vertical one.
		if (s_bounds.width > s_bounds.height)
			clip_nodes.add(s_bounds.x, s_bounds.y + s_bounds.height+20);
		else
			clip_nodes.add(s_bounds.x + s_bounds.width + 100, s_bounds.y);
	}
	// The +1 keeps the right and bottom edges inside the clip.
	g_trunc.clipRect(clip_nodes.x, clip_nodes.y, clip_nodes.width+1, clip_nodes.height+1);
	if (enumMode && p_bounds != null) {
		colorRenderer.drawEnum (g_trunc, p_bounds, 
			(p_bounds.width > p_bounds.height), labels, 
			background, maxWidth, showNoData, no_data_text);
	} else if (s_bounds != null) {
		colorRenderer.drawBar (g_trunc, s_bounds, 
			(s_bounds.width > s_bounds.height), labels, 
			background, showNoData, no_data_text);
	}
	g_trunc.dispose();
}

}
