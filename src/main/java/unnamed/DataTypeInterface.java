/*
 * Describes one named attribute: its kind as one of these constants, its range, its value store
 * index and, for enumerated text, how labels map to numbers.
 */
package unnamed;

public interface DataTypeInterface {
  public static final int NUMBER = 0;
  public static final int DATE = 1;
  public static final int COMPUTATIONAL_ATTRIB = 2;
  public static final int TEXT  = 3;
  public static final int IMAGE = 4;
  public static final int IMG_TRACK = 5;
  public static final int COL_TRACK = 6;

  public static final int NO_DATA = -1;
    
  public int getType();
  public String getName();

  public String[] getEnumerations();
  /**
   * BasicFilter treats a null result as an unknown label.
   */
  public Number getEnumerationMapping(String key);
  public int getValueStoreIndex();

  public double getMin();
  public double getMax();

  public boolean isEnumerated();

}
