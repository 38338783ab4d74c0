package welvetro;

import java.awt.Dimension;
import java.awt.Graphics;

import unnamed.FastHashtable;
import unnamed.HCDataInterface;
import unnamed.NodeInterface;

/**
 * Popup menu driven by mouse position; updateHighlight returns true when the menu must be repainted.
 */
public interface WelveTro {
  void setItems(String[] labels);
  void reset();
  boolean updateHighlight(int x, int y);
  boolean contains(int x, int y);
  int itemAt(int x, int y);
  Dimension computeSize(Graphics gc, FastHashtable graphicsConstants, int width, NodeInterface ni, HCDataInterface hcdi);
  void paint(Graphics gc, FastHashtable graphicsConstants, int x, int y, int width);
  void disableItem(int index);  
}
