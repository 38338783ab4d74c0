/*
 * Opens the sample page written to the older parameter spec and checks that it still gives the
 * full view. It checks the cell count, an optional data item, the direction of the Profit colour
 * scale, the mouseover layout, the legend labels and the cell text. It then drives the search
 * field, the profitable filter and a Zoom in menu pick through Page, and the finally block closes
 * the host even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Page.*;

import java.awt.Event;
import java.awt.TextField;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** A page written to the older parameter spec, read through the version parsers HCParser4_0 and 4_1. */
public class OlderSpecTest {

    @Test
    public void olderSpecPageShowsTheSameKindOfView() throws Exception {
        // The page is opened outside the try, so the finally block only closes a host that
        // actually started.
        Page page = new Page("site/older-spec.html");
        try {
            assertEquals(14, page.visible());  // tm.test_data.values
            assertEquals("Office 3", page.cell("Sample 3").getData("Office"));  // tm.test_data.optional_items
            // Both start at the same leaf, and the loop then moves them to the leaves with the
            // lowest and highest Profit.
            DataNode lo = page.cell("Sample 0"), hi = lo;
            for (DataNode leaf : page.treemap.dataSet.leaves) {
                if (leaf.getValue("Profit") < lo.getValue("Profit")) lo = leaf;
                if (leaf.getValue("Profit") > hi.getValue("Profit")) hi = leaf;
            }
            // Red should outweigh green in the least profitable cell and the reverse in the most
            // profitable, so a reversed colour scale fails this check.
            assertTrue(lo.color.getRed() > lo.color.getGreen() && hi.color.getGreen() > hi.color.getRed());
            assertNotNull(page.treemap.properties.get(Statics.MOUSEOVER_LAYOUT));  // tm.mo.layout
            SAE_GSCText color = (SAE_GSCText) page.element("color"), text = (SAE_GSCText) page.element("celltext");
            assertEquals("loss", ((ColorBarLegend) color.legends.elementAt(0)).labels.elementAt(0));  // color.colorbar
            check(text.checkbox, true);
            assertNotNull(page.treemap.properties.get(Statics.CODE_346));

            SAE_FilterIndicator find = (SAE_FilterIndicator) page.element("indicator1");  // search1
            TextField field = (TextField) find.control;
            field.setText("9");
            // The key release carries the last character typed, as the type helper in
            // SupportAppletTest does, so the indicator reads the new text.
            field.postEvent(new Event(field, 0, Event.KEY_RELEASE, 0, 0, '9', 0));
            // The star is looked for in the rendered image, so the test waits for a repaint first.
            Thread.sleep(500);
            assertTrue(SupportAppletTest.hasStar((BufferedImage) page.canvas.renderer.getImage(), page.cell("Sample 9")));

            assertNotNull(page.element("indicator2"));  // search2
            check(((SAE_FilterIndicator) page.element("filter1")).checkbox, true);  // no .fil field
            int profitable = page.visible();
            // The profitable filter must hide some cells but not all of them.
            assertTrue(profitable < 14 && profitable > 0);
            page.pick(page.cell("Sample 0"), "Zoom in");  // items split by ';', actions by '^'
            // Zooming into the picked cell's group narrows the view below the filtered count.
            assertTrue(page.visible() < profitable);
        } finally {
            page.close();
        }
    }
}
