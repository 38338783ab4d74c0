/*
 * Opens each data-source page in site/ through Page and checks what its loader gives the treemap's
 * data set. The checks cover the leaf count, text and numeric values, dates turned into Julian
 * numbers, tracked cells, menu commands and the groups at the current node. Two tests first write
 * an edited copy of a page or CSV into a new temporary directory under target, so the shared site
 * files stay unchanged. open stores the page in a field, and the @After method closes it after
 * every test, including failing ones.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Image;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Test;

/** The treemap's data sources, each run from its page in site/. */
public class LoadersTest {
    /**
     * Set by open for the current test; it stays null if the test fails before opening a page.
     */
    Page page;

    @After
    public void close() {
        if (page != null) page.close();
    }

    private Page open(String path) throws Exception {
        return page = new Page(path);
    }

    /**
     * The TITLE values are sorted, so comparisons do not depend on the order of the children. A
     * TITLE that is not a String fails the cast.
     */
    private static String[] titles(NodeInterface[] nodes) {
        String[] t = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++) t[i] = (String) nodes[i].getData("TITLE");
        java.util.Arrays.sort(t);
        return t;
    }

    /**
     * Parses the date with the given pattern in the default time zone and converts it through
     * Statics.toJulianDate, the number a loader is expected to store. A ParseException propagates
     * and fails the test.
     */
    private static double julian(String date, String format) throws Exception {
        return Statics.toJulianDate(new SimpleDateFormat(format).parse(date));
    }

    @Test
    public void htmlLoaderCellsCarryTheirOwnMenuCommands() throws Exception {
        open("site/loaders-html.html");
        assertEquals(6, page.treemap.dataSet.leaves.length);
        DataNode alpha = page.cell("Alpha Foods");
        assertEquals("Food wholesale", alpha.getData("DESC"));
        assertEquals("North", alpha.getData("Region"));
        // A delta of 0 demands exact equality of the loaded number.
        assertEquals(1200, alpha.getValue("Sales"), 0);
        assertEquals(1000, page.cell("Epsilon Wear").getValue("Sales"), 0);
        // A cell whose row has no description gives null, not an empty string.
        assertNull(page.cell("Gamma Paper").getData("DESC"));
        assertTrue(page.canvas.trackedCells.indexOf(page.cell("Delta Steel")) >= 0);
        page.pick(page.cell("Gamma Paper"), "Details");
        page.pick(alpha, "Details");
        // shownDocuments keeps pick order. Index 0 is Gamma's absolute link unchanged, and index 1
        // is Alpha's link, which must end in site/details.html?id=1.
        assertEquals("http://example.com/gamma", page.host.shownDocuments.get(0));
        assertTrue(page.host.shownDocuments.get(1).endsWith("site/details.html?id=1"));
    }

    @Test
    public void htmlAdvLoaderCellsUseThePagesMenuCommands() throws Exception {
        open("site/loaders-htmladv.html");
        assertEquals(6, page.treemap.dataSet.leaves.length);
        DataNode alpha = page.cell("Alpha Foods");
        // Unlike the plain HTML loader's cells, this cell has no valueNames array.
        assertNull(alpha.valueNames);
        assertEquals("North", alpha.getData("Region"));
        assertTrue(page.canvas.trackedCells.indexOf(page.cell("Delta Steel")) >= 0);
        page.pick(alpha, "Details");
        assertTrue(page.host.shownDocuments.get(0).endsWith("site/details.html?id=1"));
    }

    @Test
    public void ultraAdvLoaderReadsCsvRecordsTypedByTheirDataTypes() throws Exception {
        open("site/loaders-ultra.html");
        assertEquals(7, page.treemap.dataSet.leaves.length);
        // The current node's children are the four regions, compared after sorting by title.
        assertArrayEquals(new String[] {"East", "North", "South", "West"}, titles(page.canvas.currentNode.children));
        DataNode alpha = page.cell("Alpha Foods, Inc.");
        assertEquals(1200, alpha.getValue("Sales"), 0);
        // Founded is stored as the Julian number of the ISO date, not as text.
        assertEquals(julian("1998-04-01", "yyyy-MM-dd"), alpha.getValue("Founded"), 0);
        assertEquals(1000, page.cell("Epsilon Wear").getValue("Sales"), 0);
        assertTrue(page.canvas.trackedCells.indexOf(page.cell("Delta Steel")) >= 0);
    }

    @Test
    public void ultraAdvLoaderContinuesAQuotedCellOnTheNextRecord() throws Exception {
        // the quoted titles of D7 and D9 go on in D8 and D10
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "ultra");
        // The replacement splits the Eta Labs record across D7 and D8 and adds a Theta Glass
        // record across D9 and D10. &quot; puts a double quote into the param value, so each
        // quoted title opens in one param and closes in the next. Adding Theta Glass raises the
        // leaf count from 7 to 8.
        Files.write(dir.resolve("loaders-ultra.html"),
            new String(Files.readAllBytes(Paths.get("site/loaders-ultra.html")), "UTF-8")
            .replace("\"Eta Labs,7,South,650,90,8,2015-05-05,\">", "\"&quot;Eta\">\n"
                + "  <param name=\"D8\" value=\"Labs&quot;,7,South,650,90,8,2015-05-05,\">\n"
                + "  <param name=\"D9\" value=\"&quot;Theta\">\n"
                + "  <param name=\"D10\" value=\"Glass&quot;,8,West,1700,-210,40,1992-02-02,\">").getBytes("UTF-8"));
        open(dir.resolve("loaders-ultra.html").toString());
        assertEquals(8, page.treemap.dataSet.leaves.length);
        // The joined title keeps a newline where the two records met.
        assertEquals(650, page.cell("Eta\nLabs").getValue("Sales"), 0);
        assertEquals("West", page.cell("Theta\nGlass").getData("Region"));
    }

    @Test
    public void gzipCsvWithTypedHeaderAndOtherSeparator() throws Exception {
        open("site/loaders-csv.html");
        assertEquals(8, page.treemap.dataSet.leaves.length);
        // The semicolon stays part of the title.
        DataNode alpha = page.cell("Alpha Foods; Ltd");
        assertEquals(julian("01.04.1998", "dd.MM.yyyy"), alpha.getValue("Founded"), 0);
        assertEquals(1000, page.cell("Epsilon Wear").getValue("Sales"), 0);
        DataNode delta = page.cell("Delta Steel");
        // Delta's _TRACK_IMG holds a loaded Image, and it is the only tracked cell.
        assertTrue(delta.getData("_TRACK_IMG") instanceof Image);
        assertEquals(1, page.canvas.trackedCells.size());
        assertTrue(page.canvas.trackedCells.indexOf(delta) >= 0);
    }

    @Test
    public void csvDataTypesMacrosOptionalValuesAndABadNumber() throws Exception {
        open("site/loaders-csv-types.html");
        // the row with a bad number loads with no value for it, and so do all the others
        assertEquals(8, page.treemap.dataSet.leaves.length);
        // The unparsable Profit becomes NEGATIVE_INFINITY, while Sales in the same row still loads
        // as 400.
        assertEquals(Double.NEGATIVE_INFINITY, page.cell("Gamma Paper").getValue("Profit"), 0);
        assertEquals(400, page.cell("Gamma Paper").getValue("Sales"), 0);
        DataNode alpha = page.cell("Alpha Foods, Ltd");
        // Label is made from the title followed by the region in brackets.
        assertEquals("Alpha Foods, Ltd (North)", alpha.getData("Label"));
        assertEquals(julian("1998-04-01", "yyyy-MM-dd"), alpha.getValue("Founded"), 0);
        assertEquals(340, alpha.getValue("Quarters"), 0);
        // img_logo holds Integer indexes, 0 for Alpha and 2 for Zeta, into the image strip stored
        // under MO_IMG_STRIP.
        assertEquals(Integer.valueOf(0), alpha.getData("img_logo"));
        assertEquals(Integer.valueOf(2), page.cell("Zeta Motors").getData("img_logo"));
        assertNotNull(page.treemap.properties.get(Statics.MO_IMG_STRIP));
        // The optional Notes column left empty gives null.
        assertNull(alpha.getData("Notes"));
        assertArrayEquals(new String[] {"East", "North", "South", "West"}, titles(page.canvas.currentNode.children));
        DataNode delta = page.cell("Delta Steel");
        // _TRACK_COL holds a Color with RGB 0xFFFF00, and Delta is also among the tracked cells.
        assertEquals(new Color(0xFFFF00), delta.getData("_TRACK_COL"));
        assertTrue(page.canvas.trackedCells.indexOf(delta) >= 0);
    }

    @Test
    public void dataProviderSuppliesTheCells() throws Exception {
        open("site/loaders-provider.html");
        assertEquals(8, page.treemap.dataSet.leaves.length);
        assertEquals(2500, page.cell("Delta Steel").getValue("Sales"), 0);
        // Titles may contain embedded double quotes and newlines.
        assertEquals("North", page.cell("Gamma \"Green\" Paper").getData("Region"));
        assertEquals(650, page.cell("Eta\nLabs").getValue("Sales"), 0);
        assertTrue(page.canvas.trackedCells.indexOf(page.cell("Delta Steel")) >= 0);
        assertArrayEquals(new String[] {"East", "North", "South", "West"}, titles(page.canvas.currentNode.children));
    }

    @Test
    public void dataProviderReadsAQuotedCellWithAnEmptyLine() throws Exception {
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "provider");
        Files.copy(Paths.get("site/loaders-provider.html"), dir.resolve("loaders-provider.html"));
        // The CSV is written under applet/data next to the copied page. In it, an empty line is
        // put inside the quoted Eta Labs title.
        Files.write(Files.createDirectories(dir.resolve("applet/data")).resolve("loaders-provider.csv"),
            new String(Files.readAllBytes(Paths.get("site/applet/data/loaders-provider.csv")), "UTF-8")
            .replace("\"Eta\nLabs\"", "\"Eta\n\nLabs\"").getBytes("UTF-8"));
        open(dir.resolve("loaders-provider.html").toString());
        assertEquals(8, page.treemap.dataSet.leaves.length);
        // The empty line survives inside the title as two newlines.
        assertEquals(650, page.cell("Eta\n\nLabs").getValue("Sales"), 0);
    }

    @Test
    public void missingDataProviderFallsBackToTheLoader() throws Exception {
        open("site/loaders-provider-fallback.html");
        // With the provider missing, the 14 leaves come from the loader.
        assertEquals(14, page.treemap.dataSet.leaves.length);
        assertEquals(3100, page.cell("Zeta Motors").getValue("Sales"), 0);
    }

    @Test
    public void sampleDataMakesCellsInTheGivenRanges() throws Exception {
        open("site/loaders-sample.html");
        DataNode[] leaves = page.treemap.dataSet.leaves;
        assertEquals(40, leaves.length);
        for (int i = 0; i < leaves.length; i++) {
            assertEquals("Sample " + i, leaves[i].getData("TITLE"));
            double sales = leaves[i].getValue("Sales"), units = leaves[i].getValue("Units");
            // Sales must lie in 100..3000 and Units in 1..50, both bounds inclusive.
            assertTrue(sales >= 100 && sales <= 3000 && units >= 1 && units <= 50);
            assertTrue("North South East West".contains((String) leaves[i].getData("Region")));
        }
        assertArrayEquals(new String[] {"East", "North", "South", "West"}, titles(page.canvas.currentNode.children));
    }

    @Test
    public void groupSourceEntriesComeFromACsvFile() throws Exception {
        open("site/loaders-groupsource.html");
        NodeInterface[] bands = page.canvas.currentNode.children;
        assertArrayEquals(new String[] {"Large", "Medium", "Small"}, titles(bands));
        for (int i = 0; i < bands.length; i++) {
            NodeInterface[] cells = bands[i].getChildren();
            for (int j = 0; j < cells.length; j++) {
                double sales = cells[j].getValue("Sales");
                String band = (String) bands[i].getData("TITLE");
                // Below 500 is Small, below 1500 is Medium, anything else is Large. For example,
                // 1200 must sit under Medium and 1500 under Large.
                assertEquals(band, sales < 500 ? "Small" : sales < 1500 ? "Medium" : "Large");
            }
        }
    }

    @Test
    public void groupSourceLoadsOnTheSampleDataPathToo() throws Exception {
        // FieldApplet.loader was made only on the loader path, and GROUP_SOURCE needs it
        open("src/test/resources/loaders-sample-groupsource.html");
        // The sample-data page still gets its 40 leaves as well as the three bands from the group
        // source.
        assertEquals(40, page.treemap.dataSet.leaves.length);
        assertArrayEquals(new String[] {"Large", "Medium", "Small"}, titles(page.canvas.currentNode.children));
    }
}
