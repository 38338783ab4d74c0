/*
 * Draws a selection highlight for a node in the given color: a thick border inside its rectangle,
 * and optionally outlines of each enclosing group up to the root.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class BasicHilight implements NodeRenderer {

  public BasicHilight() {}

  public void render(DataNode node, boolean hiliteOutline, Color
                     hlColor, java.awt.Graphics g, int style, boolean
                     fillRect, GroupNode root) {

    if (node == null) return;

    GroupNode outlineRoot = node.parent;

    g.setColor(hlColor);

    if (fillRect) {
      Rectangle r = node.shape;

      // A rectangle one pixel wide or tall gets a single line; larger ones get nested rectangles
      // about three pixels thick.
      if (r.width == 1) {
        g.drawLine(r.x, r.y, r.x, r.y+r.height);
      } else if (r.height == 1) {
        g.drawLine(r.x, r.y, r.x+r.width, r.y);
      } else {
        g.drawRect(r.x, r.y, r.width-1, r.height-1);
        if (r.width == 3 || r.height == 3)
          g.drawRect(r.x+1, r.y+1, r.width-2, r.height-2);
        g.drawRect(r.x+1, r.y+1, r.width-3, r.height-3);
        g.drawRect(r.x+2, r.y+2, r.width-5, r.height-5);
      }
      if (node.isGroup() && ((GroupNode)node).layout != null) 
        outlineRoot = ((GroupNode)node).layout;
    } else {
      // HAVE TO MAKE SURE WE GO THROUGH THE GROUP, NOT THE LAYOUT
      if (node.isGroup())
        outlineRoot = (GroupNode)node;
    }
    
    if (hiliteOutline)
      drawOutlines(outlineRoot, g, root);
  }

  /**
   * Outlines n, then recurses into its layout if it has one, else its parent, stopping at null or
   * at root, which is not outlined.
   */
  private static
    void drawOutlines(GroupNode n, java.awt.Graphics g, GroupNode root) {
    if (n == null || n == root) return;

    Rectangle r = n.shape;
    g.drawRect(r.x, r.y, r.width-1, r.height-1);
    
    GroupNode target = n.parent;
    if ( n.isGroup() && n.layout != null) target = n.layout;
    drawOutlines(target, g, root);
  }
}
