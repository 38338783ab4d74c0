/*
 * Holds the layout, font and scroll state of a choice control, with room for up to MAX_ITEMS item
 * strings and their pixel widths.
 */
package unnamed;

import java.awt.Font;
import java.awt.FontMetrics;

public class ChoiceModel {
  final static int MAX_ITEMS = 10;

  String searchText;
  Font font;

  int left;
  int top;
  int width;
  int height;
  int spacing;
  int hyphenWidth;

  int scrollY;
  int selected;

  int visibleCount;
  /**
   * Starts one below MAX_ITEMS, which is 9.
   */
  int maxVisible = MAX_ITEMS - 1;

  FontMetrics metrics;
  boolean open;

  String[] items = new String[MAX_ITEMS];
  int[] itemWidths = new int[MAX_ITEMS];
}
