/*
 * Callback that ColorPicker calls with each picked color.
 */
package unnamed;

import java.util.EventListener;

public interface ColorPickerListener extends EventListener {
  public void ColorPicked(ColorPickerEvent evt);
}
