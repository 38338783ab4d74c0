package unnamed;

import java.awt.Rectangle;

/**
 * A node of the treemap, a leaf or a group, as the formatters, filters, loaders and computed
 * attributes see it.
 */
public interface NodeInterface {
    Object getData(String key);
    void putData(String key, Object value);
    void removeData(String key);
    double getValue(int index);
    double getValue(String name);
    void setValue(int index, double value);
    int getValueIndex(String name);
    boolean isGroup();
    boolean isAutoGroup();
    boolean isTracked();
    String getGroupDefName();
    int getLeafCount();
    NodeInterface getParent();
    NodeInterface[] getChildren();
    Rectangle getShape();
}
