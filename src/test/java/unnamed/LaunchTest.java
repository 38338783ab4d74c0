/*
 * Checks the menu command on site/launch.html. Picking it on a cell makes the host show a URL that
 * the action builds from the cell's data. Statics.expandActiveMenuAction is also checked: it turns
 * braced action calls into target`url strings, and when two calls are joined by | it keeps the
 * separator.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** site/launch.html: a menu command that runs the active menu action AMA_LaunchHoneycomb. */
public class LaunchTest {

    @Test
    public void theMenuCommandOpensTheUrlTheActionBuildsFromTheCell() throws Exception {
        Page page = new Page("site/launch.html");
        try {
            DataNode dune = page.cell("Dune Steel");
            // Picking the command appends the opened document to the host's shownDocuments, so the
            // last entry is the one just opened.
            page.pick(dune, "Open in the region view");
            String url = page.host.shownDocuments.get(page.host.shownDocuments.size() - 1);
            // Each cell value goes into the query as name%2Cvalue, with the comma encoded and a
            // space written as +.
            assertTrue(url, url.endsWith("/site/hierarchy.html?from=launch&goto_view=Geo&namespace=shops"
                + "&Region=region%2CEast&TITLE=store%2CDune+Steel&Sales=sales%2C2500.0"));
            // the class name may also come with its package
            assertEquals("_top`hierarchy.html?from=launch&goto_view=Geo&namespace=shops",
                Statics.expandActiveMenuAction("{unnamed.AMA_LaunchHoneycomb.launch(_top,Geo,shops)}",
                    page.treemap, dune, page.canvas.rootNode));
        } finally {
            // Closing in finally releases the page even when an assertion fails.
            page.close();
        }
    }

    @Test
    public void eachOfTwoActionsInOneCommandIsExpanded() throws Exception {
        Page page = new Page("site/launch.html");
        try {
            // Each braced call is expanded in turn, and the results stay in their original order,
            // joined by |.
            assertEquals("_top`hierarchy.html?from=launch&goto_view=Geo&namespace=shops|_top`hierarchy.html?from=launch&goto_view=Map&namespace=shops",
                Statics.expandActiveMenuAction("{AMA_LaunchHoneycomb.launch(_top,Geo,shops)}|{AMA_LaunchHoneycomb.launch(_top,Map,shops)}",
                    page.treemap, page.cell("Dune Steel"), page.canvas.rootNode));
        } finally {
            page.close();
        }
    }
}
