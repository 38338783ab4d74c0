/*
 * Covers the treemap core: CSV loading with attribute types, template grouping, size-sorted
 * leaves, mouse-over markup parsing and conditional layout, PostOffice delivery, FastHashtable
 * duplication and version comparison. Tests that need a page open one, read the FieldApplet,
 * canvas or layout it built, and close the page in finally. The PostOffice tests subscribe
 * instances of Subscriber, a minimal HoneycombApplet that keeps the message it is handed.
 * PostOffice is called statically, so its subscriptions outlive a test, which is why every test
 * unsubscribes each of its subscribers in finally.
 */
package unnamed;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.Event;
import java.awt.image.BufferedImage;

import org.junit.Test;

import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;
import sybedex.MarkupParser;
import sybedex.MouseOverLayout;
import sybedex.PlainTextFormatter;

/** The treemap core: loading, grouping, mouse-over markup and the post office. */
public class CoreTest {

    @Test
    public void csvIsReadWithItsAttributeTypesAndValues() throws Exception {
        Page page = new Page("site/index.html");
        try {
            FieldApplet treemap = page.treemap;
            // Each of the 14 CSV data rows becomes one leaf.
            assertEquals(14, treemap.dataSet.leaves.length);
            assertEquals(DataTypeInterface.NUMBER, treemap.getDataType("Sales").getType());
            assertEquals(DataTypeInterface.TEXT, treemap.getDataType("TITLE").getType());
            DataTypeInterface region = treemap.getDataType("Region");
            assertTrue(region.isEnumerated());
            // Region is enumerated, with four distinct values.
            assertEquals(4, region.getEnumerations().length);
            DataNode beta = page.cell("Beta Tools");
            assertEquals(800, beta.getValue("Sales"), 0);
            assertEquals(-50, beta.getValue("Profit"), 0);
            assertEquals("South", beta.getData("Region"));
        } finally {
            page.close();
        }
    }

    @Test
    public void groupTemplatesPlaceLeavesIntoNestedGroups() throws Exception {
        Page page = new Page("src/test/resources/dynamic-groups.html");
        try {
            // currentNode is the top of the view at load; this page's templates produce two top
            // groups, and the first is Large.
            GroupNode root = page.canvas.currentNode;
            assertEquals(2, root.children.length);
            GroupNode large = (GroupNode) root.children[0];
            assertEquals("Large", large.getData("TITLE"));
            int leaves = 0;
            for (int i = 0; i < large.children.length; i++) {
                GroupNode region = (GroupNode) large.children[i];
                // The leaves are counted across every region group; the inner loop's j++ also
                // advances leaves.
                for (int j = 0; j < region.children.length; j++, leaves++) {
                    // Every leaf under Large must have Sales of at least 1500 and must sit in the
                    // region group whose TITLE equals its own Region.
                    assertTrue(region.children[j].getValue("Sales") >= 1500);
                    assertEquals(region.getData("TITLE"), region.children[j].getData("Region"));
                }
            }
            assertEquals(4, leaves);
        } finally {
            page.close();
        }
    }

    @Test
    public void theLeavesAreKeptInSizeOrderForTheLayout() throws Exception {
        Page page = new Page("site/index.html");
        try {
            // Each neighbouring pair is compared, so the list must be non-decreasing in size from
            // first to last.
            FastVector sorted = page.canvas.layout.sortedLeaves;
            assertEquals(14, sorted.size());
            for (int i = 1; i < sorted.size(); i++)
                assertTrue(((DataNode) sorted.elementAt(i - 1)).size <= ((DataNode) sorted.elementAt(i)).size);
        } finally {
            page.close();
        }
    }

    @Test
    public void mouseOverLayoutAndMarkupAreSplitIntoElementsAndTokens() throws Exception {
        Page page = new Page("site/index.html");
        try {
            // The layout string holds five tags, ptext, BR, IF, float and ENDIF, and each becomes
            // one element; the first is the formatter built for ptext.
            FastVector elements = MouseOverLayout.parseMarkup("cell.",
                "<ptext|bold:1|TITLE|NODATA><BR><#IF|N|Profit|LT|F|0><float|sdigits:0|Profit|NODATA><#ENDIF>",
                page.treemap);
            assertEquals(5, elements.size());
            assertTrue(elements.elementAt(0) instanceof PlainTextFormatter);
        } finally {
            page.close();
        }
        // Seven tokens with "bold" at index 2, so the text between tags stands as a token of its
        // own.
        FastVector tokens = MarkupParser.parse("a <b>bold</b> word<br>next");
        assertEquals(7, tokens.size());
        assertEquals("bold", tokens.elementAt(2));
        // With false, the same text gives four words, and a string of spaces gives none.
        FastVector words = MarkupParser.parseTokens("a <b>bold</b> word<br>next", false);
        assertEquals(4, words.size());
        assertEquals(0, MarkupParser.parseTokens("  ", false).size());
    }

    @Test
    public void postedMessageReachesSubscribersWhoseMaskAndGroupAcceptIt() {
        Subscriber filters = new Subscriber(), others = new Subscriber(), elsewhere = new Subscriber();
        PostOffice.subscribe(filters, FilterMessage.MESSAGE_TYPE, "office");
        // Same group but a different mask, so this subscriber must get nothing.
        PostOffice.subscribe(others, 0x04000000, "office");
        // Same mask but group "other", so this subscriber must get nothing either.
        PostOffice.subscribe(elsewhere, FilterMessage.MESSAGE_TYPE, "other");
        try {
            FilterMessage message = new FilterMessage(null, "g", "i", "a", "s");
            PostOffice.post(message, "office");
            assertSame(message, filters.received);
            assertNull(others.received);
            assertNull(elsewhere.received);
        } finally {
            PostOffice.unsubscribe(filters);
            PostOffice.unsubscribe(others);
            PostOffice.unsubscribe(elsewhere);
        }
    }

    @Test
    public void messageIsNotDeliveredToAGroupWhoseNameIsOnlyPartOfThePostedGroup() {
        Subscriber office = new Subscriber();
        PostOffice.subscribe(office, FilterMessage.MESSAGE_TYPE, "office");
        try {
            // "office" is a prefix of "office2", so group names must match whole, not by their
            // start.
            PostOffice.post(new FilterMessage(null, "g", "i", "a", "s"), "office2");
            assertNull(office.received);
        } finally {
            PostOffice.unsubscribe(office);
        }
    }

    @Test
    public void elseBodyWithANestedIfStaysHiddenWhenTheIfIsTaken() throws Exception {
        Page page = new Page("site/index.html");
        try {
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            // plain shows only A. nested has an IF on Profit < 0 with an empty body, and an ELSE
            // holding a nested IF, a BR and B. Beta Tools has Profit -50, so the IF is taken and
            // the whole ELSE body, including its inner IF and ENDIF, must be skipped. Only then
            // can both layouts compare equal.
            MouseOverLayout plain = new MouseOverLayout("cell.", "<ptext|NODATA|NODATA|A>", page.treemap);
            MouseOverLayout nested = new MouseOverLayout("cell.",
                "<ptext|NODATA|NODATA|A><#IF|N|Profit|LT|F|0><#ELSE><#IF|N|Profit|LT|F|0><#ENDIF><BR><ptext|NODATA|NODATA|B><#ENDIF>",
                page.treemap);
            DataNode beta = page.cell("Beta Tools");
            assertEquals(plain.layoutFor(image.getGraphics(), page.treemap, 200, 150, beta),
                nested.layoutFor(image.getGraphics(), page.treemap, 200, 150, beta));
        } finally {
            page.close();
        }
    }

    @Test
    public void aDuplicatedTableChangesApartFromItsOriginal() throws Exception {
        // With a single bucket every key lands in one chain, so the overwrite, the insert and the
        // removal on the copy all touch the chain the duplicate was made from; the asserts show
        // the original still holds its two entries and no DESC.
        FastHashtable table = new FastHashtable(1);  // one bucket holds every key
        table.put("TITLE", "East");
        table.put("Sales", "400");
        FastHashtable copy = table.duplicate();
        copy.put("TITLE", "West");
        copy.put("DESC", "new");
        copy.remove("Sales");
        assertEquals("East", table.get("TITLE"));
        assertEquals("400", table.get("Sales"));
        assertNull(table.get("DESC"));
    }

    @Test
    public void aVersionIsAtLeastOneWithALowerFirstDifferingPart() {
        // The first part that differs decides: 5 beats 4, and equal versions count as at least.
        // For "4.0.9" against "4.1" the second part, 0 < 1, settles it before the third part is
        // reached.
        assertTrue(ParserRegistry.isAtLeast("5.0", "4.1"));
        assertTrue(ParserRegistry.isAtLeast("4.1", "4.1"));
        assertFalse(ParserRegistry.isAtLeast("4.0.9", "4.1"));
    }

    /** An applet of a page that keeps the last message it was handed. */
    static class Subscriber extends Applet implements HoneycombApplet {
        HoneycombAppletMessage received;
        String id;

        public boolean handleEvent(Event evt) {
            received = (HoneycombAppletMessage) evt.arg;
            return true;
        }
        /**
         * The HoneycombApplet methods below are stubs; the post office tests only read received.
         */
        public String getGroup() { return null; }
        public String getID() { return id; }
        public void setID(String newID) { id = newID; }
        public boolean started() { return true; }
        public String[] setState(Object[] objs) { return null; }
        public Object[] getState() { return null; }
        public void resizeApplet(int width, int height) {}
    }
}
