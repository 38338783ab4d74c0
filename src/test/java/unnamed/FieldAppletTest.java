/*
 * Exercises the treemap view of site/index.html. Each test gets a new Page from open and loses it
 * in close, so zoom, tracking and menu state never carry over. Tests drive the canvas through Page
 * helpers for mouse moves, menu picks and choice selection, then read the layout from it: node
 * shapes and colours, hoverNode, tooltipRect and trackedCells. awaitPaint comes first where a
 * check needs drawn output, such as the group-title index.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the treemap view on the sample page. */
public class FieldAppletTest {
    Page page;

    @Before
    public void open() throws Exception {
        page = new Page("site/index.html");
    }

    @After
    public void close() {
        if (page != null) page.close();
    }

    @Test
    public void csvIsLaidOutInRegionGroupsSizedAndColouredByItsValues() throws Exception {
        GroupNode root = page.canvas.currentNode;
        // The page groups the cells by Region into four top groups.
        assertEquals(4, root.children.length);
        page.awaitPaint();
        for (int i = 0; i < 4; i++) {
            GroupNode region = (GroupNode) root.children[i];
            // the title is drawn: its line is registered in the group-title index
            assertSame(region, page.titleAt(region.shape.x + 8, region.shape.y + 6));
            for (int j = 0; j < region.children.length; j++)
                assertEquals(region.getData("TITLE"), region.children[j].getData("Region"));
        }
        DataNode zeta = page.cell("Zeta Motors"), nu = page.cell("Nu Garden"), delta = page.cell("Delta Steel");
        // Zeta Motors must take more than eight times the area of Nu Garden.
        assertTrue(area(zeta) > 8 * area(nu));
        assertTrue(zeta.color.getGreen() > zeta.color.getRed());
        assertTrue(delta.color.getRed() > delta.color.getGreen());
    }

    @Test
    public void hoverShowsTheMouseOverOfACellAndOfAGroupTitle() throws Exception {
        page.awaitPaint();
        DataNode zeta = page.cell("Zeta Motors"), delta = page.cell("Delta Steel");
        page.move(delta.shape.x + 2, delta.shape.y + 40);
        // one move onto the first cell of a group finds the cell, not its group
        page.move(zeta.shape.x + 10, zeta.shape.y + 40);
        assertSame(zeta, page.canvas.hoverNode);
        // The height of a cell tooltip is kept as the yardstick for the next two checks.
        int cellHeight = page.canvas.tooltipRect.height;
        DataNode nu = page.cell("Nu Garden");
        page.move(nu.shape.x + 2, nu.shape.y + 40);
        // a loss takes the IF branch, one line as a profit does
        assertEquals(cellHeight, page.canvas.tooltipRect.height);
        // zeta.parent.parent is the root, so this is its second top group.
        GroupNode west = (GroupNode) zeta.parent.parent.children[1];
        page.move(west.shape.x + 8, west.shape.y + 6);
        assertSame(west, page.canvas.hoverNode);
        // A group title's tooltip is shown, and it is shorter than a cell's.
        assertTrue(page.canvas.tooltipRect.height > 0 && page.canvas.tooltipRect.height < cellHeight);
    }

    @Test
    public void aMoveBackIntoAnEarlierGroupFindsTheCellUnderTheMouse() throws Exception {
        DataNode nu = page.cell("Nu Garden"), zeta = page.cell("Zeta Motors");
        // Nu Garden lies below and to the right of Zeta Motors, so the next move has to search
        // backwards.
        page.move(nu.shape.x + 2, nu.shape.y + 2);
        assertSame(nu, page.canvas.hoverNode);
        // up and left of Nu Garden: the search runs back to the East group and on into its cells
        page.move(zeta.shape.x + 10, zeta.shape.y + 40);
        assertSame(zeta, page.canvas.hoverNode);
    }

    @Test
    public void menuCommandsZoomTrackAndOpenTheCellsUrl() throws Exception {
        DataNode zeta = page.cell("Zeta Motors");
        GroupNode root = page.canvas.currentNode;
        page.pick(zeta, "Track");
        // indexOf 0 means Zeta Motors is the first tracked cell.
        assertEquals(0, page.canvas.trackedCells.indexOf(zeta));
        page.pick(zeta, "Untrack all");
        assertEquals(0, page.canvas.trackedCells.size());
        // Zooming in from a cell shows its own group, and zooming out returns to the same root
        // object.
        page.pick(zeta, "Zoom in");
        assertEquals("East", page.canvas.currentNode.getData("TITLE"));
        page.pick(zeta, "Zoom out");
        assertSame(root, page.canvas.currentNode);
        page.pick(zeta, "Details");
        // The message shows the URL on failure; the URL carries the cell's id and name as query
        // parameters.
        assertTrue(page.host.shownDocuments.get(0), page.host.shownDocuments.get(0).endsWith("site/details.html?id=6&name=Zeta Motors"));
        page.pick(zeta, "Close");
        assertFalse(page.canvas.menuOpen);
    }

    @Test
    public void tooltipStaysBesideTheHoveredCellWhenTheViewIsRebuiltAfterItsMenuClosed() throws Exception {
        DataNode zeta = page.cell("Zeta Motors");
        page.pick(zeta, "Close");
        // A new size attribute rebuilds the view, and the tooltip must then be centred vertically
        // on the cell.
        Page.choose(((SAE_GSCText) page.element("size")).choice, "Units");
        // the tooltip is centred on the cell again, not shifted as it was beside the open menu
        assertEquals(zeta.shape.y + zeta.shape.height / 2 - page.canvas.tooltipRect.height / 2, page.canvas.tooltipRect.y);
    }

    @Test
    public void cellTextWrapsOnLinesOfItsFontsHeight() {
        DataNode gamma = page.cell("Gamma Paper");
        BufferedImage image = new BufferedImage(640, 420, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(gamma.color);
        g.fillRect(0, 0, 640, 420);
        // The label models the renderer draws with are read from the applet's properties under
        // Statics.CODE_346.
        FastVector models = (FastVector) page.treemap.properties.get(Statics.CODE_346);
        // The image is filled with the cell's colour first, so any pixel inside the cell that
        // differs from it is text.
        page.canvas.renderer.drawLabels(gamma, g, models, new float[3], null, false, false, false, null);
        // top and bottom end up as the first and last rows with ink; both stay -1 if nothing is
        // drawn.
        int top = -1, bottom = -1;
        for (int y = gamma.shape.y; y < gamma.shape.y + gamma.shape.height; y++)
            for (int x = gamma.shape.x; x < gamma.shape.x + gamma.shape.width; x++)
                if (image.getRGB(x, y) != gamma.color.getRGB()) {
                    if (top < 0) top = y;
                    bottom = y;
                }
        int lineHeight = page.treemap.getFontMetrics(((ChoiceModel) models.elementAt(0)).font).getHeight();
        // An ink span taller than one line of the first model's font means at least two lines.
        assertTrue("two lines of text", bottom - top > lineHeight);
    }

    @Test
    public void resizeAppletRelaysTheTreemap() throws Exception {
        // Resizing lays the tree out again, so the top node fills the new 400 × 300 size.
        page.treemap.resizeApplet(400, 300);
        assertEquals(400, page.canvas.currentNode.shape.width);
        assertEquals(300, page.canvas.currentNode.shape.height);
    }

    @Test
    public void stateOfAZoomedViewWithTrackedCellsIsSetOnAFreshView() throws Exception {
        page.pick(page.cell("Zeta Motors"), "Track");
        page.pick(page.cell("Xi Pharma"), "Zoom in");
        Object[] state = page.treemap.getState();
        page.close();
        page = new Page("site/index.html");
        // The first two state entries come from the closed view; setting them on a new page must
        // restore the zoom into East and the single tracked cell.
        page.treemap.setState(new Object[] {state[0], state[1], "-1"});
        assertEquals("East", page.canvas.currentNode.getData("TITLE"));
        assertEquals(1, page.canvas.trackedCells.size());
        assertSame(page.cell("Zeta Motors"), page.canvas.trackedCells.elementAt(0));
    }

    static int area(DataNode node) {
        return node.shape.width * node.shape.height;
    }
}
