/*
 * Lets the user pick a color with the mouse. A grid varies hue across its columns and saturation
 * down its rows at the current brightness. A strip to its right varies brightness for the current
 * hue and saturation. The hueBox fields bound that strip and the satBox fields bound the grid.
 * mouseDown picks the area to drag, clampPosition turns the pointer into hue, saturation and
 * brightness, and each drag or release repaints and sends the RGB value to every listener.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public class ColorPicker extends Canvas {

  Color currentColor;

  int originX, originY;
  int cellWidth, cellHeight;
  int hueSteps, brightnessSteps;
  int markerX, markerY;
  int brightnessMarkerY;
  int hueBoxX, hueBoxY, hueBoxWidth, hueBoxHeight;
  int satBoxX, satBoxY, satBoxWidth, satBoxHeight;
  double hue, saturation, brightness;
  int[] polygonX;
  int[] polygonY;


  Image offscreenImage;
  Graphics offscreenGraphics;

  boolean draggingSaturation = false;
  boolean draggingBrightness = false;

  FastVector listeners = new FastVector(10,10);

  public ColorPicker() {
    super();

    polygonX = new int[4];
    polygonY = new int[4];

    originY = 10;
    originX = 10;
    cellWidth = 3;
    cellHeight = 6;

    hueSteps = 64;
    brightnessSteps = 16;

    hue = 0;
    saturation = 0;
    brightness = 1;


    // With these defaults the strip starts at x 212 and is 20 wide and 96 tall, the grid is 192 by
    // 96 at (10, 10), and the picker is 242 by 116.
    hueBoxX = originX + cellWidth*hueSteps + originX;
    hueBoxY = originY;
    hueBoxWidth = 2*originX;
    hueBoxHeight = brightnessSteps * cellHeight;

    brightnessMarkerY = hueBoxY + hueBoxHeight;


    satBoxX  = markerX = originX;
    satBoxY  = markerY = originY;
    satBoxWidth  = hueSteps * cellWidth;
    satBoxHeight = brightnessSteps * cellHeight;

    PICKER_WIDTH = hueBoxX + hueBoxWidth + originX;
    PICKER_HEIGHT = hueBoxY + hueBoxHeight + originY;

  }

  
  /**
   * Creating the image needs a native peer, so it happens here; paint draws into this image and
   * relies on this call having run.
   */
  public void addNotify() {
    super.addNotify();
    // once we have a peer 
    offscreenImage = createImage(PICKER_WIDTH,PICKER_HEIGHT);
    offscreenGraphics = offscreenImage.getGraphics();
  }

  public void addColorPickerListener(ColorPickerListener l) { listeners.addElement(l); }
  public void removeColorPickerListener(ColorPickerListener l) { listeners.removeElement(l); }

  /**
   * Splits packed RGB into HSB and places the markers from it; hue 0.5 puts markerX at 0.5*192+10
   * = 106.
   */
  public void setColor(int rgb) {

    float[] hsb = 
      Color.RGBtoHSB(rgb >> 16, (rgb >> 8) & 255, rgb & 255, null);
    hue = (double)hsb[0];
    saturation = (double)hsb[1];
    brightness = (double)hsb[2];

    markerX = (int)(hue * satBoxWidth + satBoxX);
    markerY = (int)(saturation * satBoxHeight + satBoxY);
    brightnessMarkerY = (int)(brightness * hueBoxHeight + hueBoxY);
    repaint();

  }

  public void paint(Graphics g) {

    offscreenGraphics.setColor(getBackground());
    offscreenGraphics.fillRect(0,0,PICKER_WIDTH,PICKER_HEIGHT);

    for(int i=0; i<hueSteps; i++)
      for(int r=0; r < brightnessSteps; r++) {

        int x = originX + i*cellWidth;
        int y = originY + r*cellHeight;

        // The cell at column i and row r has hue i/64 and saturation r/16, so the top row is
        // unsaturated.
        int rgb = Color.HSBtoRGB( (float)(i/(double)hueSteps), 
                                  (float)(r/(double)brightnessSteps), 
                                  (float)brightness);
        offscreenGraphics.setColor( new Color(rgb) );
        offscreenGraphics.fillRect( x, y, cellWidth, cellHeight);
      }
    offscreenGraphics.setColor(Color.lightGray);
    offscreenGraphics.draw3DRect(hueBoxX-1, hueBoxY-1, hueBoxWidth+1, hueBoxHeight+1, true);
    offscreenGraphics.draw3DRect(satBoxX-1, satBoxY-1, satBoxWidth+1, satBoxHeight+1, true);

    paintAns(offscreenGraphics);

    g.drawImage(offscreenImage,0,0,this);
  }

  public void paintAns(Graphics g) {
    // Strip row r has brightness r/16, so the strip darkens toward its top.
    for(int r=0; r<brightnessSteps; r++) {
      int x = originX + hueSteps * cellWidth + originX;
      int y = originY + r * cellHeight;
      int rgb = Color.HSBtoRGB( (float)hue, (float)saturation, (float)(r/(double)brightnessSteps));
      g.setColor( new Color(rgb) );
      g.fillRect( x, y, 2*originX, cellHeight);
    }


    int markerPx = (int)(hue * cellWidth * hueSteps) + originX;
    int markerPy = (int)(saturation * cellHeight * brightnessSteps) + originY;

    g.setColor(Color.yellow);
    g.drawRect(markerPx-2,markerPy-2, 4, 4);

    g.setColor(Color.blue);
    g.drawRect(markerPx-3,markerPy-3, 6, 6);

    // The pointer tip sits at x 222, the middle of the strip, at the height of the current
    // brightness. Three points fill the triangle, and the fourth repeats the tip to close the
    // outline.
    polygonX[0] = polygonX[3] = originX + hueSteps*cellWidth + originX + originX;
    polygonY[0] = polygonY[3] = (int)(brightness * brightnessSteps * cellHeight) + originY;

    polygonX[1] = polygonX[2] = polygonX[0] + 5;
    polygonY[1] = polygonY[0] + 5;
    polygonY[2] = polygonY[0] - 5;
    g.setColor( Color.yellow );
    g.fillPolygon (polygonX, polygonY, 3);
    g.setColor( Color.blue );
    g.drawPolygon(polygonX,polygonY,4);


  }

  /**
   * Ends a drag the way mouseDrag handles one, and also stores the strip marker position and
   * clears both drag flags. It notifies listeners even when nothing was dragged.
   */
  public boolean mouseUp(Event ev, int x, int y) {

    int[] clamped = {x,y};
    clampPosition(clamped);
    x = clamped[0];
    y = clamped[1];

    if (draggingBrightness) {
      repaint();
      brightnessMarkerY = y;
    } else if (draggingSaturation) {
      repaint(markerX-5, markerY-5, 10, 10);
      markerX = x;
      markerY = y;
      repaint(hueBoxX, hueBoxY, hueBoxWidth, hueBoxHeight);
    }
    draggingSaturation = false;
    draggingBrightness = false;

    notifyListeners();

    return true;
  }

  

  /**
   * The strip is tested first, with one pixel of slack around each area. Returning true marks the
   * event as handled.
   */
  public boolean mouseDown(Event ev, int x, int y) {
    
    int buffer = 1;
    if ( (x >= hueBoxX - buffer ) && (x <= (hueBoxX + hueBoxWidth + buffer ) ) &&
         (y >= hueBoxY - buffer ) && (y <= (hueBoxY + hueBoxHeight + buffer )) ) {
      draggingBrightness = true;
      draggingSaturation = false;
    } else if (  (x >= satBoxX - buffer) && (x <= (satBoxX + satBoxWidth + buffer)) &&
         (y >= satBoxY - buffer) && (y <= (satBoxY + satBoxHeight + buffer)) ) {
      draggingSaturation = true;
      draggingBrightness = false;
    } else {    
      draggingBrightness = false;
      draggingSaturation = false;
    }

    return true;
  }

  public boolean mouseDrag(Event ev, int x, int y) {

    int[] clamped = {x,y};
    clampPosition(clamped);
    x = clamped[0];
    y = clamped[1];

    if (draggingBrightness) {
      repaint();
    } else if (draggingSaturation) {
      // The strip is repainted along with the old marker area because the strip's colors depend on
      // hue and saturation.
      repaint(markerX-5, markerY-5, 10, 10);
      markerX = x;
      markerY = y;
      repaint(hueBoxX, hueBoxY, hueBoxWidth, hueBoxHeight);
    }
    notifyListeners();

    return true;
  }

  

  /**
   * Masks off the alpha byte, so listeners receive 24-bit RGB.
   */
  private void notifyListeners() {
    int rgb = Color.HSBtoRGB( (float)hue, (float)saturation, (float)brightness) & 0x00ffffff;
    ColorPickerEvent evt = new ColorPickerEvent(this, rgb);
    for(int i=0; i<listeners.size(); i++) 
      ((ColorPickerListener)listeners.elementAt(i)).ColorPicked(evt);

  }

  /**
   * Skips the default background clear, since paint fills the whole off-screen image.
   */
  public void update(Graphics g) {  paint(g); }

  // clamps the position to the box being dragged and updates hue, saturation and brightness
  private void clampPosition(int[] fuckjava) {

    int buffer = 1;

    int x = fuckjava[0];
    int y = fuckjava[1];

    // A brightness drag clamps only y and reads hue and saturation back from the grid marker; y 58
    // gives brightness (58-10)/96 = 0.5.
    if (draggingBrightness) {

      y =( y < (hueBoxY-buffer)) ? hueBoxY-buffer : y;
      y =( y > (hueBoxY+hueBoxHeight+buffer)) ? hueBoxY+hueBoxHeight+buffer : y;

      brightness = (y - hueBoxY) / (double)hueBoxHeight;
      hue = (markerX - satBoxX) / (double)satBoxWidth;
      saturation = (markerY - satBoxY) / (double)satBoxHeight;

    } else if (draggingSaturation) {
      x =( x < (satBoxX-buffer)) ? satBoxX-buffer : x;
      x =( x > (satBoxX+satBoxWidth+buffer)) ? satBoxX+satBoxWidth+buffer : x;

      y =( y < (satBoxY-buffer)) ? satBoxY-buffer : y;
      y =( y > (satBoxY+satBoxHeight+buffer)) ? satBoxY+satBoxHeight+buffer : y;

      brightness = (brightnessMarkerY - hueBoxY) / (double)hueBoxHeight;
      hue = (x - satBoxX) / (double)satBoxWidth;
      saturation = (y - satBoxY) / (double)satBoxHeight;
    }

    if (brightness < 0) brightness = 0.0;
    if (brightness > 1) brightness = 1.0;

    if (hue < 0) hue = 0.0;
    if (hue > 0.999) hue = 0.999;
    if (saturation < 0) saturation = 0;
    if (saturation > 0.995) saturation = 0.995;

    
    // The clamped point is written back, so callers keep markers within the active area.
    fuckjava[0] = x;
    fuckjava[1] = y;

  }
  
  /**
   * Shared by all pickers and set again by each constructor.
   */
  static int PICKER_WIDTH, PICKER_HEIGHT;
}
