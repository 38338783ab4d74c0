/*
 * Checks the computed Rank and Monthly columns of site/computed.html and the statistics stored on
 * its group nodes. Each test opens a Page, reads a cell or group value and closes the page in
 * finally. The aggregate tests first poll with awaitNumbers, because each function fills its group
 * on its own thread and the values may not be there when the page has loaded. The last test loads
 * a copy of the page, written into a temp folder under target, whose CSV has one Sales value
 * blanked.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** site/computed.html: computed columns and the aggregates of the groups. */
public class ComputedTest {

    @Test
    public void rankAndTheChosenMonthAreComputedPerCell() throws Exception {
        Page page = new Page("site/computed.html");
        try {
            // Rank counts from 1 at the largest Sales, so among the 16 shops 3100 gets 1 and 250
            // gets 16.
            assertEquals(1, page.cell("Fern Shop").getValue("Rank"), 0);      // 3100, the most
            assertEquals(6, page.cell("Larch Shop").getValue("Rank"), 0);     // 1100
            assertEquals(16, page.cell("Nettle Shop").getValue("Rank"), 0);   // 250, the least
            // tm.initial.MVA_Monthly picks feb, the second of "40,85,79"
            assertEquals(85, page.cell("Anchor Shop").getValue("Monthly"), 0);
        } finally {
            page.close();
        }
    }

    @Test
    public void basicAggregatesAreStoredOnTheGroups() throws Exception {
        Page page = new Page("site/computed.html");
        try {
            // West holds 2500, 1100, 900 and 800
            GroupNode west = GroupingTest.child(page.canvas.rootNode, "West");
            String[] names = {"minS", "maxS", "modeS", "meanS", "medianS", "varS", "sdS", "countS", "sumS"};
            awaitNumbers(west, names);
            // Worked from 800, 900, 1100 and 2500: the sum is 5300, the mean 5300/4 = 1325, and
            // the median (900+1100)/2 = 1000. The squared deviations 1380625 + 50625 + 180625 +
            // 275625 = 1887500 are divided by n-1 = 3, and sd is the square root of that. Each
            // value occurs once, and the expected mode is the smallest, 800.
            double[] values = {800, 2500, 800, 1325, 1000, 1887500 / 3.0, Math.sqrt(1887500 / 3.0), 4, 5300};
            for (int i = 0; i < names.length; i++)
                assertEquals(names[i], values[i], ((Double) west.getData(names[i])).doubleValue(), 1e-6);
        } finally {
            page.close();
        }
    }

    @Test
    public void theMedianOfAnEvenCountAveragesTheTwoMiddleValues() throws Exception {
        Page page = new Page("site/computed.html");
        try {
            // the 16 shops: the 8th and 9th smallest Sales are 800 and 900
            GroupNode root = page.canvas.rootNode;
            awaitNumbers(root, "medianS");
            assertEquals(850, ((Double) root.getData("medianS")).doubleValue(), 0);
        } finally {
            page.close();
        }
    }

    @Test
    public void aCellWithNoValueIsLeftOutOfTheModeAndMedianAsOfTheOthers() throws Exception {
        // Kelp Shop's Sales left empty: East holds 400, 300 and 950
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "computed");
        Files.copy(Paths.get("site/computed.html"), dir.resolve("computed.html"));
        // String.replace swaps every occurrence, so any field that is exactly 1500 between two
        // commas becomes empty.
        Files.write(dir.resolve("computed.csv"), new String(Files.readAllBytes(Paths.get("site/computed.csv")), "UTF-8")
            .replace(",1500,", ",,").getBytes("UTF-8"));
        Page page = new Page(dir.resolve("computed.html").toString());
        try {
            GroupNode east = GroupingTest.child(page.canvas.rootNode, "East");
            awaitNumbers(east, "modeS", "medianS");
            // With 300, 400 and 950 each occurring once, the expected mode is again the smallest
            // value, and the median of the three sorted values is the middle one, 400.
            assertEquals(300, ((Double) east.getData("modeS")).doubleValue(), 0);
            assertEquals(400, ((Double) east.getData("medianS")).doubleValue(), 0);
        } finally {
            page.close();
        }
    }

    /** Waits until the group holds a number under every name: each function runs on a thread of its own. */
    static void awaitNumbers(GroupNode group, String... names) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, then returns without failing; the
        // caller's cast and doubleValue then fail on a value that is still missing.
        for (int i = 0; i < 50; i++) {
            boolean all = true;
            // instanceof is false for null, so a name that has not been stored yet keeps all
            // false.
            for (String name : names) all &= group.getData(name) instanceof Double;
            if (all) return;
            Thread.sleep(100);
        }
    }
}
