/*
 * Draws a treemap of group and leaf nodes and handles hovering, selection, tracking, zooming, a
 * hover popup and a sliding context menu over it. showGroup lays out a group through the renderer
 * and generator and paints it into the renderer's image under lock, then sets dirtyRect to the
 * whole canvas and sets ready. update copies the dirty part of that image into the offscreen
 * buffer, or straight onto the screen in onScreen mode, and overlays the hover highlight, the
 * group titles, the menu and the tooltip. The mouse handlers change hoverNode, selectedNode, the
 * tracked marks and the zoom stack, mark the regions they touch with markDirty and call repaint.
 * dirtyRect is shared between threads under lock, and setup must run before any painting or mouse
 * handling, since it supplies the painter, the menu and the hit tester.
 */
package unnamed;

import java.applet.AppletContext;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Stack;

import welvetro.WelveTro;

import sybedex.MouseOverLayout;

import postoffice.HCBulkUpdateMessage;
import postoffice.HCUpdateMessage;

public class HoneycombCanvas extends Canvas {
  /**
   * Action names that menus and the click action can hold; doMenuAction and disableMenuItems
   * compare against string literals with the same values.
   */
  public static final String CMD_ZOOMIN = "ZOOMIN";
  public static final String CMD_ZOOMTO = "ZOOMTO";
  public static final String CMD_ZOOMOUT = "ZOOMOUT";
  public static final String CMD_TRACK = "TRACK";
  public static final String CMD_UNTRACK = "UNTRACK";
  public static final String CMD_CLOSE = "CLOSE";
  public static final String CMD_UNTRACKALL = "UNTRACKALL";
  public static final String CMD_UNTRACKVISIBLE = "UNTRACKVISIBLE";
  /**
   * When set, menu actions and untrack counts are printed.
   */
  boolean verbose = false;
  FieldApplet applet;
  Graphics bufferGraphics;
  NodeRenderer painter;
  NodeFactory hitTester;
  TreemapRenderer renderer;
  TreeMapGenerator layout;
  /**
   * Interaction modes held in mode: MODE_DEFAULT shows the hover popup on mouse move, MODE_CLICK
   * hides it on move, and MODE_FIXED opens the menu without animation and forces a 200-pixel popup
   * width in placeVertical.
   */
  public static int MODE_DEFAULT = 0;
  public static int MODE_CLICK = 1;
  public static int MODE_FIXED = 2;
  public int mode = MODE_DEFAULT;
  /**
   * Set by mouseDown while it reruns mouseMove, so a press on the node that is already hovered is
   * handled rather than skipped as no change.
   */
  boolean forceMove = false;
  /**
   * Node most recently tracked with a color; trackNode recolors it with the second track color
   * when a newer node is tracked.
   */
  DataNode lastTracked;
  /**
   * Holds the group that was displayed before each ZOOMIN or ZOOMTO; ZOOMOUT pops it.
   */
  Stack zoomStack = new Stack();
  DataNode hoverNode;
  DataNode selectedNode;
  /**
   * rootNode is the top of the tree, currentNode is the group now filling the view, and targetNode
   * is the last zoom target, kept so showGroup(root) can find the same group again after new data.
   */
  GroupNode rootNode;
  GroupNode currentNode;
  GroupNode targetNode;
  /**
   * Canvas coordinates of the hover popup and of the menu; both are changed only through
   * setPopupBounds and setMenuBounds, which mark them dirty.
   */
  Rectangle tooltipRect = new Rectangle(0, 0, 0, 0);
  Rectangle menuRect = new Rectangle(0, 0, 0, 0);
  /**
   * moveDelta is the vertical shift the popup makes while the menu opens; moveOffset is subtracted
   * from the menu's y when it paints, so its contents slide while its height changes.
   */
  int moveDelta;
  int moveOffset;
  boolean hoverPopup = false;
  /**
   * hoverGroup is true when the popup belongs to a group found through the group index rather than
   * through the hit tester.
   */
  boolean hoverGroup = false;
  boolean menuOpen = false;
  /**
   * Set when a press closes the menu, so the matching mouseUp does not reopen it at once.
   */
  boolean suppressUp = false;
  /**
   * Set when a press lands inside the open menu; mouseDrag then updates the menu highlight instead
   * of hit-testing nodes.
   */
  boolean draggingMenu = false;
  /**
   * armed and highlightMode track the pressed state: a press sets highlightMode to 0 and armed to
   * true, and dragging off the hovered node restores 1 and false.
   */
  boolean armed = false;
  int highlightMode = 1;
  /**
   * When true, update draws straight into the Graphics it receives and no offscreen image is kept.
   */
  boolean onScreen = false;
  /**
   * update defers all drawing until this is true; updateColors and showGroup set it after a full
   * paint.
   */
  boolean ready = false;
  /**
   * Last accepted canvas size, used to clamp popups and to compute zoom rectangles.
   */
  Dimension size;
  /**
   * Leaves that carry a _TRACK_IMG or _TRACK_COL mark, so clearTracked can remove their marks
   * later.
   */
  FastVector trackedCells = new FastVector(20, 20);
  /**
   * Guards dirtyRect, painting into the renderer's image and the group index that update rebuilds
   * and findGroupAt reads.
   */
  Object lock = new Object();
  /**
   * Alternates between the first and the second overflow notice in showGroup.
   */
  boolean overflowWarned = false;
  /**
   * Union of all regions waiting to be redrawn; width plus height of 0 means nothing is dirty.
   */
  Rectangle dirtyRect = new Rectangle();
  Image offscreenImage;
  WelveTro menu;

  /**
   * The fast flag selects on-screen drawing; the painter, menu and hit tester arrive later through
   * setup.
   */
  public HoneycombCanvas(FieldApplet parent, boolean fast, TreemapRenderer treemapRenderer, TreeMapGenerator generator) {
    this.applet = parent;
    this.renderer = treemapRenderer;
    this.layout = generator;
    this.onScreen = fast;
  }

  /**
   * Clearing targetNode makes the next showGroup(root) show the root instead of zooming back in.
   */
  public void resetZoom() {
    while (!this.zoomStack.empty())
      this.zoomStack.pop();
    this.targetNode = null;
  }

  /**
   * Restores the selected leaf from saved state, where selected is a uid compared against each
   * leaf's value in column valueIndex; returns a message for the user, or null. Example: "42"
   * parses to 42.0, and the first leaf whose column holds 42.0 becomes selectedNode. When nothing
   * matches, selectedNode is left as it was and null is returned.
   */
  public String restoreSelected(String selected, DataNode[] leaves, int valueIndex) {
    // A valueIndex of -1 means the data has no uid column; a message is returned only when there
    // was a selection to restore.
    if ((valueIndex == -1) || (selected == null) || (leaves == null)) {
      if ((valueIndex == -1) && (selected != null)) {
        System.err.println("ERROR: no cell UID; can't apply last selected cell from state");
        return "No cell IDs in data; unable to restore last selected cell";
      }
      return null;
    }
    // The text "-1" stands for no selection.
    if (selected.equals(String.valueOf(-1))) {
      return null;
    }
    // Text that is not a number throws NumberFormatException out of this method.
    double uid = new Double(selected).doubleValue();

    for (int i = 0; i < leaves.length; i++) {
      double value = leaves[i].values[valueIndex];
      DataNode leaf = leaves[i];
      if (value == uid) {
        this.selectedNode = leaf;
        break;
      }
    }
    return null;
  }

  /**
   * Drops every current tracking mark, then marks the leaves whose uid column matches the saved
   * entries; returns a message when entries can't be applied or found, else null. selected must
   * not be null, as its length is read before any check.
   */
  public String restoreTracked(String[] selected, DataNode[] leaves, int valueIndex)
  {
    clearTracked();
    if ((valueIndex == -1) || (selected.length == 0) || (leaves == null)) {
      if ((valueIndex == -1) && (selected.length > 0)) {
        System.err.println("ERROR: no cell UID; can't apply tracked cells from state");
        return "No cell IDs in data; unable to track any of " + selected.length + " cells";
      }
      return null;
    }
    // Parsed uids and their mark flags: bit 1 asks for the track image, bit 2 for the track color.
    double[] cells = new double[selected.length];
    int[] flags = new int[selected.length];

    // each entry is "uid" or "uid,mode" where mode holds 'i' (image) or 'c' (color)
    for (int i = 0; i < cells.length; i++) {
      // An entry without a comma is tracked with the image.
      int comma = selected[i].indexOf(44);
      if (comma == -1) {
        cells[i] = new Double(selected[i]).doubleValue();
        flags[i] = 1;
      } else {
        cells[i] = new Double(selected[i].substring(0, comma)).doubleValue();
        String mode = selected[i].substring(comma + 1).toLowerCase();

        // A mode holding both letters gets the image, and a mode holding neither leaves the flag
        // at 0, so the leaf is listed as tracked but gets no mark.
        if (mode.indexOf(105) != -1)
          flags[i] = 1;
        else if (mode.indexOf(99) != -1) {
          flags[i] |= 2;
        }
      }
    }
    // The unmatched entries are kept at the front of cells and flags, and trackedLeft counts them.
    int trackedLeft = cells.length;
    for (int i = 0; i < leaves.length; i++) {
      if (trackedLeft == 0) {
        break;
      }

      double value = leaves[i].values[valueIndex];

      // Each leaf can match at most one entry; a matched entry is removed by shifting the tail
      // left. Example: cells {5,7,9} and a leaf with value 7 at j=1 leave trackedLeft at 2 and
      // cells {5,9}.
      for (int j = 0; j < trackedLeft; j++) {
        if (value == cells[j]) {
          this.trackedCells.addElement(leaves[i]);
          if ((flags[j] & 0x1) > 0) {
            leaves[i].putData("_TRACK_IMG", this.applet.properties.get(Statics.CELL_TRACK_IMAGE));
          }
          else if ((flags[j] & 0x2) > 0) {
            // The second configured track color is preferred, with the first as fallback when it
            // is null.
            Color highlightColor = ((Color[])this.applet.properties.get(Statics.CELL_TRACK_COLORS))[1];

            if (highlightColor == null) {
              highlightColor = ((Color[])this.applet.properties.get(Statics.CELL_TRACK_COLORS))[0];
            }

            leaves[i].putData("_TRACK_COL", highlightColor);
          }
          trackedLeft--; System.arraycopy(cells, j + 1, cells, j, trackedLeft - j);
          System.arraycopy(flags, j + 1, flags, j, trackedLeft - j);
          break;
        }
      }
    }
    // Any uids still unmatched are printed and reported by count.
    if (trackedLeft != 0) {
      System.err.print("ERROR: couldn't find these tracked cells: ");
      for (int i = 0; i < trackedLeft; i++)
        System.err.print(cells[i] + " ");
      System.err.print("\n");
      return "Unable to find " + trackedLeft + " cells to track";
    }
    return null;
  }

  /**
   * Resizes the renderer and, in offscreen mode, replaces the buffer image when the size changes.
   * ready is cleared for the duration and restored at the end, so update does not paint meanwhile;
   * on a zero or negative size the method returns early with ready left false.
   */
  public void updateSize(Dimension dim, MediaTracker tracker)
  {
    boolean wasReady = this.ready;
    this.ready = false;
    if ((dim.width == 0) || (dim.height == 0))
    {
      return;
    }

    // Negative sizes are also reported to the applet through setInitDimOk(false).
    if ((dim.width <= 0) || (dim.height <= 0)) {
      System.out.println("Warning: invalid width+height for applet dimension, skipping updateSize");
      this.applet.setInitDimOk(false);
      return;
    }
    this.renderer.updateSize(dim, tracker);
    // A new image is made only when the size differs from the stored one.
    if ((!this.onScreen) && ((this.size == null) || (this.size.width != dim.width) || (this.size.height != dim.height)))
    {
      if (this.offscreenImage != null)
      {
        this.offscreenImage.flush();
        this.offscreenImage = null;
      }
      this.offscreenImage = this.applet.createImage(dim.width, dim.height);
      // The MediaTracker waits on ID 6 until the new image is ready, and an interrupt just ends
      // the wait; the image is then removed from the tracker.
      tracker.addImage(this.offscreenImage, 6);
      try {
        tracker.waitForID(6);
      }
      catch (InterruptedException e)
      {
      }

      tracker.removeImage(this.offscreenImage);
      this.bufferGraphics = this.offscreenImage.getGraphics();
    } else if (this.onScreen) {
      this.bufferGraphics = null;
    }
    this.size = dim;
    // The whole canvas becomes dirty, so the next update redraws everything.
    markDirty(bounds());
    this.ready = wasReady;
  }

  /**
   * Must run before the canvas is painted or receives mouse events, since update uses the painter
   * and menu and the handlers use the hit tester.
   */
  public void setup(MediaTracker tracker, Dimension dim, NodeRenderer paintButton, boolean verbose, WelveTro menu, NodeFactory factory)
  {
    this.painter = paintButton;
    this.menu = menu;
    this.hitTester = factory;
    this.verbose = verbose;
    updateSize(dim, tracker);
  }

  /**
   * Releases drawing resources; with ready false, update keeps rescheduling until resume runs.
   */
  public void suspend() {
    this.ready = false;
    this.renderer.releaseGraphics();
    if ((!this.onScreen) && (this.offscreenImage != null)) {
      this.offscreenImage.flush();
    }
    this.bufferGraphics = null;
  }

  /**
   * Recreates the renderer's graphics and repaints the colors. Exceptions from updateColors are
   * dropped, and ready is set true either way; in offscreen mode updateSize must already have
   * created the image.
   */
  public void resume() {
    this.renderer.recreateGraphics();
    try {
      updateColors();
    } catch (Exception e) {
    }
    if (!this.onScreen) {
      this.bufferGraphics = this.offscreenImage.getGraphics();
    }
    this.ready = true;
  }

  /**
   * Drops all node references and images; ready stays false afterwards.
   */
  public void destroy() {
    this.ready = false;
    resetZoom();
    if (this.renderer != null) {
      this.renderer.dispose();
    }
    this.bufferGraphics = null;
    this.lastTracked = null;
    this.hoverNode = null;
    this.selectedNode = null;
    this.rootNode = null;
    this.currentNode = null;
    this.targetNode = null;
    if (this.offscreenImage != null) {
      this.offscreenImage.flush();
    }
    this.offscreenImage = null;
  }

  /**
   * Repaints the current group into the renderer's image with the configured color functions,
   * without a new layout, then marks the whole canvas dirty and sets ready. A missing MAX_DEPTH or
   * DRAW_SELECTED property ends in a NullPointerException.
   */
  public void updateColors()
    throws Exception
  {
    int depth = ((Integer)this.applet.properties.get(Statics.MAX_DEPTH)).intValue();
    int colorIndex = this.applet.getValueIndex((String)this.applet.properties.get(Statics.COLOR_VALUE));
    if (colorIndex == -1)
      System.err.println("WARNING: invalid color value: " + this.applet.properties.get(Statics.COLOR_VALUE));
    // Color functions are stored in properties under a fixed prefix joined to the configured
    // function name; a missing secondary function falls back to the primary one.
    NodeColorInterface getColor = (NodeColorInterface)this.applet.properties.get(
      "`$^@" + this
      .applet.properties.get(Statics.COLOR_FUNCTION));
    NodeColorInterface getColor2 = (NodeColorInterface)this.applet.properties.get(
      "`$^@" + this
      .applet.properties.get(Statics.SECONDARY_COLOR_FUNCTION));
    if (getColor2 == null) {
      getColor2 = getColor;
    }
    synchronized (this.lock) {
      // paint returns a leaf for drawSelectionMarker, which draws nothing for null.
      DataNode selectedLeaf = this.renderer.paint(this.currentNode, colorIndex, depth, getColor, getColor2, true);
      boolean drawSelected = ((Boolean)this.applet.properties.get(Statics.DRAW_SELECTED)).booleanValue();
      if ((this.selectedNode != null) && (drawSelected) && (isSelectable(this.selectedNode))) {
        this.renderer.drawLeaf(this.selectedNode);
      }
      drawSelectionMarker(selectedLeaf);
      // The dirty area is replaced rather than merged, since the whole image was repainted.
      this.dirtyRect = bounds();

      this.ready = true;
    }
  }

  /**
   * Sets the root and shows it, or zooms to the earlier target when there is one. Example: after a
   * zoom into group G, new data arrives; layout.findGroup(G) returns the matching new group, which
   * is shown in the rectangle computeZoomRect gives for its shape.
   */
  public void showGroup(GroupNode root) throws Exception {
    this.rootNode = root;
    if ((this.rootNode != this.targetNode) && (this.targetNode != null)) {
      boolean fixAspect = ((Boolean)this.applet.properties.get(Statics.FIX_ASPECT)).booleanValue();
      if (fixAspect) {
        // With a fixed aspect, the root is laid out over the full canvas first, so the group
        // shapes used by computeZoomRect are current.
        fitNode(root, bounds(), false);
      }
      GroupNode group = this.layout.findGroup(this.targetNode);
      if (group == null) {
        // When the target has no match, the root is shown with an empty child array.
        root.children = new GroupNode[0];
        showGroup(root, bounds());
      } else {
        this.targetNode = group;
        showGroup(group, 
          computeZoomRect(group.shape, group.count));
      }
    }
    else {
      showGroup(root, bounds());
    }
  }

  /**
   * Printing redraws the whole canvas, whatever the clip is.
   */
  public void print(Graphics g) {
    markDirty(bounds());
    update(g);
  }

  /**
   * Only the clip region that the system asked for becomes dirty.
   */
  public void paint(Graphics g) {
    markDirty(g.getClipRect());
    update(g);
  }

  private void loadRealtimeData() {
    // Redraws the treemap only when loading reports that something changed.
    if (this.applet.NewDataPresent.loadRealtimeData(this.applet, this.layout))
      this.applet.redrawTreemap(true);
  }

  /**
   * Steps in order: defer while not ready, apply pending realtime data, copy the dirty part of the
   * renderer's image under lock, draw the hover highlight, redraw group titles while rebuilding
   * the group index, overlay the menu and then the tooltip, and finally copy the buffer's dirty
   * part to the screen.
   */
  public void update(Graphics g)
  {
    if ((!this.ready) || (!this.applet.running())) {
      // Not ready or not running: try again in 100 ms.
      repaint(100L);
      return;
    }
    if (this.applet.NewDataPresent != null) {
      loadRealtimeData();
      // Clearing the pending data after loading keeps it from being loaded twice.
      this.applet.NewDataPresent = null;
    }

    Graphics bufferImage = null;
    boolean badClip = false;
    Graphics bufferGraphics = null;
    Rectangle dirty; synchronized (this.lock) {
      dirty = getDirty();
      // Nothing is dirty, so nothing is drawn.
      if (dirty.width + dirty.height == 0)
        return;
      Rectangle clipRect = g.getClipRect();
      // When the given clip is smaller than the dirty area, a Graphics for the whole canvas is
      // used instead so the full area reaches the screen; it is disposed at the end.
      if ((clipRect != null) && (
        (dirty.width > clipRect.width) || (dirty.height > clipRect.height)))
      {
        g = getGraphics();
        badClip = true;
      }

      if (this.onScreen) {
        this.bufferGraphics = g;
      }
      // A copy is clipped, so the stored buffer Graphics keeps no clip between updates.
      bufferGraphics = this.bufferGraphics.create();
      bufferGraphics.clipRect(dirty.x, dirty.y, dirty.width, dirty.height);
      bufferGraphics.drawImage(this.renderer.getImage(), 0, 0, null);

      // Clearing inside the lock keeps any region marked after the copy for the next update.
      clearDirty();
    }
    boolean mouseReactive = isSelectable(this.hoverNode);
    // The current group itself gets no hover highlight.
    if ((this.hoverNode != null) && (this.hoverNode != this.currentNode)) {
      Color lineColor = (Color)this.applet.properties.get(Statics.LINE_COLOR);

      boolean color = ((Boolean)this.applet.properties.get(Statics.HIGHLIGHT_ANCESTOR)).booleanValue();

      if (mouseReactive) {
        // For a selectable hover node, the ancestor highlight is skipped when its parent is the
        // current group.
        color = (color) && (this.hoverNode.parent != this.currentNode);
      }
      this.painter.render(this.hoverNode, (color) && (!this.hoverGroup), lineColor, bufferGraphics, this.highlightMode, 
        (mouseReactive) || (this.hoverGroup), this.currentNode);
    }

    int maxLevels = ((Integer)this.applet.properties.get(Statics.MAX_LEVELS)).intValue();
    RectGridIndex index;
    synchronized (this.lock) {
      // The group index is cleared and refilled as titles are drawn, and findGroupAt reads it
      // under the same lock.
      index = (RectGridIndex)this.applet.properties.get(Statics.GROUP_INDEX);
      if (index != null)
        index.clear();
      paintTree(bufferGraphics, this.currentNode, maxLevels, index);
    }

    MouseOverLayout layout = null;
    if (this.hoverNode != null) {
      if (this.hoverNode.isGroup())
        layout = (MouseOverLayout)this.applet.properties.get(Statics.GROUP_MOUSEOVER_LAYOUT);
      else {
        layout = (MouseOverLayout)this.applet.properties.get(Statics.MOUSEOVER_LAYOUT);
      }
    }

    // The menu is drawn before the tooltip, so the tooltip lies on top where they overlap;
    // subtracting moveOffset slides the menu contents during animation.
    if (this.menuOpen) {
      bufferImage = bufferGraphics.create();
      bufferImage.clipRect(this.menuRect.x, this.menuRect.y, this.menuRect.width, this.menuRect.height);
      this.menu.paint(bufferImage, this.applet.properties, this.menuRect.x, this.menuRect.y - this.moveOffset, this.menuRect.width);
      bufferImage.dispose();
    }

    if ((this.hoverPopup) && (layout != null)) {
      bufferImage = bufferGraphics.create();
      bufferImage.clipRect(this.tooltipRect.x, this.tooltipRect.y, this.tooltipRect.width, this.tooltipRect.height);
      layout.paint(bufferImage, this.applet, this.tooltipRect.x, this.tooltipRect.y);
      bufferImage.dispose();
    }

    bufferGraphics.dispose();

    // Offscreen mode copies only the dirty part of the buffer to the screen.
    if (!this.onScreen) {
      bufferImage = g.create();
      bufferImage.clipRect(dirty.x, dirty.y, dirty.width, dirty.height);
      bufferImage.drawImage(this.offscreenImage, 0, 0, null);
      bufferImage.dispose();
    }
    if (badClip)
      g.dispose();
  }

  /**
   * Places the popup beside the node, centered on it vertically, on the side facing the canvas
   * center, then keeps it one pixel inside the canvas. Example: canvas width 800, gap 5, popup
   * width 200: a node at x=100 with width 50 has its middle at 125, left of 400, so the popup goes
   * at 155; a node at x=700 gets 700-(200+5)=495.
   */
  public void placeHorizontal(DataNode node, Dimension size)
  {
    int nodeLeft = node.shape.x;
    int nodeMiddleY = node.shape.y + node.shape.height / 2;
    int nodeWidth = node.shape.width;
    int popupWidth = size.width;
    int popupHeight = size.height;

    int popupTop = nodeMiddleY - popupHeight / 2;

    int nodeMiddleX = nodeLeft + nodeWidth / 2;
    int halfScreen = this.size.width / 2;
    int popupLeft;
    if (nodeMiddleX < halfScreen) {
      int mouseOverGap = ((Integer)this.applet.properties.get(Statics.MOUSEOVER_GAP)).intValue();
      popupLeft = nodeLeft + nodeWidth + mouseOverGap;
    } else {
      int mouseOverGap = ((Integer)this.applet.properties.get(Statics.MOUSEOVER_GAP)).intValue();
      popupLeft = nodeLeft - (popupWidth + mouseOverGap);
    }

    if (popupLeft < 1) {
      popupLeft = 1;
    }
    else if (popupLeft + popupWidth > this.size.width - 1) {
      popupLeft = this.size.width - popupWidth - 1;
    }

    if (popupTop < 1) {
      popupTop = 1;
    }
    else if (popupTop + popupHeight > this.size.height - 1) {
      popupTop = this.size.height - popupHeight - 1;
    }

    setPopupBounds(popupLeft, popupTop, popupWidth, popupHeight);
  }

  /**
   * Places the menu above or below the popup and sets the shift the popup makes when the menu
   * opens, so the two stay centered on the popup's old middle. Example: popup y=400, height 100,
   * menu height 120, middle 450 in the lower half: the menu top is 440 and the delta is -60, so
   * the popup moves to 340..440 with the menu at 440..560.
   */
  public void placeVertical(DataNode node, Dimension size)
  {
    // In fixed mode the popup is first placed at a width of 200, and its height is then taken as
    // 0.
    if (this.mode == MODE_FIXED) {
      size.width = 200;
      placeHorizontal(node, size);
    }
    Rectangle popupRect = new Rectangle(this.tooltipRect);
    if (this.mode == MODE_FIXED)
      popupRect.height = 0;
    int popupLeft = popupRect.x;
    int popupTop = popupRect.y;
    int popupHeight = size.height;
    int menuWidth = size.width;
    int delta = 0;

    int nodeMiddleY = popupTop + popupRect.height / 2;

    int halfHeight = this.size.height / 2;
    int menuTop;
    if (nodeMiddleY > halfHeight) {
      menuTop = nodeMiddleY + (popupRect.height - popupHeight) / 2;
      delta = -popupHeight / 2;
    } else {
      menuTop = nodeMiddleY - (popupRect.height + popupHeight) / 2;
      delta = popupHeight / 2;
    }

    if (popupLeft < 1) {
      popupLeft = 1;
    }
    else if (popupLeft + menuWidth > this.size.width - 1) {
      popupLeft = this.size.width - menuWidth - 1;
    }

    // Clamping the menu moves the delta by the same amount, so the popup stays against the menu: a
    // menu top of -9 becomes 1 and the delta grows by 10.
    if (menuTop < 1) {
      delta -= (menuTop - 1);
      menuTop = 1;
    }
    else if (menuTop + popupHeight > this.size.height - 1) {
      delta -= menuTop + popupHeight - this.size.height + 1;
      menuTop = this.size.height - popupHeight - 1;
    }

    setMenuBounds(popupLeft, menuTop, menuWidth, popupHeight, delta, 0);
  }

  /**
   * Draws into the renderer's image, in the leaf's color, at the vertical middle of the leaf's
   * left edge; a null leaf draws nothing.
   */
  private void drawSelectionMarker(DataNode leaf)
  {
    if (leaf == null) {
      return;
    }
    Graphics g = this.renderer.getImage().getGraphics();
    g.setColor(leaf.color);
    for (int i = 0; i < 5; i++)
      g.drawLine(leaf.shape.x, leaf.shape.y + leaf.shape.height / 2, 
        leaf.shape.x, leaf.shape.y + leaf.shape.height / 2);
    g.dispose();
  }

  private void clearTracked()
  {
    // Both marks are removed from every listed node before the list is emptied.
    for (int i = 0; i < this.trackedCells.size(); i++) {
      DataNode node = (DataNode)this.trackedCells.elementAt(i);
      node.putData("_TRACK_IMG", null);
      node.putData("_TRACK_COL", null);
    }
    this.trackedCells.removeAllElements();
  }

  /**
   * Draws group titles recursively. When a labeled parent has an AutoGroupNode child, only the
   * children up to and including the first such child are visited; otherwise all of them are, from
   * last to first, and the parent's own title comes after its children's.
   */
  private void paintTree(Graphics g, GroupNode parent, int maxGroups, RectGridIndex index)
  {
    DataNode[] children = parent.children;

    // Only groups that are not auto groups, or the current group itself, are descended into, and
    // only when their first child is a group.
    if ((!parent.isAutoGroup()) || (parent == this.currentNode))
    {
      if ((children.length > 0) && (children[0].isGroup())) {
        int i;

        for (i = 0; i < children.length; i++) {
          if ((children[i] instanceof AutoGroupNode) && (parent.label != null))
          {
            i++;
            break;
          }

        }

        for (i--; i >= 0; i--) {
          paintTree(g, (GroupNode)children[i], maxGroups, index);
        }

      }

    }

    // A title is drawn only when the autoGroup field is set and the parent is not the current auto
    // group.
    if (((parent.isAutoGroup()) && (parent == this.currentNode)) || (!parent.autoGroup)) {
      return;
    }

    drawTitle(g, parent, index);
  }

  /**
   * Groups without a minColor get no title. Slot 0 of the shared GROUP_LABELS list is replaced by
   * this group's tracker, which carries the filled-in title text, before the labels are drawn.
   */
  private void drawTitle(Graphics g, GroupNode node, RectGridIndex index)
  {
    if ((node == null) || (node.minColor == null))
      return;
    FastVector labels = (FastVector)this.applet.properties.get(Statics.GROUP_LABELS);
    String title = Statics.fillData('{' + "TITLE" + '}', this.applet, node, "--");

    node.tracker.searchText = title;
    labels.setElementAt(node.tracker, 0);
    this.renderer.drawLabels(node, g, labels, new float[3], 
      node.minColor, node.priority != 0, node.priority == 0, false, index);
  }

  /**
   * Marks only the new area; callers that move the popup mark the old area first.
   */
  private synchronized void setPopupBounds(int x, int y, int width, int height)
  {
    this.tooltipRect.reshape(x, y, width, height);
    markDirty(this.tooltipRect);
  }

  /**
   * Stores the menu slide values together with its rectangle, so update paints with a matching
   * set.
   */
  private synchronized void setMenuBounds(int x, int y, int width, int height, int delta, int yOffset)
  {
    this.menuRect.reshape(x, y, width, height);
    this.moveDelta = delta;
    this.moveOffset = yOffset;
    markDirty(this.menuRect);
  }

  // slides the popup and grows or shrinks the menu over the configured time
  private void animateMenu(DataNode hoverNode, boolean growing)
  {
    Graphics g = getGraphics();
    long startTime = System.currentTimeMillis();
    long endTime = startTime;
    long FPS = ((Integer)this.applet.properties.get(Statics.ANIMATION_FPS)).intValue();
    // Frame length in ms: an FPS of 25 gives 40; an FPS of 0 throws ArithmeticException.
    long waitTime = 1000L / FPS;
    if (growing)
      endTime += ((Integer)this.applet.properties.get(Statics.MENU_OPEN_TIME)).intValue();
    else {
      endTime += ((Integer)this.applet.properties.get(Statics.MENU_CLOSE_TIME)).intValue();
    }
    long totalTime = endTime - startTime;
    int popupShift = this.moveDelta;
    // Closing reverses the popup shift, so it returns to where it started.
    if (!growing) {
      popupShift = -popupShift;
    }

    Rectangle popup = new Rectangle(this.tooltipRect);
    Rectangle menu = new Rectangle(this.menuRect);
    int newPopupTop = popup.y + popupShift;
    boolean nodeInUpperHalf = hoverNode.shape.y + hoverNode.shape.height / 2 < size().height / 2;

    int newMenuTop;
    int newMenuHeight;
    int menuOffset;

    // Opening starts the menu at height 0 at the edge next to the popup and the node. In the
    // lower-half case, menuOffset starts at the full height and shrinks as the menu grows.
    if (growing) {
      newMenuTop = menu.y;
      newMenuHeight = menu.height;
      menu.height = 0;
      if (nodeInUpperHalf) {
        menu.y = Math.max(hoverNode.shape.y, popup.y);
        menuOffset = 0;
      } else {
        menu.y = Math.min(popup.y + popup.height, hoverNode.shape.y + hoverNode.shape.height);
        menuOffset = newMenuHeight;
      }
    }
    else {
      // Closing shrinks the menu to height 0 at the edge next to where the popup ends up.
      newMenuHeight = 0;
      menuOffset = 0;
      if (nodeInUpperHalf)
        newMenuTop = Math.max(hoverNode.shape.y, newPopupTop);
      else {
        newMenuTop = Math.min(newPopupTop + popup.height, hoverNode.shape.y + hoverNode.shape.height);
      }
    }

    setMenuBounds(menu.x, menu.y, menu.width, menu.height, this.moveDelta, menuOffset);
    this.menuOpen = true;

    int oldPopupTop = popup.y;
    int oldMenuTop = menu.y;
    int oldMenuHeight = menu.height;
    int delta1 = newPopupTop - popup.y;
    int delta2 = newMenuTop - menu.y;
    int delta3 = newMenuHeight - menu.height;
    long lastTime = System.currentTimeMillis();

    // Loops until the height passes its target in the direction of change; when start and target
    // heights are equal, no frame runs.
    while (((delta3 > 0) && (menu.height <= newMenuHeight)) || 
      ((delta3 < 0) && (menu.height >= newMenuHeight))) {
      markDirty(this.tooltipRect);
      markDirty(this.menuRect);
      setPopupBounds(popup.x, popup.y, popup.width, popup.height);
      setMenuBounds(menu.x, menu.y, menu.width, menu.height, this.moveDelta, menuOffset);

      update(g);
      long now = System.currentTimeMillis();

      // Share of time used: 100 ms into a 200 ms open gives 0.5, so the height goes from 0 to 60
      // when the target is 120.
      double percentComplete = 1.0F - (float)(endTime - now) / (float)totalTime;

      // Each move is the displacement due at this share minus the displacement already made, so
      // truncation does not build up; a late frame can give a share above 1, which pushes the
      // height past the target and ends the loop.
      int movePopup = (int)(delta1 * percentComplete - (popup.y - oldPopupTop));
      int moveMenu = (int)(delta2 * percentComplete - (menu.y - oldMenuTop));
      int growMenu = (int)(delta3 * percentComplete - (menu.height - oldMenuHeight));

      popup.y += movePopup;
      menu.y += moveMenu;
      menu.height += growMenu;
      if ((!nodeInUpperHalf) && (growing)) {
        menuOffset = Math.abs(newMenuHeight - menu.height);
      }
      else if ((!nodeInUpperHalf) && (!growing)) {
        menuOffset = Math.abs(oldMenuHeight - menu.height);
      }

      long iterationTime = now - lastTime;
      if (iterationTime < waitTime) {
        try {
          Thread.currentThread().sleep(waitTime - iterationTime);
        }
        catch (InterruptedException ie) {
        }
      }
      lastTime = now;
    }

    popup.y = newPopupTop;
    menu.y = newMenuTop;
    menu.height = newMenuHeight;
    menuOffset = 0;
    markDirty(this.tooltipRect);
    markDirty(this.menuRect);
    setPopupBounds(popup.x, popup.y, popup.width, popup.height);
    setMenuBounds(menu.x, menu.y, menu.width, menu.height, this.moveDelta, menuOffset);
    // Closing in the click or fixed mode also hides the popup.
    if ((!growing) && (this.mode != MODE_DEFAULT))
    {
      this.hoverPopup = false;
    }
    update(g);
    g.dispose();
  }

  /**
   * Returns the renderer's verdict on whether the layout fit; showGroup shows an overflow notice
   * on false.
   */
  private boolean fitNode(GroupNode root, Rectangle shape, boolean oldRoot)
  {
    int maxDepth = ((Integer)this.applet.properties.get(Statics.MAX_DEPTH)).intValue();
    int horizontalDepth = ((Integer)this.applet.properties.get(Statics.MAX_LEVELS)).intValue();
    int maxLeaves = ((Integer)this.applet.properties.get(Statics.MAX_LEAVES)).intValue();
    return this.renderer.layoutRoot(root, maxDepth, horizontalDepth, maxLeaves, shape, oldRoot);
  }

  /**
   * Makes the group current, refreshes the generator's tree, lays the group out into shape and
   * paints it, keeps the selection and the hover popup or menu in place, and shows an overflow
   * notice when the layout did not fit. A null group returns after only the buffer Graphics has
   * been set.
   */
  private void showGroup(GroupNode group, Rectangle shape) throws Exception
  {
    if (this.bufferGraphics == null) {
      // The menu's size computation in showMenu uses this Graphics, so one is fetched from the
      // canvas when none is held.
      this.bufferGraphics = getGraphics();
    }
    if (group == null) {
      return;
    }
    this.currentNode = group;
    this.layout.refreshTree(this.applet, this.rootNode, group);
    boolean fit = fitNode(this.currentNode, shape, this.rootNode != this.currentNode);

    int colorIndex = this.applet.getValueIndex((String)this.applet.properties.get(Statics.COLOR_VALUE));
    if (colorIndex == -1)
      System.err.println("WARNING: invalid color value: " + this.applet.properties.get(Statics.COLOR_VALUE));
    NodeColorInterface getColor = (NodeColorInterface)this.applet.properties.get(
      "`$^@" + this
      .applet.properties.get(Statics.COLOR_FUNCTION));
    NodeColorInterface getColor2 = (NodeColorInterface)this.applet.properties.get(
      "`$^@" + this
      .applet.properties.get(Statics.SECONDARY_COLOR_FUNCTION));
    if (getColor2 == null) {
      getColor2 = getColor;
    }
    int maxDepth = ((Integer)this.applet.properties.get(Statics.MAX_DEPTH)).intValue();
    synchronized (this.lock) {
      DataNode leaf = this.renderer.paint(this.currentNode, colorIndex, maxDepth, getColor, getColor2, true);
      boolean drawSelected = ((Boolean)this.applet.properties.get(Statics.DRAW_SELECTED)).booleanValue();
      if ((this.selectedNode != null) && (drawSelected) && (isSelectable(this.selectedNode))) {
        this.renderer.drawLeaf(this.selectedNode);
      }
      drawSelectionMarker(leaf);
      // The hover state survives only when the node is still selectable under the new group; the
      // popup is placed again, the menu rebuilt if open, and the popup shifted by moveDelta to sit
      // beside the open menu.
      if (this.hoverNode != null) {
        if (isSelectable(this.hoverNode)) {
          Dimension size = new Dimension(this.tooltipRect.width, this.tooltipRect.height);
          placeHorizontal(this.hoverNode, size);
          if (this.menuOpen) {
            showMenu(this.hoverNode);
          }
          setPopupBounds(this.tooltipRect.x, this.tooltipRect.y + (this.menuOpen ? this.moveDelta : 0), this.tooltipRect.width, this.tooltipRect.height);
        }
        else {
          this.hoverNode = null;
          this.hoverPopup = false;
          this.menuOpen = false;
        }
      }

      this.dirtyRect = bounds();

      this.ready = true;
    }
    // The notices alternate: the first failure offers Autocorrect when no AUTOCORRECT property is
    // set and the generator kept at least 10 children, and the next failure says the attempt
    // failed and resets the flag.
    if (!fit) {
      String message = null;
      String press1 = null;
      String press2 = null;
      String press3 = null;
      if (this.overflowWarned) {
        this.overflowWarned = false;
        message = "Honeycomb Autocorrect attempt was unsuccessful.\nIf this Honeycomb View has filter options, you may be able to\nmanually correct this problem by changing the filters selected.";
        press1 = "Ignore";
      } else {
        this.overflowWarned = true;
        if ((this.applet.properties.get(Statics.AUTOCORRECT) == null) && 
          (this.layout.keptChildCount >= 10)) {
          message = "There is too much data for this Honeycomb View to be displayed correctly.\nSelect Autocorrect to have Honeycomb attempt to correct the problem by combining groups.\nSelect Ignore to manually correct the problem by changing the filters selected.";
          press2 = "Autocorrect";
          press3 = "Ignore";
        } else {
          message = "There is too much data for this Honeycomb View to be displayed correctly.\nIf this Honeycomb View has filter options, you may be able to\nmanually correct this problem by changing the filters selected.";
          press1 = "Ignore";
        }
      }
      this.applet.PopupNotice(message, press1, press2, press3);
    }
  }

  /**
   * Resets the notice cycle, so the next failure counts as a first one again.
   */
  public void clearWarning() {
    this.overflowWarned = false;
    repaint();
  }

  /**
   * Builds the menu for a node: labels by node kind, TRACK and UNTRACK labels set to match its
   * tracking, size computed at the popup's width, placement through placeVertical, then items
   * whose command does not apply disabled. Returns false when no labels are configured, so the
   * caller does not open it.
   */
  private boolean showMenu(DataNode leaf) {
    String[] itemNames = null;
    if (leaf.isGroup())
      itemNames = (String[])this.applet.properties.get(Statics.GROUP_MENU_LABELS);
    else {
      itemNames = (String[])this.applet.properties.get(Statics.MENU_LABELS);
    }
    if (itemNames == null)
      return false;
    toggleTrackLabels(itemNames, leaf);
    this.menu.setItems(itemNames);
    int menuWidth = this.tooltipRect.width;

    Dimension size = this.menu.computeSize(this.bufferGraphics, this.applet.properties, menuWidth, leaf, this.applet);
    placeVertical(leaf, size);

    // Commands come from the same sources doMenuAction uses, so item indexes line up.
    String[] itemCommands = null;
    if (leaf.isGroup())
      itemCommands = (String[])this.applet.properties.get(Statics.GROUP_MENU_COMMANDS);
    else if (leaf.valueNames != null)
      itemCommands = leaf.valueNames;
    else {
      itemCommands = (String[])this.applet.properties.get(Statics.MENU_COMMANDS);
    }
    disableMenuItems(this.menu, itemCommands, leaf);
    return true;
  }

  /**
   * Before the new node is remembered, the previous one is recolored with the second track color
   * for its kind, when that color is set.
   */
  private void trackNode(DataNode leaf)
  {
    if (this.lastTracked != null) {
      Color mouseOverColor = null;
      if (this.lastTracked.isGroup())
        mouseOverColor = ((Color[])this.applet.properties.get(Statics.GROUP_TRACK_COLORS))[1];
      else {
        mouseOverColor = ((Color[])this.applet.properties.get(Statics.CELL_TRACK_COLORS))[1];
      }
      if (mouseOverColor != null) {
        this.lastTracked.putData("_TRACK_COL", mouseOverColor);
      }
    }
    this.lastTracked = leaf;
  }

  /**
   * Runs a menu item, or the configured click action when whichItem is -1 for a leaf. Afterwards
   * an update message is sent, and the menu is hidden unless the action zoomed and
   * CLOSE_MENU_AFTER_ACTION is false.
   */
  private void doMenuAction(DataNode leaf, int whichItem) throws Exception {
    String action = null;
    boolean recolor = false;
    boolean zoomed = false;
    if (leaf.isGroup()) {
      String[] itemCommands = (String[])this.applet.properties.get(Statics.GROUP_MENU_COMMANDS);
      if (itemCommands == null)
        return;
      action = itemCommands[whichItem];
    } else if (whichItem == -1) {
      // A blank click action, or one matching the conditions that disable zoom items in
      // disableMenuItems, becomes null and does nothing.
      action = (String)this.applet.properties.get(Statics.CLICK_ACTION);
      if ((action != null) && (action.trim().length() == 0))
        action = null;
      else if ((action.equals("ZOOMOUT")) && (this.currentNode == this.rootNode))
        action = null;
      else if ((action.equals("ZOOMIN")) && (this.currentNode.children != null) && 
        ((leaf == this.currentNode) || (!this.currentNode.children[0].isGroup()) || (isSingleChainBelow())) && 
        (canZoomIn()))
        action = null;
      else if ((action.equals("ZOOMTO")) && (this.currentNode.children != null) && 
        ((leaf == this.currentNode) || (!this.currentNode.children[0].isGroup()) || (isSingleChainBelow())) && 
        (canZoomIn()))
        action = null;
    }
    else if (leaf.valueNames != null) {
      action = leaf.valueNames[whichItem];
    } else {
      String[] itemCommands = (String[])this.applet.properties.get(Statics.MENU_COMMANDS);
      if (itemCommands == null)
        return;
      action = itemCommands[whichItem];
    }

    if (this.verbose) {
      System.out.println("menu action: " + action);
    }
    // Groups and cells use their own image and first color; with both null, nothing is tracked or
    // recolored.
    if (("TRACK".equals(action)) || ("UNTRACK".equals(action))) {
      Image trackImg = null;
      Color trackColor = null;
      if (leaf.isGroup()) {
        trackImg = (Image)this.applet.properties.get(Statics.GROUP_TRACK_IMAGE);
        trackColor = ((Color[])this.applet.properties.get(Statics.GROUP_TRACK_COLORS))[0];
      } else {
        trackImg = (Image)this.applet.properties.get(Statics.CELL_TRACK_IMAGE);
        trackColor = ((Color[])this.applet.properties.get(Statics.CELL_TRACK_COLORS))[0];
      }

      synchronized (this.trackedCells) {
        if ((trackImg != null) || (trackColor != null)) {
          recolor = true;
          // Only color tracking moves lastTracked.
          if (trackColor != null)
            trackNode(leaf);
          if (leaf.isGroup())
            trackGroup((GroupNode)leaf, trackImg, trackColor, "TRACK".equals(action));
          else {
            trackCell(leaf, trackImg, trackColor, "TRACK".equals(action));
          }
        }

      }

    }
    else if (("ZOOMTO".equals(action)) && (leaf.parent != null)) {
      if (leaf.isGroup())
        this.targetNode = ((GroupNode)leaf);
      else {
        this.targetNode = leaf.parent;
      }
      this.zoomStack.push(this.currentNode);
      showGroup(this.targetNode, computeZoomRect(this.targetNode.shape, this.targetNode.count));
      zoomed = true;
    }
    else if (("ZOOMIN".equals(action)) && (leaf.parent != null)) {
      GroupNode parent = leaf.isGroup() ? (GroupNode)leaf : leaf.parent;
      // walk up to the group directly below the current view
      while ((parent.layout != this.currentNode) && (
        (parent.parent != this.currentNode) || (parent.layout != null)))
        parent = parent.layout != null ? parent.layout : parent.parent;
      this.targetNode = parent;
      this.zoomStack.push(this.currentNode);
      showGroup(this.targetNode, computeZoomRect(this.targetNode.shape, this.targetNode.count));
      recolor = false;
      zoomed = true;
    }
    else if (("ZOOMOUT".equals(action)) && (this.currentNode.parent != null)) {
      this.targetNode = findZoomTarget(leaf, this.layout.findGroup((GroupNode)this.zoomStack.pop()));
      showGroup(this.targetNode, computeZoomRect(this.targetNode.shape, 0));
      recolor = false;
      zoomed = true;
    }
    else if ("UNTRACKALL".equals(action)) {
      untrackAll();
    } else if ("UNTRACKVISIBLE".equals(action)) {
      untrackVisible();
    } else if (("CLOSE".equals(action)) || (action == null)) {
    }
    else {
      String actionStr = Statics.fillData(action, this.applet, leaf);
      try {
        showDocument(Statics.expandActiveMenuAction(actionStr, this.applet, leaf, this.currentNode));
      } catch (Exception e) {
        if ((e.getMessage() != null) && (e.getMessage().length() != 0)) {
          System.err.println("ERROR: ActiveMenuAction: " + e);
        }
      }
    }
    if (recolor) {
      updateColors();
    }
    // The message carries the current group's leaf count and the total leaf count.
    HCUpdateMessage layoutChanged = new HCUpdateMessage(this.applet, this.currentNode.leafCount, this.layout.leaves.length);
    this.applet.sendPOmessage(layoutChanged);
    if ((!zoomed) || (((Boolean)this.applet.properties.get(Statics.CLOSE_MENU_AFTER_ACTION)).booleanValue()))
      hideMenu();
    repaint();
  }

  public void untrackAll()
  {
    untrackCells(true);
  }

  public void untrackVisible() {
    untrackCells(false);
  }

  /**
   * With all set, every leaf the applet holds is untracked; otherwise only the generator's sorted
   * leaves that are selectable in the current view. resume runs at the end to repaint the colors
   * and set ready.
   */
  private void untrackCells(boolean all)
  {
    int untracked = 0;
    Object[] nodes;
    if (all) {
      nodes = this.applet.getLeafArray();
    }
    else {
      FastVector sorted = this.layout.sortedLeaves;
      nodes = new Object[sorted.size()];
      sorted.copyInto(nodes);
    }

    for (int i = 0; i < nodes.length; i++) {
      DataNode leaf = (DataNode)nodes[i];
      if ((!all) && (!isSelectable(leaf)))
        continue;
      if (!leaf.isTracked()) {
        continue;
      }
      leaf.putData("_TRACK_IMG", null);
      leaf.putData("_TRACK_COL", null);
      synchronized (this.trackedCells) {
        trackCell(leaf, null, null, false);
        untracked++;
      }
    }
    if (this.verbose) {
      System.out.println("GUI.java:  Removing tracking on " + untracked + " cells.");
    }
    resume();
  }

  /**
   * Applies the same track or untrack to every leaf below the group.
   */
  private void trackGroup(GroupNode group, Image pattern, Color color, boolean track)
  {
    for (int i = 0; i < group.children.length; i++)
      if (group.children[i].isGroup())
        trackGroup((GroupNode)group.children[i], pattern, color, track);
      else
        trackCell(group.children[i], pattern, color, track);
  }

  /**
   * Untracking removes the leaf from the list and clears both marks, whatever was set.
   */
  private void trackCell(DataNode leaf, Image pattern, Color color, boolean track)
  {
    if (track) {
      // A pattern takes precedence over a color. With neither, the cell is not recorded as
      // tracked; a cell already recorded is not recorded again.
      if (pattern != null) {
        leaf.putData("_TRACK_IMG", pattern);
        if (this.trackedCells.indexOf(leaf) == -1) this.trackedCells.addElement(leaf);
      } else if (color != null) {
        leaf.putData("_TRACK_COL", color);
        if (this.trackedCells.indexOf(leaf) == -1) this.trackedCells.addElement(leaf);
      }
    } else {
      this.trackedCells.removeElement(leaf);
      leaf.putData("_TRACK_IMG", null);
      leaf.putData("_TRACK_COL", null);
    }
  }

  /**
   * Returns the nearest ancestor of the node, or the node itself when it is a group, that equals
   * previous; the root when previous is null or nothing matches.
   */
  private GroupNode findZoomTarget(DataNode leaf, GroupNode previous) {
    if (previous == null) {
      return this.rootNode;
    }
    GroupNode parent = null;
    if (leaf.isGroup())
      parent = (GroupNode)leaf;
    else {
      parent = leaf.parent;
    }
    while (parent != null) {
      if (previous.equals(parent))
      {
        return parent;
      }
      parent = parent.layout != null ? parent.layout : parent.parent;
    }
    return this.rootNode;
  }

  // a document of the form "window`url" opens in the named window
  private void showDocument(String document) {
    String windowName = "_self";

    FastStringTokenizer tokenizer = new FastStringTokenizer(document, "`");
    if (tokenizer.countTokens() == 2) {
      windowName = tokenizer.nextToken();
      document = tokenizer.nextToken();
    }
    document.toLowerCase();
    AppletContext browser = this.applet.getAppletContext();

    URL realDoc = this.applet.getURLString(document);
    if (realDoc != null) {
      browser.showDocument(realDoc, windowName);
    }
  }

  /**
   * Returns a rectangle centered in the canvas with the item's aspect ratio, after borders are
   * taken off its height, filling the canvas along one axis. Example: canvas 800x600, item 200x300
   * with no borders: aspect 0.667 is below 1.333, so the width is 400 and the result is
   * (200,0,400,600).
   */
  private Rectangle computeZoomRect(Rectangle itemRect, int borders) {
    boolean fixAspect = ((Boolean)this.applet.properties.get(Statics.FIX_ASPECT)).booleanValue();
    // Without a fixed aspect, or for a zero-sized item, the whole canvas is used.
    if (!fixAspect) {
      return bounds();
    }
    int w = itemRect.width;
    int h = itemRect.height - borders;
    if (w + h == 0)
      return bounds();
    double objectAspect = (double)w / h;
    double screenAspect = (double)this.size.width / this.size.height;

    Rectangle zoomRect = null;
    if (objectAspect > screenAspect)
    {
      int zoomHeight = (int)(this.size.width / objectAspect);
      int yCtrl = this.size.height / 2;
      int yMin = yCtrl - zoomHeight / 2;
      zoomRect = new Rectangle(0, yMin, this.size.width, zoomHeight);
    }
    else {
      int zoomWidth = (int)(this.size.height * objectAspect);
      int xCtrl = this.size.width / 2;
      int xMin = xCtrl - zoomWidth / 2;
      zoomRect = new Rectangle(xMin, 0, zoomWidth, this.size.height);
    }

    return zoomRect;
  }

  /**
   * Fixed mode opens the menu at once; the other modes animate it.
   */
  private void popMenu(DataNode hoverNode) {
    markDirty(hoverNode.shape);
    if (this.mode != MODE_FIXED) {
      animateMenu(hoverNode, true);
    }
    else {
      this.menuOpen = true;
      repaint();
    }
  }

  /**
   * Resets the pressed highlight, animates the menu closed outside fixed mode, and hides the popup
   * outside the default mode.
   */
  private void hideMenu() {
    this.highlightMode = 1;
    if (this.hoverNode != null) {
      markDirty(this.hoverNode.shape);
      if (this.mode != MODE_FIXED) {
        animateMenu(this.hoverNode, false);
      }
    }
    this.menuOpen = false;
    this.suppressUp = false;
    if (this.mode != MODE_DEFAULT) {
      this.hoverPopup = false;
      if (this.mode == MODE_FIXED) {
        markDirty(this.menuRect);
        repaint();
      }
    }
  }

  /**
   * A node is selectable when its offset from the current group is 0, or positive for a leaf;
   * groups with a nonzero offset and any node with a negative offset are not, and null is not.
   */
  private boolean isSelectable(DataNode node)
  {
    if (node == null) {
      return false;
    }
    int maxDepth = ((Integer)this.applet.properties.get(Statics.MAX_DEPTH)).intValue();

    int valid = TreeMapGenerator.getNodeOffset(node, this.currentNode, maxDepth);
    if ((valid != 0) && ((node.isGroup()) || (valid <= 0))) {
      return false;
    }
    return true;
  }

  /**
   * True when the node's offset from the current group is zero or positive.
   */
  private boolean isInRange(DataNode node)
  {
    int maxDepth = ((Integer)this.applet.properties.get(Statics.MAX_DEPTH)).intValue();
    if (TreeMapGenerator.getNodeOffset(node, this.currentNode, maxDepth) < 0) {
      return false;
    }
    return true;
  }

  /**
   * The first region is copied in; later ones grow the union through Rectangle.add until
   * clearDirty runs.
   */
  private void markDirty(Rectangle rect)
  {
    synchronized (this.lock) {
      if (this.dirtyRect.width + this.dirtyRect.height == 0) {
        this.dirtyRect.x = rect.x;
        this.dirtyRect.y = rect.y;
        this.dirtyRect.width = rect.width;
        this.dirtyRect.height = rect.height;
      } else {
        this.dirtyRect.add(rect);
      }
    }
  }

  private void clearDirty()
  {
    synchronized (this.lock) {
      this.dirtyRect.x = 0;
      this.dirtyRect.y = 0;
      this.dirtyRect.width = 0;
      this.dirtyRect.height = 0;
    }
  }

  private Rectangle getDirty()
  {
    // Returns a copy, so the caller can use it after the lock is released.
    Rectangle dirty;
    synchronized (this.lock) {
      dirty = new Rectangle(this.dirtyRect);
    }
    return dirty;
  }

  /**
   * Disables items whose filled-in command is null or blank, ZOOMOUT at the root, and ZOOMIN or
   * ZOOMTO under the same conditions that cancel a click action in doMenuAction.
   */
  private void disableMenuItems(WelveTro menu, String[] commands, DataNode node)
  {
    if (commands == null) {
      return;
    }
    for (int j = 0; j < commands.length; j++) {
      String tmp = Statics.fillData(commands[j], this.applet, node);
      if ((tmp != null) && (tmp.trim().length() == 0))
        tmp = null;
      if (tmp == null) {
        menu.disableItem(j);
      }
      else if ((tmp.equals("ZOOMOUT")) && (this.currentNode == this.rootNode))
        menu.disableItem(j);
      else if ((tmp.equals("ZOOMIN")) && (this.currentNode.children != null) && 
        ((node == this.currentNode) || (!this.currentNode.children[0].isGroup()) || (isSingleChainBelow())) && 
        (canZoomIn())) {
        menu.disableItem(j);
      } else if ((tmp.equals("ZOOMTO")) && (this.currentNode.children != null) && 
        ((node == this.currentNode) || (!this.currentNode.children[0].isGroup()) || (isSingleChainBelow())) && 
        (canZoomIn())) {
        menu.disableItem(j);
      }
    }
  }

  /**
   * Follows first children down while they are groups and returns false at any level with more
   * than one child; each group visited needs at least one child.
   */
  private boolean isSingleChainBelow() {
    GroupNode child = this.currentNode;
    while ((child.children[0] instanceof GroupNode)) {
      if (child.children.length > 1)
        return false;
      child = (GroupNode)child.children[0];
    }
    return true;
  }

  /**
   * Counts down group levels from MAX_DEPTH, or from a group's parentIndex when it is not -1,
   * while descending through first children. Example: MAX_DEPTH 3, no parentIndex set, two group
   * levels below: 3 drops to 2, then 1, then 0, giving false; a current group of leaves stops at
   * 2, giving true.
   */
  private boolean canZoomIn()
  {
    int groupsLeft = ((Integer)this.applet.properties.get(Statics.MAX_DEPTH)).intValue();
    GroupNode child = this.currentNode;
    if (child.parentIndex != -1)
      groupsLeft = child.parentIndex;
    groupsLeft--;
    while ((groupsLeft > 0) && 
      ((child.children[0] instanceof GroupNode))) {
      child = (GroupNode)child.children[0];
      if (child.parentIndex != -1)
        groupsLeft = child.parentIndex;
      groupsLeft--;
    }

    if (groupsLeft <= 0) {
      return false;
    }
    return true;
  }

  /**
   * Rewrites the TRACK and UNTRACK entries in the command array in place, whether it comes from
   * properties or from node.valueNames, and swaps the label prefix to match. Example: with labels
   * "Track" and "Untrack", a tracked node turns "Track cell" into "Untrack cell" and "Details"
   * into "Untrack Details".
   */
  private void toggleTrackLabels(String[] menuLabels, DataNode node)
  {
    String track = (String)this.applet.properties.get(Statics.TRACK_LABEL);

    String untrack = (String)this.applet.properties.get(Statics.UNTRACK_LABEL);

    String[] itemCommands = null;
    if (node.isGroup()) {
      itemCommands = (String[])this.applet.properties.get(Statics.GROUP_MENU_COMMANDS);
    } else {
      itemCommands = node.valueNames;
      if (itemCommands == null) {
        itemCommands = (String[])this.applet.properties.get(Statics.MENU_COMMANDS);
      }

    }

    if (itemCommands == null) {
      return;
    }
    boolean isTracked;
    if (node.isGroup()) {
      isTracked = allTracked((GroupNode)node);
    }
    else {
      isTracked = (node.getData("_TRACK_IMG") != null) || 
        (node.getData("_TRACK_COL") != null);
    }

    for (int i = 0; i < itemCommands.length; i++)
      if ((itemCommands[i] != null) && ((itemCommands[i].equals("TRACK")) || 
        (itemCommands[i].equals("UNTRACK"))))
      {
        if (isTracked) {
          itemCommands[i] = "UNTRACK";
          // The break ends the whole loop at the first label that already has the right prefix.
          if (menuLabels[i].startsWith(untrack)) {
            break;
          }
          if (menuLabels[i].startsWith(track))
            menuLabels[i] = (untrack + menuLabels[i].substring(track.length()));
          else
            menuLabels[i] = (untrack + " " + menuLabels[i]);
        } else {
          itemCommands[i] = "TRACK";
          if (menuLabels[i].startsWith(track)) {
            break;
          }
          if (menuLabels[i].startsWith(untrack))
            menuLabels[i] = (track + menuLabels[i].substring(untrack.length()));
          else
            menuLabels[i] = (track + " " + menuLabels[i]);
        }
      }
  }

  /**
   * True when every leaf below the group has a mark; an empty group counts as tracked.
   */
  private boolean allTracked(GroupNode parent)
  {
    for (int i = 0; i < parent.children.length; i++) {
      if (parent.children[i].isGroup()) {
        if (!allTracked((GroupNode)parent.children[i]))
          return false;
      }
      else if ((parent.children[i].getData("_TRACK_IMG") == null) && (parent.children[i].getData("_TRACK_COL") == null))
        return false;
    }
    return true;
  }

  /**
   * Climbs through layout links or parents to the node whose parent is the current group; a node
   * whose parent is the current group or null is returned as is.
   */
  private DataNode visibleAncestor(DataNode node) {
    DataNode parent = node.parent;
    if ((node.isGroup()) && (((GroupNode)node).layout != null)) {
      parent = ((GroupNode)node).layout;
    }
    if ((parent != this.currentNode) && (parent != null)) {
      return visibleAncestor(parent);
    }
    return node;
  }

  private void sendHoverMessage(DataNode hoverNode) {
    if (hoverNode != null) {
      HCBulkUpdateMessage mouseOverChanged = new HCBulkUpdateMessage(this.applet, this.currentNode.leafCount, 
        this.layout.leaves.length);
      this.applet.sendPOmessage(mouseOverChanged);
    }
  }

  /**
   * Returns the group under the point from the index that update builds, only when
   * GROUPS_SELECTABLE is true; groups without children, or whose parent is an auto group other
   * than the current one, are dropped.
   */
  private GroupNode findGroupAt(int x, int y)
  {
    GroupNode findGroupNode = null;
    synchronized (this.lock) {
      Boolean isUserDefined = (Boolean)this.applet.properties.get(Statics.GROUPS_SELECTABLE);

      if (isUserDefined.booleanValue()) {
        RectGridIndex index = (RectGridIndex)this.applet.properties.get(Statics.GROUP_INDEX);

        if (index != null) {
          findGroupNode = (GroupNode)index.findObject(x, y);
          if ((findGroupNode != null) && ((findGroupNode.children.length == 0) || ((findGroupNode.parent.isAutoGroup()) && (findGroupNode.parent != this.currentNode))))
          {
            findGroupNode = null;
          }
        }
      }
    }return findGroupNode;
  }

  /**
   * When the layout returns no size, the popup state stays as it was.
   */
  private void showHoverMenu(DataNode node, boolean isGroup, MouseOverLayout layout) {
    int moverWidth = ((Integer)this.applet.properties.get(Statics.MOVER_WIDTH)).intValue();
    int showValueIndex = 0;

    Dimension size = layout.layoutFor(this.bufferGraphics, this.applet, moverWidth, showValueIndex, node);
    if (size == null) return;
    this.hoverGroup = isGroup;
    placeHorizontal(node, size);
    this.highlightMode = 1;
    this.hoverPopup = true;
  }

  public boolean mouseEnter(Event evt, int x, int y)
  {
    // Entering is handled as a move to the entry point.
    return mouseMove(evt, x, y);
  }

  /**
   * With the menu open, leaving the canvas keeps the hover state; otherwise the popup and
   * highlight are cleared.
   */
  public boolean mouseExit(Event evt, int x, int y)
  {
    if (!this.applet.running()) {
      return true;
    }
    if (!this.menuOpen) {
      if (this.hoverPopup) {
        markDirty(this.tooltipRect);
      }
      if (this.hoverNode != null) {
        markDirty(visibleAncestor(this.hoverNode).shape);
      }
      this.hoverPopup = false;
      this.hoverNode = null;
      repaint();
      sendHoverMessage(this.hoverNode);
    }
    return true;
  }

  /**
   * With the menu open, only the menu highlight follows the pointer. Otherwise a group from the
   * index takes priority over the hit tester's node; the old and new highlight areas are marked,
   * widened to the whole visible ancestor when ancestor highlighting is on and the pointer moves
   * to another parent.
   */
  public boolean mouseMove(Event evt, int x, int y)
  {
    if (!this.applet.running()) {
      return true;
    }
    boolean lastAncestorEnabled = ((Boolean)this.applet.properties.get(Statics.HIGHLIGHT_ANCESTOR)).booleanValue();
    if (this.menuOpen) {
      if (this.menu.updateHighlight(x, y)) {
        markDirty(this.menuRect);
        repaint();
      }
    }
    else {
      GroupNode parent = findGroupAt(x, y);

      if (parent != null) {
        synchronized (this.lock) {
          if (this.hoverPopup) {
            markDirty(this.tooltipRect);
            if ((parent != this.hoverNode.parent) && (lastAncestorEnabled)) {
              markDirty(visibleAncestor(this.hoverNode).shape);
            }
            else {
              markDirty(this.hoverNode.shape);
            }
          }
          else if ((this.hoverNode != null) && (this.hoverNode != this.currentNode)) {
            markDirty(visibleAncestor(this.hoverNode).shape);
          }
          if (this.mode == MODE_DEFAULT) {
            MouseOverLayout selectableLayout = (MouseOverLayout)this.applet.properties.get(Statics.GROUP_MOUSEOVER_LAYOUT);

            if (selectableLayout == null) {
              System.err.println("ERROR: tm.group.mo.layout param missing");
              return true;
            }
            showHoverMenu(parent, true, selectableLayout);
          }
          this.hoverNode = parent;
        }
        if (this.mode != MODE_DEFAULT)
          this.hoverPopup = false;
        repaint();
        sendHoverMessage(this.hoverNode);
        return true;
      }
      this.hoverGroup = false;

      int maxDepth = ((Integer)this.applet.properties.get(Statics.MAX_DEPTH)).intValue();
      DataNode node = this.hitTester.createNode(x, y, this.hoverNode, this.currentNode, maxDepth);

      // The same node, unless forced, changes nothing; no node or the current group counts as
      // leaving.
      if ((node == null) || (node == this.currentNode) || ((node == this.hoverNode) && (!this.forceMove)))
      {
        if ((node == null) || (node == this.currentNode))
          return mouseExit(evt, x, y);
      } else {
        synchronized (this.lock) {
          if (isSelectable(node)) {
            if (this.hoverPopup) {
              markDirty(this.tooltipRect);
              if ((node.parent != this.hoverNode.parent) && (lastAncestorEnabled))
                markDirty(visibleAncestor(this.hoverNode).shape);
              else {
                markDirty(this.hoverNode.shape);
              }
            }
            else if ((node.parent != this.hoverNode) && (this.hoverNode != null) && (this.hoverNode != this.currentNode))
            {
              markDirty(visibleAncestor(this.hoverNode).shape);
            }

            if (((this.hoverNode == null) || ((node.parent != this.hoverNode.parent) && (node.parent != this.hoverNode))) && (lastAncestorEnabled))
              markDirty(visibleAncestor(node).shape);
            else {
              markDirty(node.shape);
            }
            if (this.mode == MODE_DEFAULT) {
              MouseOverLayout selectableLayout = null;
              if (node.isGroup())
                selectableLayout = (MouseOverLayout)this.applet.properties.get(Statics.GROUP_MOUSEOVER_LAYOUT);
              else
                selectableLayout = (MouseOverLayout)this.applet.properties.get(Statics.MOUSEOVER_LAYOUT);
              if (selectableLayout == null) {
                System.err.println("ERROR: tm.group.mo.layout param missing");
                return true;
              }
              showHoverMenu(node, false, selectableLayout);
            }
          }
          else {
            // Over a node that can't be selected, the old highlight is cleared and the popup
            // hidden, but the node still becomes the hover node.
            if (this.hoverPopup) {
              markDirty(this.tooltipRect);
              if ((node != this.hoverNode.parent) && (lastAncestorEnabled))
                markDirty(visibleAncestor(this.hoverNode).shape);
              else {
                markDirty(this.hoverNode.shape);
              }
            }
            else if ((this.hoverNode != null) && (this.hoverNode != this.currentNode)) {
              markDirty(visibleAncestor(this.hoverNode).shape);
            }

            boolean hoverSelectable = isSelectable(this.hoverNode);
            if (((this.hoverNode == null) || ((hoverSelectable) && (node != this.hoverNode.parent)) || (!hoverSelectable)) && (lastAncestorEnabled))
            {
              markDirty(visibleAncestor(node).shape);
            }this.hoverPopup = false;
          }
          this.hoverNode = node;
        }
        if (this.mode != MODE_DEFAULT)
          this.hoverPopup = false;
        repaint();
        sendHoverMessage(this.hoverNode);
      }
    }
    return true;
  }

  /**
   * With the menu closed, a press moves the hover to the pressed node, selects it when selectable,
   * repaints the colors and shows the pressed highlight. With the menu open, a press inside starts
   * a menu drag and one outside closes the menu.
   */
  public boolean mouseDown(Event evt, int x, int y)
  {
    if (!this.applet.running()) {
      return true;
    }
    if (!this.menuOpen) {
      DataNode node = findGroupAt(x, y);
      if (node == null) {
        int maxDepth = ((Integer)this.applet.properties.get(Statics.MAX_DEPTH)).intValue();
        node = this.hitTester.createNode(x, y, this.hoverNode, this.currentNode, maxDepth);
      }
      if ((node != null) && ((node != this.hoverNode) || (this.mode == MODE_CLICK)) && 
        (this.mode != MODE_FIXED)) {
        // In click mode, mouseMove runs once as in the default mode with forceMove set, so the
        // pressed node becomes the hover node.
        if (this.mode != MODE_DEFAULT) {
          this.forceMove = true;
          this.mode = MODE_DEFAULT;
          mouseMove(evt, x, y);
          this.mode = MODE_CLICK;
          this.forceMove = false;
        }
        else {
          mouseMove(evt, x, y);
        }
      }

      if ((this.hoverNode != null) && (isSelectable(this.hoverNode))) {
        try {
          this.selectedNode = this.hoverNode;
          updateColors();
          if (((Boolean)this.applet.properties.get(Statics.DRAW_SELECTED)).booleanValue()) {
            HCUpdateMessage layoutChanged = new HCUpdateMessage(this.applet, this.currentNode.leafCount, 
              this.layout.leaves.length);
            this.applet.sendPOmessage(layoutChanged);
          }
        }
        catch (Exception e)
        {
        }
      }
      this.highlightMode = 0;
      this.armed = true;
      repaint();
    } else if (this.menu.contains(x, y)) {
      this.draggingMenu = true;
    } else {
      hideMenu();
      this.suppressUp = true;
      mouseMove(evt, x, y);
    }
    return true;
  }

  /**
   * A release on the pressed node opens the menu for groups, or for leaves when no click action is
   * set, and otherwise runs the click action; a release on a menu item runs that item.
   */
  public boolean mouseUp(Event evt, int x, int y)
  {
    if (!this.applet.running()) {
      return true;
    }
    if (!this.menuOpen) {
      boolean isGroup = false;
      DataNode node = findGroupAt(x, y);
      if (node == null) {
        int maxDepth = ((Integer)this.applet.properties.get(Statics.MAX_DEPTH)).intValue();
        node = this.hitTester.createNode(x, y, this.hoverNode, this.currentNode, maxDepth);
      }
      else {
        isGroup = true;
      }
      // suppressUp skips the release that follows a press which closed the menu.
      if ((node != null) && (node == this.hoverNode) && (!this.suppressUp) && 
        ((isGroup) || (isSelectable(node)))) {
        if ((node.isGroup()) || (this.applet.properties.get(Statics.CLICK_ACTION) == null)) {
          if (showMenu(node))
            popMenu(node);
        } else
          try {
            doMenuAction(this.hoverNode, -1);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
      }
      else {
        mouseMove(evt, x, y);
      }
      this.suppressUp = false;
    }
    else {
      int whichItem = this.menu.itemAt(x, y);
      if (whichItem >= 0) {
        try {
          doMenuAction(this.hoverNode, whichItem);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      this.draggingMenu = false;
    }
    return true;
  }

  /**
   * Dragging away from the hovered node disarms the pressed highlight, and coming back over it
   * arms it again.
   */
  public boolean mouseDrag(Event evt, int x, int y)
  {
    if (!this.applet.running()) {
      return true;
    }
    if ((this.menuOpen) && (this.draggingMenu)) {
      if (this.menu.updateHighlight(x, y)) {
        markDirty(this.menuRect);
        repaint();
      }
      return true;
    }
    DataNode newHover = findGroupAt(x, y);
    if (newHover == null) {
      int maxDepth = ((Integer)this.applet.properties.get(Statics.MAX_DEPTH)).intValue();
      newHover = this.hitTester.createNode(x, y, this.hoverNode, this.currentNode, maxDepth);
    }

    if ((newHover != null) && (newHover == this.hoverNode) && (!this.armed)) {
      markDirty(newHover.shape);
      this.highlightMode = 0;
      this.armed = true;
      repaint();
    }
    else if ((newHover != null) && (newHover != this.hoverNode) && (this.armed)) {
      markDirty(newHover.shape);
      this.highlightMode = 1;
      this.armed = false;
      repaint();
    }
    return true;
  }
}
