/*
 * Extends DataNode with children, a leaf count, a linked list, and layout and colour settings.
 * Both constructors call initRanges, which stores four two-slot range arrays in the node's data
 * table, each starting at negative infinity. Value names resolve through the tree using this
 * group's definition name. Equality compares node values, title and group definition name.
 */
package unnamed;

import java.awt.Color;

public class GroupNode extends DataNode {

    public DoublyLinkedList getLinkedList() {
        return linkedList;
    }
    
    /**
     * Copy constructor. The new node gets its own fresh data table, so the source's TITLE and
     * other entries are not carried over, and it gets a cloned values array. parentIndex resets to
     * -1, and children, linked list, leaf count and layout keep their defaults. nodeValues and
     * comparisonFunction share the original's references.
     */
    public GroupNode(GroupNode copy) {
        super(new FastHashtable(3), null, null, copy.tree);
        values = (copy.values == null) ? null : copy.values.clone();
        sortOrder = copy.sortOrder;
        priority = copy.priority;
        fillColor = copy.fillColor;
        userData = copy.userData;
        minColor = copy.minColor;
        maxColor = copy.maxColor;
        width = copy.width;
        parentIndex = -1;
        label = copy.label;
        height = copy.height;
        nullColor = copy.nullColor;
        logColor = copy.logColor;
        depthIndex = copy.depthIndex;
        groupDefName = copy.groupDefName;
        index = copy.index;
        comparisonFunction = copy.comparisonFunction;
        nodeValues = copy.nodeValues;
        initRanges();
    }

    public GroupNode(TreeMapGenerator tree,
                     FastHashtable data,
                     Object userData,
                     double[] values,
                     String[] valueNames,
                     Color fillColor,
                     int sortOrder,
                     int priority,
                     Color minColor,
                     Color maxColor,
                     int width,
                     int parentIndex,
                     String label,
                     int height,
                     Color nullColor,
                     Color logColor) {
        super(data, values, valueNames, tree);

        this.sortOrder = sortOrder;
        this.priority = priority;
        this.fillColor = fillColor;
        this.userData = userData;
        this.minColor = minColor;
        this.maxColor = maxColor;
        this.width = width;
        this.parentIndex = parentIndex;
        this.label = label;
        this.height = height;
        this.nullColor = nullColor;
        this.logColor = logColor;
        initRanges();
    }

    public String getGroupDefName() {
        return groupDefName;
    }

    /**
     * Each key gets its own fresh array, so writing one key's bounds does not change another key
     * or another node.
     */
    public void initRanges() {
        double[] data_range = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        data.put("_COLOR_RANGE_", data_range);
        double[] data_range1 = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        data.put("_COLOR_RANGE_LOG_", data_range1);
        double[] data_range2 = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        data.put("_GP_COLOR_RANGE_", data_range2);
        double[] data_range3 = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        data.put("_GP_COLOR_RANGE_LOG_", data_range3);
    }

    public NodeInterface[] getChildren() {
        return children;
    }

    public int getLeafCount() {
        return leafCount;
    }

    public boolean isGroup() {
        return true;
    }

    /**
     * Passes groupDefName so that attribute names are looked up for this group's definition, where
     * a plain DataNode passes null.
     */
    public int getValueIndex(String valueName) {
        return tree.getAttributeIndex(valueName, groupDefName);
    }

    /**
     * Return true if the node is a group with the same name and data values
     */
    public boolean equals(DataNode other) {
        /* must be a group node */
        if (! other.isGroup()) {
            return false;
        }

        /* check values */
        if ((nodeValues != null) && (((GroupNode) other).nodeValues != null)) {
            // When both arrays exist, their lengths and every element must match. Otherwise both
            // must be the same reference, which covers both being null.
            if (nodeValues.length != ((GroupNode) other).nodeValues.length) {
                return false;
            }
            for (int i = 0; i < nodeValues.length; ++i) {
                if (nodeValues[i] != ((GroupNode) other).nodeValues[i]) {
                    return false;
                }
            }
        } else if (nodeValues != ((GroupNode) other).nodeValues) {
            return false;
        }

        /* check name */
        if (! getData("TITLE").equals(other.getData("TITLE"))) {
            return false;
        }

        /* check group name */
        if ((groupDefName != ((GroupNode) other).groupDefName)
                && ((groupDefName == null) || ! groupDefName.equals(((GroupNode) other).groupDefName))) {
            // Reached when the names are different references and either this name is null or
            // equals fails. Two null names pass.
            return false;
        }

        /* all ok */
        return true;
    }

    DoublyLinkedList linkedList;
    DataNode[] children;
    AutoGroupNode layout;
    double offset;
    /**
     * scale starts at 1.0, while offset starts at 0.
     */
    double scale = 1.0;
    /**
     * Both bounds start at negative infinity, like the arrays that initRanges stores.
     */
    double[] ranges = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    int leafCount;
    double[] nodeValues;
    /**
     * index, sortOrder, parentIndex and depthIndex all start at -1.
     */
    int index = -1;
    ComparisonFunctionInterface comparisonFunction;
    String[] valueNames2;
    int rank;
    int sortOrder = -1;
    int priority;
    Color minColor;
    Color maxColor;
    Color nullColor;
    Color logColor;
    Color fillColor;
    int width;
    int height;
    int parentIndex = -1;
    int depthIndex = -1;
    String label;
    Object userData;
    String groupDefName;
    boolean autoGroup = false;
    int count;
    int level;
    ChoiceModel tracker;
}
