/*
 * These tests drive the view-control elements of the "controls" support applet through their own
 * checkboxes, combos, sliders and buttons, then check the effect on the treemap view. They look at
 * visible cell counts, the current tree, tracked cells, popup mode, blackboard and property
 * values, and painted pixels. Each test gets a page opened by the @Before method and closed by the
 * @After method. The tests of the page with wrong specs close that page and open their own. The
 * check, choose and act helpers come from the static import of Page.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Page.*;

import java.awt.Checkbox;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The view controls of site/controls-view.html, driven through their own controls. */
public class ViewControlsTest {
    /**
     * Replaced on every open(path), so after a reopen it always refers to the latest page.
     */
    Page page;
    SupportApplet controls;

    @Before
    public void open() throws Exception {
        open("site/controls-view.html");
    }

    void open(String path) throws Exception {
        page = new Page(path);
        controls = (SupportApplet) page.host.getApplet("controls");
        // the messages the controls post at start rebuild the view: hover and clicks need its new titles
        page.awaitPaint();
    }

    @After
    public void close() {
        // page stays null when the Page constructor throws on the first open, so the check keeps
        // that failure from being hidden by a NullPointerException.
        if (page != null) page.close();
    }

    <T> T element(Class<T> type, String param) {
        // Scans the applet's elements in order and returns the first that has the type and, when
        // param is non-null, that parameter name. A null param suits types that appear once on the
        // page. A miss raises an AssertionError, so the test fails with the type and name instead
        // of a NullPointerException later.
        for (int i = 0; i < controls.elements.size(); i++) {
            Object e = controls.elements.elementAt(i);
            if (type.isInstance(e) && (param == null || param.equals(((SupportAppletElement) e).getParamName())))
                return type.cast(e);
        }
        throw new AssertionError("no element " + type.getSimpleName() + " " + param);
    }

    /**
     * Aims at the centre of the cell's shape using integer halves: a shape at x 100 with width 51
     * gives x 125.
     */
    void hover(DataNode cell) {
        page.move(cell.shape.x + cell.shape.width / 2, cell.shape.y + cell.shape.height / 2);
    }

    void clickCell(DataNode cell) {
        page.click(cell.shape.x + cell.shape.width / 2, cell.shape.y + cell.shape.height / 2);
    }

    @Test
    public void hoveredCellIsDrawnAsARaisedButtonInItsOwnColour() throws Exception {
        // The sides are sampled one tenth in from each edge along the middle row. The raised look
        // means the left side is brighter than the centre and the right side darker. For a width
        // of 80, left is x+8 and right is x+72.
        DataNode delta = page.cell("Delta Steel");
        hover(delta);
        BufferedImage view = new BufferedImage(640, 420, BufferedImage.TYPE_INT_RGB);
        // on the event thread, after the paint the hover asked for, as the view is only ever painted there
        java.awt.EventQueue.invokeAndWait(() -> page.canvas.print(view.getGraphics()));
        java.awt.Rectangle s = delta.shape;
        int y = s.y + s.height / 2, left = s.x + s.width / 10, right = s.x + s.width - s.width / 10;
        int centre = brightness(view.getRGB(s.x + s.width / 2, y));
        assertTrue(brightness(view.getRGB(left, y)) > centre);
        assertTrue(brightness(view.getRGB(right, y)) < centre);
    }

    /**
     * Sums the red, green and blue bytes and ignores alpha, giving 0 to 765; 0x336699 gives
     * 51+102+153 = 306.
     */
    static int brightness(int rgb) {
        return (rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff);
    }

    @Test
    public void hideDuplicatesHidesRepeatedSuppliersAndUnitCountsAndShowsThemAgain() {
        // The two checkboxes act independently. Each is unchecked before the next is tried, and
        // each return to 14 shows that hiding is undone rather than permanent.
        SAE_HideDuplicates suppliers = element(SAE_HideDuplicates.class, "hidedups1");
        check(suppliers.checkbox, true);
        // five suppliers repeat (same id before ':'); the first company of each stays
        assertEquals(9, page.visible());
        assertTrue(isShown("Delta Steel"));
        assertFalse(isShown("Zeta Motors"));
        check(suppliers.checkbox, false);
        assertEquals(14, page.visible());
        SAE_HideDuplicates units = element(SAE_HideDuplicates.class, "hidedups2");
        check(units.checkbox, true);
        // 40 and 25 units come three times each
        assertEquals(10, page.visible());
        assertFalse(isShown("Gamma Paper"));
        check(units.checkbox, false);
        assertEquals(14, page.visible());
    }

    /**
     * Only the canvas's current node is searched, so a cell outside a zoomed-in group counts as
     * not shown, the same as a hidden one.
     */
    boolean isShown(String title) {
        return contains(page.canvas.currentNode, title);
    }

    /**
     * Depth-first over the children; only leaves are compared by their TITLE, so a group's own
     * title never matches, and an empty group gives false.
     */
    static boolean contains(DataNode node, String title) {
        if (!node.isGroup()) return title.equals(node.getData("TITLE"));
        for (DataNode child : ((GroupNode) node).children)
            if (contains(child, title)) return true;
        return false;
    }

    @Test
    public void hiddenDuplicatesStayTheSameWhenTheViewIsRebuilt() {
        // The count after the rebuild must equal the 9 that the same checkbox gives on the first
        // build.
        check(element(SAE_HideDuplicates.class, "hidedups1").checkbox, true);
        // a new size rebuilds the tree: the values seen on the last build must not hide more
        choose(element(SAE_MultiValueAttrControl.class, "MVAcontrol1").combo, "Q2");
        assertEquals(9, page.visible());
        assertTrue(isShown("Delta Steel"));
    }

    @Test
    public void mouseOverPanelPaintsTheLayoutOfTheHoveredCellAndGroup() throws Exception {
        // A null param works because the page has one mouse-over panel. The overlay must be the
        // very layout object kept in the treemap's properties, which assertSame checks.
        SAE_MouseOver panel = element(SAE_MouseOver.class, null);
        DataNode zeta = page.cell("Zeta Motors");
        hover(zeta);
        assertSame(zeta, panel.currentNode);
        assertSame(page.treemap.properties.get(Statics.MOUSEOVER_LAYOUT), panel.overlay);
        assertTrue(paintsInBounds(panel));
        GroupNode east = zeta.parent;
        // A point 8 by 6 pixels inside the group's corner is expected to resolve to the group
        // itself, which switches the panel to the group layout.
        page.move(east.shape.x + 8, east.shape.y + 6);
        assertSame(east, panel.currentNode);
        assertSame(page.treemap.properties.get(Statics.GROUP_MOUSEOVER_LAYOUT), panel.overlay);
    }

    /** Whether the element draws something other than the applet background inside its rectangle. */
    boolean paintsInBounds(SAE_MouseOver panel) throws Exception {
        // The image is the size of the applet and pre-filled with its background, so any other
        // colour inside the panel's bounds proves the panel drew there. The bounds must lie inside
        // the applet, or getRGB throws.
        BufferedImage image = new BufferedImage(controls.getWidth(), controls.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(controls.getBackground());
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        java.awt.EventQueue.invokeAndWait(() -> panel.paint(g));  // not beside a paint of the hover on the event thread
        java.awt.Rectangle b = panel.bounds;
        for (int y = b.y; y < b.y + b.height; y++)
            for (int x = b.x; x < b.x + b.width; x++)
                if (image.getRGB(x, y) != controls.getBackground().getRGB()) return true;
        return false;
    }

    @Test
    public void mouseOverClickSwitchesPopupsFromHoverToClick() {
        Checkbox onClick = element(SAE_MouseOverClick.class, "mouseoverclick").checkbox;
        DataNode zeta = page.cell("Zeta Motors"), delta = page.cell("Delta Steel");
        hover(zeta);
        assertTrue(page.canvas.hoverPopup);
        check(onClick, true);
        assertEquals(HoneycombCanvas.MODE_CLICK, page.canvas.mode);
        hover(delta);
        assertFalse(page.canvas.hoverPopup);
        clickCell(delta);
        assertTrue(page.canvas.hoverPopup && page.canvas.menuOpen);
        page.click(1, 1);
        check(onClick, false);
        assertEquals(HoneycombCanvas.MODE_DEFAULT, page.canvas.mode);
        hover(zeta);
        assertTrue(page.canvas.hoverPopup);
    }

    @Test
    public void oneClickActionRunsOnASingleClickAndNoneWhenUnchecked() {
        SAE_OneClickAction oneClick = element(SAE_OneClickAction.class, "oneclickaction");
        DataNode zeta = page.cell("Zeta Motors");
        check(oneClick.checkbox, true);
        clickCell(zeta);
        clickCell(zeta);  // tracked again, it stands once
        assertFalse(page.canvas.menuOpen);
        assertEquals(1, page.treemap.getTrackedLeaves().length);
        assertTrue(page.canvas.trackedCells.indexOf(zeta) >= 0);
        choose(oneClick.combo, "Details");
        clickCell(zeta);
        assertTrue(page.host.shownDocuments.toString(), page.host.shownDocuments.get(0).endsWith("site/details.html?id=6"));
        check(oneClick.checkbox, false);
        assertNull(page.treemap.properties.get(Statics.CLICK_ACTION));
        clickCell(zeta);
        assertTrue(page.canvas.menuOpen);
        assertEquals(1, page.host.shownDocuments.size());
    }

    @Test
    public void trackingButtonsUntrackTheVisibleCellsOrAll() throws Exception {
        SAE_Tracking tracking = element(SAE_Tracking.class, null);
        DataNode zeta = page.cell("Zeta Motors"), theta = page.cell("Theta Glass");
        page.pick(zeta, "Track");
        page.pick(theta, "Track");
        page.pick(zeta, "Zoom in");
        assertEquals("East", page.canvas.currentNode.getData("TITLE"));
        act(tracking.secondaryButton, "Untrack visible");
        assertFalse(page.canvas.trackedCells.indexOf(zeta) >= 0);
        assertTrue(page.canvas.trackedCells.indexOf(theta) >= 0);
        act(tracking.primaryButton, "Untrack all");
        assertEquals(0, page.canvas.trackedCells.size());
    }

    @Test
    public void cellImagesDrawTheChosenImageSetOrNone() throws Exception {
        // Choosing an image set also turns the checkbox on and records the set on the blackboard.
        // A new set must replace the old images rather than add to them. Unchecking removes the
        // key, and the last await waits for the image colour to leave the cell.
        SAE_CellImages images = element(SAE_CellImages.class, "cellimages");
        DataNode zeta = page.cell("Zeta Motors"), delta = page.cell("Delta Steel");
        choose(images.choice, "Profit arrows");
        assertTrue(images.checkBox.getState());
        assertEquals("img_trend", page.treemap.blackboard.get("CELL_IMAGE"));
        assertTrue(await(zeta, 0x00a000, true));  // the green up arrow of cv-up.gif
        assertTrue(await(delta, 0xd00000, true));  // the red down arrow of cv-down.gif
        choose(images.choice, "Region flags");
        assertTrue(await(zeta, 0x20a040, true));  // the green of cv-east.gif
        assertFalse(has(zeta, 0x00a000));
        check(images.checkBox, false);
        assertNull(page.treemap.blackboard.get("CELL_IMAGE"));
        assertTrue(await(zeta, 0x20a040, false));
    }

    /** Waits (the images load on their own thread) until the cell shows the colour, or no longer does. */
    boolean await(DataNode cell, int rgb, boolean shown) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, about five seconds in all. On a timeout it returns
        // false instead of throwing, so the caller's assertion reports the failure.
        for (int i = 0; i < 50; i++) {
            if (has(cell, rgb) == shown) return true;
            Thread.sleep(100);
        }
        return false;
    }

    boolean has(DataNode cell, int rgb) {
        // Reads the renderer's image, which must be a BufferedImage. Alpha is masked off so a
        // pixel compares against a plain 24-bit colour. Every pixel of the cell's rectangle is
        // scanned, edges included.
        BufferedImage view = (BufferedImage) page.canvas.renderer.getImage();
        java.awt.Rectangle s = cell.shape;
        for (int y = s.y; y < s.y + s.height; y++)
            for (int x = s.x; x < s.x + s.width; x++)
                if ((view.getRGB(x, y) & 0xffffff) == rgb) return true;
        return false;
    }

    @Test
    public void multiValueComboSizesAndDateSliderColoursByTheChosenQuarter() {
        // the spec starts the combo at Q4 and the slider at its label Q4, the date 2023-12-31
        assertEquals("Q4", page.treemap.blackboard.get("MVA_Quarters"));
        assertEquals("2023-12-31", page.treemap.blackboard.get("MVA_Margin"));
        // Mu Drinks sells more than Epsilon Wear in Q4, less in Q1
        assertTrue(area("Mu Drinks") > area("Epsilon Wear"));
        choose(element(SAE_MultiValueAttrControl.class, "MVAcontrol1").combo, "Q1");
        assertEquals("Q1", page.treemap.blackboard.get("MVA_Quarters"));
        assertTrue(area("Mu Drinks") < area("Epsilon Wear"));

        // beta is looked up before the drag, so the last assertion relies on the view recolouring
        // that same node rather than replacing it.
        DataNode beta = page.cell("Beta Tools");
        assertTrue(beta.color.getGreen() > beta.color.getRed());  // margin 3 in Q4
        AdvSlider slider = element(SAE_MultiValueAttrControl.class, "MVAcontrol2").slider;
        // Maps the raw value to a handle position as margin plus its share of the raw range times
        // trackWidth. Calendar months count from zero, so 5 is the sixth month. For example, a
        // value a quarter into the range, on a 200-pixel track with margin 10, gives x 60.
        int x = slider.margin + (int) ((Statics.toJulianDate(new java.util.GregorianCalendar(2023, 5, 30).getTime())
            - slider.rawMin) / (slider.rawMax - slider.rawMin) * slider.trackWidth);
        drag(slider, x);
        assertEquals("2023-06-30", page.treemap.blackboard.get("MVA_Margin"));
        assertTrue(beta.color.getRed() > beta.color.getGreen());  // margin -6 in Q2
    }

    int area(String title) {
        // The cell is looked up again on each call, so after a combo change the area comes from
        // the rebuilt view.
        return FieldAppletTest.area(page.cell(title));
    }

    /** Presses the slider's handle, drags it to x and lets go, as the mouse does. */
    static void drag(AdvSlider slider, int x) {
        // The listener methods are called directly, not through the event queue. The press lands
        // on the handle at leftX, and the drag and the release carry the same target x.
        int y = 10;
        slider.mousePressed(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, 0, slider.leftX, y, 1, false));
        slider.mouseDragged(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, 0, x, y, 1, false));
        slider.mouseReleased(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
    }

    @Test
    public void wrongSpecsAreReportedAndTheValidControlsStillWork() throws Exception {
        // Closes the page opened by the @Before method; the @After method then closes the page
        // opened here.
        close();
        PrintStream err = System.err, out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream to = new PrintStream(log, true);
        // Both streams go to one auto-flushing buffer only while the page opens. The finally block
        // restores them even when open throws, so later output is not swallowed.
        System.setErr(to);
        System.setOut(to);
        try {
            open("src/test/resources/wrong-view-controls.html");
        } finally {
            System.setErr(err);
            System.setOut(out);
        }
        String text = log.toString();
        assertTrue(text, text.contains("ERROR: can't load attribute normalizer class: NoSuchNormalizer"));
        assertTrue(text, text.contains("Tracking Param Error: Invalid button location"));
        assertTrue(text, text.contains("ERROR: SupportApplet: can't parse 'slider|"));
        // a spec that failed posts nothing: no one-click action was set
        assertTrue(text, text.contains("ERROR: SupportApplet: can't parse '150,80,130,24|"));
        assertNull(page.treemap.properties.get(Statics.CLICK_ACTION));
        check(element(SAE_HideDuplicates.class, "hidedups2").checkbox, true);
        assertEquals(10, page.visible());
    }

    @Test
    public void viewOfAPageWithWrongSpecsCanBeSavedAndRestored() throws Exception {
        close();
        open("src/test/resources/wrong-view-controls.html");
        check(element(SAE_HideDuplicates.class, "hidedups2").checkbox, true);
        Object[] state = controls.getState();
        close();
        open("src/test/resources/wrong-view-controls.html");
        java.util.ArrayList<Object> taken = new java.util.ArrayList<>();
        // Entries left null by the controls whose specs failed are dropped, so setState has to
        // restore the remaining controls from a shorter array.
        for (Object s : state) if (s != null) taken.add(s);  // as saved views keep them
        controls.setState(taken.toArray());
        assertTrue(element(SAE_HideDuplicates.class, "hidedups2").checkbox.getState());
        assertEquals(10, page.visible());
    }
}
