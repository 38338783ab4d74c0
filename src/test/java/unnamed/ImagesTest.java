/*
 * Opens site/images.html and checks that pictures from the imgPhoto column load on a background
 * thread, then show in cell popups, in wide enough cells and as star ratings and ages. System.out
 * is swapped for a buffer while the page loads so the status lines can be read back. The finally
 * block restores the stream and closes the page even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

import sybedex.AgeFormatter;
import sybedex.MouseOverLayout;

/** site/images.html: pictures from the imgPhoto column in popups and cells, ratings and ages. */
public class ImagesTest {

    /** The popup of the cell, painted as the canvas paints it. */
    static BufferedImage popup(Page page, MouseOverLayout layout, DataNode cell) {
        // The popup is painted into a 200x150 off-screen RGB image. layoutFor must run before
        // paint, because paint at 0,0 draws the layout just computed for this cell and size.
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        layout.layoutFor(g, page.treemap, 200, 150, cell);
        layout.paint(g, page.treemap, 0, 0);
        return image;
    }

    /**
     * getRGB returns ARGB, so the alpha byte is masked off and rgb is compared as 0xRRGGBB. Every
     * pixel is scanned, so the cost is width times height.
     */
    static int count(BufferedImage image, int rgb) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    @Test
    public void picturesLoadInTheBackgroundAndShowInPopupsAndCells() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Page page = null;
        try {
            // Autoflush makes each printed status line reach the buffer at once, before it is read
            // back.
            System.setOut(new PrintStream(log, true));
            page = new Page("site/images.html");
            ImageStrip strip = (ImageStrip) page.treemap.properties.get(Statics.MO_IMG_STRIP);
            // join waits at most 10 seconds and returns without error on timeout, so a loader
            // still running shows up only as failing assertions further down.
            strip.loader.join(10000);
            System.setOut(out);
            // the status line says so while the pictures load, and is cleared after
            String status = log.toString();
            assertTrue(status.contains(" Status:  Loading Images..."));
            // The status counts as cleared if the output ends with a bare STATUS:, or if a
            // "STATUS: " line comes after the last "Loading Images".
            assertTrue(status.trim().endsWith("STATUS:") || status.lastIndexOf("STATUS: \n") > status.lastIndexOf("Loading Images"));

            DataNode kettle = page.cell("Kettle K1"), toaster = page.cell("Toaster T9");
            // imgPhoto holds an Integer index into the strip, and the kettle's picture at that
            // index measures 80x60.
            assertEquals(new Dimension(80, 60), strip.getDimension(((Integer) kettle.getData("imgPhoto")).intValue()));
            MouseOverLayout layout = (MouseOverLayout) page.treemap.properties.get(Statics.MOUSEOVER_LAYOUT);
            assertTrue(count(popup(page, layout, kettle), 0xC04040) > 100);
            // the toaster has no picture: the failure image stands in
            assertTrue(count(popup(page, layout, toaster), 0xFFDDDD) > 100);

            // 4.5 stars against 1 star
            int stars = count(popup(page, layout, kettle), 0xF0C000);
            int star = count(popup(page, layout, page.cell("Radio R7")), 0xF0C000);
            // Ratings are compared by the amount of star colour. For 4.5 stars against 1, the
            // ratio must fall strictly between 4 and 5: 450 against 100 pixels passes, 500 against
            // 100 fails. Both counts become the failure message.
            assertTrue(stars + " " + star, star > 0 && stars > 4 * star && stars < 5 * star);

            // The private elements list is read by reflection, and its last element is taken as
            // the age formatter.
            Field elements = MouseOverLayout.class.getDeclaredField("elements");
            elements.setAccessible(true);
            FastVector e = (FastVector) elements.get(layout);
            AgeFormatter age = (AgeFormatter) e.elementAt(e.size() - 1);
            // Laying out for the vase on a 1x1 scratch graphics fills the formatter's lines
            // without painting anything visible.
            layout.layoutFor(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics(), page.treemap, 200, 150,
                page.cell("Vase V5"));
            // getDeclaredField searches only the class it is called on, so lines must be looked up
            // on the superclass that declares it.
            Field lines = age.getClass().getSuperclass().getDeclaredField("lines");
            lines.setAccessible(true);
            FastVector words = (FastVector) lines.get(age);
            String text = "";
            for (int i = 0; i < words.size(); i++) text += words.elementAt(i) + " ";
            assertEquals("4 years 40 days", text.trim());

            // cells as wide as tm.cell.image.min_size show their picture
            Rectangle chair = page.cell("Chair C3").shape;
            BufferedImage view = (BufferedImage) page.canvas.renderer.getImage();
            // This point lies 4 pixels inside the top-left corner of an 80x60 picture centred in
            // the chair's cell. For a cell at x 100 with width 120, x is 100 + 20 + 4 = 124.
            int x = chair.x + (chair.width - 80) / 2 + 4, y = chair.y + (chair.height - 60) / 2 + 4;
            // The canvas repaints on its own thread, so the pixel is polled up to 30 times at 100
            // ms, about 3 seconds, before the final assertion.
            for (int i = 0; i < 30 && (view.getRGB(x, y) & 0xFFFFFF) != 0x4060C0; i++) Thread.sleep(100);
            assertEquals(0x4060C0, view.getRGB(x, y) & 0xFFFFFF);
        } finally {
            System.setOut(out);
            // page is still null if the Page constructor threw.
            if (page != null) page.close();
        }
    }
}
