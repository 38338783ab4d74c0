/*
 * Drives the controls applet on site/controls-more.html with synthetic AWT key and mouse events
 * and the Page helpers choose, click and check. It then checks the resulting treemap properties,
 * the count of visible cells, the popup notes list and the painted pixels. @Before opens a fresh
 * page and looks up the "controls" applet, and @After closes it. The restore tests save element
 * states with getState, call close and open to start over, and pass the states to setState.
 * setState returns one result per state, and null means the state was accepted. Painting runs on
 * its own thread, so the pixel helpers sleep 500 ms before reading the renderer's image.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Page.*;

import java.awt.Choice;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the choosers with ids, group colour, edit combo, popup notes and sliders on site/controls-more.html. */
public class MoreControlsTest {
    Page page;
    /**
     * The applet named "controls" on the current page; reassigned by every call to open.
     */
    SupportApplet controls;

    @Before
    public void open() throws Exception {
        page = new Page("site/controls-more.html");
        controls = (SupportApplet) page.host.getApplet("controls");
    }

    @After
    public void close() {
        // page is null when the constructor in open threw.
        if (page != null) page.close();
    }

    /** Keys typed into a text field: the text changes, then the key is released. */
    void type(TextField t, String keys) {
        // The text is set before KEY_RELEASED is dispatched, so a listener that reads the field on
        // release sees the new text. A '\b' on an empty field throws
        // StringIndexOutOfBoundsException.
        for (char c : keys.toCharArray()) {
            int code = c == '\b' ? KeyEvent.VK_BACK_SPACE : KeyEvent.getExtendedKeyCodeForChar(c);
            t.setText(c == '\b' ? t.getText().substring(0, t.getText().length() - 1) : t.getText() + c);
            t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_RELEASED, 0, 0, code, c == '\b' ? KeyEvent.CHAR_UNDEFINED : c));
        }
    }

    /** Keys pressed in an editable AdvChoice: '\b' is backspace, '\n' is Enter. */
    void type(AdvChoice c, String keys) {
        for (char k : keys.toCharArray()) {
            // Only KEY_PRESSED is sent. Ordinary characters carry VK_UNDEFINED, so the control
            // must take them from the key char.
            int code = k == '\b' ? KeyEvent.VK_BACK_SPACE : k == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_UNDEFINED;
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, k == '\b' ? KeyEvent.CHAR_UNDEFINED : k));
        }
    }

    /** A drag of a slider handle from x0 to x1 (pausing longer than the throttle); releases only if asked. */
    void drag(AdvSlider s, int x0, int x1, boolean release) throws InterruptedException {
        // The press lands on the track's top edge. The 300 ms pause lets the drag through the
        // throttle. Leaving out the release lets a test check filtering while the handle is held.
        s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_PRESSED, 0, 0, x0, AdvSlider.TRACK_TOP, 1, false));
        Thread.sleep(300);
        s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, AdvSlider.TRACK_TOP, 1, false));
        if (release) s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_RELEASED, 0, 0, x1, AdvSlider.TRACK_TOP, 1, false));
    }

    GroupNode group(String title) {
        // Only the direct children of the current node are searched. A missing title throws
        // AssertionError, so the test fails with the group's name.
        DataNode[] groups = page.canvas.currentNode.children;
        for (int i = 0; i < groups.length; i++)
            if (title.equals(groups[i].getData("TITLE"))) return (GroupNode) groups[i];
        throw new AssertionError("no group " + title);
    }

    /** The popup notes FieldApplet keeps. */
    FastVector notes() {
        // The notes live in the treemap properties under CODE_395.
        return (FastVector) page.treemap.properties.get(Statics.CODE_395);
    }

    /** The treemap as painted. */
    int[] view() throws InterruptedException {
        Thread.sleep(500);
        BufferedImage view = (BufferedImage) page.canvas.renderer.getImage();
        // Every pixel is returned as packed ARGB in row order, so two views can be compared with
        // Arrays.equals.
        return view.getRGB(0, 0, view.getWidth(), view.getHeight(), null, 0, view.getWidth());
    }

    /** Pixels of the given colour in the painted treemap. */
    int pixels(int rgb) throws InterruptedException {
        Thread.sleep(500);
        BufferedImage view = (BufferedImage) page.canvas.renderer.getImage();
        int n = 0;
        for (int y = 0; y < view.getHeight(); y++)
            for (int x = 0; x < view.getWidth(); x++)
                if ((view.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    @Test
    public void chooserWithIdsRestoresItsChoiceByOptionId() throws Exception {
        SAE_GSCTextWithID group = (SAE_GSCTextWithID) page.element("group");
        // Choosing "Sales band" sets CODE_302 to "Bands" and records the option id gr-band in the
        // state.
        choose(group.combo, "Sales band");
        assertEquals("Bands", page.treemap.properties.get(Statics.CODE_302));
        FastHashtable state = group.getState();
        assertEquals("gr-band", state.get("option_id"));
        close();
        open();
        // The state is kept from the closed page and passed to the freshly opened one. Its label
        // no longer matches any item, so the restore succeeds only if it goes by option_id.
        state.put("comboval", "Band of sales");  // the label changed since the view was saved
        assertNull(controls.setState(new Object[] {state})[0]);
        assertEquals("Sales band", ((SAE_GSCTextWithID) page.element("group")).combo.getSelectedItem());
        assertEquals("Bands", page.treemap.properties.get(Statics.CODE_302));
    }

    @Test
    public void groupColourColoursTheGroupsThatHaveItsDataAndSaysWhenTheyHaveNone() throws Exception {
        SAE_GroupColor groupColor = (SAE_GroupColor) page.element("groupcolor");
        // Target is the group colour from the start, but the legend does not apply until grouping
        // by band gives groups that carry a Target.
        assertEquals("Target", page.treemap.properties.get(Statics.CODE_405));
        assertFalse(groupColor.legendApplicable);  // the regions have no Target
        choose(((SAE_GSCTextWithID) page.element("group")).combo, "Sales band");
        assertTrue(groupColor.legendApplicable);
        assertFalse(group("Large").color.equals(group("Small").color));
        // Picking Average sets CODE_406 and clears CODE_405, and the legend stops applying.
        choose(groupColor.choice, "Average");
        assertEquals("WEIGHTED_AVERAGE", page.treemap.properties.get(Statics.CODE_406));
        assertNull(page.treemap.properties.get(Statics.CODE_405));
        assertFalse(groupColor.legendApplicable);
    }

    @Test
    public void filtersWithIdsRestoreTheirOptionsByOptionId() throws Exception {
        SAE_FilterIndicatorWithID region = (SAE_FilterIndicatorWithID) page.element("filter1");
        choose((Choice) region.control, "East");
        // The East filter leaves 4 cells, and adding "60 and more" keeps the same 4.
        assertEquals(4, page.visible());
        click((List) ((SAE_FilterIndicatorWithID) page.element("filter2")).control, "60 and more");
        assertEquals(4, page.visible());
        click((List) ((SAE_FilterIndicatorWithID) page.element("indicator1")).control, "Loss");
        FastHashtable[] states = {region.getState(), page.element("filter2").getState(), page.element("indicator1").getState()};
        assertEquals("rg-e", states[0].get("option_id"));
        close();
        open();
        // The label is changed so that the restore can only match by option id.
        states[0].put("value", "Eastern");  // the label changed since the view was saved
        String[] results = controls.setState(states);
        for (String r : results) assertNull(r);
        assertEquals("East", ((Choice) ((SAE_FilterIndicatorWithID) page.element("filter1")).control).getSelectedItem());
        assertArrayEquals(new String[] {"60 and more"}, ((List) ((SAE_FilterIndicatorWithID) page.element("filter2")).control).getSelectedItems());
        assertEquals("Loss", ((List) ((SAE_FilterIndicatorWithID) page.element("indicator1")).control).getSelectedItem());
        assertEquals(4, page.visible());
    }

    @Test
    public void filtersWithIdsOnAnEnumeratedAttributeSaveAndRestoreTheirSelection() throws Exception {
        // filter1 a combo, filter2 a multi-select list and indicator1 a list, each of the regions as enumerated
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "controls");
        for (String f : new String[] {"controls-more.csv", "controls-more-bands.csv", "star.gif", "track.gif"})
            Files.copy(Paths.get("site", f), dir.resolve(f));
        // In each pattern, [^"]* consumes the rest of the attribute value up to its closing quote.
        // Each filter's fixed options become AUTO_ENUM_LIST,Region, the combo keeps NODATA first,
        // and the indicator adds star.gif. The CSV and GIF files are copied first so the page's
        // relative paths resolve.
        Files.write(dir.resolve("controls-more.html"), new String(Files.readAllBytes(Paths.get("site/controls-more.html")), "UTF-8")
            .replaceAll("All\\|All,rg-all[^\"]*", "NODATA|AUTO_ENUM_LIST,Region")
            .replaceAll("Under 30,un-lo[^\"]*", "AUTO_ENUM_LIST,Region")
            .replaceAll("Big sale,mk-big[^\"]*", "AUTO_ENUM_LIST,Region,star.gif").getBytes("UTF-8"));
        close();
        // page is set directly here, not through open, so the controls field still refers to the
        // closed page, and the restore must use page.controls.
        page = new Page(dir.resolve("controls-more.html").toString());
        choose((Choice) ((SAE_FilterIndicatorWithID) page.element("filter1")).control, "East");
        click((List) ((SAE_FilterIndicatorWithID) page.element("filter2")).control, "East");
        click((List) ((SAE_FilterIndicatorWithID) page.element("indicator1")).control, "North");
        assertEquals(4, page.visible());
        FastHashtable[] states = {page.element("filter1").getState(), page.element("filter2").getState(), page.element("indicator1").getState()};
        close();
        page = new Page(dir.resolve("controls-more.html").toString());
        for (String r : page.controls.setState(states)) assertNull(r);
        assertEquals("East", ((Choice) ((SAE_FilterIndicatorWithID) page.element("filter1")).control).getSelectedItem());
        assertArrayEquals(new String[] {"East"}, ((List) ((SAE_FilterIndicatorWithID) page.element("filter2")).control).getSelectedItems());
        assertEquals("North", ((List) ((SAE_FilterIndicatorWithID) page.element("indicator1")).control).getSelectedItem());
        assertEquals(4, page.visible());
    }

    @Test
    public void editComboStartsAsItsSpecSaysAndATypedValueFilters() throws Exception {
        SAE_EditCombo name = (SAE_EditCombo) page.element("editcombofilter1");
        assertFalse(name.checkbox.getState());
        assertEquals(14, page.visible());
        // Five backspaces, then "ta" and Enter, make the item list "alpha,ta". They also turn the
        // checkbox on and leave 6 of the 14 cells.
        type((AdvChoice) name.control, "\b\b\b\b\bta\n");
        assertEquals("alpha,ta", ((AdvChoice) name.control).getItemList());
        assertTrue(name.checkbox.getState());
        assertEquals(6, page.visible());  // Beta, Delta, Zeta, Eta, Theta, Iota
        // Unchecking removes the filter, and all 14 cells return.
        check(name.checkbox, false);
        assertEquals(14, page.visible());
    }

    @Test
    public void escapeInTheEditComboCancelsWithoutFiltering() throws Exception {
        SAE_EditCombo name = (SAE_EditCombo) page.element("editcombofilter1");
        AdvChoice c = (AdvChoice) name.control;
        type(c, "\b\b\b\b\bta");
        // Escape is sent after typing and without Enter. The checkbox stays off and nothing is
        // filtered.
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) 27));
        assertFalse(name.checkbox.getState());
        assertEquals(14, page.visible());
    }

    @Test
    public void popupNotesAreDrawnAsCalloutsReplacedAndRemoved() throws Exception {
        int noteColour = 0xffffcc;  // tm.popup_notes.bg.color
        // Before any note exists, no pixel has the note background.
        assertEquals(0, pixels(noteColour));
        SAE_PopupNotes note = (SAE_PopupNotes) page.element("popupnotes");
        check(note.checkbox, true);
        // Checking the box adds a note described as {Sales}, and callouts appear in the note
        // colour.
        assertEquals("{Sales}", ((FilterEntry) notes().elementAt(0)).description);
        assertTrue(pixels(noteColour) > 0);
        // Typing into the second notes field adds a second note.
        type((TextField) ((SAE_PopupNotes) page.element("popupnotes1")).control, "1500");
        assertEquals(2, notes().size());
        int[] sales = view();
        choose((Choice) note.control, "Profit");  // replaces the first of two notes
        assertEquals(2, notes().size());
        assertEquals("{Profit}", ((FilterEntry) notes().elementAt(0)).description);
        assertFalse(java.util.Arrays.equals(sales, view()));  // drawn with the profits
        check(note.checkbox, false);
        // Unchecking removes the first note. Then four backspaces empty "1500", which removes the
        // last one and its callouts.
        assertEquals(1, notes().size());
        type((TextField) ((SAE_PopupNotes) page.element("popupnotes1")).control, "\b\b\b\b");
        assertEquals(0, notes().size());
        assertEquals(0, pixels(noteColour));
    }

    @Test
    public void numericNoteFieldRefusesANonDigitAndItsCheckboxTogglesTheNote() throws Exception {
        SAE_PopupNotes salesFrom = (SAE_PopupNotes) page.element("popupnotes1");
        TextField from = (TextField) salesFrom.control;
        type(from, "15x");
        // The 'x' is refused, so the field keeps "15" and the note's filter value is 15.0.
        assertEquals("15", from.getText());
        FilterEntry entry = (FilterEntry) notes().elementAt(0);
        assertEquals(15.0, ((Number) ((BasicFilter) entry.filter).value).doubleValue(), 0);
        check(salesFrom.checkbox, false);
        assertEquals(0, notes().size());
        // Checking again rebuilds the note from the text still in the field.
        check(salesFrom.checkbox, true);  // the note comes back for the text in the field
        assertEquals(15.0, ((Number) ((BasicFilter) ((FilterEntry) notes().elementAt(0)).filter).value).doubleValue(), 0);
    }

    @Test
    public void slidersFilterWhileDraggingOrOnReleaseAndMarkAsIndicator() throws Exception {
        // Waits for a first paint before dragging, so the slider has its size.
        page.awaitPaint();
        AdvSlider sales = ((SAE_Slider) page.element("slider1")).slider;
        drag(sales, 10, 140, false);  // Sales from about 1620, throttled to 250 ms
        // While the handle is still held, the Sales filter already leaves 3 cells.
        assertEquals(3, page.visible());
        sales.dispatchEvent(new MouseEvent(sales, MouseEvent.MOUSE_RELEASED, 0, 0, 140, AdvSlider.TRACK_TOP, 1, false));
        check(((SAE_Slider) page.element("slider1")).checkBox, false);
        assertEquals(14, page.visible());

        AdvSlider founded = ((SAE_Slider) page.element("slider2")).slider;
        // The founded filter takes effect only on release, going from 14 visible cells to 8.
        drag(founded, 10, 150, false);  // founded from about 1995, posted on release only
        assertEquals(14, page.visible());
        founded.dispatchEvent(new MouseEvent(founded, MouseEvent.MOUSE_RELEASED, 0, 0, 150, AdvSlider.TRACK_TOP, 1, false));
        assertEquals(8, page.visible());
        check(((SAE_Slider) page.element("slider2")).checkBox, false);

        AdvSlider profit = ((SAE_Slider) page.element("slider3")).slider;
        // The profit slider marks cells instead of filtering, so all 14 stay visible while the
        // marked ones get the star.
        drag(profit, 10, 150, true);  // marks Profit from about 155
        assertEquals(14, page.visible());
        Thread.sleep(500);
        BufferedImage view = (BufferedImage) page.canvas.renderer.getImage();
        assertTrue(hasStar(view, page.cell("Zeta Motors")));
        assertTrue(hasStar(view, page.cell("Xi Pharma")));
        assertFalse(hasStar(view, page.cell("Alpha Foods")));
    }

    @Test
    public void stateOfEveryElementIsRestoredOnAFreshPage() throws Exception {
        page.awaitPaint();
        choose(((SAE_GSCTextWithID) page.element("group")).combo, "Sales band");
        choose(((SAE_GroupColor) page.element("groupcolor")).choice, "Average");
        type((AdvChoice) ((SAE_EditCombo) page.element("editcombofilter1")).control, "\b\b\b\b\bta\n");
        SAE_PopupNotes note = (SAE_PopupNotes) page.element("popupnotes");
        check(note.checkbox, true);
        choose((Choice) note.control, "Profit");
        type((TextField) ((SAE_PopupNotes) page.element("popupnotes1")).control, "1500");
        drag(((SAE_Slider) page.element("slider2")).slider, 10, 150, true);
        // The visible count and the slider's left value are noted so the restored page can be
        // compared with them.
        int shown = page.visible();
        double founded = ((SAE_Slider) page.element("slider2")).slider.getLeft();
        Object[] state = controls.getState();
        close();
        open();
        page.awaitPaint();
        java.util.ArrayList<Object> taken = new java.util.ArrayList<>();
        for (Object s : state) if (s != null) taken.add(s);  // as saved views keep them
        for (String r : controls.setState(taken.toArray())) assertNull(r);
        assertEquals("Sales band", ((SAE_GSCTextWithID) page.element("group")).combo.getSelectedItem());
        assertEquals("WEIGHTED_AVERAGE", page.treemap.properties.get(Statics.CODE_406));
        assertEquals("alpha,ta", ((AdvChoice) ((SAE_EditCombo) page.element("editcombofilter1")).control).getItemList());
        assertEquals(2, notes().size());
        // A tolerance of 1 allows for a slider value that is rounded to pixel steps.
        assertEquals(founded, ((SAE_Slider) page.element("slider2")).slider.getLeft(), 1);
        assertEquals(shown, page.visible());
    }

    /** Whether the gold of star.gif is drawn in the cell's top left corner. */
    static boolean hasStar(BufferedImage view, DataNode cell) {
        // Looks only in the 24x24 box at the cell's top-left corner. getRGB throws if that box
        // runs past the edge of the image.
        java.awt.Rectangle s = cell.shape;
        for (int y = s.y; y < s.y + 24; y++)
            for (int x = s.x; x < s.x + 24; x++)
                if ((view.getRGB(x, y) & 0xffffff) == 0xffd700) return true;
        return false;
    }
}
