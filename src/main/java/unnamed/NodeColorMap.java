/*
 * Parses value and hex color pairs into parallel arrays at init. getNodeColor then returns the
 * color paired with the node's second value on an exact match, and the fallback color otherwise.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/** maps node colors based on exact numeric values, not ranges.
    config string is like <value1>:<rrggbb>,<value2>:<rrggbb>... */
public class NodeColorMap implements NodeColorInterface
{
    private Color background, fallbackColor;
    /**
     * thresholds[i] pairs with colors[i]; both arrays get one slot per comma entry.
     */
    private double[] thresholds;
    private Color[] colors;
    

    public boolean supportsColorblind() { return false; }
    public void setColorblind(boolean on) {}
    public void setEnumerationValues(DataTypeInterface di) { }

    public void init(String name, String defstring, Color bg, Color fgColor,
                      boolean signedColumn) throws Exception
    {
        /* remember background/fallback colors for later */
	background = bg;
	fallbackColor = fgColor;

	try
	{
	    FastStringTokenizer fst = new FastStringTokenizer(defstring.trim(), ",");
	    int np = fst.countTokens();

	    colors = new Color[np];
	    thresholds = new double[np];

	    for (int i = 0; i < np; i++)
	    {
		String item = fst.nextToken();
		int posEquals = item.indexOf(':');
		// Rejects entries with no ':' and entries with an empty value part, such as ":ff0000".
		if (posEquals <= 0)
		    throw new Exception("no mapping found in '" + item + "'");

		thresholds[i] = Double.valueOf(item.substring(0, posEquals)).doubleValue();
		// E.g. "2:00ff00" stores value 2.0 with pure green.
		colors[i] = new Color(Integer.parseInt(
		    item.substring(posEquals+1), 16));
	    }
	} catch (Exception e)
	{
	    // Wraps any number or hex parse error together with the whole definition.
	    throw new Exception("Bad color_pts def formatting:" + defstring + 
              "(" + e + ")");
	}
    }

    /**
     * Returns -1 until init has built the arrays.
     */
    public int numPoints() { return colors == null ? -1 : colors.length; }
    
    public void drawBar(Graphics g, Rectangle r, boolean useFill, 
            FastVector capp, Color ca, boolean nullHighlight, String name)
    {}
    public void drawEnum(Graphics g, Rectangle rect, boolean useFill, FastVector vals, Color ca, int highlight, boolean labelOnLeft, String attrName)
    {}
    public Color getBackground() { return background; }
    public void setDataRange(double[] alt, double[] normal, 
                             double[] stepped) {}
    public Color getGroupColor(double val, double altval, 
                               int childrenCount, Color origColor, 
                               boolean isGrouped)
    {
        if (origColor == null)
            return background;
        return origColor;
    }

    public Color getNodeColor(double val, double altVal)
    {
        if (altVal == Double.NEGATIVE_INFINITY) 
            return fallbackColor;
        
        // Linear scan where the first equal entry wins if a value repeats; the test is exact
        // double equality, so 2.0000001 does not match 2.
        for (int i = 0; i < thresholds.length; i++)
        {
            if (altVal == thresholds[i]) return colors[i];
        }
        return fallbackColor;
    }
}
