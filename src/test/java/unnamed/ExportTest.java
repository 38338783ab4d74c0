package unnamed;

import static org.junit.Assert.*;
import static unnamed.Page.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.ExportServer;

/**
 * The export jobs of site/export.html: the page is copied with its servlet URL pointed at an
 * export server started here on a free port; the buttons, the dialog and its controls are driven
 * as the user does, and the file the opened URL serves is read back.
 */
public class ExportTest {
    ExportServer server;
    Page page;
    SupportApplet controls;
    SupportApplet quick;

    @Before
    public void open() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the export
        // server can bind it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        File dir = Files.createTempDirectory("export-test").toFile();
        server = ExportServer.start(port, new File(dir, "exports"));
        String html = Files.readString(new File("site/export.html").toPath());
        Files.writeString(new File(dir, "export.html").toPath(), html.replace("127.0.0.1:8092", "127.0.0.1:" + port));
        Files.copy(new File("site/data.csv").toPath(), new File(dir, "data.csv").toPath());
        page = new Page(new File(dir, "export.html").getPath());
        controls = (SupportApplet) page.host.getApplet("controls");
        quick = (SupportApplet) page.host.getApplet("quick");
    }

    @After
    public void close() {
        if (page != null) page.close();
        if (server != null) server.stop();
        for (Window w : Window.getWindows()) if (w instanceof PopupDialog) w.dispose();
    }

    /**
     * Returns the button of the first SAE_ExportData in the applet's element list, and fails the
     * test if there is none.
     */
    Button button(SupportApplet applet) {
        for (int i = 0; i < applet.elements.size(); i++)
            if (applet.elements.elementAt(i) instanceof SAE_ExportData)
                return ((SAE_ExportData) applet.elements.elementAt(i)).button;
        throw new AssertionError("no export element");
    }

    /** A press of the button, on the event thread as AWT delivers it. */
    void press(Button b) {
        // invokeLater returns before the action runs, so callers wait for its effects with await,
        // shownFile or awaitEnabled.
        EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
    }

    /** Opens the export dialog, picks the scope and the format, presses OK. */
    void export(String scope, String format) throws Exception {
        press(button(controls));
        ExportDataDialog dlg = await(ExportDataDialog.class);
        // In the dialog's component order the first Choice is the scope and the second the format.
        Choice[] choices = Arrays.stream(dlg.getComponents()).filter(c -> c instanceof Choice).toArray(Choice[]::new);
        // invokeAndWait makes both selections on the event thread and finishes them before OK is
        // pressed.
        EventQueue.invokeAndWait(() -> { choices[0].select(scope); choices[1].select(format); });
        press(dialogButton(dlg, "OK"));
    }

    Button dialogButton(Window dlg, String label) {
        for (Component c : dlg.getComponents())
            if (c instanceof Button && label.equals(((Button) c).getLabel())) return (Button) c;
        throw new AssertionError("no button " + label);
    }

    /** Waits for the n-th showDocument and returns the lines of the file it opens. */
    List<String> shownFile(int n) throws Exception {
        // Waits up to 100 × 50 ms for the n-th URL, then asserts exactly n, so an extra shown
        // document also fails.
        for (int i = 0; i < 100 && page.host.shownDocuments.size() < n; i++) Thread.sleep(50);
        assertEquals(n, page.host.shownDocuments.size());
        try (InputStream in = new URL(page.host.shownDocuments.get(n - 1)).openStream()) {
            // The served file is read as UTF-8 and split on CRLF line ends.
            return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r\n"));
        }
    }

    void awaitEnabled(Button b, boolean enabled) throws InterruptedException {
        // Waits up to 200 × 50 ms, about ten seconds, for the state, then asserts it.
        for (int i = 0; i < 200 && b.isEnabled() != enabled; i++) Thread.sleep(50);
        assertEquals(enabled, b.isEnabled());
    }

    @Test
    public void exportsAllCellsThenTheVisibleOnesAfterAFilter() throws Exception {
        export("All cells", "Spreadsheet (CSV)");
        List<String> all = shownFile(1);
        // Sales and Units renamed by export_data.value_name_map, ID left out by suppress_values
        assertEquals("Revenue,Units sold,Profit,xTITLE,xRegion", all.get(0));
        // One header line plus the 14 data rows.
        assertEquals(15, all.size());
        // Numbers come back as doubles, so 1200 is written 1200.0.
        assertTrue(all.contains("1200.0,40.0,150.0,Alpha Foods,North"));
        // The button is greyed while a job runs, as the refusal test shows, so the second export
        // waits for it to come back.
        awaitEnabled(button(controls), true);

        Checkbox profitable = (Checkbox) Arrays.stream(controls.getComponents()).filter(c -> c instanceof Checkbox).findFirst().get();
        profitable.setState(true);
        // setState alone sends no event; postEvent delivers the ACTION_EVENT with TRUE as its arg.
        // Afterwards 11 lines remain, a header and 10 rows, and Beta Tools with Profit -50 is
        // gone.
        profitable.postEvent(new Event(profitable, Event.ACTION_EVENT, Boolean.TRUE));
        export("Visible cells", "Spreadsheet (CSV)");
        List<String> visible = shownFile(2);
        assertEquals(11, visible.size());
        assertFalse(visible.contains("800.0,25.0,-50.0,Beta Tools,South"));
    }

    @Test
    public void exportsTheTrackedCells() throws Exception {
        page.pick(page.cell("Zeta Motors"), "Track");
        page.pick(page.cell("Beta Tools"), "Track");
        export("Tracked cells", "Spreadsheet (CSV)");
        // The rows follow the order in which the cells were tracked: Zeta Motors, then Beta Tools.
        assertEquals(Arrays.asList("Revenue,Units sold,Profit,xTITLE,xRegion",
                "3100.0,120.0,410.0,Zeta Motors,East", "800.0,25.0,-50.0,Beta Tools,South"), shownFile(1));
    }

    @Test
    public void theDialogLessButtonExportsAtOnce() throws Exception {
        page.pick(page.cell("Kappa Toys"), "Track");
        press(button(quick));
        // The quick export has its own column set, in which Sales keeps its name, and it opens no
        // dialog.
        assertEquals(Arrays.asList("Sales,xTITLE,xRegion", "720.0,Kappa Toys,South"), shownFile(1));
        for (Window w : Window.getWindows()) assertFalse(w instanceof PopupDialog && w.isShowing());
    }

    @Test
    public void greyedWhileNothingIsExportableAndARefusalIsReported() throws Exception {
        // Nothing is tracked on a fresh page, so the quick button starts greyed.
        awaitEnabled(button(quick), false);  // it exports tracked cells only
        page.pick(page.cell("Kappa Toys"), "Track");
        awaitEnabled(button(quick), true);

        export("All cells", "Excel workbook");  // the server writes CSV only
        awaitEnabled(button(controls), false);
        ProgressDialog progress = await(ProgressDialog.class);
        for (int i = 0; i < 40 && !progress.status.getText().startsWith("IO Error"); i++) Thread.sleep(50);
        assertEquals("IO Error while reading result url from server", progress.status.getText());
        awaitEnabled(button(controls), true);
        // The empty runnable runs only after events queued before it, so the dispose has been done
        // when it returns.
        EventQueue.invokeAndWait(() -> {});  // the progress dialog is disposed on the event thread
        assertFalse(progress.isShowing());
        assertTrue(page.host.shownDocuments.isEmpty());
    }

    @Test
    public void cancelSendsNothingAndTrackedVisibleSkipsTheRest() throws Exception {
        // Cancel must re-enable the button and send no request, so no document is shown.
        press(button(controls));
        press(dialogButton(await(ExportDataDialog.class), "Cancel"));
        awaitEnabled(button(controls), true);
        assertTrue(page.host.shownDocuments.isEmpty());

        page.pick(page.cell("Mu Drinks"), "Track");
        // With no filter on this fresh page, the one tracked cell is also visible, so exactly one
        // row comes back.
        export("Tracked visible cells", "Spreadsheet (CSV)");
        assertEquals(Arrays.asList("Revenue,Units sold,Profit,xTITLE,xRegion", "1100.0,55.0,130.0,Mu Drinks,West"), shownFile(1));
    }
}
