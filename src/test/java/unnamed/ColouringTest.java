/*
 * Opens each colour test page, looks up cells by title or groups by a path of titles, and compares
 * their colours as six-digit hex strings. assertColours closes the page unless keepOpen is true;
 * in that case it returns the page, and the caller must close it in a finally block. Some tests
 * then post a category change through PostOffice or check a group's computed offset against sums
 * made from its children.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

import postoffice.ChangeCategoryMessage;
import postoffice.PostOffice;

/** The colour pages: each colour class colours the cells from their data, groups by aggregate. */
public class ColouringTest {

    static String hex(Color c) {
        // The mask drops the alpha byte, so only RGB is compared, as uppercase hex such as
        // "00CC00". A null colour gives null, so assertEquals fails with a message instead of
        // throwing.
        return c == null ? null : String.format("%06X", c.getRGB() & 0xFFFFFF);
    }

    /** Opens the page and checks the colour of each named cell or group path. */
    private static Page assertColours(String site, boolean keepOpen, Object... namesAndColours) throws Exception {
        Page page = new Page(site);
        try {
            // The varargs alternate a name String and an Integer colour, so the loop steps by two.
            for (int i = 0; i < namesAndColours.length; i += 2)
                assertEquals(site + " " + namesAndColours[i], String.format("%06X", namesAndColours[i + 1]),
                    hex(node(page, (String) namesAndColours[i]).color));
        } finally {
            if (!keepOpen) page.close();
        }
        return page;
    }

    /** A cell by title, or a group by its path of titles such as "North/Medium" or "Large/". */
    private static DataNode node(Page page, String name) {
        // A name without '/' is a cell title. "Large/" splits to the single title "Large", because
        // String.split drops trailing empty strings.
        if (name.indexOf('/') < 0) return page.cell(name);
        String[] titles = name.split("/");
        GroupNode group = page.canvas.rootNode;
        for (int i = 0; i < titles.length; i++) group = GroupingTest.child(group, titles[i]);
        return group;
    }

    @Test
    public void rangesColourCellsLinearlyInStepsAndByThePlainValue() throws Exception {
        assertColours("site/colours-range.html", false, "Fern Motors", 0x00CC00, "Dune Steel", 0xCC0000);
        // below the mean-and-deviation range the first colour holds
        Page page = assertColours("site/colours-stepped.html", true, "Dune Steel", 0xCC0000, "Teak Desks", 0xCC0000);
        try {
            Color fern = page.cell("Fern Motors").color;
            // The checks are per channel, so only the red part of the stepped colour may vary.
            assertTrue(hex(fern), fern.getRed() > 0 && fern.getGreen() == 0xCC && fern.getBlue() == 0);
        } finally {
            page.close();
        }
        // stops -150, 0 and 450: 410 lies 91% of the way from 303030 to 00CC00
        assertColours("site/colours-second.html", false, "Fern Motors", 0x04BE04, "Dune Steel", 0xAC0909);
    }

    @Test
    public void enumeratedLabelsGetTheirColoursAndTheColourBlindOnesOnRequest() throws Exception {
        Page page = assertColours("site/colours-enum.html", true,
            "Fern Motors", 0xE0B000, "Birch Tools", 0xA0A0A0, "Cedar Paper", 0xCD7F32);
        try {
            ChangeCategoryMessage m = new ChangeCategoryMessage(null, null, "Tier^NodeColorRangeEx^cHIYW-LTBL-DKBL", null);
            // The flag is set before posting, so the colour-blind palette is used for the change.
            m.colorblind = true;
            PostOffice.post(m, "colours");
            DataNode fern = page.cell("Fern Motors");
            // The change applies after posting, so the loop polls for up to 50 × 100 ms, about
            // five seconds.
            for (int i = 0; i < 50 && !Color.yellow.equals(fern.color); i++) Thread.sleep(100);
            assertEquals(Color.yellow, fern.color);
            assertEquals("D8D8FF", hex(page.cell("Birch Tools").color));
            assertEquals("000044", hex(page.cell("Cedar Paper").color));
        } finally {
            page.close();
        }
    }

    @Test
    public void mapsAndAssignedColoursComeFromTheValues() throws Exception {
        assertColours("site/colours-map.html", false,
            "Fern Motors", 0xE0B000, "Birch Tools", 0x4080FF, "Elm Wear", 0xA0A0A0, "Cedar Paper", 0xCD7F32);
        assertColours("site/colours-assign.html", false, "Anchor Books", 0xCC3333, "Birch Tools", 0x33CC33);
    }

    @Test
    public void groupsAreColouredByWeightedAverageSumOrTheirOwnValue() throws Exception {
        Page page = assertColours("site/colours-group-average.html", true,
            "Central/Medium", 0x00CC00, "South/Small", 0xCC0000);
        try {
            GroupNode band = (GroupNode) node(page, "North/Medium");
            double sum = 0, size = 0;
            for (int i = 0; i < band.children.length; i++) {
                // The expected value is a size-weighted mean: the sum of size × Profit over the
                // children, divided by their total size, within 1e-9.
                sum += band.children[i].size * band.children[i].getValue("Profit");
                size += band.children[i].size;
            }
            assertEquals(sum / size, band.offset, 1e-9);
        } finally {
            page.close();
        }
        page = assertColours("site/colours-group-sum.html", true, "North/Medium", 0x00CC00, "South/Small", 0xCC0000);
        try {
            // The sum page gives the group the plain total of its members' values, 290.
            assertEquals(150 + 80 + 60, ((GroupNode) node(page, "North/Medium")).offset, 1e-9);
        } finally {
            page.close();
        }
        assertColours("site/colours-group-value.html", false, "Large/", 0x2040C0, "Small/", 0xFFFFFF);
        // group blocks take no stepped range from their level
        assertColours("src/test/resources/stepped-groups.html", false, "North/Medium", 0x00CC00);
    }
}
