/*
 * Draws the drop-down list of an AdvChoice as a canvas inside a ScrollPane, one 13-pixel row per
 * item. Mouse and keyboard input move selectedIndex and report back to the choice: setItem while
 * browsing, selectItem to commit, search for typed keys and closeMenu to cancel. setItems must be
 * called before painting or key handling, since those read items without a null check.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class ChoiceList extends Canvas
implements MouseListener, MouseMotionListener, KeyListener {
  ScrollPane scrollPane;
  AdvChoice choice;
  FastVector items;

  /**
   * -1 means no row is selected. keyPressed stores -1 here when the list is empty.
   */
  int selectedIndex = -1;

  final static int ITEM_HEIGHT = 13;

  public ChoiceList(ScrollPane scrollPane, AdvChoice choice) {
    this.scrollPane = scrollPane;
    this.choice = choice;

    addKeyListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  public void setSelectedIndex(int index) {
    this.selectedIndex = index;
    scrollToSelected(true);
    repaint();
  }

  public String getSelectedItem() {
    return (String) items.elementAt(selectedIndex);
  }

  public void setItems(FastVector items) {
    this.items = items;
    // Revalidating the pane makes it ask getPreferredSize again for the new item count.
    scrollPane.validate();
  }

  /**
   * The height is rows times 13 plus 2, or 100 with no items, and never less than the pane's inner
   * height. Example: a pane 200x100 with a top inset of 1 gives a border of 2 and an inner height
   * of 98. With 10 items the height is 132, which is over 98, so the width drops by the vertical
   * scrollbar width to leave room for it.
   */
  public Dimension getPreferredSize() {
    Rectangle bounds = scrollPane.getBounds();
    int border = scrollPane.getInsets().top * 2;

    int height = items == null ? 100 : items.size()*ITEM_HEIGHT+2;
    if (height < bounds.height-border) {
      height = bounds.height-border;
    }

    int width = height > bounds.height-border ? bounds.width - (scrollPane.getVScrollbarWidth()+border) :
      bounds.width - border;

    return new Dimension(width, height);
  }

  public void paint(Graphics g) {
    // update paints the whole surface itself, including the white background, so paint routes
    // through it.
    update(g);
  }

  public void update(Graphics g) {
    Rectangle bounds = this.getBounds();
    g.setColor(Color.white);
    g.fillRect(0, 0, bounds.width, bounds.height);
    int x = 2;
    // 11 is the text baseline inside a 13-pixel row. The highlight rectangle therefore starts at
    // y-11.
    int y = 11;
    g.setColor(Color.black);

    g.setFont(AdvChoice.LABEL_FONT);
    for (int i=0; i<items.size(); i++) {
      if (selectedIndex == i) {
        g.setColor(AdvChoice.SELECTION_COLOR);
        g.fillRect(0, y-11, bounds.width, ITEM_HEIGHT);
        g.setColor(Color.white);
      }
      g.drawString((String) items.elementAt(i), x, y);
      if (selectedIndex == i) {
        g.setColor(Color.black);
      }
      y += ITEM_HEIGHT;
    }
  }

  /**
   * visibleHeight is rounded down to whole rows. Example: a pane 100 high shows 7 rows, so
   * visibleHeight is 91. With selectedIndex 10 (y 130) and scroll 0, the row is below the view, so
   * the pane scrolls to 130-78=52. That makes it the last full row.
   */
  private void scrollToSelected(boolean force) {
    int selectedY = selectedIndex * ITEM_HEIGHT;

    int scrollY = scrollPane.getScrollPosition().y;
    int visibleHeight = scrollPane.getBounds().height / ITEM_HEIGHT * ITEM_HEIGHT;
    if (force || selectedY < scrollY) {
      scrollPane.setScrollPosition(0, selectedY);
    }
    else if (selectedY >= scrollY + visibleHeight) {
      scrollPane.setScrollPosition(0, selectedY - (visibleHeight - ITEM_HEIGHT));
    }
  }

  public void keyPressed(KeyEvent e) {
    boolean searched = false;
    int keyCode = e.getKeyCode();
    if (keyCode == KeyEvent.VK_UP) {
      selectedIndex--;
    }
    else if (keyCode == KeyEvent.VK_DOWN) {
      selectedIndex++;
    }
    else if (keyCode == KeyEvent.VK_PAGE_DOWN) {
      // Page keys move by the number of whole rows that fit in the pane.
      selectedIndex += scrollPane.getBounds().height / ITEM_HEIGHT;
    }
    else if (keyCode == KeyEvent.VK_PAGE_UP) {
      selectedIndex -= scrollPane.getBounds().height / ITEM_HEIGHT;
    }
    else if (keyCode == KeyEvent.VK_ENTER ||
             (!choice.editable && keyCode == KeyEvent.VK_SPACE)) {
      String item = null;
      if (items.size()>0) {
        item = (String) items.elementAt(selectedIndex);
      }
      choice.selectItem(item);
      return;
    }
    else if (keyCode == KeyEvent.VK_ESCAPE) {
      choice.closeMenu(true);
      return;
    }
    else {
      // Any other key is handed to the choice's search. In an editable choice the list then jumps
      // to the first row without clamping or calling setItem.
      choice.search(e);
      searched = true;
      choice.repaint();
      if (choice.editable) {
        // always select first matched item
        selectedIndex = 0;
        scrollToSelected(false);
        repaint();
        return;
      }
    }

    if (items.size()==0) {
      selectedIndex = -1;
      repaint();
      return;
    }

    // Arrow and page moves are clamped to the first and last rows here. This is why the decrements
    // above may go out of range.
    if (selectedIndex < 0) {
      selectedIndex = 0;
    }
    else if (selectedIndex >= items.size()) {
      selectedIndex = items.size() - 1;
    }

    scrollToSelected(false);
    choice.setItem((String) items.elementAt(selectedIndex));
    // The search string follows the highlighted item only after navigation keys. After a search it
    // keeps what was typed.
    if (!searched) {
      choice.setSearchString((String) items.elementAt(selectedIndex));
    }
    repaint();
  }

  public void mouseMoved(MouseEvent e) {
    // Hovering highlights the row under the pointer, clamped only at the bottom.
    selectedIndex = e.getY() / ITEM_HEIGHT;
    if (selectedIndex >= items.size()) {
      selectedIndex = items.size() - 1;
    }
    repaint();
  }

  public void mouseReleased(MouseEvent e) {
    selectedIndex = e.getY() / ITEM_HEIGHT;
    if (selectedIndex >= items.size()) {
      selectedIndex = items.size() - 1;
    }
    // A release commits the row under the pointer. An empty list commits null.
    choice.selectItem(items.size()>0 ? (String) items.elementAt(selectedIndex) : null);
  }

  public void mousePressed(MouseEvent e) {
    // Pressing already commits, so a click selects on the press.
    mouseReleased(e);
  }

  public void mouseDragged(MouseEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }

  public void keyReleased(KeyEvent e) {
  }

}
