/*
 * Records where a placed image sits in the strip: which pixel buffer, its first row and its size.
 * place also marks it loaded.
 */
package unnamed;

import java.awt.Dimension;

class StripEntry {
  short stripIndex;
  int offset;
  Dimension size;
  boolean loaded;
  public void place(short strip, int offset, Dimension size) {
    this.stripIndex = strip;
    this.offset = offset;
    this.size = size;
    this.loaded = true;
  }
}
