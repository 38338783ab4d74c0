/*
 * Loads images on a background thread in batches of up to 20 and copies each decoded image's
 * pixels into the ImageStrip's shared pixel buffers. Images are stacked downward, and a new buffer
 * starts when the next image would overrun the strip height. It shares trackerId, strips,
 * pixelBuffers and the filler images with the strip. loadBatch queues one batch under a fresh
 * tracker id and adds a placeholder StripEntry for each image. run then waits for that id, places
 * each image and queues the next batch until all names are done or the load is aborted.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.PixelGrabber;

class ImageLoader extends Thread {
  ImageStrip strip;
  final static int BATCH_SIZE = 20;
  /**
   * Reused for every batch. Slots are set to null once their image has been handled.
   */
  Image[] images;
  FastVector imageNames;
  /**
   * Fixed from names.size() at construction, so names appended later are only picked up by a new
   * loader.
   */
  int total;
  private boolean loadFillers;
  /**
   * ImageStrip.reset sets this from another thread. run checks it before each wait and each image,
   * and on abort stops without counting the partial batch.
   */
  boolean aborted = false;

  public ImageLoader(ImageStrip strip, FastVector names, boolean load_fillers) {
    this.strip = strip;
    total = names.size();
    images = new Image[BATCH_SIZE];
    imageNames = names;
    loadFillers = load_fillers;
  }

public void run() {
  System.out.println("image loader start");

  strip.applet.setStatusMessage("ISH", "Loading Images...");

  // load loadingImage and failureImage
  if (loadFillers) {
    System.out.println("start = true; get filler images");

    // load specified filler images
    if (strip.loadingImageName != null) {
      strip.loadingImage = strip.applet.loadImage(strip.loadingImageName, strip.trackerId, true);
    }
    if (strip.failureImageName != null) {
      strip.failureImage = strip.applet.loadImage(strip.failureImageName, strip.trackerId, true);
    }

    // wait for loading/failure images to load
    if (strip.loadingImageName != null || strip.failureImageName != null) {
      try {
        // The post-increment waits on the id the fillers were queued under, then moves trackerId
        // past it.
        strip.tracker.waitForID(strip.trackerId++, 5000);
      } catch (InterruptedException e) {
      }
      if (strip.loadingImage != null)
        strip.tracker.removeImage(strip.loadingImage);
      if (strip.failureImage != null)
        strip.tracker.removeImage(strip.failureImage);
    }

    // create filler images if necessary
    if (strip.loadingImage == null ||
        strip.loadingImage.getWidth(null) == -1 ||
        strip.loadingImage.getHeight(null) == -1) {
      strip.loadingImage = strip.createFiller(false, "loading");
    }
    if (strip.failureImage == null ||
        strip.failureImage.getWidth(null) == -1 ||
        strip.failureImage.getHeight(null) == -1) {
      strip.failureImage = strip.createFiller(true, "failure");
    }
    // These sizes are what ImageStrip.getDimension reports for pending and failed entries.
    strip.loadingSize = new Dimension(strip.loadingImage.getWidth(null),
                                      strip.loadingImage.getHeight(null));
    strip.failureSize = new Dimension(strip.failureImage.getWidth(null),
                                      strip.failureImage.getHeight(null));
  }

  int loaded = 0;
  int currentY = 0;
  // This is the index of the newest buffer, the one that currentY refers to.
  short currentStrip = (short) (strip.pixelBuffers.size() - 1);
  int[] pixels;

  // get x/y for last entry in strips, in case we're adding to existing images
  if (strip.strips.size() > 0) {
    // When resuming after addImages, every existing entry counts as handled, and the next image
    // goes directly below the last entry's rows.
    loaded = strip.strips.size();
    StripEntry last = (StripEntry) strip.strips.elementAt(loaded - 1);
    currentY = last.offset + last.size.height;
  }

  loadBatch(loaded);

  int index = 0;
  // pixels always holds the buffer that currentY indexes into. It changes only when a new buffer
  // is added.
  pixels = (int[]) strip.pixelBuffers.elementAt(strip.pixelBuffers.size() - 1);
  while (true) {
    strip.applet.setStatusMessage("ISH", "Loading Images...");
    try {
      if (!aborted) {
        // waitForID returns false on timeout. The status and any errors are only logged, and the
        // code goes on to checkID.
        if (!strip.tracker.waitForID(strip.trackerId, 5000)) {
          int status = strip.tracker.statusID(strip.trackerId, true);
          System.out.println("image load status:" + status +
                             " (1=loading, 2=aborted, 4=error, 8=done)");
          if ((status & MediaTracker.ERRORED) > 0) {
            Object[] errors = strip.tracker.getErrorsID(strip.trackerId);
            System.out.print("errors: ");
            for (int i=0; i<errors.length; i++) {
              System.err.print(errors[i] + ", ");
            }
            System.out.print("\n");
          }
        }

        // Passing true also starts any queued image not yet loading. Until the whole batch is
        // complete, the outer loop just waits again.
        if (strip.tracker.checkID(strip.trackerId, true)) {
          // load each image into strip
          for (index = 0; index < BATCH_SIZE &&
               loaded + index < total && !aborted; index++) {

            // check width/height
            Dimension size =
              new Dimension(images[index].getWidth(null),
                            images[index].getHeight(null));

            // A -1 size leaves the entry unloaded, so once loading ends the strip shows the
            // failure filler for it.
            if (size.width != -1 && size.height != -1) {
              // if current strip exceeded, make new strip
              if (size.height + currentY > strip.stripHeight) {
                pixels = new int[strip.stripWidth * strip.stripHeight];
                strip.pixelBuffers.addElement(pixels);
                currentStrip++;
                currentY = 0;
              }
              try {
                // copy pixels to strip
                System.out.println("add img: " + loaded + "+" + index + "=" + (loaded+index) + ", " +
                                   currentStrip + ", (" + size.width + "," + size.height + "),"
                                   + currentY + ", " + strip.names.elementAt(loaded + index));

                if (!copyPixels(images[index], currentY, size, pixels)) {
                  System.err.println("Image error: error in image '" + strip.names.elementAt(loaded + index) + "'");
                  throw new Exception("pixel copy incomplete");
                }

                // update StripEntry to reflect successful load
                ((StripEntry)strip.strips.elementAt(loaded + index)).place(currentStrip, currentY, size);
                // currentY advances only after the copy and placement succeed, so a failed image
                // takes no rows.
                currentY += size.height;
                // Once copied, the image is removed from the tracker and flushed. Only the packed
                // pixels are kept.
                strip.tracker.removeImage(images[index]);
                images[index].flush();
                images[index] = null;
              }
              catch (Exception e) {
                // Any failure during the copy or placement leaves the entry unloaded and releases
                // the image.
                System.err.println("Image load error: can't load '" + strip.names.elementAt(loaded + index) + "'");
                if (images[index] != null) {
                  strip.tracker.removeImage(images[index]);
                  images[index].flush();
                }
                images[index] = null;
              }
            }
            else {
              System.err.println("Image load error: can't load '" + strip.names.elementAt(loaded + index) + "'");
              strip.tracker.removeImage(images[index]);
              images[index].flush();
              images[index] = null;
            }
          }
          // On abort the partial batch is neither counted nor reported, and the loop ends.
          if (!aborted) {
            System.runFinalization();
            System.gc();
            strip.notifyUpdated();
            // index is now the number of images handled in this batch, at most BATCH_SIZE.
            loaded += index;
            if (loaded % 100 == 0 || loaded >= total)
              System.out.println("imgs loaded: " + loaded);
            if (loaded < total) {
              // The next batch gets a new tracker id and reuses the images array.
              loadBatch(loaded);
              index = 0;
              continue;
            }
          }
          break;
        }
      }
      else {
        break;
      }
    }
    catch (InterruptedException e) {
      // An interrupted wait is logged, and the same batch is waited on again.
      System.out.println("interrupt");
    }
  }
  // Set whenever the loop ends, including after an abort. From then on, unloaded entries report
  // the failure filler instead of the loading filler.
  strip.loaded = true;

  strip.applet.setStatusMessage("ISH", null);
  System.out.println("image loader done");
}

  /**
   * Writes the image into the shared buffer starting at row currentY. The offset
   * currentY*stripWidth is that row's first pixel, and stripWidth is the row stride. Wider images
   * are cropped to stripWidth. Example: with stripWidth 128 and currentY 10, copying starts at
   * index 1280. The method returns false when the grab is interrupted or incomplete.
   */
  private boolean copyPixels(Image image, int currentY, Dimension size, int[] pixels) {
    int width = size.width>strip.stripWidth ? strip.stripWidth : size.width;
    PixelGrabber grabber =
      new PixelGrabber(image, 0, 0,
                       width, size.height,
                       pixels, currentY * strip.stripWidth, strip.stripWidth);
    boolean result = false;
    try {
      result = grabber.grabPixels();
    } catch (InterruptedException e) {
    }
    return result;
  }

  private void loadBatch(int index) {
    strip.trackerId++;
    // Entries are appended in name order, so the entry at strips index index+i belongs to name
    // index+i.
    for (int i = 0; i < BATCH_SIZE && index + i < total; i++) {
      images[i] = strip.applet.loadImage((String)imageNames.elementAt(index + i),
                                         strip.trackerId, false);
      strip.strips.addElement(new StripEntry());
    }
  }

}
