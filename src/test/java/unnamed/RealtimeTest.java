package unnamed;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Event;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.RealtimeServer;

/**
 * Realtime updates on the site's realtime page: its control panel's loaddata element fetches
 * changes from the stand-in update server, and the treemap applies them.
 */
public class RealtimeTest {
    RealtimeServer server;
    Path dir, batches;
    Page page;
    SupportApplet updates;
    Checkbox auto;
    Button loadNow;

    /** The site's page and data in a directory of its own, pointed at a server on a free port. */
    @Before
    public void open() throws Exception {
        dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "realtime");
        batches = Files.createDirectory(dir.resolve("batches"));
        server = new RealtimeServer(0, batches.toFile());
        Files.copy(Paths.get("site/loaders-rt.csv"), dir.resolve("loaders-rt.csv"));
        String html = new String(Files.readAllBytes(Paths.get("site/loaders-realtime.html")), "UTF-8")
            .replace("127.0.0.1:8718", "127.0.0.1:" + server.port());
        Files.write(dir.resolve("page.html"), html.getBytes("UTF-8"));
        page = new Page(dir.resolve("page.html").toString());
        updates = (SupportApplet) page.host.getApplet("updates");
        for (Component c : updates.getComponents()) {
            if (c instanceof Checkbox) auto = (Checkbox) c;
            if (c instanceof Button) loadNow = (Button) c;
        }
        // the user turns the automatic updates off, and loads with the button
        auto.setState(false);
        auto.postEvent(new Event(auto, Event.ACTION_EVENT, Boolean.FALSE));
    }

    @After
    public void close() throws Exception {
        if (page != null) page.close();
        server.close();
        for (File f : batches.toFile().listFiles()) f.delete();
        for (File f : dir.toFile().listFiles()) f.delete();
        dir.toFile().delete();
    }

    private void batch(String name, String text) throws Exception {
        Files.write(batches.resolve(name), text.getBytes("UTF-8"));
    }

    /** Presses Load now, which fetches at once, and waits until the treemap's next paint has applied it. */
    private void loadNow() throws Exception {
        int asked = server.requests.size();
        loadNow.postEvent(new Event(loadNow, Event.ACTION_EVENT, "Load now"));
        for (int i = 0; i < 50 && server.requests.size() == asked; i++) Thread.sleep(100);
        // the answer is parsed, then applied on the next paint; a bad one is never pending
        for (int i = 0; i < 10 && page.treemap.NewDataPresent == null; i++) Thread.sleep(100);
        for (int i = 0; i < 50 && page.treemap.NewDataPresent != null; i++) Thread.sleep(100);
    }

    private boolean has(String title) {
        DataNode[] leaves = page.treemap.dataSet.leaves;
        for (int i = 0; i < leaves.length; i++) if (title.equals(leaves[i].getData("TITLE"))) return true;
        return false;
    }

    @Test
    public void loadNowAppliesTheServersChangesSinceTheLastAnswer() throws Exception {
        batch("01-morning.csv", new String(Files.readAllBytes(Paths.get("site/realtime/01-morning.csv")), "UTF-8"));
        Thread.sleep(200);  // Eta Labs is 86 ms short of the 30-day window
        loadNow();
        assertEquals("lastst=1700000000000&gzip=true&uid=demo", server.requests.get(0));
        assertFalse(has("Gamma Paper"));                  // Delete,3
        assertFalse(has("Eta Labs"));                     // aged past the 30-day window
        assertEquals(900, page.cell("Iota Farms").getValue("Sales"), 0);
        DataNode delta = page.cell("Delta Steel");        // UPDATE keeps it tracked
        assertEquals(2600, delta.getValue("Sales"), 0);
        assertTrue(page.canvas.trackedCells.indexOf(delta) >= 0);
        assertTrue(page.cell("Alpha Foods").getValue("Age") > 0.1);
        assertEquals(7, page.canvas.currentNode.leafCount);

        batch("02-noon.csv", "OP,TITLE,ID,Region,Sales,Profit,Age,_TRACK_COL\nADD,Kappa Mills,10,West,2200,300,0,yes\n");
        loadNow();
        String last = server.requests.get(server.requests.size() - 1);
        long lastst = Long.parseLong(last.replaceAll("lastst=(\\d+)&.*", "$1"));
        assertTrue(lastst > 1700000000000L && lastst <= System.currentTimeMillis());
        assertTrue(page.canvas.trackedCells.indexOf(page.cell("Kappa Mills")) >= 0);
        assertEquals(900, page.cell("Iota Farms").getValue("Sales"), 0);   // not added twice
        assertEquals(8, page.canvas.currentNode.leafCount);
    }

    @Test
    public void anAnswerOfDeletesAloneIsApplied() throws Exception {
        batch("01-deletes.csv", "Delete,3\n");
        loadNow();
        assertFalse(has("Gamma Paper"));
        assertTrue(has("Delta Steel"));
    }

    @Test
    public void autoUpdateLoadsOnTheSchedule() throws Exception {
        batch("01-morning.csv", "OP,TITLE,ID,Region,Sales,Profit,Age,_TRACK_COL\nADD,Iota Farms,9,North,900,120,0,\n");
        auto.setState(true);
        auto.postEvent(new Event(auto, Event.ACTION_EVENT, Boolean.TRUE));
        // the page polls every 5 seconds
        for (int i = 0; i < 80 && !has("Iota Farms"); i++) Thread.sleep(100);
        assertTrue(has("Iota Farms"));
    }

    @Test
    public void aBadAnswerIsReportedAndTheNextGoodOneStillApplies() throws Exception {
        batch("01-bad.csv", "OP,TITLE,ID,Colour\nADD,Iota Farms,9,red\n");
        loadNow();
        assertFalse(has("Iota Farms"));
        batch("02-good.csv", "OP,TITLE,ID,Region,Sales,Profit,Age,_TRACK_COL\nADD,Kappa Mills,10,West,2200,300,0,\n");
        loadNow();
        assertTrue(has("Kappa Mills"));
    }
}
