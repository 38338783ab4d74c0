package unnamed;

import java.awt.Event;

import host.AppletHost;

/**
 * A page of the sample site run by the applet host, with the mouse moves, clicks and menu picks a
 * user makes on its treemap.
 */
class Page {
    final AppletHost host;
    final FieldApplet treemap;
    final HoneycombCanvas canvas;

    Page(String path) throws Exception {
        host = AppletHost.open(path);
        FieldApplet found = null;
        for (int i = 0; i < host.applets.length; i++)
            if (host.applets[i] instanceof FieldApplet) found = (FieldApplet) host.applets[i];
        treemap = found;
        canvas = treemap.treemapView;
    }

    /** Waits until the canvas has painted the view with its group titles. */
    void awaitPaint() throws InterruptedException {
        RectGridIndex titles = (RectGridIndex) treemap.properties.get(Statics.GROUP_INDEX);
        GroupNode first = (GroupNode) canvas.currentNode.children[0];
        for (int i = 0; i < 50 && titles.findObject(first.shape.x + 8, first.shape.y + 6) == null; i++)
            Thread.sleep(100);
    }

    void move(int x, int y) {
        canvas.mouseMove(new Event(canvas, Event.MOUSE_MOVE, null), x, y);
    }

    void click(int x, int y) {
        move(x, y);
        canvas.mouseDown(new Event(canvas, Event.MOUSE_DOWN, null), x, y);
        canvas.mouseUp(new Event(canvas, Event.MOUSE_UP, null), x, y);
    }

    /** Clicks the cell, then the item of its menu that tm.cell.menu_items labels so. */
    void pick(DataNode cell, String label) throws Exception {
        if (canvas.menuOpen) click(1, 1);  // a click outside closes the open menu
        click(cell.shape.x + cell.shape.width / 2, cell.shape.y + cell.shape.height / 2);
        String[] labels = (String[]) treemap.properties.get(Statics.MENU_LABELS);
        for (int my = canvas.menuRect.y; my < canvas.menuRect.y + canvas.menuRect.height; my++) {
            int mx = canvas.menuRect.x + canvas.menuRect.width / 2;
            int item = canvas.menu.itemAt(mx, my);
            if (item >= 0 && labels[item].equals(label)) {
                canvas.mouseUp(new Event(canvas, Event.MOUSE_UP, null), mx, my);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** The leaf whose TITLE is the given text. */
    DataNode cell(String title) {
        DataNode[] leaves = treemap.dataSet.leaves;
        for (int i = 0; i < leaves.length; i++)
            if (title.equals(leaves[i].getData("TITLE"))) return leaves[i];
        throw new AssertionError("no cell " + title);
    }

    void close() {
        host.close();
    }
}
