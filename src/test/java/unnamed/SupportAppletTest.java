/*
 * Drives the control panel applet of the sample page through its own AWT controls and reads the
 * effects on the treemap in Page. The choosers for grouping, sizing, colouring and cell text, the
 * colour legend and its editor, the status bar, the filters of each control type and the indicator
 * image are each checked through the treemap's properties, its visible cell count or the rendered
 * image. Other tests check that a wrong element spec is reported while the other elements still
 * work, and that the state taken from one page restores the same choices on a fresh page. A new
 * page opens before each test and closes after it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Page.*;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the control-panel applet on the sample page, driven through its own controls. */
public class SupportAppletTest {
    Page page;
    SupportApplet controls;

    @Before
    public void open() throws Exception {
        open("site/index.html");
    }

    /**
     * The panel is looked up again on every open, so a test that reopens the page gets the new
     * panel.
     */
    void open(String path) throws Exception {
        page = new Page(path);
        controls = (SupportApplet) page.host.getApplet("controls");
    }

    @After
    public void close() {
        // A test that closes and reopens the page leaves only the latest page for this method to
        // close.
        if (page != null) page.close();
    }

    SAE_GSCText chooser(String param) {
        return (SAE_GSCText) page.element(param);
    }

    SAE_FilterIndicator filter(String param) {
        return (SAE_FilterIndicator) page.element(param);
    }

    /**
     * Returns the first SAE_StatusBar in the panel, and fails the test if there is none.
     */
    SAE_StatusBar statusBar() {
        for (int i = 0; i < controls.elements.size(); i++)
            if (controls.elements.elementAt(i) instanceof SAE_StatusBar) return (SAE_StatusBar) controls.elements.elementAt(i);
        throw new AssertionError("no status bar");
    }

    void type(TextField t, String text) {
        t.setText(text);
        // The key release carries the last typed character, or a backspace for empty text, as a
        // user's last keystroke would.
        t.postEvent(new Event(t, 0, Event.KEY_RELEASE, 0, 0, text.isEmpty() ? '\b' : text.charAt(text.length() - 1), 0));
    }

    @Test
    public void choosersChangeGroupingSizingColouringAndCellText() throws Exception {
        choose(chooser("group").choice, "Size band");
        // The group chooser stores the grouping field under CODE_302, and Size band maps to Size.
        assertEquals("Size", page.treemap.properties.get(Statics.CODE_302));
        assertEquals("Large", page.canvas.currentNode.children[0].getData("TITLE"));
        // Areas are read before sizing by Units, so the ratio can be compared after.
        int zeta = FieldAppletTest.area(page.cell("Zeta Motors")), nu = FieldAppletTest.area(page.cell("Nu Garden"));
        choose(chooser("size").choice, "Units");
        // by units Zeta (120) is twelve times Nu (10), by sales it was more than twelve times
        assertTrue(FieldAppletTest.area(page.cell("Zeta Motors")) * nu < zeta * FieldAppletTest.area(page.cell("Nu Garden")));
        Color delta = page.cell("Delta Steel").color;
        choose(chooser("color").choice, "Units");
        // The colour chooser stores a setting that starts with the chosen field's name under
        // CODE_304.
        assertTrue(((String) page.treemap.properties.get(Statics.CODE_304)).startsWith("Units"));
        assertFalse(delta.equals(page.cell("Delta Steel").color));
        SAE_GSCText cellText = chooser("celltext");
        choose(cellText.choice, "Sales");
        // Choosing a cell text sets CODE_346, and unchecking its box removes it.
        assertNotNull(page.treemap.properties.get(Statics.CODE_346));
        check(cellText.checkbox, false);
        assertNull(page.treemap.properties.get(Statics.CODE_346));
    }

    @Test
    public void colourLegendFollowsTheViewAndItsToggleAndEditorRecolour() throws Exception {
        SAE_GSCText color = chooser("color");
        // The legend shown is the one at the colour chooser's selected index.
        ColorBarLegend legend = (ColorBarLegend) color.legends.elementAt(color.choice.getSelectedIndex());
        double max = legend.maxValue;
        choose((Choice) filter("filter2").control, "North");
        assertTrue(legend.maxValue < max);
        // Filtering to North lowers the legend's top to the treemap's colour range maximum for the
        // cells in view.
        assertEquals(page.treemap.getColorRange(true)[1], legend.maxValue, 0);

        DataNode alpha = page.cell("Alpha Foods");
        Color plain = alpha.color;
        java.awt.Rectangle link = color.colorBlindRect;
        for (int i = 0; i < 50 && link.isEmpty(); i++) Thread.sleep(100);  // placed by the panel's paint
        // A mouse up inside the colour-blind link toggles the palette; a second one gives back
        // exactly the first colour.
        controls.mouseUp(new Event(controls, Event.MOUSE_UP, null), link.x + 2, link.y + 2);
        assertTrue(color.colorBlind);
        assertFalse(plain.equals(alpha.color));
        controls.mouseUp(new Event(controls, Event.MOUSE_UP, null), link.x + 2, link.y + 2);
        assertEquals(plain, alpha.color);

        // a click on the legend opens the editor (modal, so from the event thread as a user's click)
        EventQueue.invokeLater(() -> controls.mouseUp(new Event(controls, Event.MOUSE_UP, null),
            color.labelRect.x + 5, color.labelRect.y + 5));
        // The editor opens from the event thread, so this polls up to five seconds for it to show.
        for (int i = 0; i < 50 && (color.editor == null || !color.editor.isShowing()); i++) Thread.sleep(100);
        ColorPickerDialog editor = color.editor;
        assertTrue(editor.isShowing());
        java.awt.Component ok = editor.getComponent(4);  // picker, value, label, Reset, OK, Cancel
        assertEquals("OK", ((java.awt.Button) ok).getLabel());
        // The OK button must end within the dialog's inner area above its bottom inset.
        assertTrue(ok.getY() + ok.getHeight() <= editor.getHeight() - editor.getInsets().bottom);
        EventQueue.invokeAndWait(() -> {
            // pick the right-hand marker, make it blue, OK
            int x = editor.barBounds.x + editor.pixelPositions[2] + 1, y = editor.barBounds.y + 2;
            editor.mousePressed(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
            // Stands in for the user picking pure blue in the colour picker.
            editor.ColorPicked(new ColorPickerEvent(editor.colorPicker, 0x0000ff));
            editor.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "OK"));
        });
        assertFalse(editor.isShowing());
        // the most profitable cell in view now takes the picked colour
        assertEquals(new Color(0x0000ff), alpha.color);
    }

    @Test
    public void legendEditorAppliesAValueTypedAfterPickingTheUnlabelledMarkerTwice() throws Exception {
        SAE_GSCText color = chooser("color");
        EventQueue.invokeLater(() -> controls.mouseUp(new Event(controls, Event.MOUSE_UP, null),
            color.labelRect.x + 5, color.labelRect.y + 5));
        for (int i = 0; i < 50 && (color.editor == null || !color.editor.isShowing()); i++) Thread.sleep(100);
        ColorPickerDialog editor = color.editor;
        // the middle marker of "low,,high" has no label; picking it again leaves its value unchanged
        int x = editor.barBounds.x + editor.pixelPositions[1] + 1, y = editor.barBounds.y + 2;
        for (int i = 0; i < 2; i++)
            EventQueue.invokeAndWait(() -> editor.mousePressed(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false)));
        // Setting the text as the user would lets the editor's text handling read the value.
        EventQueue.invokeAndWait(() -> editor.valueField.setText("150.0"));  // as the user types it
        // An empty invokeAndWait lets any events queued by the text change be handled before
        // values is read.
        EventQueue.invokeAndWait(() -> {});
        // The typed 150 becomes the middle marker's value.
        assertEquals(150, editor.values[1], 0);
        // Cancel closes the modal editor, so the page can close cleanly.
        EventQueue.invokeAndWait(() -> editor.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "Cancel")));
    }

    @Test
    public void resetAfterARestoredViewGivesBackTheLegendsOwnLabels() throws Exception {
        SAE_GSCText color = chooser("color");
        ColorBarLegend legend = (ColorBarLegend) color.legends.elementAt(color.choice.getSelectedIndex());
        // Resetting first shows that the labels below come from the restored state, not from an
        // earlier edit.
        color.setColorBar(null, null);  // Reset in the legend editor
        FastHashtable state = color.getState();
        state.put("cbd0_labels", "loss,,gain");  // a view saved with edited labels
        // setState returns one result for each state given, and null means the state applied
        // without error.
        assertNull(controls.setState(new Object[] {state})[0]);
        assertEquals("loss", legend.labels.elementAt(0));
        color.setColorBar(null, null);
        // A second reset goes back to the legend's own first label.
        assertEquals("low", legend.labels.elementAt(0));
    }

    @Test
    public void statusBarShowsVisibleAndTotalCounts() throws Exception {
        assertEquals("Showing 14 of 14 companies", statusBar().statusText);
        choose((Choice) filter("filter2").control, "North");
        // The visible count follows the filter while the total stays 14.
        assertEquals("Showing 4 of 14 companies", statusBar().statusText);
    }

    @Test
    public void filterOfEachControlTypeHidesTheCellsThatDoNotMatch() throws Exception {
        SAE_FilterIndicator profitable = filter("filter1");
        check(profitable.checkbox, true);
        // Ten of the fourteen companies are profitable.
        assertEquals(10, page.visible());
        check(profitable.checkbox, false);
        assertEquals(14, page.visible());

        choose((Choice) filter("filter2").control, "South");
        assertEquals(3, page.visible());
        // Unchecking the filter's box turns it off before the next filter is tried.
        check(filter("filter2").checkbox, false);

        SAE_FilterIndicator sales = filter("filter3");
        AdvChoice from = (AdvChoice) sales.control;
        from.select("2000");
        // The AdvChoice action is handed to the panel's handleEvent directly, with the chosen item
        // as its argument.
        controls.handleEvent(new Event(from, Event.ACTION_EVENT, "2000"));  // as AdvChoice posts it
        assertEquals(2, page.visible());
        check(sales.checkbox, false);

        type((TextField) filter("filter4").control, "too");
        assertEquals(1, page.visible());
        // Clearing the text removes the text filter and shows all 14 cells again.
        type((TextField) filter("filter4").control, "");
        assertEquals(14, page.visible());

        click((List) filter("filter5").control, "30 to 60");
        assertEquals(5, page.visible());
        check(filter("filter5").checkbox, false);

        List regions = (List) filter("filter6").control;
        click(regions, "East");
        click(regions, "West");
        assertEquals(7, page.visible());
        // Picking the deselect-all item clears the list, shows every cell and unchecks the
        // filter's box.
        click(regions, controls.deselectAllText);
        assertEquals(14, page.visible());
        assertFalse(filter("filter6").checkbox.getState());
    }

    @Test
    public void filtersOfTwoGroupsCombine() throws Exception {
        choose((Choice) filter("filter2").control, "North");
        // "units" and "sales" are not named in tm.filters.order: they follow the groups named there
        click((List) filter("filter5").control, "Under 30");
        // North and Under 30 both apply, leaving three cells.
        assertEquals(3, page.visible());
        check(filter("filter3").checkbox, true);  // sales from 500
        // Checking the sales filter's box narrows the combined result further to one cell.
        assertEquals(1, page.visible());
    }

    @Test
    public void autoEnumListTakesItsItemsFromTheData() {
        // The deselect-all item comes first, followed by the regions found in the data in
        // alphabetical order.
        assertArrayEquals(new String[] {controls.deselectAllText, "East", "North", "South", "West"},
            ((List) filter("filter6").control).getItems());
    }

    @Test
    public void indicatorMarksTheMatchingCellsWithItsImageAtTheirTopRight() throws Exception {
        SAE_FilterIndicator big = filter("indicator1");
        check(big.checkbox, true);
        // Checking the indicator marks cells without hiding any.
        assertEquals(14, page.visible());
        // The marks are drawn on the next paint, so the test waits before reading the image.
        Thread.sleep(500);
        BufferedImage view = (BufferedImage) page.canvas.renderer.getImage();
        assertTrue(hasStar(view, page.cell("Zeta Motors")));
        assertFalse(hasStar(view, page.cell("Alpha Foods")));
        check(big.checkbox, false);
        Thread.sleep(500);
        view = (BufferedImage) page.canvas.renderer.getImage();
        assertFalse(hasStar(view, page.cell("Zeta Motors")));
    }

    /** Whether the gold of star.gif is drawn in the cell's top right corner. */
    static boolean hasStar(BufferedImage view, DataNode cell) {
        // Scans a 24 by 24 square at the cell's top right corner.
        java.awt.Rectangle s = cell.shape;
        for (int y = s.y; y < s.y + 24; y++)
            for (int x = s.x + s.width - 24; x < s.x + s.width; x++)
                if ((view.getRGB(x, y) & 0xffffff) == 0xffd700) return true;
        return false;
    }

    @Test
    public void wrongSpecIsReportedAndTheOtherElementsStillComeUp() throws Exception {
        // The default page is closed first, and only this page's open is captured from standard
        // error.
        close();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            open("src/test/resources/wrong-filter-spec.html");
        } finally {
            // Standard error is restored even if the open throws.
            System.setErr(err);
        }
        // The captured text is the assertion message, so a failure shows what was reported.
        assertTrue(out.toString(), out.toString().contains("ERROR: SupportApplet: filter1: unknown type"));
        choose((Choice) filter("filter2").control, "North");
        assertEquals(4, page.visible());
        // Taking the state must not throw even with the broken element on the panel.
        controls.getState();  // a view of the page can be saved
        choose(chooser("group").choice, "Size band");
        assertEquals("Size", page.treemap.properties.get(Statics.CODE_302));
    }

    @Test
    public void stateSetOnAFreshPageGivesBackTheSameChoices() throws Exception {
        choose(chooser("group").choice, "Size band");
        choose(chooser("color").choice, "Units");
        check(chooser("celltext").checkbox, false);
        choose((Choice) filter("filter2").control, "North");
        click((List) filter("filter6").control, "North");
        type((TextField) filter("filter4").control, "a");
        int shown = page.visible();
        // The state is taken before closing, with one entry for each element.
        Object[] state = controls.getState();
        close();
        open("site/index.html");
        java.util.ArrayList<Object> taken = new java.util.ArrayList<>();
        // Null entries are dropped, as saved views drop them, so setState gets only real states.
        for (Object s : state) if (s != null) taken.add(s);  // as saved views keep them
        String[] results = controls.setState(taken.toArray());
        // Every state must apply without an error.
        for (String r : results) assertNull(r);
        assertEquals("Size band", chooser("group").choice.getSelectedItem());
        assertEquals("Size", page.treemap.properties.get(Statics.CODE_302));
        assertEquals("Units", chooser("color").choice.getSelectedItem());
        assertFalse(chooser("celltext").checkbox.getState());
        assertEquals("North", ((Choice) filter("filter2").control).getSelectedItem());
        assertArrayEquals(new String[] {"North"}, ((List) filter("filter6").control).getSelectedItems());
        assertEquals("a", ((TextField) filter("filter4").control).getText());
        // The restored filters give the same visible count as before closing.
        assertEquals(shown, page.visible());
    }
}
