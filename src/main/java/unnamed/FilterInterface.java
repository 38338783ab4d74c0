/*
 * Filters supply compare values and test nodes against index arrays.
 */
package unnamed;

public interface FilterInterface {
    String[] getCompareValues();
    void setEnumerationValues(HCDataInterface reader);
    boolean applyFilter(NodeInterface node, int[] indices);
}
