/*
 * Packs many small images into a few large int pixel buffers and draws them back by index.
 * startLoading resets state, sizes the strips, allocates the first buffer and starts an
 * ImageLoader. The loader fills the buffers and StripEntry records. addImages appends names and
 * starts a loader that resumes after the stored entries. getDimension, paintImage and paintInto
 * use an image's StripEntry once it is placed. Otherwise they show the loading filler while
 * loading runs and the failure filler once loaded is set.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

public class ImageStrip {
  MediaTracker tracker;
  FieldApplet applet;

  String loadingImageName;
  String failureImageName;
  Image loadingImage;
  Dimension loadingSize;
  Image failureImage;
  Dimension failureSize;
  /**
   * Shared with ImageLoader and createFiller, which each take new ids by incrementing it.
   */
  int trackerId = 10;

  /**
   * Holds one StripEntry per name, in name order. Entries are added as unloaded placeholders
   * before their images arrive.
   */
  FastVector strips;
  FastVector names;
  /**
   * Each element is an int array of stripWidth*stripHeight pixels. A StripEntry points into one of
   * them through stripIndex.
   */
  FastVector pixelBuffers = new FastVector();
  final static int MAX_PIXELS = 16384; // 128x128
  final static int STRIP_PIXELS = 1024;

  int stripWidth;
  int stripHeight;

  ImageLoader loader;
  /**
   * ready is true from startLoading until reset. loaded is set by the loader when its loop ends.
   */
  boolean ready = false;
  boolean loaded = false;

  public ImageStrip(FieldApplet applet, MediaTracker tracker) {
    this.tracker = tracker;
    this.applet = applet;
  }

  /**
   * Only raises the running loader's abort flag, and the thread stops at its next check. names is
   * left unchanged.
   */
  public void reset() {
    ready = false;

    if (loader != null) {
      loader.aborted = true;
    }

    pixelBuffers.removeAllElements();
    if (strips != null) {
      strips.removeAllElements();
    }
    if (loadingImage != null) {
      loadingImage.flush();
    }
    loadingImage = null;
    if (failureImage != null) {
      failureImage.flush();
    }
    failureImage = null;
  }

  public void notifyUpdated() {
    applet.imageStripUpdated();
  }

  public String getName(int index) {
    // An out-of-range index gives null instead of an exception.
    if (index >= 0 && index < names.size()) {
      return (String) names.elementAt(index);
    }
    else {
      return null;
    }
  }

  public int getCount() {
    return names.size();
  }

  public void startLoading(FastVector names, int width, int height,
                           String loadingImage, String failureImage) {
    this.loadingImageName = loadingImage;
    this.failureImageName = failureImage;
    this.names = names;
    this.stripWidth = width;
    // The height is the largest multiple of the image height that fits in 1024 rows, or 1024 when
    // the height is -1. Example: height 100 gives (1024/100)*100 = 1000.
    this.stripHeight = height == -1 ? STRIP_PIXELS : (STRIP_PIXELS / height) * height;

    System.out.println("strip dimensions (WxH): " + this.stripWidth + "x" + this.stripHeight);
    // reset runs after the new names are stored and before the new strips vector is made, so it
    // clears only the old entries and buffers.
    reset();

    strips = new FastVector(names.size(), 20);
    ready = true;
    // The first buffer must exist before the loader starts, because the loader writes into the
    // last buffer in pixelBuffers.
    int[] pixels = new int[stripWidth * stripHeight];
    pixelBuffers.addElement(pixels);
    loader = new ImageLoader(this, names, true);
    loader.start();
  }

  public void addImages(FastVector names) {
    for (int i=0; i<names.size(); i++) {
      this.names.addElement(names.elementAt(i));
    }
    // This loader skips the fillers and resumes at strips.size(), below the last stored image.
    loader = new ImageLoader(this, this.names, false);
    loader.start();
  }

  public Dimension getDimension(int index) {
    // Returns null before startLoading and after reset.
    if (!ready) {
      return null;
    }
    else if (index >= strips.size()) {
      // for images loading beyond end of strip
      if (loaded) {
        return failureSize;
      }
      else {
        return loadingSize;
      }
    }
    else {
      StripEntry entry = (StripEntry) strips.elementAt(index);
      if (entry.loaded) {
        return entry.size;
      }
      else {
        // for failed images
        if (loaded) {
          return failureSize;
        }
        else {
          return loadingSize;
        }
      }
    }
  }

  // Paints an image from the strip, centered and scaled to fit the bounds.
  public void paintImage(Graphics g, int index, Rectangle bounds, boolean scale) {
    if (!ready) {
      return;
    }

    Dimension size = getDimension(index);
    if (size == null) {
      return;
    }

    byte[] pixels = null;
    ImageProducer source = null;
    int start = 0;

    if (index >= strips.size()) {
      // for indices beyond end of strip
      if (loaded) {
        source = failureImage.getSource();
      }
      else {
        source = loadingImage.getSource();
      }
    }
    else {
      // ...for valid (loading, loaded, or failed) images
      StripEntry entry = (StripEntry) strips.elementAt(index);
      int[] pixels2 = (int[]) pixelBuffers.elementAt(entry.stripIndex);
      if (entry.loaded) {
        // Reads the image back with the same offset and stride the loader used to copy it in, so
        // only its own rows are read.
        source = new MemoryImageSource(entry.size.width, entry.size.height,
                                       pixels2, entry.offset * stripWidth, stripWidth);
        start = entry.offset;
      }
      else {
        // for failed images
        if (loaded) {
          source = failureImage.getSource();
        }
        else {
          source = loadingImage.getSource();
        }
      }
    }

    double scaleFactor = 1.0;

    // With scale, the image is first enlarged to fill the width, then the height. The checks below
    // shrink it back if either side overflows. Example: a 50x20 image in 102x102 bounds gives
    // factor 2, then 5, then 2 again because 250>100. The result is drawn at 100x40, offset
    // (1,31).
    if (scale) {
      // horizontal scale
      if (size.width < bounds.width-2) {
        scaleFactor = (bounds.width - 2.0) / size.width;
      }
      // vertical scale
      if (size.height * scaleFactor < bounds.height-2) {
        scaleFactor = (bounds.height - 2.0) / size.height;
      }
    }
    // These checks also run without scale, so in that case an image is only ever shrunk. The 2
    // pixels leave a one-pixel margin on each side.
    if (size.width * scaleFactor > bounds.width-2) {
      scaleFactor = (bounds.width - 2.0) / size.width;
    }
    if (size.height * scaleFactor > bounds.height-2) {
      scaleFactor = (bounds.height - 2.0) / size.height;
    }

    int scaledHeight = (int) (scaleFactor * size.height);
    int scaledWidth = (int) (scaleFactor * size.width);
    // Centers the scaled image in the bounds. Integer division drops any odd pixel.
    int left = (bounds.width - scaledWidth) / 2;
    int top = (bounds.height - scaledHeight) / 2;

    // Any factor other than 1 goes through an area-averaging filter. The temporary image is
    // flushed right after drawing.
    if (scaleFactor != 1.0) {
      Image image =
        applet.createImage(new FilteredImageSource(source,
                                                   new AreaAveragingScaleFilter(scaledWidth, scaledHeight)));
      g.drawImage(image, bounds.x + left, bounds.y + top, null);
      image.flush();
    }
    else {
      Image image = applet.createImage(source);
      g.drawImage(image, bounds.x + left, bounds.y + top, null);
      image.flush();
    }
  }

  public void paintInto(Image image, int index) {
    if (!ready) {
      return;
    }

    // Draws unscaled at the top-left of the target. Nothing is drawn when the target gives no
    // graphics context.
    Graphics g = image.getGraphics();
    if (g == null) {
      return;
    }

    if (index >= strips.size()) {
      // for indices beyond end of strip
      if (loaded) {
        g.drawImage(failureImage, 0, 0, null);
      }
      else {
        g.drawImage(loadingImage, 0, 0, null);
      }
      g.dispose();
      return;
    }

    StripEntry entry = (StripEntry) strips.elementAt(index);
      if (entry.loaded) {
        int[] pixels = (int[]) pixelBuffers.elementAt(entry.stripIndex);
        Image strip = applet.createImage(new MemoryImageSource(entry.size.width, entry.size.height,
                                                               pixels,
                                                               entry.offset * stripWidth,
                                                               stripWidth));
        g.drawImage(strip, 0, 0, null);
        strip.flush();
      }
      else {
        // for failed images
        if (loaded) {
          g.drawImage(failureImage, 0, 0, null);
        }
        else {
          g.drawImage(loadingImage, 0, 0, null);
        }
      }
      g.dispose();
  }

  public Image createFiller(boolean isError, String type) {
    System.out.println("Missing or broken " + type + " image - generating filler");
    // The blank image is registered under a new tracker id and waited on for up to a second before
    // it is drawn on.
    Image image = applet.createImage(50, 50);
    tracker.addImage(image, ++trackerId);
    try {
      tracker.waitForID(trackerId, 1000);
    } catch (InterruptedException e) {
    }
    tracker.removeImage(image);
    Graphics g = image.getGraphics();
    g.setColor(Color.black);
    g.setFont(new Font("SansSerif", Font.PLAIN, 10));
    g.drawRect(0, 0, 49, 49);
    // The error filler reads "No Image" and the loading filler reads "Loading Image...", each
    // inside a one-pixel border.
    if (isError) {
      g.drawString("No", 18, 22);
      g.drawString("Image", 10, 35);
    }
    else {
      g.drawString("Loading", 5, 22);
      g.drawString("Image...", 5, 35);
    }
    g.dispose();
    return image;
  }

}
