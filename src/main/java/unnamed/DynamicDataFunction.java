/*
 * Base for data computed on a Runnable: init receives a name, arguments and the data, and
 * getSourceDataNames lists its inputs.
 */
package unnamed;

public abstract class DynamicDataFunction implements Runnable {

  String statusMessage = "Computing data...";

  public static String[] introspect() { return null; }

  public abstract void init(String name, String[] args, HCDataInterface gdi);
  public abstract String[] getSourceDataNames();

  public abstract void prepare(HCDataInterface gdi);

  public abstract void run();

}
