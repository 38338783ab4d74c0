/*
 * Colors each node directly from its second value, read as a packed RGB integer. Drawing, range
 * and colorblind hooks do nothing, and grouped nodes keep their original color.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class NodeColorAssign implements NodeColorInterface
{
    /**
     * background stands in for group nodes with no color of their own; fallbackColor for nodes
     * with a missing second value.
     */
    private Color background, fallbackColor;
    
    public boolean supportsColorblind() { return false; }
    public void setColorblind(boolean on) {}
    public void setEnumerationValues(DataTypeInterface di) { }
    public void init(String name, String defstring, Color bg, Color fgColor,
                      boolean signedColumn) throws Exception
    {
        /* remember background/fallback colors for later */
        background = bg;
        fallbackColor = fgColor;
    }
    
    /**
     * -1 signals that this scheme has no fixed color points.
     */
    public int numPoints() { return -1; }

    public void drawBar(Graphics g, Rectangle r, boolean useFill, 
            FastVector capp, Color ca, boolean nullHighlight, String name)
    { }
    public void drawEnum(Graphics g, Rectangle rect, boolean useFill, FastVector vals, Color enumColor, int highlight, boolean labelOnLeft, String attrName)
    { }
           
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
        Color nc;
        try
        {
            // The value is truncated to an int and its low 24 bits give the color, e.g. 16711680.0
            // gives pure red.
            nc = new Color((int)altVal);
        }
		catch (Exception e) { nc = fallbackColor; }
		return nc;
    }
}
