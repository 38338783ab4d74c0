package unnamed;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * DataNode represents data, leaf nodes if relevent, and group nodes.
 */
public class DataNode implements NodeInterface {
    /**
     * the TreeMapGenerator
     */
    TreeMapGenerator tree;
    /**
     * the parent
     */
    GroupNode parent;
    /**
     * Map Rectangle
     */
    Rectangle shape;
    /**
     * color of the data
     */
    Color color;
    /** flags */
    int flags;
    /** the size */
    double size;
    /** the clustering distance */
    double clusterDistance;
    /** a flag indicating if the node is hidden */
    boolean hidden = false;

    /**
     * Hashtable of data, keyed by names such as TITLE, DESC,
     * _TRACK_IMG, _TRACK_COL and the color range keys.
     */
    FastHashtable data;
    /**
     * The values for data
     */
    double[] values;
    /**
     * The value names
     */
    String[] valueNames;

    /**
     * Constructor
     * @param data hashtable of data
     * @param values the values
     * @param valueNames the names of the values
     * @param tree a TreeMapGenerator instance
     */
    public DataNode(FastHashtable data,
                    double[] values,
                    String[] valueNames,
                    TreeMapGenerator tree) {
        // data and values are kept by reference, so changes made through this node are visible to
        // whoever passed them in.
        this.data = data;
        this.values = values;
        this.valueNames = valueNames;
        this.tree = tree;
        // shape starts as an empty rectangle at the origin, so getShape returns non-null unless
        // shape is reassigned.
        this.shape = new Rectangle(0, 0, 0, 0);
    }

    /**
     * Set the name field
     * @param name the new name
     */
    public void setName(String name) {
        data.remove("TITLE");
        data.put("TITLE", name);
    }

    /**
     * set the description
     * @param desc the new description
     */
    public void setDescription(String desc) {
        data.remove("DESC");
        data.put("DESC", desc);
    }

    /**
     * String is only for debugging
     */
    public String toString() {
        // A missing TITLE prints as "null" through string concatenation.
        String desc =
                getData("TITLE")
                        + ": sz="
                        + size
                        + " cl="
                        + clusterDistance
                        + " "
                        + shape
                        + " ";

        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                desc = desc + values[i] + ",";
            }
        } else {
            desc = desc + "<none>";
        }
        return desc;
    }

    /**
     * get the shape
     * @return a Rectangle instance holding the map shape
     */
    public Rectangle getShape() {
        return shape;
    }

    /**
     * retrieve an item from the table of data
     * @param key the key
     * @return an object or null if not found
     */
    public Object getData(String key) {
        return data.get(key);
    }

    /**
     * Returns true if the node has tracking data
     * @return true if the node has tracking data
     */
    public boolean isTracked() {
        Object img =
                data.get("_TRACK_IMG");
        Object col =
                data.get("_TRACK_COL");
        // Either tracking entry alone is enough.
        return (img != null || col != null);
    }

    /**
     * put a value into the table of data
     * @param key the key
     * @param value the value
     */
    public void putData(String key, Object value) {
        data.put(key, value);
    }

    /**
     * remove a column fro the datatable
     * @param key the column to remove
     */
    public void removeData(String key) {
        data.remove(key);
    }

    /**
     * get the number of leaf nodes under the node
     * @return the number of leaf nodes 
     */
    public int getLeafCount() {
        // Plain nodes report 0; GroupNode overrides with its stored count.
        return 0;
    }

    /**
     * is the node a group?  Override and return true this in derived nodes.
     * @return true if the node is a group
     */
    public boolean isGroup() {
        return false;
    }

    public boolean isAutoGroup() {
        return false;
    }

    /**
     * Return the name of the group definition; null for plain nodes,
     * overridden by group nodes.
     * @return the group definition name or null
     */
    public String getGroupDefName() {
        return null;
    }

    /**
     * Plain nodes have no children; GroupNode overrides this.
     * @return null
     */
    public NodeInterface[] getChildren() {
        return null;
    }

    /**
     * return the parent
     * @return the parent node or null if not set
     */
    public NodeInterface getParent() {
        return parent;
    }

    /**
     * Return true if the node has a parent
     * @return return true if the node has a parent
     */
    public boolean isInTree() {
        return (parent != null);
    }

    /**
     * Return the specified value if valid, otherwise -infinity
     * @param index the index
     * @return the value at index or -infinity
     */
    public double getValue(int index) {
        // A null values array or an out-of-range index, including a negative index from
        // getValueIndex, reads as -infinity instead of throwing.
        if ((values != null)
                && (index >= 0)
                && (index < values.length)) {
            return values[index];
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Return the specified value if valid, otherwise -infinity
     * @param name the name of the value
     * @return the value for name or -infinity
     */
    public double getValue(String name) {
        return getValue(getValueIndex(name));
    }

    /**
     * set the value at the specified index
     * @param index the index
     * @param value the value
     */
    public void setValue(int index, double value) {
        // Out-of-range indices are ignored, but values itself must not be null.
        if (index >= 0 && index < values.length) {
            values[index] = value;
        }
    }

    /**
     * set the value for the name
     * @param name the attribute name
     * @param value the value
     */
    public void setValue(String name, double value) {
        setValue(getValueIndex(name), value);
    }

    /**
     * Convert the name of a value to its index.
     * @param valueName the name of the value
     * @return the index
     */
    public int getValueIndex(String valueName) {
        // Passes a null group definition name; GroupNode passes its own.
        return tree.getAttributeIndex(valueName, null);
    }

    /**
     * Return true if the node is a leaf with the same name and data values
     */
    public boolean equals(DataNode other) {
        /* check name */
        if (!getData("TITLE").equals(other.getData("TITLE"))) {
            // This equals overloads rather than overrides Object.equals. This node's TITLE must be
            // non-null, or the equals call throws NullPointerException.
            return false;
        }

        /* check it they are the same */
        if (values == other.values) {
            // The same array, or both null, counts as equal.
            return true;
        }

        /* check array exists */
        if (values != null && other.values != null) {
            /* check length */
            if (values.length != other.values.length)
                return false;

            /* check values */
            for (int i = 0; i < values.length; ++i) {
                // Lengths already match, so getValue stays in range; != makes any NaN unequal and
                // treats 0.0 and -0.0 as equal.
                if (values[i] != other.getValue(i)) {
                    return false;
                }
            }
            return true;
        }
        // Exactly one side has values.
        return false;
    }
}
