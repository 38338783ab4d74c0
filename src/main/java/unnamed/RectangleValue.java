/*
 * Pairs an AWT Rectangle with an arbitrary value object; the constructor stores both references as
 * given, and both fields are public and can be reassigned.
 */
package unnamed;

import java.awt.Rectangle;

//==========================================================================

class RectangleValue {

  //--------------------------------------------------------------------------

  public Rectangle bounds;

  public Object value;

  //--------------------------------------------------------------------------

  public RectangleValue(Rectangle bounds, Object value) {
    this.bounds = bounds;
    this.value = value;
  }

  //--------------------------------------------------------------------------

} // end class RectangleValue


//==========================================================================
