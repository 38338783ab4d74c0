/*
 * Checks saving, applying, updating, mailing, deleting and auto-saving views of a treemap page
 * against a StateServer started on a free port for each test. open writes a fresh copy of the page
 * into a temporary folder, with the servlet port replaced, extra params injected and optionally a
 * second control panel added, then finds the panel's SAE_SaveState element. Dialog work runs on
 * the AWT event thread: manage opens the modal dialog through invokeLater and polls for it, and ok
 * returns a Runnable that fills the dialog in. Tests then read the views the server stored under
 * keys such as state1 and __AUTO_STATE__, and check that the panel's controls are enabled again
 * after each request.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Page.*;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.StateServer;

/**
 * The saved views of site/saved-views.html, against a state server started here: the page is
 * copied with its servlet URL pointing at that server's port.
 */
public class SavedViewsTest {
    /**
     * A new folder for each test holds the data file and every page copy that open writes.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    StateServer server;
    /**
     * The port the state server listens on; open writes it into the page's servlet URL.
     */
    int port;
    Page page;
    SupportApplet controls;
    /**
     * Set by open to the save-state element of the controls panel.
     */
    SAE_SaveState views;
    /** The query of the page's URL, if any. */
    String query = "";
    /** Whether the page has a second control panel, after the first, with the same filter. */
    boolean panel2;

    @Before
    public void startServer() throws Exception {
        // The port is found before the server starts, so the same number can go into the server
        // and the page copies.
        port = freePort();
        server = StateServer.start(port, null);
        // Page copies are written into this folder, so the data file is copied in alongside them.
        Files.copy(Paths.get("site/data.csv"), new File(dir.getRoot(), "data.csv").toPath());
    }

    @After
    public void close() {
        if (page != null) page.close();
        server.stop();
        // Notice or other popup dialogs left open by a failing test are disposed, so they do not
        // outlast the test.
        for (Window w : Window.getWindows()) if (w instanceof PopupDialog) w.dispose();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; try-with-resources closes the socket before
        // the number is returned, so it can be bound again.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * Opens the page, auto-save and notices off unless the name/value pairs given turn them on; they
     * are added to the control panel's params, where a later param of a name wins.
     */
    void open(String... params) throws Exception {
        String html = new String(Files.readAllBytes(Paths.get("site/saved-views.html")), StandardCharsets.UTF_8)
            .replace("127.0.0.1:8091", "127.0.0.1:" + port);
        // The two default params come first and the caller's pairs follow, so a caller's value for
        // the same name comes later and wins.
        StringBuilder extra = new StringBuilder("<param name=\"save_state.auto_save_state\" value=\"false\">\n"
            + "<param name=\"save_state.popup_notice.enable\" value=\"false\">\n");
        // Params are read in name/value pairs; an odd count makes params[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2)
            extra.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        // The (?s) flag lets . match newlines, so replaceAll reduces the whole page to the
        // captured filter1 param tag. That tag, after a plain text replace, becomes the only
        // element param of the second panel, which joins the same applet.group.
        if (panel2) html = html.replace("</body>", "<applet code=\"SupportApplet\" name=\"panel2\" width=\"200\" height=\"40\">\n"
            + "<param name=\"HCVersion\" value=\"5.2\"><param name=\"applet.group\" value=\"savedviews\"><param name=\"applet.ID\" value=\"panel2\">\n"
            + "<param name=\"SupportAppletElements\" value=\"SAE_FilterIndicator\">\n"
            + html.replaceAll("(?s).*(<param name=\"filter1\"[^>]*>).*", "$1").replace("320,6", "4,6") + "</applet></body>");
        // The nanoTime name gives each open its own file, so a second open in one test never
        // rewrites a page an earlier host loaded.
        File file = new File(dir.getRoot(), "page" + System.nanoTime() + ".html");
        // The extra params go just before the page's status param, which puts them among the
        // control panel's params; if no such param exists, nothing is inserted.
        Files.write(file.toPath(), html.replace("<param name=\"status\"", extra + "<param name=\"status\"")
            .getBytes(StandardCharsets.UTF_8));
        // The query is appended to the path, so the host sees it as the query of the page's URL.
        page = new Page(file.getPath() + query);
        controls = (SupportApplet) page.host.getApplet("controls");
        // The last SAE_SaveState found wins; if the panel has none, views keeps the value from an
        // earlier open.
        for (int i = 0; i < controls.elements.size(); i++)
            if (controls.elements.elementAt(i) instanceof SAE_SaveState) views = (SAE_SaveState) controls.elements.elementAt(i);
    }

    Checkbox profitable() {
        return ((SAE_FilterIndicator) page.element("filter1")).checkbox;
    }

    Checkbox secondPanelsFilter() {
        // The second panel's element list holds only the copied filter, so element 0 is that
        // filter.
        return ((SAE_FilterIndicator) ((SupportApplet) page.host.getApplet("panel2")).elements.elementAt(0)).checkbox;
    }

    Choice groupBy() {
        return ((SAE_GSCText) page.element("group")).choice;
    }

    /** Profitable only, Zeta Motors tracked, zoomed into East. */
    void eastView() throws Exception {
        // The filter is checked before the menu picks, so the zoomed East view shows only
        // profitable cells.
        check(profitable(), true);
        page.pick(page.cell("Zeta Motors"), "Track");
        page.pick(page.cell("Zeta Motors"), "Zoom in");
        // A click at 1,1 closes the menu left open after Zoom in.
        page.click(1, 1);
        assertEquals("East", page.canvas.currentNode.getData("TITLE"));
    }

    boolean zetaTracked() {
        // A cell counts as tracked when its row has a _TRACK_COL value.
        return page.cell("Zeta Motors").getData("_TRACK_COL") != null;
    }

    /** Picks the view in the list and presses Apply. */
    void apply(String label) {
        // The Choice is selected first, so the Apply action reads this label as the chosen view.
        views.stateChoice.select(label);
        act(views.applyButton, "Apply");
    }

    /** Presses Manage... as a user does (from the event thread, the dialog being modal). */
    SaveStateDialog manage() throws InterruptedException {
        // The dialog is modal, so opening it from the event thread through invokeLater keeps the
        // test thread free; await then polls up to 100 times at 50 ms for it to show.
        EventQueue.invokeLater(() -> act(views.manageButton, "Manage..."));
        return await(SaveStateDialog.class);
    }

    /** Fills in the dialog, picks the operation and presses OK. */
    Runnable ok(SaveStateDialog d, String operation, String name, String mailTo) {
        // Returned as a Runnable, so the caller decides how it runs on the event thread:
        // invokeAndWait when no modal notice will follow, invokeLater when one will block.
        return () -> {
            if (name != null) d.nameField.setText(name);
            d.operationChoice.select(operation);
            // A Choice selected from code posts no ItemEvent, so the dialog's handler is called
            // directly to set the dialog up for the chosen operation.
            d.itemStateChanged(new ItemEvent(d.operationChoice, ItemEvent.ITEM_STATE_CHANGED, operation, ItemEvent.SELECTED));
            // The mail address is filled in only after the operation has been chosen.
            if (mailTo != null) d.mailToField.setText(mailTo);
            d.actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, "OK"));
        };
    }

    /**
     * Collects the text of every Label, depth first, one per line, so notices can be checked
     * without knowing their layout.
     */
    static String text(Container c) {
        StringBuilder b = new StringBuilder();
        for (Component k : c.getComponents()) {
            if (k instanceof Label) b.append(((Label) k).getText()).append('\n');
            if (k instanceof Container) b.append(text((Container) k));
        }
        return b.toString();
    }

    @Test
    public void savingTheViewUnderANewNameStoresItAndListsIt() throws Exception {
        open();
        eastView();
        SaveStateDialog d = manage();
        // The view list stays disabled while the dialog is open.
        assertFalse(views.stateChoice.isEnabled());
        // "None" is selected: a view of the page's own, so it can only be saved as a new one
        assertEquals(1, d.operationChoice.getItemCount());
        EventQueue.invokeAndWait(ok(d, "Save as a new view", "East profitable", null));

        // The first view saved against a fresh server is stored under state1.
        String stored = server.states.getProperty("state1");
        assertTrue(stored.contains("name=\"East profitable\""));
        // The zoomed group is stored as a display root path made of the grouping field and the
        // group's title.
        assertTrue(stored.contains("displayroot=\"Region|East|\""));
        assertTrue(stored.contains("<tracked cellID=\"6.0,C\"/>"));
        assertTrue(stored.contains("<applet id=\"controls\">"));
        assertTrue(stored.contains("checkstate=\"true\""));
        assertEquals("East profitable", views.stateChoice.getSelectedItem());
        assertFalse(d.isShowing());
        // Closing the dialog after a successful save enables the view list again.
        assertTrue(views.stateChoice.isEnabled());
    }

    @Test
    public void applyingASavedViewGivesEveryAppletItsPartBack() throws Exception {
        open();
        eastView();
        // Saves straight through the element without the dialog; the true result is what the test
        // relies on.
        assertTrue(views.saveState(null, "East profitable", "", "f", null, -1, "f"));
        page.pick(page.cell("Zeta Motors"), "Untrack all");
        page.pick(page.cell("Zeta Motors"), "Zoom out");
        check(profitable(), false);
        groupBy().select("Size band");
        // Selecting from code posts no event, so the action is posted as a user's pick would post
        // it, and the regrouping is checked through the first child's title.
        act(groupBy(), "Size band");
        assertEquals("Large", page.canvas.currentNode.children[0].getData("TITLE"));

        // One apply has to restore the zoom, tracking, filter and grouping that were all undone
        // above.
        apply("East profitable");
        assertEquals("East", page.canvas.currentNode.getData("TITLE"));
        assertTrue(zetaTracked());
        assertTrue(profitable().getState());
        assertEquals("Region", groupBy().getSelectedItem());
        // The profitable cells of East number two.
        assertEquals(2, page.canvas.currentNode.leafCount);
    }

    @Test
    public void updateDeleteDetailsAndMailGoThroughTheDialog() throws Exception {
        open();
        // Plain becomes state1; the update through the dialog renames it to Zeta tracked under the
        // same key and stores the new tracking.
        assertTrue(views.saveState(null, "Plain", "", "f", null, -1, "f"));
        page.pick(page.cell("Zeta Motors"), "Track");
        EventQueue.invokeAndWait(ok(manage(), "Update this view", "Zeta tracked", null));
        assertTrue(server.states.getProperty("state1").contains("name=\"Zeta tracked\""));
        assertTrue(server.states.getProperty("state1").contains("<tracked cellID=\"6.0,C\"/>"));
        assertEquals("Zeta tracked", views.stateChoice.getSelectedItem());

        act(views.detailsButton, "Details");
        // Details makes the host show the server's details URL, which the host records as its
        // latest shown document.
        assertEquals("http://127.0.0.1:" + port + "/details", page.host.shownDocuments.get(page.host.shownDocuments.size() - 1));

        // Mailing saves a new view under state2 with the address, and the list selects it.
        EventQueue.invokeAndWait(ok(manage(), "Mail as a new view", "For Ann", "ann@example.org"));
        assertTrue(server.states.getProperty("state2").contains("mailto=\"ann@example.org\""));
        assertEquals("For Ann", views.stateChoice.getSelectedItem());

        // Delete removes only the selected view, state2, and state1 stays.
        EventQueue.invokeAndWait(ok(manage(), "Delete this view", null, null));
        assertNull(server.states.getProperty("state2"));
        assertNotNull(server.states.getProperty("state1"));
        // The list opens with two items, as the failed-save tests show, so the surviving state1
        // makes three.
        assertEquals(3, views.stateChoice.getItemCount());
        assertTrue(views.stateChoice.isEnabled());
    }

    @Test
    public void anUpdatedViewAppliesAsUpdatedThoughItsFirstVersionWasLoaded() throws Exception {
        open();
        assertTrue(views.saveState(null, "Mine", "", "f", null, -1, "f"));
        // After this apply the view has been fetched once; the update below must still be what the
        // second apply uses.
        apply("Mine");  // loaded from the server and kept
        page.pick(page.cell("Zeta Motors"), "Track");
        EventQueue.invokeAndWait(ok(manage(), "Update this view", null, null));
        page.pick(page.cell("Zeta Motors"), "Untrack all");
        apply("Mine");
        assertTrue(zetaTracked());
    }

    @Test
    public void theInitialViewIsAppliedOnceTheAppletsHaveStarted() throws Exception {
        // Set before open, so this page copy gets the second control panel.
        panel2 = true;
        open();
        eastView();
        check(secondPanelsFilter(), true);
        assertTrue(views.saveState(null, "East profitable", "", "f", null, -1, "f"));
        // page is cleared after closing, so the next open and the @After method do not close this
        // host again.
        page.close();
        page = null;

        // The initial state is state1, the view saved above; auto-save is on so the test can check
        // that applying it saves nothing.
        open("save_state.initialState", "state1", "save_state.auto_save_state", "true");
        // The start-up view is applied after the applets start, so this polls up to ten seconds
        // for the East zoom.
        for (int i = 0; i < 100 && !"East".equals(page.canvas.currentNode.getData("TITLE")); i++) Thread.sleep(100);
        assertEquals("East", page.canvas.currentNode.getData("TITLE"));
        assertTrue(zetaTracked());
        assertTrue(profitable().getState());
        // The second panel's filter is restored too, so the view reaches every applet in the
        // group.
        assertTrue(secondPanelsFilter().getState());
        // applying the start-up view is no change of the user's to auto-save
        Thread.sleep(300);
        // __AUTO_STATE__ is the key auto-saves use, and it stays empty.
        assertNull(server.states.getProperty("__AUTO_STATE__"));
        page.close();
        page = null;

        // with no view listed nor named by the parameter, the page's URL names it
        query = "?initialState=state1";
        // This replaces the save_state spec, and no initialState param is given, so only the URL's
        // query can name the view.
        open("save_state", "Saved views^10,102|90,86,200,24|Apply^300,86,60,24|Details^370,86,70,24|Manage...^450,86,90,24||");
        for (int i = 0; i < 100 && !"East".equals(page.canvas.currentNode.getData("TITLE")); i++) Thread.sleep(100);
        assertEquals("East", page.canvas.currentNode.getData("TITLE"));
    }

    @Test
    public void changesAreAutoSavedUnderTheAutoSaveIdAfterTheDelay() throws Exception {
        // Auto-save is turned on with a 500 ms delay.
        open("save_state.auto_save_state", "true", "save_state.auto_save_state.delay_ms", "500");
        int items = views.stateChoice.getItemCount();
        check(profitable(), true);
        // Read right after the change and before the delay has passed, so the filter state should
        // not be stored yet.
        String early = server.states.getProperty("__AUTO_STATE__");
        assertTrue(early == null || !early.contains("checkstate=\"true\""));
        // String.valueOf turns a missing entry into "null", so contains is never called on null
        // while polling.
        for (int i = 0; i < 50 && !String.valueOf(server.states.getProperty("__AUTO_STATE__")).contains("checkstate=\"true\""); i++)
            Thread.sleep(100);
        String saved = server.states.getProperty("__AUTO_STATE__");
        assertTrue(saved.contains("checkstate=\"true\""));
        assertTrue(saved.contains("name=\"Last view\""));
        // Auto-saving does not add the auto-saved view to the list.
        assertEquals(items, views.stateChoice.getItemCount());
    }

    @Test
    public void aRefusedOrFailedRequestIsNoticedAndTheControlsComeBack() throws Exception {
        // The servlet URL points at a second free port where nothing listens, so the save request
        // is refused.
        open("save_state.popup_notice.enable", "true", "save_state.servletURL", "http://127.0.0.1:" + freePort() + "/state");
        SaveStateDialog d = manage();
        // invokeLater is used because the modal notice would block an invokeAndWait until it
        // closed.
        EventQueue.invokeLater(ok(d, "Save as a new view", "Lost", null));
        NoticeDialog notice = await(NoticeDialog.class);
        assertTrue(text(notice).contains("Unable to save state."));
        assertTrue(text(notice).contains("Connection refused"));
        // The controls stay disabled while the notice is up.
        assertFalse(views.stateChoice.isEnabled());
        // Dismissing the notice on the event thread gives the controls back.
        EventQueue.invokeAndWait(() -> notice.actionPerformed(null));
        // The dialog closes after the notice does, so this polls up to five seconds for it.
        for (int i = 0; i < 50 && d.isShowing(); i++) Thread.sleep(100);
        assertTrue(views.stateChoice.isEnabled());
        assertEquals(2, views.stateChoice.getItemCount());
        // This first page is closed here; the second open replaces page, and @After closes that
        // one.
        page.close();

        // the server no longer holds the view (deleted elsewhere): it answers FAIL
        open("save_state.popup_notice.enable", "true");
        assertTrue(views.saveState(null, "Gone", "", "f", null, -1, "f"));
        // The stored view is removed behind the page's back, so the server refuses the delete.
        server.states.remove("state1");
        EventQueue.invokeLater(ok(manage(), "Delete this view", null, null));
        NoticeDialog failed = await(NoticeDialog.class);
        assertTrue(text(failed).contains("Server error: no view state1"));
        // Closing the notice window gives the controls back just as its button does.
        EventQueue.invokeAndWait(() -> failed.windowClosing(null));
        assertTrue(views.stateChoice.isEnabled());
        // The refused delete leaves Gone in the list at index 2.
        assertEquals("Gone", views.stateChoice.getItem(2));

        // Applying the view the server no longer has brings up a modal notice, so it runs through
        // invokeLater.
        EventQueue.invokeLater(() -> apply("Gone"));
        NoticeDialog missing = await(NoticeDialog.class);
        assertTrue(text(missing).contains("No state data received."));
        EventQueue.invokeAndWait(() -> missing.actionPerformed(null));
        assertTrue(views.stateChoice.isEnabled());
    }

    @Test
    public void withoutNoticesAFailedSaveGivesTheControlsBackAtOnce() throws Exception {
        open("save_state.servletURL", "http://127.0.0.1:" + freePort() + "/state");
        // With notices off no modal dialog follows, so invokeAndWait returns and the controls are
        // checked at once.
        EventQueue.invokeAndWait(ok(manage(), "Save as a new view", "Lost", null));
        assertTrue(views.stateChoice.isEnabled());
        // The refused save adds nothing, so the list keeps its two items.
        assertEquals(2, views.stateChoice.getItemCount());
    }
}
