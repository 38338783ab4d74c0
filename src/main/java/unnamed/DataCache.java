/*
 * Holds a hash index, an entry vector, a counter and two limits.
 */
package unnamed;

class DataCache {
  FastHashtable index = new FastHashtable(41);
  FastVector entries = new FastVector(20, 20);
  int counter;
  int softLimit = 1000;
  int hardLimit = 10000;
}
