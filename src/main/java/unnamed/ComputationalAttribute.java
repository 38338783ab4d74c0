/*
 * Base for attributes whose value on a node is computed rather than stored. Implementations
 * receive init and optional setup calls, make configured copies through getAttributeInstance, and
 * return computeValue for a named attribute on a node. By default there is no value array, the
 * index is -1 and the op time is PRE_GENERATION.
 */
package unnamed;

public abstract class ComputationalAttribute {

  public static final int PRE_GENERATION = 0;
  public static final int POST_GENERATION   = 2;

  public abstract void init(String valueName, String myName,
                            FastHashtable parameters, HCDataInterface data);
  public void setup(String valueName, HCDataInterface data, FastHashtable parameters) { }
  public abstract ComputationalAttribute getAttributeInstance(String name, FastHashtable
                                                              parameters) throws Exception;
  public abstract double computeValue(String name, NodeInterface node,
                                      HCDataInterface data, FastHashtable parameters);

  public Object getAllValues(String name, NodeInterface node, HCDataInterface data) {
    return null;
  }
  public int getCurrentIndex() { return -1; }
  public int getOpTime() { return PRE_GENERATION; }

  public abstract String toString();

}
