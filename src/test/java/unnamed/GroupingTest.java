/*
 * Checks how grouping definitions on several pages place and style the cells. child, path and
 * hasAutoGroup walk the GroupNode children by TITLE. path gives the chain of group titles above a
 * cell without the root, and the tests compare it to strings such as "East/Gold tier/Large".
 * assertGroups opens one page and checks alternating pairs of cell and expected path. One test
 * writes an altered copy of a page into a temp folder under target and loads it from there.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Grouping pages: group options, every operator, hierarchies with zooming, and pruning. */
public class GroupingTest {

    /** The child group of parent with the given TITLE. */
    static GroupNode child(GroupNode parent, String title) {
        for (int i = 0; i < parent.children.length; i++)
            if (title.equals(parent.children[i].getData("TITLE"))) return (GroupNode) parent.children[i];
        throw new AssertionError("no group " + title + " in " + parent.getData("TITLE"));
    }

    /** The titles of the groups above a cell, from the top down, '/' between them. */
    static String path(DataNode cell) {
        // Starts from the cell's own group and puts each ancestor's title in front. The loop stops
        // at the node whose parent is null, the root, so the root's title never appears: Fern
        // Motors under Large, Gold tier, East and the root gives "East/Gold tier/Large".
        String path = (String) cell.parent.getData("TITLE");
        for (GroupNode g = cell.parent.parent; g != null && g.parent != null; g = g.parent)
            path = g.getData("TITLE") + "/" + path;
        return path;
    }

    static boolean hasAutoGroup(GroupNode parent, String title) {
        // Only a child that is an auto group with this TITLE counts; an ordinary group of the same
        // name does not.
        for (int i = 0; i < parent.children.length; i++)
            if (parent.children[i].isAutoGroup() && title.equals(parent.children[i].getData("TITLE"))) return true;
        return false;
    }

    @Test
    public void groupOptionsStyleTheGroupsOfTheirDefinition() throws Exception {
        Page page = new Page("site/grouping.html");
        try {
            GroupNode root = page.canvas.rootNode;
            GroupNode east = child(root, "East");
            assertEquals(new Color(0xFFF0C8), east.fillColor);
            assertEquals(8, east.sortOrder);
            assertEquals(1, east.priority);
            assertEquals(new Color(0x802000), east.minColor);
            assertEquals(new Color(0xD0A060), east.maxColor);
            assertEquals(2, east.width);
            assertEquals(15, ((Font) east.userData).getSize());
            // The group's label "More" is expected as the title of the auto groups at the root and
            // within North.
            assertEquals("More", east.label);
            // the annotation titles the groups that fold the small groups of a level
            assertTrue(hasAutoGroup(root, "More"));
            assertTrue(hasAutoGroup(child(root, "North"), "More"));
            // The nested Some group takes the fill colour of its own definition, not East's.
            assertEquals(new Color(0xD8E8FF), child(east, "Some").fillColor);
        } finally {
            page.close();
        }
    }

    @Test
    public void aStoreGoesToTheFirstEntryWhoseOperatorMatches() throws Exception {
        // The arguments alternate: a cell title, then the path that path() must return for it on
        // that page.
        assertGroups("site/operators-number.html", "Anchor Books", "Exactly 8", "Birch Tools", "Under 12",
            "Dune Steel", "Up to 21", "Grove Glass", "21 to 30", "Heath Paints", "31 to 39",
            "Iris Toys", "40 to 54", "Larch Garden", "55 to 60", "Nettle Foods", "70 or 90",
            "Oak Lamps", "Over 100", "Yew Clocks", "65 and up", "Sage Soap", "Not 62", "Umber Inks", "The rest");
        assertGroups("site/operators-date.html", "Teak Desks", "Before 2017", "Dune Steel", "2017 to 2018",
            "Grove Glass", "2019", "Iris Toys", "2020", "Juniper Shoes", "2021", "Yew Clocks", "2024 on",
            "Nettle Foods", "2022 to 2023");
        assertGroups("site/operators-enum.html", "Anchor Books", "North or South/Gold tier",
            "Quince Tea", "East/Silver tier", "Maple Pharma", "Not West/Gold tier", "Sage Soap", "West/Bronze tier");
        // the comparison class gets both values of the group, Profit and Sales
        assertGroups("site/operators-class.html", "Fern Motors", "High margin", "Willow Beds", "Some margin",
            "Dune Steel", "Loss");
    }

    private static void assertGroups(String site, String... cellsAndGroups) throws Exception {
        Page page = new Page(site);
        try {
            // Steps by two over the pairs.
            for (int i = 0; i < cellsAndGroups.length; i += 2)
                assertEquals(site + " " + cellsAndGroups[i], cellsAndGroups[i + 1], path(page.cell(cellsAndGroups[i])));
        } finally {
            page.close();
        }
    }

    @Test
    public void aHierarchyNestsItsLevelsAndZoomsInOneLevelAtATime() throws Exception {
        Page page = new Page("site/hierarchy.html");
        try {
            DataNode fern = page.cell("Fern Motors");
            assertEquals("East/Gold tier/Large", path(fern));
            // The group three levels above Fern Motors is East, and two levels above it is Gold
            // tier.
            GroupNode east = fern.parent.parent.parent, gold = fern.parent.parent;
            assertEquals(new Color(0xE8E8FF), gold.fillColor);  // the options of the Tier level
            // Zooming in goes one level down along the picked node's ancestors: picking Gold tier
            // from the root shows East, and picking Large from East shows Gold tier.
            page.pick(gold, "Zoom in");
            assertSame(east, page.canvas.currentNode);
            page.pick(fern.parent, "Zoom in");
            assertSame(gold, page.canvas.currentNode);
            page.pick(fern, "Zoom out");
            assertSame(east, page.canvas.currentNode);
        } finally {
            page.close();
        }
        // This page lists Tier before Region, so the levels nest in that order.
        page = new Page("site/hierarchy-list.html");
        try {
            assertEquals("Gold tier/East", path(page.cell("Fern Motors")));
        } finally {
            page.close();
        }
    }

    @Test
    public void anEnumeratedGroupNamedByTheEntriesOfAnotherIsExpandedThere() throws Exception {
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "nested");
        Files.copy(Paths.get("site/shops.csv"), dir.resolve("shops.csv"));
        // The first replacement adds Nest to the group list and defines it on Sales as three
        // bands, each split by Region. The band below 500 is LT 500, the middle one is [500,1500),
        // and the rest is ELSE. The second replacement makes Nest the initial grouping.
        Files.write(dir.resolve("nested.html"), new String(Files.readAllBytes(Paths.get("site/hierarchy.html")), "UTF-8")
            .replace("Geo|Region|Tier|Band\">", "Geo|Region|Tier|Band|Nest\">\n  <param name=\"tm.group.Nest\" value=\"Sales"
                + "|Region;Small;under 500;LT;500|Region;Medium;500 to 1500;[);500,1500|Region;Large;1500 and more;ELSE\">")
            .replace("\"tm.initial.group\" value=\"Geo", "\"tm.initial.group\" value=\"Nest").getBytes("UTF-8"));
        Page page = new Page(dir.resolve("nested.html").toString());
        try {
            DataNode[] leaves = page.treemap.dataSet.leaves;
            for (int i = 0; i < leaves.length; i++) {
                double sales = leaves[i].getValue("Sales");
                // Mirrors the bands: 499 is Small, 500 is Medium, and 1500 is Large, because the
                // middle band excludes its upper bound.
                String band = sales < 500 ? "Small" : sales < 1500 ? "Medium" : "Large";
                assertEquals(band + "/" + leaves[i].getData("Region"), path(leaves[i]));
            }
            GroupNode root = page.canvas.rootNode;
            Rectangle view = new Rectangle(page.canvas.getSize());
            // The three Sales bands form the top level.
            assertEquals(3, root.children.length);
            for (int i = 0; i < root.children.length; i++) {
                GroupNode band = (GroupNode) root.children[i];
                Set<String> regions = new TreeSet<>(), groups = new TreeSet<>();
                for (int k = 0; k < leaves.length; k++)
                    if (leaves[k].parent.parent == band) regions.add((String) leaves[k].getData("Region"));
                for (int k = 0; k < band.children.length; k++) {  // the region groups are drawn in the view
                    groups.add((String) band.children[k].getData("TITLE"));
                    // Each region group has a non-empty shape that lies inside the canvas.
                    assertTrue(!band.children[k].shape.isEmpty() && view.contains(band.children[k].shape));
                }
                // The region groups of a band must be exactly the Regions of its leaves, so none
                // is missing and none is extra.
                assertEquals(regions, groups);
            }
        } finally {
            page.close();
        }
    }

    @Test
    public void groupsThatGetNoCellAreDropped() throws Exception {
        Page page = new Page("src/test/resources/prune.html");
        try {
            GroupNode root = page.canvas.rootNode;
            // Each of the four remaining top groups must hold a Loss group as its first child.
            assertEquals(4, root.children.length);  // North made no loss
            for (int i = 0; i < root.children.length; i++)
                assertEquals("Loss", ((GroupNode) root.children[i]).children[0].getData("TITLE"));
        } finally {
            page.close();
        }
    }
}
