/*
 * Sets the contract for a node coloring scheme: init receives the column name, config string,
 * background and fallback colors, then getNodeColor colors leaves and getGroupColor colors groups.
 * setDataRange passes min and max pairs that range-based schemes scale values against.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/** an interface that determines the color of a node. */
public interface NodeColorInterface
{
    public void init(String colname, String config, Color bg, Color fgColor,
                     boolean signedColumn) throws Exception;
    /**
     * In every implementation shown, altVal or val equal to NEGATIVE_INFINITY counts as missing
     * and yields the fallback color.
     */
    public Color getNodeColor(double val, double altVal);
    public Color getBackground();
    public Color getGroupColor(double val, double altval, 
                               int childrenCount, Color origColor, 
                               boolean isGrouped);
    public void setDataRange(double[] alt, double[] normal, 
                             double[] stepped);
    public int numPoints();
    public boolean supportsColorblind();
    public void setColorblind(boolean on);
    public void drawBar(Graphics g, Rectangle r, boolean useFill, FastVector capp, Color ca, boolean useBorder, String parentName);
    public void drawEnum(Graphics g, Rectangle rect, boolean fillBar, FastVector vals, Color leafColor, int labelOffset, boolean labelOnLeft, String attrName);
    public void setEnumerationValues(DataTypeInterface di);
}
