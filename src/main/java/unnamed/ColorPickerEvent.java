/*
 * Event carrying the RGB value a ColorPicker sends to its listeners.
 */
package unnamed;

import java.awt.AWTEvent;

public class ColorPickerEvent extends AWTEvent {
  public int color;
  public ColorPickerEvent(ColorPicker cp, int color) {
    super(cp, 256);
    this.color = color;
  }
}
