package unnamed;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Event;
import java.awt.List;
import java.awt.Window;

import host.AppletHost;

/**
 * A page of the sample site run by the applet host, with the mouse moves, clicks and menu picks a
 * user makes on its treemap.
 */
class Page {
    final AppletHost host;
    final FieldApplet treemap;
    final HoneycombCanvas canvas;
    /** The control-panel applet named "controls", if the page has one. */
    final SupportApplet controls;

    Page(String path) throws Exception {
        host = AppletHost.open(path);
        FieldApplet found = null;
        for (int i = 0; i < host.applets.length; i++)
            if (host.applets[i] instanceof FieldApplet) found = (FieldApplet) host.applets[i];
        treemap = found;
        canvas = treemap.treemapView;
        controls = (SupportApplet) host.getApplet("controls");
    }

    /** The element of the control panel built from the parameter name. */
    SupportAppletElement element(String param) {
        for (int i = 0; i < controls.elements.size(); i++) {
            SupportAppletElement e = (SupportAppletElement) controls.elements.elementAt(i);
            if (param.equals(e.getParamName())) return e;
        }
        throw new AssertionError("no element " + param);
    }

    /** The number of cells the view shows. */
    int visible() {
        return canvas.currentNode.leafCount;
    }

    /** What AWT posts when the user picks an item, clicks a box or presses a button. */
    static void act(Component c, Object arg) {
        c.postEvent(new Event(c, Event.ACTION_EVENT, arg));
    }

    static void choose(Choice c, String item) {
        c.select(item);
        act(c, item);
    }

    static void check(Checkbox c, boolean state) {
        c.setState(state);
        act(c, Boolean.valueOf(state));
    }

    /** A click on a list item, which AWT posts as LIST_SELECT (or LIST_DESELECT) with its index. */
    static void click(List l, String item) {
        for (int i = 0; i < l.getItemCount(); i++)
            if (l.getItem(i).equals(item)) {
                boolean on = !l.isIndexSelected(i);
                if (on) l.select(i); else l.deselect(i);
                l.postEvent(new Event(l, Event.LIST_SELECT + (on ? 0 : 1), Integer.valueOf(i)));
                return;
            }
        throw new AssertionError("no item " + item);
    }

    /** The window of the given type once it shows. */
    static <T extends Window> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Waits until the view is painted: the title of its first group is where the group now is. */
    void awaitPaint() throws InterruptedException {
        GroupNode first = (GroupNode) canvas.currentNode.children[0];
        for (int i = 0; i < 50 && titleAt(first.shape.x + 8, first.shape.y + 6) != first; i++)
            Thread.sleep(100);
    }

    /** The group whose title is drawn at x, y; a paint clears and fills the index under the view's lock. */
    Object titleAt(int x, int y) {
        synchronized (canvas.lock) {
            return ((RectGridIndex) treemap.properties.get(Statics.GROUP_INDEX)).findObject(x, y);
        }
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
