/*
 * Draws a node as a bevelled button in darker and lighter shades of its own color, inset by a
 * margin. It can also outline the enclosing groups up to the root in the highlight color. A node
 * with no color gets nothing drawn, not even outlines.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class ButtonHilight implements NodeRenderer {

  public ButtonHilight() {}


  public void render(DataNode node, boolean hiliteOutline,
                     Color hlColor, java.awt.Graphics g, int style,
                     boolean fillRect, GroupNode root) {

    if (node == null) return;

    Color nodeColor = node.color;
    if (nodeColor == null) return;

    GroupNode outlineRoot = node.parent;

    if (fillRect) {
      Rectangle r = node.shape;

      int x = r.x, y=r.y, width = r.width, height= r.height;
      // Each margin is a tenth of the size but at least 2 pixels: a 50 by 30 rectangle gets 5 and
      // 3, and a 15 by 12 one gets 2 and 2.
      int xMargin = width / 10, yMargin = height / 10;
      if (xMargin < 2) xMargin = 2;
      if (yMargin < 2) yMargin = 2;

      // Style 0 darkens the top and left edges and lightens the bottom and right edges; any other
      // style swaps them.
      if (style == 0) {
        g.setColor( darken(nodeColor) );
      } else {
        g.setColor( lighten(nodeColor) );
      }
      g.drawLine(x+xMargin, y+yMargin, x+width-2-xMargin, y+yMargin);
      g.drawLine(x+xMargin, y+1+yMargin, x+width-3-xMargin, y+1+yMargin);
      g.drawLine(x+xMargin, y+yMargin, x+xMargin, y+height-2-yMargin);
      g.drawLine(x+1+xMargin, y+yMargin, x+1+xMargin, y+height-3-yMargin);
      
      if (style == 0) {
        g.setColor( lighten(nodeColor) );
      } else {
        g.setColor( darken(nodeColor) );
      }
      g.drawLine(x+width-xMargin, y+yMargin, x+width-xMargin, y+height-yMargin);
      g.drawLine(x+width-1-xMargin, y+1+yMargin, x+width-1-xMargin,y+height-yMargin);
      g.drawLine(x+xMargin, y+height-yMargin, x+width-xMargin, y+height-yMargin);
      g.drawLine(x+1+xMargin, y+height-1-yMargin, x+width-xMargin, y+height-1-yMargin);

      if ( node instanceof GroupNode && ((GroupNode)node).layout != null) 
        outlineRoot = ((GroupNode)node).layout;
    } else if (node instanceof GroupNode) {
      outlineRoot = (GroupNode)node;
    }

    if (hiliteOutline) {
      g.setColor(hlColor);
      drawOutlines(outlineRoot, g, root);
    }
  }

  /**
   * Raises brightness by 0.35, capped at 1, then cuts saturation by that brightness's distance
   * from 0.5. A color at brightness 0.8 ends at 1.0, with saturation lowered by 0.5.
   */
  private static Color lighten(Color c) {
    float[] hsb = 
      Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
    hsb[2] += 0.35f;
    if (hsb[2] > 1) hsb[2] = 1f;

    hsb[1] -= Math.abs(hsb[2] - 0.5f);
    if (hsb[1] < 0) hsb[1] = 0f;

    return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
  }
  /**
   * Lowers brightness by 0.35, floored at 0, and keeps hue and saturation.
   */
  private static Color darken(Color c) {
    float[] hsb = 
      Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
    hsb[2] -= 0.35f;
    if (hsb[2] < 0) hsb[2] = 0f;

    return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
  }

  private static
    void drawOutlines(GroupNode n, java.awt.Graphics g, GroupNode root) {
    if (n == null || n == root) return;

    Rectangle r = n.shape;
    g.drawRect(r.x, r.y, r.width-1, r.height-1);
    
    GroupNode target = n.parent;
    if ( n instanceof GroupNode && n.layout != null)
      target = n.layout;
    drawOutlines(target, g, root);
  }
}
