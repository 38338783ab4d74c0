/*
 * Holds attribute definitions per table and the leaf rows built from them, and turns those leaves
 * into a treemap group tree with sizes, color ranges and automatic overflow groups. Rows enter
 * through addNode and createNode, which convert each field to a double slot chosen by
 * defineAttribute, and wait in pendingLeaves until commitPending or trimLeaves sets treeUpdated;
 * buildTree and updateFromParams throw while that flag is false. buildTree asks the
 * GroupSourceLoader for a group skeleton, routes every live leaf into it through filters and value
 * ranges, prunes empty groups, then computes color statistics, scales sizes, sorts siblings and
 * inserts auto groups. updateFromParams recolors the existing tree, and refreshTree recomputes
 * computed attributes with op time 2 and redoes sizing and grouping for them. The range arrays,
 * leaves, root and sortedLeaves are instance state that these passes reset and refill.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.NotifyMessage;

public class TreeMapGenerator {
    boolean debug = false;

    HCDataInterface dataInterface;

    /**
     * Kept in ascending size order by insertSorted's binary search; commitPending replaces it with
     * an empty vector with room for every leaf, and buildTree and refreshTree clear it before
     * refilling.
     */
    FastVector sortedLeaves;  // Data Nodes sorted by size
    /**
     * Leaves added without a table name wait here; commitPending moves them to the front of leaves
     * and empties this vector.
     */
    FastVector pendingLeaves;

    /**
     * Maps a table name to its DataCache of attribute definitions; the cache under defaultKey
     * serves calls with a null table name and describes the leaves in leaves, while other caches
     * are created by defineAttribute on first use.
     */
    FastHashtable dataSets = new FastHashtable(11);
    static final Integer defaultKey = new Integer(1);
    GroupSourceLoader treeFactory;
    /**
     * Cleared by addNode when a leaf is queued and set by commitPending or trimLeaves; buildTree
     * and updateFromParams refuse to run while it is false, and toString uses it to choose between
     * dumping the tree and the flat leaf array.
     */
    boolean treeUpdated = false;

    /**
     * Only slots below leafCount are live; the remove methods move the last live leaf into each
     * hole and null the vacated slot, so the array can end in null slots until trimLeaves or
     * commitPending resizes it.
     */
    DataNode[] leaves = new DataNode[0];
    int leafCount;
    /**
     * Reset by addLeaves and incremented by pruneEmpty once for each child group it keeps.
     */
    int keptChildCount;
    GroupNode root;
    /**
     * Stored by buildTree from its argument so that refreshTree can pass the same count when it
     * rebuilds auto groups.
     */
    int leafTotal;

    static final int MODE_NONE = 0;
    static final int MODE_WEIGHTED_AVERAGE = 1;
    static final int MODE_SUM = 2;
    /**
     * Chosen by readAggregation from a property string; accumulateNode uses it to decide whether
     * and how leaf colors are added into their ancestor groups.
     */
    int aggregationMode = MODE_WEIGHTED_AVERAGE;

    /**
     * Non-null only when setupAttributes finds a computed attribute (type 2) with a non-zero op
     * time; buildTree then skips its own size or color step for that role and refreshTree performs
     * it once the attribute values exist.
     */
    DataType sizeAttribute;
    DataType colorAttribute;

    /**
     * Set by defineAttribute when a computed attribute reports op time 2; refreshTree returns at
     * once while it is false.
     */
    boolean hasPostGenAttributes = false;

    /**
     * Op-time kinds compared against ComputationalAttribute.getOpTime in computeAttributes;
     * setupAttributes passes KIND_ZERO and refreshTree passes the literal 2.
     */
    static final int KIND_ZERO = 0;
    static final int KIND_ONE = 1;

    /**
     * Index 0 holds a null placeholder from resetLevelRanges, and index n holds the {min, max} of
     * offset for groups at depth n; levelLogRanges holds the same for clusterDistance.
     */
    FastVector levelRanges = new FastVector(10, 10);
    FastVector levelLogRanges = new FastVector(10, 10);

    /**
     * Each range array is {min, max}. These four and sizeRange use positive infinity in slot 0 to
     * mean no value seen yet, while the per-group range arrays stored in node data use negative
     * infinity for the same purpose.
     */
    double groupValueRange[] = new double[2];
    double groupValueLogRange[] = new double[2];
    double colorRange[] = new double[2];
    double colorLogRange[] = new double[2];
    /**
     * Filled by computeColorRange as the mean plus or minus a property multiple of the standard
     * deviation of the log color values, or copied from colorLogRange when no deviation was
     * computed.
     */
    double stdevRange[] = new double[2];
    double sizeRange[] = new double[2];
    /**
     * Set when a leaf size is exactly zero; zero sizes are kept out of sizeRange, and layoutSizes
     * then derives a small size for them.
     */
    boolean sizeHasZero = false;

    private static final int STATE_A = 0;
    private static final int STATE_B = 1;
    private static final int STATE_C = 2;

    /**
     * The default DataCache is registered here so attribute lookups with a null table name work
     * before any definition; the applet is kept as dataInterface and handed to computed attributes
     * in defineAttribute.
     */
    public TreeMapGenerator(boolean debug, GroupSourceLoader tf, FieldApplet fieldApplet) {
        pendingLeaves = new FastVector(128, -1);
        dataSets.put(defaultKey, new DataCache());
        this.debug = debug;
        treeFactory = tf;
        dataInterface = fieldApplet;
    }

    /**
     * Drops the leaf array, the tree and the pending queue; addNode, buildTree and the leaf edit
     * methods dereference these fields, so this must be the last call on the generator.
     */
    public void release() {
        leaves = null;
        root = null;
        pendingLeaves = null;
    }

    /**
     * Returns the slot that attribute occupies in each DataNode.values array, or -1 for a null or
     * empty name and for a name the table does not define.
     */
    public int getAttributeIndex(String attrName, String tableName) {
        if (attrName == null || attrName.length() == 0)
            return -1;

        DataType dataType = getAttribute(attrName, tableName);

        if (dataType == null)
            return -1;

        return dataType.valueStoreIndex;
    }

    /**
     * The range getters return the live arrays, not copies, so callers see later recomputation and
     * any write to them changes generator state.
     */
    public double[] getGroupValueRange() {
        return groupValueRange;
    }

    public double[] getGroupValueLogRange() {
        return groupValueLogRange;
    }

    public double[] getColorRange() {
        return colorRange;
    }

    public double[] getColorLogRange() {
        return colorLogRange;
    }

    public double[] getStdevRange() {
        return stdevRange;
    }

    /**
     * Before the first commit the flat leaf array is dumped at depth 0; afterwards the root line
     * is followed by its children indented one level.
     */
    public String toString() {
        if (treeUpdated)
            return root + "\n" + dumpTree(1, root.children);

        return dumpTree(0, leaves);
    }

    /**
     * Walks upward from the node (or from a leaf's parent, counting the leaf itself as one step)
     * toward group, following an auto group's layout link in place of parent, and counts the
     * non-auto levels passed. A level with parentIndex other than -1 records its parentIndex minus
     * the count once, fails with -1 if that is negative, and restarts the count at 1. Reaching
     * group returns that recorded value, or dataCount minus the count when none was recorded; the
     * result is -1 when group is never reached or the count exceeds dataCount.
     */
    public static int getNodeOffset(DataNode dataNode, GroupNode group, int dataCount) {
        int count = 0;
        int parentIndex2 = Integer.MIN_VALUE;
        
        if (dataNode == null)
            return -1;
            
        GroupNode groupNode1;
        if (dataNode instanceof GroupNode) {
            groupNode1 = (GroupNode)dataNode;
        } else {
            groupNode1 = dataNode.parent;
            count++;
        }
        while (groupNode1 != null) {
            if (!groupNode1.isAutoGroup() || groupNode1 == group)
                count++;
            if (groupNode1.parentIndex != -1) {
                if (parentIndex2 == Integer.MIN_VALUE)
                    parentIndex2 = groupNode1.parentIndex - count;
                if (groupNode1.parentIndex - count < 0)
                    return -1;
                count = 1;
            }
            if (groupNode1 != group) {
                if (groupNode1.layout != null)
                    groupNode1 = groupNode1.layout;
                else
                    groupNode1 = groupNode1.parent;
             } else {
                // Example: a leaf under non-auto group G whose parent is group, with no
                // parentIndex set and dataCount 5, counts 1 for the leaf, 2 at G and 3 at group,
                // so the result is 5 - 3 = 2.
                if (count <= dataCount) {
                    if (parentIndex2 == Integer.MIN_VALUE) // never had a parentIndex change on the way down
                        return dataCount - count;


                    return parentIndex2;
                } else
                    return -1;
            }
        }
            return -1;

    }

    /**
     * True for an auto group itself, or when some group between the node and the root is laid out
     * inside an auto group other than group; the root level is not examined because the loop stops
     * at the node whose parent is null.
     */
    public static boolean isOutsideGroup(DataNode dataNode, GroupNode group) {
        if (dataNode.isAutoGroup())
            return true;

        GroupNode groupNode1;
        if (dataNode instanceof GroupNode) {
            groupNode1 = (GroupNode)dataNode;
        } else
            groupNode1 = dataNode.parent;

        if (groupNode1 == null)
            return false;
        for ( ; groupNode1.parent != null; groupNode1 = groupNode1.parent) {
            if (groupNode1.layout != null && groupNode1.layout != group)
                return true;
        }
        return false;
    }
    
    /**
     * Matches by equals, not identity, so a group from an earlier tree can be mapped to its
     * counterpart in the current one; null is returned when the root has no group children to
     * search.
     */
    public GroupNode findGroup(GroupNode groupNode1) {
        if (root == null || groupNode1 == null)
            return null;
        if (root.equals(groupNode1))
            return root;
            else if(root.children.length == 0 || !( root.children[0] instanceof GroupNode))
                return null;
            else 
                return findMatchingGroup(groupNode1);
    }
        
    /**
     * Recurses to the top first, following layout before parent so that a member of an auto group
     * is searched for inside that auto group, then walks back down matching each level among the
     * found group's children; the top of the chain maps to root, and a miss at any level yields
     * null.
     */
    private GroupNode findMatchingGroup(GroupNode groupNode1) {
        GroupNode groupNode = groupNode1.layout != null ? groupNode1.layout : groupNode1.parent;
        if (groupNode == null)
            return root;
        GroupNode foundGroup = findMatchingGroup(groupNode);
        return foundGroup == null ? null : findChild(groupNode1, foundGroup.children);
    }

    /**
     * attrName must not be null. A leading Statics.cachedTitle prefix is removed before lookup, a
     * null table name means the default cache, and an unknown table gives null.
     */
    public DataType getAttribute(String attrName, String tableName) {
        if (attrName.startsWith(Statics.cachedTitle))
            attrName = attrName.substring(Statics.cachedTitle.length());

        DataCache cache = tableName == null ? (DataCache) dataSets.get(defaultKey) : (DataCache) dataSets.get(tableName);

        if (cache == null)
            return null;

        return (DataType) cache.index.get(attrName);
    }

    public String[] getAttributeNames(String tableName) {
        return getAttributeNames(tableName, null);
    }

    /**
     * With by_types null every name is returned; otherwise a name is kept when its type equals one
     * of the listed types and its column is not screened. The result follows the enumeration order
     * of the cache index, not the order of definition.
     */
    public String[] getAttributeNames(String tableName, int[] by_types) {
        DataCache cache = tableName == null ? (DataCache) dataSets.get(defaultKey) : (DataCache) dataSets.get(tableName);

        if (cache == null)
            return null;

        Enumeration enumeration1 = cache.index.elements();
        FastVector fastVector1 = new FastVector(20, 20);

        while (enumeration1.hasMoreElements()) {
            DataType dataType1 = (DataType)enumeration1.nextElement();
            boolean flag = false;
            if (by_types != null) {
                for (int i = 0; i < by_types.length; i++) {
                    if (dataType1.type == by_types[i]) {
                        if (dataType1.getColScreenedFlag()) {
                            flag = false;
                            break;
                        }
                        flag = true;
                        break;
                    }
                }
            } else {
                flag = true;
            }
            if (flag)
                fastVector1.addElement(dataType1.name);
        }
        String as[] = new String[fastVector1.size()];
        fastVector1.copyInto(as);
        return as;
    }

    /**
     * Counts every indexed definition, including types that have no value slot; -1 means the table
     * is unknown.
     */
    public int getAttributeCount(String tableName) {
        DataCache cache = tableName == null ? (DataCache) dataSets.get(defaultKey) : (DataCache) dataSets.get(tableName);

        if (cache == null)
            return -1;

        return cache.index.size();
    }

    public boolean defineAttribute(String attrDef) throws Exception {
        return defineAttribute(attrDef, null);
    }

    /**
     * attrDef is split on '|' into name, type and type-specific fields: a date pattern for DATE,
     * or class name and parameter for COMPATT, and a last field of ENUM marks the attribute
     * enumerated. NUMBER slots are numbered from cache.counter, DATE and enumerated TEXT from
     * softLimit, and COMPATT from hardLimit; renumberAttributes later folds the three sequences
     * together. Returns true only for NUMBER, and any failure is rethrown with the definition text
     * in the message.
     */
    public boolean defineAttribute(String attrDef, String tableName) throws Exception {
        String[] as = Statics.parseStrings(attrDef,"|");

        DataCache cache = tableName == null ? (DataCache) dataSets.get(defaultKey) : (DataCache) dataSets.get(tableName);

        // A table named for the first time gets its own cache here.
        if (cache == null) {
            cache = new DataCache();
            dataSets.put(tableName, cache);
        }

        DataType dataType1 = getAttribute(as[0], tableName);
        boolean flag1 = false;

        // A repeated name reuses the existing DataType and is redefined as enumerated TEXT; flag1
        // keeps it from being added to cache.entries a second time.
        if (dataType1 != null) {
            System.out.println("WARNING: 2 data types with name '" + as[0] + "'; assuming it's an enumeration");
            as = new String[] { as[0], "TEXT", "ENUM" };
            flag1 = true;
        } else
            dataType1 = new DataType();

        try {
            dataType1.name = as[0];
            // The type keyword is matched in upper case, while the ENUM marker is compared
            // case-insensitively.
            as[1] = as[1].toUpperCase();
            if (as[as.length - 1].equalsIgnoreCase("ENUM")) {
                dataType1.enumerated = true;
                dataType1.enumerationMap = new FastHashtable(101);
            }

            if (as[1].equals("NUMBER")) {
                dataType1.type = 0;
                cache.entries.addElement(dataType1);
                dataType1.valueStoreIndex = cache.counter++;
            } else if (as[1].equals("DATE")) {
                dataType1.type = 1;
                dataType1.dateFormat = new SimpleDateFormat(as[2]);
                cache.entries.addElement(dataType1);
                // DATE values draw from the softLimit sequence, shared with enumerated TEXT.
                dataType1.valueStoreIndex = cache.softLimit++;
            } else if (as[1].equals("COMPATT")) {
                dataType1.type = 2;
                // The computation class is loaded by name and built with its no-argument
                // constructor; a missing class surfaces in the ClassNotFoundException branch
                // below, which names the class.
                dataType1.computation = (ComputationalAttribute)Statics.forName(as[2]).newInstance();
                dataType1.computation.init(dataType1.name, as[3], dataType1.enumerationMap, dataInterface);
                // Op time 2 marks an attribute computed after the tree is built, which is what
                // refreshTree looks for.
                if (dataType1.computation.getOpTime() == 2)
                    hasPostGenAttributes = true;
                cache.entries.addElement(dataType1);
                dataType1.valueStoreIndex = cache.hardLimit++;
            } else if (as[1].equals("TEXT")) {
                dataType1.type = 3;
                // Plain TEXT gets no value slot and is not added to entries, so createNode skips
                // it; only an enumerated TEXT attribute defined for the first time receives a
                // slot.
                if (dataType1.enumerated && flag1 == false) {
                    cache.entries.addElement(dataType1);
                    dataType1.valueStoreIndex = cache.softLimit++;
                }
            } else if (as[1].equals("IMAGE")) {
                // IMAGE, TRACKING_IMAGE, TRACKING_COLOR and NODATA only record a type code; they
                // get no value slot and are reachable only through the name index.
                dataType1.type = 4;
            } else if (as[1].equals("TRACKING_IMAGE")) {
                dataType1.type = 5;
            } else if (as[1].equals("TRACKING_COLOR")) {
                dataType1.type = 6;
            } else if (as[1].equals("NODATA")) {
                dataType1.type = -1;
            }
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new Exception("ERROR: bad data type definition - can't find class: " + as[2] + " in " + attrDef);
        } catch (Exception exception) {
            throw new Exception("ERROR: bad data type definition: " + attrDef);
        }

        // Both new and redefined attributes end up in the name index, which is what getAttribute
        // and the enumerations in this class read.
        cache.index.put(as[0], dataType1);
        return dataType1.type == 0;
    }

    public void renumberAttributes() {
        renumberAttributes(null);
    }

    /**
     * The table's cache must exist, since the lookup result is dereferenced. Types other than
     * NUMBER, IMAGE and non-enumerated TEXT are rebased: COMPATT slots by counter + (softLimit -
     * 1000) + (index - 10000), others above counter by counter + (index - 1000). Example: with
     * counter 3 and softLimit 1002, DATE slots 1000 and 1001 become 3 and 4, and COMPATT slot
     * 10000 becomes 3 + 2 + 0 = 5, continuing right after the NUMBER slots. Run it after all
     * definitions and before createNode, which indexes value arrays of entries.size() by these
     * slots.
     */
    public void renumberAttributes(String tableName) {
        DataCache cache = tableName == null ? (DataCache) dataSets.get(defaultKey) : (DataCache) dataSets.get(tableName);

        Enumeration enumeration1 = cache.index.elements();
        while (enumeration1.hasMoreElements()) {
            DataType dataType1 = (DataType)enumeration1.nextElement();
            if (dataType1.type != 0 && dataType1.type != 4 && (dataType1.type != 3 || dataType1.enumerated)) {
                if (dataType1.type == 2)
                    dataType1.valueStoreIndex = cache.counter + (cache.softLimit - 1000) + (dataType1.valueStoreIndex - 10000);
                else if (dataType1.valueStoreIndex > cache.counter)
                    dataType1.valueStoreIndex = cache.counter + (dataType1.valueStoreIndex - 1000);
            }
        }
    }

    /**
     * Recomputes computed attributes with op time 2 on the existing tree and then repeats, for a
     * computed size or color attribute, the steps buildTree skipped: color and level ranges, size
     * layout, sibling sort and auto groups. Auto groups are removed first so they are rebuilt from
     * the new sizes, and only dynamic functions that read one of the recomputed attributes are
     * restarted.
     */
    public void refreshTree(FieldApplet fieldApplet, GroupNode group, GroupNode otherGroup) {
        if (!hasPostGenAttributes)
            return;

        if (colorAttribute != null) {
            String s = null;
            // Without aggregation the group value column named by the property under
            // Statics.CODE_405 supplies each group's own color value in resetRootRanges.
            if (aggregationMode == MODE_NONE)
                s = (String)fieldApplet.properties.get(Statics.CODE_405);
            groupValueRange[1] = (groupValueRange[0] = 1.0 / 0.0);
            groupValueLogRange[1] = (groupValueLogRange[0] = 1.0 / 0.0);
            colorRange[1] = (colorRange[0] = 1.0 / 0.0D);
            colorLogRange[1] = (colorLogRange[0] = 1.0 / 0.0D);
            resetRootRanges(s);
        }

        if (sizeAttribute != null) {
            sizeRange[1] = (sizeRange[0] = 1.0 / 0.0);
            sizeHasZero = false;
            sortedLeaves.removeAllElements();
            // Sizes and counts start from zero here; applyAttribute adds each leaf's new size into
            // root.size and layoutSizes rebuilds the group totals.
            group.size = group.scale = 0;
            group.leafCount = 0;
        }

        // Auto groups are taken out before any recomputation so the later makeAutoGroups call
        // starts from the plain sibling lists.
        if (colorAttribute != null || sizeAttribute != null)
            removeAutoGroups(group);

        // Running statistics for updateRunningStats: [0] variance, [1] mean, [2] count and [3]
        // first value, with negative infinity meaning not yet set and the count starting at 0.
        double as[] = new double[4];
        as[0] = (as[1] = as[3] = (- 1.0 / 0.0));
        boolean useAbs = ((Boolean)fieldApplet.properties.get(Statics.CODE_349)).booleanValue();
        boolean useLog = ((Boolean)fieldApplet.properties.get(Statics.CODE_358)).booleanValue();
        boolean useInverse = ((Boolean)fieldApplet.properties.get(Statics.CODE_359)).booleanValue();
        FastVector usedAttrs = new FastVector(10, 10);
        // flags[0] requests absolute sizes, flags[1] == 1 keeps sizes linear instead of applying
        // signedLog, flags[2] requests inversion, and flags[3] is a counter that applyAttribute
        // raises for each leaf with a real size.
        int flags[] = new int[] { useAbs ? 1 : 0, useLog ? 1 : 0, useInverse ? 1 : 0, 0 };
        computeAttributes(fieldApplet, 2, as, usedAttrs, flags);
        if (colorAttribute != null) {
            // Variance becomes standard deviation only when at least two colored values set it.
            if (as[0] != (- 1.0 / 0.0))
                as[0] = Math.sqrt(as[0]);
            computeColorRange(as[1], ((Double)fieldApplet.properties.get(Statics.CODE_341)).doubleValue(), as[0]);
            resetLevelRanges();
            if (group.children.length > 0 && group.children[0].isGroup())
                computeLevelRanges(group.children, 1);
        }

        // The number of sized leaves counted in flags[3] serves as the leaf total for the default
        // size.
        if (sizeAttribute != null)
            layoutSizes(flags[3], fieldApplet);

        if (sizeAttribute != null || colorAttribute != null) {
            sortTree(group, ((Boolean)fieldApplet.properties.get(Statics.CODE_401)).booleanValue());
            makeAutoGroups(fieldApplet, leafTotal, group, ((Integer)fieldApplet.properties.get(Statics.CODE_371)).intValue(), ((Integer)fieldApplet.properties.get(Statics.CODE_353)).intValue(), ((Integer)fieldApplet.properties.get(Statics.CODE_354)).intValue(), 1, group.height);
        }

        String as1[] = new String[usedAttrs.size()];
        usedAttrs.copyInto(as1);
        // Only functions whose source names include a recomputed attribute are restarted.
        runDynamicFunctions(group, fieldApplet, as1);
        if (debug)
            System.out.print("after post-gen comp attrs:\n" + toString());

        System.runFinalization();
        System.gc();
    }

    /**
     * Slot 0 is a null placeholder so that the level numbers used by computeLevelRanges start at 1
     * for the root's children.
     */
    private void resetLevelRanges() {
        levelRanges.removeAllElements();
        levelRanges.addElement(null);
        levelLogRanges.removeAllElements();
        levelLogRanges.addElement(null);
    }

    /**
     * Size and color attribute names may carry options after '^', which are cut off before lookup.
     * Either is kept only when it is a computed attribute with non-zero op time; its values then
     * come from computeAttributes or refreshTree rather than from a column read in buildTree.
     * Finally every op-time-0 computed attribute is evaluated, and the result tells whether any of
     * them is enumerated.
     */
    public boolean setupAttributes(FieldApplet fieldApplet) {
        String sizeName =  (String) fieldApplet.properties.get(Statics.CODE_303);
        String colorName =  (String) fieldApplet.properties.get(Statics.CODE_304);
        sizeAttribute = sizeName == null ? null : getAttribute(stripOptions(sizeName), null);
        colorAttribute = colorName == null ? null : getAttribute(stripOptions(colorName), null);
        if (sizeAttribute != null && (sizeAttribute.type != 2 || sizeAttribute.computation.getOpTime() == 0))
            sizeAttribute = null;
        if (colorAttribute != null && (colorAttribute.type != 2 || colorAttribute.computation.getOpTime() == 0))
            colorAttribute = null;
        return computeAttributes(fieldApplet, KIND_ZERO, null, null, null);
    }

    /**
     * Cuts at the first '^' only when it is past position 0: "size^log" gives "size", while "^x"
     * is returned whole.
     */
    private String stripOptions(String s) {
        int i = s.indexOf('^');
        if (i > 0)
            return s.substring(0, i);
        else
            return s;
    }

    /**
     * Evaluates every computed attribute whose op time equals kind in two passes: attributes of
     * the group table named by the property under Statics.CODE_302 are evaluated on group nodes
     * level by level, and attributes of the default table on the leaves. Names from the second
     * pass are appended to fastVector when given, and the result is true when any of them is
     * enumerated.
     */
    private boolean computeAttributes(FieldApplet fieldApplet, int kind, double as[], FastVector fastVector,
            int flags[]) {
        boolean   flag1 = false;

        DataCache  dataCache1 = (DataCache)dataSets.get((String)fieldApplet.properties.get(Statics.CODE_302));
        if (dataCache1 != null) {
            Enumeration enumeration1 = dataCache1.index.elements();
            while (enumeration1.hasMoreElements()) {
                DataType  dataType1 = (DataType)enumeration1.nextElement();
                if (dataType1.type == 2 && dataType1.computation.getOpTime() == kind) {
                    // Min and max are cleared and setup runs before any node is evaluated, so
                    // updateMinMax in applyAttribute sees only this pass's values.
                    dataType1.resetMinMax();
                    dataType1.computation.setup(dataType1.name, fieldApplet, dataType1.enumerationMap);
                    // Assumes the root has at least one child; group attributes are evaluated only
                    // when that first child is a group.
                    if (root.children[0].isGroup())
                        computeGroupAttributes(asGroups(root.children), fieldApplet, dataType1);
                }
            }
        }

        Enumeration enumeration = ((DataCache)dataSets.get(defaultKey)).index.elements();
        while (enumeration.hasMoreElements()) {
            DataType dataType = (DataType)enumeration.nextElement();
            if (dataType.type == 2 && dataType.computation.getOpTime() == kind) {
                dataType.resetMinMax();
                dataType.computation.setup(dataType.name, fieldApplet, dataType.enumerationMap);
                if (fastVector != null)
                    fastVector.addElement(dataType.name);
                if (dataType.enumerated)
                    flag1 = true;
                applyAttribute(leaves, leafCount, fieldApplet, dataType, as, flags);
            }
        }
        return flag1;
    }

    /**
     * Evaluates the attribute on each group of this level and then descends into every group whose
     * first child is a group.
     */
    private void computeGroupAttributes(GroupNode[] groups, FieldApplet fieldApplet, DataType dataType) {
        applyAttribute(groups, groups.length, fieldApplet, dataType, null, null);
        for (int i = 0; i < groups.length; i++)
            if (groups[i].children[0].isGroup())
                computeGroupAttributes(asGroups(groups[i].children), fieldApplet, dataType);
    }

    /**
     * Every element must be a GroupNode, or System.arraycopy throws ArrayStoreException; callers
     * check only the first child.
     */
    private static GroupNode[] asGroups(DataNode[] nodes) {
        GroupNode[] groups = new GroupNode[nodes.length];
        System.arraycopy(nodes, 0, groups, 0, nodes.length);
        return groups;
    }

    /**
     * For each node the ComputationalAttribute that createNode stored under the attribute name
     * computes the value, or negative infinity marks it missing, and the value goes into the
     * attribute's slot and its min/max. For the color attribute the value also becomes
     * clusterDistance, feeds the color ranges and running statistics and is propagated to
     * ancestors. For the size attribute on a placed node the value is transformed like a column
     * size in addLeafToGroup, added into root.size, counted in flags[3] and inserted into
     * sortedLeaves.
     */
    private void applyAttribute(DataNode[] leaves, int leafCount, FieldApplet fieldApplet, DataType dataType,
            double as[], int flags[]) {
        for (int i = 0; i < leafCount; i++) {
            ComputationalAttribute computationalAttribute = (ComputationalAttribute)leaves[i].getData(dataType.name);
            leaves[i].values[dataType.valueStoreIndex] = computationalAttribute == null ? (- 1.0 / 0.0) : computationalAttribute.computeValue(dataType.name, leaves[i], fieldApplet, dataType.enumerationMap);
            dataType.updateMinMax(leaves[i].values[dataType.valueStoreIndex]);
            if (dataType == colorAttribute) {
                // updateColorRanges below replaces clusterDistance with its signedLog, so the
                // running statistics and log ranges see log values while propagateColor is given
                // the raw value d.
                double d = leaves[i].clusterDistance = leaves[i].values[dataType.valueStoreIndex];
                if (d != (- 1.0 / 0.0)) {
                    updateColorRanges(leaves[i], colorRange, colorLogRange);
                    updateRunningStats(leaves[i].clusterDistance, as);
                    if (leaves[i].parent != null)
                        propagateColor(leaves[i].parent, leaves[i], d, true, "_COLOR_RANGE_", "_COLOR_RANGE_LOG_");
                }
            }
            if (dataType == sizeAttribute && leaves[i].parent != null) {
                leaves[i].size = leaves[i].values[dataType.valueStoreIndex];
                if (leaves[i].size != (- 1.0D / 0.0D)) {
                    if (flags[0] == 1)
                        leaves[i].size = Math.abs(leaves[i].size);
                    // Inversion negates the size when the attribute's values straddle zero (min <=
                    // 0 < max) and takes the reciprocal otherwise; zero is left as is. Example:
                    // size 4 becomes 0.25 when min is 1, and -4 when min is -2 and max is 10.
                    if (flags[2] == 1 && leaves[i].size != 0.0D)
                        if (dataType.min <= 0.0D && dataType.max > 0.0D)
                            leaves[i].size = - leaves[i].size;
                        else
                            leaves[i].size = 1.0D / leaves[i].size;
                    updateSizeRange(leaves[i], flags[1] == 1);
                    root.size += leaves[i].size;
                    flags[3]++;
                }
                // A node with a missing size is inserted too, and sorts below every real size.
                insertSorted(leaves[i]);
            }
        }
    }

    public DataNode addNode(FastHashtable fastHashtable1, double ad[], String as[]) throws Exception {
        return addNode(fastHashtable1, ad, as, null);
    }

    public DataNode addNode(FastHashtable fastHashtable1, double ad[], String as[], String tableName) throws Exception {
        return addNode(createNode(fastHashtable1, ad, as, tableName), tableName);
    }

    /**
     * A leaf for the default table is queued and clears treeUpdated, so commitPending or
     * trimLeaves must run before the next build; a leaf for a named table is handed to the
     * GroupSourceLoader instead.
     */
    public DataNode addNode(DataNode dataNode, String tableName) {
        if (tableName == null) {
            pendingLeaves.addElement(dataNode);
            treeUpdated = false;
        } else {
            treeFactory.addNode(tableName, dataNode);
        }
        return dataNode;
    }

    /**
     * Produces one double per entry of the table's cache, indexed by valueStoreIndex: NUMBER
     * values are taken as given, DATE strings from h are parsed into Julian day numbers, computed
     * attributes replace their string in h with an attribute instance, and enumerated TEXT strings
     * are coded as numbers. Missing or unparsable DATE and enumerated TEXT values become negative
     * infinity, and every value updates its attribute's min and max. h is modified in place.
     */
    public DataNode createNode(FastHashtable h, double[] vals, String[] valueNames, String tableName) throws Exception {
        DataType dataType;
        DataCache cache = tableName == null ? (DataCache) dataSets.get(defaultKey) : (DataCache) dataSets.get(tableName);
        double vals2[] = vals;

        // When the lengths already match, vals itself is written to, so the caller's array
        // changes; otherwise it is copied into a larger array, and a vals longer than
        // entries.size() makes the copy throw.
        if (vals2.length != cache.entries.size()) {
            vals2 = new double[cache.entries.size()];
            System.arraycopy(vals, 0, vals2, 0, vals.length);
        }

        // convert all values to a double
        for (int i1 = 0; i1 < cache.entries.size(); i1++) {
            dataType = (DataType) cache.entries.elementAt(i1);
            if (dataType.type == 0) {
                // An enumerated NUMBER records each value as a key mapped to itself, and
                // columnIndex counts values seen, not distinct ones.
                if (dataType.enumerated) {
                    Double D = new Double(vals2[dataType.valueStoreIndex]);
                    dataType.enumerationMap.put(D, D);
                    dataType.columnIndex++;
                }
            } else if (dataType.type == 1) {
                String dStr = (String) h.get(dataType.name);
                if (dStr != null ) {
                    Date date = null;
                    try {
                        date = dataType.dateFormat.parse(dStr);
                    } catch (ParseException e) {
                        vals2[dataType.valueStoreIndex] = - 1.0 / 0.0;
                    }
                    if (date != null) {
                        vals2[dataType.valueStoreIndex] = Statics.toJulianDate(date);
                        if (dataType.enumerated) {
                            // The original date string is mapped to its day number the first time
                            // it is seen.
                            if (!dataType.enumerationMap.containsKey(h.get(dataType.name))) {
                                dataType.enumerationMap.put(h.get(dataType.name), new Double(vals2[dataType.valueStoreIndex]));
                            }
                            dataType.columnIndex++;
                        }
                    }
                } else
                    vals2[dataType.valueStoreIndex] = - 1.0 / 0.0;
            } else if (dataType.type == 2) {
                ComputationalAttribute computationalAttribute = dataType.computation.getAttributeInstance((String)h.get(dataType.name), dataType.enumerationMap);
                h.put(dataType.name, computationalAttribute);
            } else if (dataType.type == 3) {
                if (dataType.enumerated) {
                    String dataString = (String) h.get(dataType.name);
                    if (dataString != null) {
                        Number number = (Number) dataType.enumerationMap.get(dataString);
                        // An enumerated TEXT whose slot lies below counter maps a new string to
                        // the number already in its slot. Otherwise strings are numbered in order
                        // of first appearance: with columnIndex 0, "red" becomes 0, "blue" 1 and a
                        // later "red" 0 again.
                        if (dataType.valueStoreIndex < cache.counter) {
                            if (number == null) {
                                dataType.enumerationMap.put(h.get(dataType.name), new Double(vals2[dataType.valueStoreIndex]));
                                dataType.columnIndex++;
                            }
                        } else if (number == null) {
                            dataType.enumerationMap.put(h.get(dataType.name), new Integer(dataType.columnIndex));
                            vals2[dataType.valueStoreIndex] = dataType.columnIndex++;
                        } else
                            vals2[dataType.valueStoreIndex] = number.doubleValue();
                    } else
                        vals2[dataType.valueStoreIndex] = - 1.0 / 0.0;
                }
            }
            // For a computed attribute this records whatever the slot holds at this point;
            // applyAttribute writes its computed value into the slot later.
            dataType.updateMinMax(vals2[dataType.valueStoreIndex]);
        }
        return new DataNode(h, vals2, valueNames, this);
    }

    /**
     * Removes every live leaf whose value in that slot equals dataValue by moving the last live
     * leaf into the hole; i1 is stepped back so the moved leaf is tested too. Leaf order is not
     * kept, and the group tree is not touched until it is rebuilt.
     */
    public int removeLeavesEqual(int dataColIndex, double dataValue) {
        int n = 0;
        for (int i1 = 0; i1 < leafCount; i1++) {
            if (leaves[i1].getValue(dataColIndex) == dataValue ) {
                leaves[i1] = leaves[--leafCount];
                leaves[leafCount] = null;
                n++;
                i1--;
            }
        }
        return n;
    }

    /**
     * Removes and returns only the first matching leaf in current order, or null when none
     * matches, using the same swap-with-last removal.
     */
    public DataNode pollLeaf(int x, double v) {
        DataNode n = null;
        for ( int i = 0; i < leafCount; i++ ) {
            if ( leaves[i].getValue( x ) == v ) {
                n = leaves[i];
                leaves[i] = leaves[--leafCount];
                leaves[leafCount] = null;
                break;
            }
        }
        return n;
    }

    /**
     * The sign of direction picks which leaves go: those below, equal to or above dataValue;
     * leaves whose value is negative infinity are kept. Example: with dataValue 10 and direction
     * -1, a leaf at 7 is removed while leaves at 10 and 12 stay.
     */
    public int removeLeavesByCompare(int dataColIndex, double dataValue, int direction) {
        int n = 0;
        for (int i1 = 0; i1 < leafCount; i1++) {
            double d = leaves[i1].getValue(dataColIndex);
            if ( d != -1.0 / 0.0 ) {
                d = d - dataValue;
                if ((d < 0.0 && direction < 0 ) || (d == 0.0 && direction == 0) || (d > 0.0 && direction > 0)) {
                    leaves[i1] = leaves[--leafCount];
                    leaves[leafCount] = null;
                    n++;
                    i1--;
                }
            }
        }
        return n;
    }

    /**
     * Every matching leaf is updated, not just the first; arrays are assigned by reference, so all
     * matched leaves share vals and valueNames.
     */
    public int updateLeaves(int dataColIndex, double dataValue, String name, String desc, double vals[], String valueNames[]) {
        int n = 0;
        for (int i1 = 0; i1 < leafCount; i1++) {
            if (leaves[i1].getValue(dataColIndex) == dataValue ) {
                applyLeafProperties(leaves[i1], name, desc, vals, valueNames);
                n++;
            }
        }
        return n;
    }


    /**
     * Pending leaves take the front slots of the new array and the live leaves follow them, which
     * is why those are copied at offset originalPendingCount before copyInto fills the front. The
     * array is sized exactly, so a null tail left by removals is dropped.
     */
    public void commitPending() {
        int originalPendingCount = pendingLeaves.size();
        DataNode dataNodes[] = new DataNode[originalPendingCount + leafCount];

        if( leafCount != 0)
            System.arraycopy(leaves, 0, dataNodes, originalPendingCount, leafCount);

        DataNode dataNodes2[];
        pendingLeaves.copyInto(dataNodes2 = dataNodes);
        pendingLeaves.removeAllElements();

        leaves = dataNodes2;
        leafCount += originalPendingCount;
        if( sortedLeaves != null)
            sortedLeaves.removeAllElements();
        // Replaced with an empty vector with room for every leaf; buildTree refills it while
        // routing leaves.
        sortedLeaves = new FastVector(leafCount, 0);
        treeUpdated = true;

        System.runFinalization();
        System.gc();
    }

    /**
     * Shrinks the array to end at its first null slot and sets leafCount to that position; with no
     * null slot the array and leafCount stay as they are. Example: an array of length 5 whose
     * slots 3 and 4 were nulled by removals becomes length 3 with leafCount 3. Pending leaves are
     * not touched.
     */
    public void trimLeaves() {
        boolean flag = false;
        int i1 = 0;
        for (; i1 < leaves.length; i1++) {
            if (leaves[i1] == null) {
                flag = true;
                break;
            }
        }
        if (flag) {
            leafCount = i1;
            DataNode h[] = new DataNode[i1];
            System.arraycopy(leaves, 0, h, 0, leafCount);
            leaves = h;
        }
        treeUpdated = true;
        System.runFinalization();
        System.gc();
    }

    /**
     * Requires a prior commit. Builds a fresh group skeleton, routes every live leaf into it, then
     * in order computes color statistics, lays out sizes, sorts and auto-groups, propagates leaf
     * colors, computes level ranges and starts every dynamic function. Size and color steps are
     * skipped here for attributes setupAttributes marked as computed later, and sorting and auto
     * grouping are skipped while either is set.
     */
    public GroupNode buildTree(FieldApplet fieldApplet, int treeLeafTotal) throws Exception {
        if (!treeUpdated)
            throw new RuntimeException("Treemap not updated after inserting nodes");

        leafTotal = treeLeafTotal;
        int sizeColumnIndex = -1;
        int v_ColumnIndex = -1;

        DataType dataType = null;
        // Any failure here, such as a missing property or an unknown name, leaves sizeColumnIndex
        // at -1, and addLeafToGroup then gives every leaf a missing size that layoutSizes replaces
        // with the default size.
        try {
            String s4 = "";
            s4 = (String)fieldApplet.properties.get(Statics.CODE_303);
            int k = s4.indexOf('^');
            if (k > 0)
                s4 = s4.substring(0, k);
            dataType = getAttribute(s4, null);
            sizeColumnIndex = dataType.valueStoreIndex;
        } catch (Exception e) {}

        try {
            // Unlike the size name, the color name is looked up without cutting '^' options.
            DataType v_Attribute = getAttribute((String)fieldApplet.properties.get(Statics.CODE_304), null);
            v_ColumnIndex = v_Attribute.valueStoreIndex;
        } catch (Exception e) {
            System.err.println("WARNING: invalid color value: " + fieldApplet.properties.get(Statics.CODE_304));
        }

        // Sets aggregationMode; the returned group value column name is non-null only when
        // aggregation is off.
        String normalizedColName = readAggregation(fieldApplet.properties);

        String groupTableName = (String)fieldApplet.properties.get(Statics.CODE_302);

        FastHashtable filterHash = (FastHashtable)fieldApplet.properties.get(Statics.CODE_306);

        String filterSequence[] = (String[])fieldApplet.properties.get(Statics.CODE_388);
        Object filterList[] = null;
        if (filterSequence != null) {
            if (filterHash != null) {
                // filterList is sized by the number of filter groups; names in the sequence that
                // have no filter group are skipped.
                filterList = new Object[filterHash.size()];
                int l = 0;
                for (int i2 = 0; i2 < filterSequence.length; i2++) {
                    if (filterHash.containsKey(filterSequence[i2]))
                        filterList[l++] = filterHash.get(filterSequence[i2]);
                }
                // groups the sequence doesn't name follow, so no slot stays empty
                Object[] keys = filterHash.getKeyArray();
                for (int i2 = 0; i2 < keys.length; i2++)
                    if (!java.util.Arrays.asList(filterSequence).contains(keys[i2]))
                        filterList[l++] = filterHash.get(keys[i2]);

            }
        } else
            filterList = filterHash != null ? filterHash.getElementArray() : null;

        if (debug)
            System.out.println("Gen Treemap: " + groupTableName + " sizevar:" + sizeColumnIndex + " colorvar:" + v_ColumnIndex);


        // The loader creates the skeleton for the group table, and a NotifyMessage built with 16
        // and carrying root and the applet is sent through the applet before any leaf is added.
        root = treeFactory.createGroup(groupTableName, fieldApplet);
        HoneycombAppletMessage honeycombAppletMessage = new NotifyMessage(null, 16, null);
        honeycombAppletMessage.setObject1(root);
        honeycombAppletMessage.setObject2(fieldApplet);
        fieldApplet.sendPOmessage(honeycombAppletMessage);
        if (debug) {
            System.out.println("group tree built");
        }

        root.fillColor = (Color)fieldApplet.properties.get(Statics.CODE_324);
        // Every global range starts empty before leaves are added.
        groupValueRange[1] = (groupValueRange[0] = 1.0 / 0.0);
        groupValueLogRange[1] = (groupValueLogRange[0] = 1.0 / 0.0);
        colorRange[1] = (colorRange[0] = 1.0 / 0.0D);
        colorLogRange[1] = (colorLogRange[0] = 1.0 / 0.0D);
        sizeRange[1] = (sizeRange[0] = 1.0 / 0.0);
        sizeHasZero = false;

        // sortedLeaves is created by commitPending, so that method must have run at least once
        // before a build.
        sortedLeaves.removeAllElements();

        boolean flag3 = ((Boolean)fieldApplet.properties.get(Statics.CODE_349)).booleanValue();
        boolean flag4 = ((Boolean)fieldApplet.properties.get(Statics.CODE_358)).booleanValue();
        boolean flag5 = ((Boolean)fieldApplet.properties.get(Statics.CODE_359)).booleanValue();
        double df[] = new double[4];
        df[0] = (df[1] = df[3] = (- 1.0 / 0.0));
        // The root collects its children in a linked list while leaves are routed; pruneEmpty
        // later turns each list into the children array.
        root.linkedList = new DoublyLinkedList();
        // i3 is the number of leaves placed with a real size, used as the leaf total for the
        // default size.
        int i3 = addLeaves(sizeColumnIndex, v_ColumnIndex, root, flag3, flag4, flag5, dataType,
                filterList, fieldApplet, df);
        if (debug) {
            System.out.println("leaves added");
        }
        // With aggregation off, group color values come from the named group column instead of
        // from their leaves.
        if (normalizedColName != null) {
            resetRootRanges(normalizedColName);
        }

        if (colorAttribute == null) {
            // The standard deviation is the square root of the running variance, which stays at
            // negative infinity when fewer than two colored leaves were seen.
            if (df[0] != (- 1.0 / 0.0))
                df[0] = Math.sqrt(df[0]);
            computeColorRange(df[1], ((Double)fieldApplet.properties.get(Statics.CODE_341)).doubleValue(),
                    df[0]);
        }

        if (sizeAttribute == null) {
            layoutSizes(i3, fieldApplet);
        }

        if (sizeAttribute == null && colorAttribute == null) {
            sortTree(root, ((Boolean)fieldApplet.properties.get(Statics.CODE_401)).booleanValue());
            makeAutoGroups(fieldApplet, treeLeafTotal, root,
                    ((Integer)fieldApplet.properties.get(Statics.CODE_371)).intValue(),
                    ((Integer)fieldApplet.properties.get(Statics.CODE_353)).intValue(),
                    ((Integer)fieldApplet.properties.get(Statics.CODE_354)).intValue(),
                    1, root.height);
        }
        if (debug) {
            System.out.println("autogroups inlined");
        }

        // Leaf colors are propagated only after layoutSizes, because weighted averaging divides by
        // each group's scale, which accumulateSizes fills in. Only placed leaves with a color
        // value contribute.
        if (colorAttribute == null) {
            for (int j = 0; j < leafCount; j++) {
                if (leaves[j].parent != null && leaves[j].clusterDistance != (- 1.0 / 0.0))
                    propagateColor(leaves[j].parent, leaves[j], leaves[j].getValue(v_ColumnIndex),
                            true, "_COLOR_RANGE_", "_COLOR_RANGE_LOG_");
            }
        }

        if (debug) {
            System.out.println("parent colors updated");
        }
        resetLevelRanges();
        // Level ranges need group children; a root holding only leaves or nothing keeps only the
        // placeholder.
        if (root.children.length > 0 && root.children[0].isGroup())
            computeLevelRanges(root.children, 1);
        // A null name list qualifies every dynamic function.
        runDynamicFunctions(root, fieldApplet, null);
        if (debug) {
            System.out.print(toString());
        }
        System.runFinalization();
        System.gc();
        return root;
    }

    /**
     * Chooses a shift, scale and exponent from sizeRange and the squared slider property, picks
     * the default size for leaves without one by the mode under Statics.CODE_379 (0: mean size, 1:
     * just below the minimum, 2: just above the maximum), and has accumulateSizes apply them to
     * every leaf and sum the results into the groups. With no sized leaves the defaults are
     * exponent 1 and size 1.
     */
    private void layoutSizes(int treeLeafTotal, FieldApplet fieldApplet) {
        int l = ((Integer)fieldApplet.properties.get(Statics.CODE_379)).intValue();
        double sliderFraction = ((Double)fieldApplet.properties.get(Statics.CODE_322)).doubleValue();
        double sizeDynamicRange = sliderFraction * sliderFraction;
        double exponent = 1.0;
        double offset = 0.0;
        double scale = 1.0;
        double smallSize = 0.0;
        double defaultSize = 1.0;
        if (treeLeafTotal > 0) {
            // Mixed signs: positive sizes are scaled so the maximum lands at 100 times minus the
            // minimum, and everything is shifted up by 1.1 times minus the minimum. Example: min
            // -5 and max 20 give scale 25 and offset 5.5, so 20 becomes 505.5 and -5 becomes 0.5.
            if (sizeRange[0] < 0.0 && sizeRange[1] > 0.0) {
                scale = - sizeRange[0] / (0.01 * sizeRange[1]);
                offset = - sizeRange[0] - sizeRange[0] / 10.0;
            } else if (sizeRange[1] < 0.0) {
                offset = - sizeRange[1] - sizeRange[0];
            } else if (sizeRange[0] == (1.0 / 0.0)) {
                sizeRange[1] = (sizeRange[0] = 0.0D);
                offset = 1.0D;
            } else if (sizeHasZero) {
                if (sizeRange[1] / sizeRange[0] < 100.0)
                    smallSize = sizeRange[0] / 10.0;
                else
                    smallSize = sizeRange[0] - Math.min(sizeRange[0] / sizeRange[1], sizeRange[0] / 2.0);
                sizeRange[0] = smallSize;
            } else if (sizeDynamicRange > 1.0) {
                scale = 1.0 / sizeRange[0];
            }
            switch (l) {
                case 0:
                    // The sum of real sizes in root.size divided by the number of sized leaves.
                    defaultSize = root.size / treeLeafTotal;
                    break;

                case 1:
                    // Just below the minimum by the smaller of |min/max| and |min/2|, or 0 when
                    // the maximum is 0.
                    if( sizeRange[1] == 0.0)
                        defaultSize = 0.0;
                    else
                        defaultSize = sizeRange[0] - Math.min(Math.abs(sizeRange[0] / sizeRange[1]), Math.abs(sizeRange[0] / 2.0));
                    sizeRange[0] = defaultSize;
                    break;

                case 2:
                    // Just above the maximum by a thousandth of the spread, and the maximum is
                    // moved with it.
                    sizeRange[1] = defaultSize = sizeRange[1] + (sizeRange[1] - sizeRange[0]) / 1000.0;
                    break;
            }
            sizeRange[1] *= scale;
            sizeRange[1] += offset;
            // The minimum is scaled only when positive, matching accumulateSizes, which scales
            // only positive sizes.
            if (sizeRange[0] > 0.0)
                sizeRange[0] *= scale;
            sizeRange[0] += offset;
            // Below 1 sizes keep their shape, exactly 1 makes every size 1 through a zero
            // exponent, and above 1 the exponent log(ratio)/log(max/min) maps the range onto that
            // ratio. Example: slider 2 gives ratio 4; with min 1 and max 100 the exponent is about
            // 0.301 and 100 becomes about 4.
            if (sizeDynamicRange < 1.0) {
                exponent = 1.0;
            } else if (sizeDynamicRange == 1.0) {
                exponent = 0.0;
                sizeRange[0] = 1.0D;
                sizeRange[1] = 1.0D;
            } else if (sizeRange[1] != sizeRange[0]) {
                exponent = Math.log(sizeDynamicRange) / Math.log(sizeRange[1] / sizeRange[0]);
                sizeRange[0] = Math.pow(sizeRange[0], exponent);
                sizeRange[1] = Math.pow(sizeRange[1], exponent);
            }
        }
        // Root totals start from zero and are rebuilt by accumulateSizes from the leaves up.
        root.size = (root.scale = 0.0D);
        accumulateSizes(root.children, defaultSize, exponent, offset, scale, smallSize);
        if (debug)
            System.out.println("size ratio=" + sizeDynamicRange + ", max/min size:" + sizeRange[1] + "/" + sizeRange[0] + ", size_exp:" + exponent + ", offset:" + offset);
    }

    /**
     * The aggregation property must be present; WEIGHTED_AVERAGE and SUM match case-insensitively
     * and anything else turns aggregation off, in which case the group value column name is
     * returned.
     */
    private String readAggregation(FastHashtable properties) {
        String s = (String)properties.get(Statics.CODE_406);
        if (s.equalsIgnoreCase("WEIGHTED_AVERAGE")) {
            aggregationMode = MODE_WEIGHTED_AVERAGE;
        } else if (s.equalsIgnoreCase("SUM")) {
            aggregationMode = MODE_SUM;
        } else {
            aggregationMode = MODE_NONE;
        }
        if (aggregationMode == MODE_NONE)
            return (String)properties.get(Statics.CODE_405);
        else
            return null;
    }

    /**
     * Recolors the existing tree without rerouting or resizing leaves: each leaf takes its color
     * from the color column again, ranges and statistics are rebuilt, colors are propagated with
     * the current group scales and level ranges are recomputed. A null root returns silently.
     */
    public void updateFromParams(FastHashtable properties) throws RuntimeException {
        int k1 = -1;
        if (!treeUpdated)
            throw new RuntimeException("Treemap not updated after insert");

        if (root == null)
            return;
        try {
            DataType dataType = getAttribute((String)properties.get(Statics.CODE_304), null);
            k1 = dataType.valueStoreIndex;
        } catch (Exception _ex) {
            System.err.println("WARNING: invalid color value: " + properties.get(Statics.CODE_304));
        }

        String s = readAggregation(properties);
        groupValueRange[1] = (groupValueRange[0] = 1.0 / 0.0);
        groupValueLogRange[1] = (groupValueLogRange[0] = 1.0 / 0.0);
        colorRange[1] = (colorRange[0] = 1.0 / 0.0D);
        colorLogRange[1] = (colorLogRange[0] = 1.0 / 0.0D);

        resetRootRanges(s);
        double ad[] = new double[4];
        ad[0] = (ad[1] = ad[3] = (- 1.0 / 0.0));
        // A leaf without a color column or value ends with clusterDistance at negative infinity
        // and is left out of every range.
        for (int i1 = 0; i1 < leafCount; i1++) {
            double d;
            if (k1 != -1)
                d = leaves[i1].clusterDistance = leaves[i1].getValue(k1);
            else
                d = leaves[i1].clusterDistance = - 1.0 / 0.0;
            if (d != (- 1.0 / 0.0)) {
                updateColorRanges(leaves[i1], colorRange, colorLogRange);
                updateRunningStats(leaves[i1].clusterDistance, ad);
                if (leaves[i1].parent != null)
                    propagateColor(leaves[i1].parent, leaves[i1], d, true, "_COLOR_RANGE_", "_COLOR_RANGE_LOG_");
            }
        }


        if (ad[0] != (- 1.0 / 0.0))
            ad[0] = Math.sqrt(ad[0]);

        computeColorRange(ad[1], ((Double)properties.get(Statics.CODE_341)).doubleValue(), ad[0]);

        resetLevelRanges();
        if (root.children.length > 0 && root.children[0].isGroup())
            computeLevelRanges(root.children, 1);
    }

    /**
     * Undoes makeAutoGroups: at each level the first auto group found is taken out of the children
     * array; its members were kept as siblings, so they only lose their layout link. Children
     * before and after it are processed recursively, and a level without auto groups is recursed
     * through entirely.
     */
    private void removeAutoGroups(GroupNode groupNode1) {
        if (groupNode1.children.length == 0 || !groupNode1.children[0].isGroup())
            return;

        int mergeIndex = -1;
        for (int i1 = 0; i1 < groupNode1.children.length; i1++) {
            if (groupNode1.children[i1].isAutoGroup()){
                mergeIndex = i1;
                break;
            }
            removeAutoGroups((GroupNode)groupNode1.children[i1]);
        }
        if (mergeIndex == -1) // no autogroups found
            return;

        DataNode nodes[] = new DataNode[groupNode1.children.length - 1];
        System.arraycopy(groupNode1.children, 0, nodes, 0, mergeIndex);
        System.arraycopy(groupNode1.children, mergeIndex + 1, nodes, mergeIndex, 
                groupNode1.children.length - (mergeIndex + 1));
        groupNode1.children = nodes;

        //relink after merge index
        for (int i1 = mergeIndex; i1 < groupNode1.children.length; i1++) {
                ((GroupNode)groupNode1.children[i1]).layout = null;
                removeAutoGroups((GroupNode)groupNode1.children[i1]);
        }
    }

    /**
     * Inserts at most one auto group per level: scanning children in sorted order, the first child
     * past index limit whose share, sizeColumnIndex times its size over the parent size, is under
     * maxFraction while at least shiftRight children remain starts an auto group covering it and
     * every later sibling. The group is inserted before that child, the members stay in the parent
     * array with layout set to it, and it recurses into itself with height reduced by one while it
     * holds more than shiftRight members. Callers pass the leaf total as sizeColumnIndex.
     */
    private void makeAutoGroups(FieldApplet fieldApplet, int sizeColumnIndex, GroupNode groupNode1,
            int limit, int shiftRight, int maxFraction, int titleCounter, int height) {
        double d1 = 0.0;
        int shiftLeft = 0;
        if (groupNode1.children.length == 0 || !(groupNode1.children[0] instanceof GroupNode))
            return;

        AutoGroupNode autoGroups = null;
        double  colorRangeOfMergedGroup[] = null;
        double logColorRangeOfMergedGroup[] = null;

        for (int currentChild = 0; currentChild < groupNode1.children.length; currentChild++) {
                if (autoGroups == null) {
                    // Each child before the cut is auto-grouped itself first.
                    makeAutoGroups(fieldApplet, sizeColumnIndex, (GroupNode)groupNode1.children[currentChild],
                    limit, shiftRight, maxFraction, 1, ((GroupNode)groupNode1.children[currentChild]).height);

                    // Example: sorted sizes 50, 30, 10, 6, 4 under a labelled parent of size 100,
                    // with sizeColumnIndex 20, limit 1, maxFraction 3 and shiftRight 2: index 2
                    // gives 20 * 10 / 100 = 2 < 3 with 3 children left, so an auto group of size
                    // 100 - 80 = 20 holds 10, 6 and 4.
                    if (groupNode1.label != null && currentChild > limit &&
                            sizeColumnIndex * groupNode1.children[currentChild].size / groupNode1.size < maxFraction &&
                            groupNode1.children.length - currentChild >= shiftRight) {
                        autoGroups = newAutoGroup((GroupNode)groupNode1.children[currentChild]);
                        // Its color ranges start as copies of the first member's and widen as
                        // later members merge in, leaving the members' own arrays untouched.
                        colorRangeOfMergedGroup = ((double[])groupNode1.children[currentChild].getData("_COLOR_RANGE_")).clone();
                        autoGroups.putData("_COLOR_RANGE_", colorRangeOfMergedGroup);

                        logColorRangeOfMergedGroup = ((double[])groupNode1.children[currentChild].getData("_COLOR_RANGE_LOG_")).clone();
                        autoGroups.putData("_COLOR_RANGE_LOG_", logColorRangeOfMergedGroup);

                        autoGroups.children = new DataNode[groupNode1.children.length - currentChild];
                        System.arraycopy(groupNode1.children, currentChild, autoGroups.children, 0,
                                autoGroups.children.length);
                        // Size and leaf count are the parent's totals less those of the children
                        // already passed.
                        autoGroups.size = groupNode1.size - d1;
                        autoGroups.leafCount = groupNode1.leafCount - shiftLeft;
                        // The first auto group at a level carries the parent label; nested ones
                        // add a counter.
                        if (titleCounter == 1)
                            autoGroups.data.put("TITLE", groupNode1.label);
                        else
                            autoGroups.data.put("TITLE", groupNode1.label + " " + titleCounter);
                        titleCounter++;
                        if (debug) {
                            System.out.println("make autogroup (" + autoGroups.size + ")after " + currentChild + ":" +
                                    groupNode1.children[currentChild].getData("TITLE"));
                            System.out.println("given ((" + groupNode1.children.length + "-" + currentChild + ") >= " + shiftRight + ") && (((" + sizeColumnIndex +
                                    "*" + groupNode1.children[currentChild].size + "/" + groupNode1.size + ") = " + Math.floor(sizeColumnIndex *
                                    groupNode1.children[currentChild].size / groupNode1.size) + ") < " + maxFraction + ")");
                        }
                        DataNode[] nodes2 = new DataNode[groupNode1.children.length + 1];
                        System.arraycopy(groupNode1.children, 0, nodes2, 0, currentChild);
                        System.arraycopy(groupNode1.children, currentChild, nodes2, currentChild + 1,
                                groupNode1.children.length - currentChild);
                        // After insertion the loop's next index is the first member, which then
                        // lands in the else branch below.
                        nodes2[currentChild] = autoGroups;
                        autoGroups.parent = groupNode1;
                        groupNode1.children = nodes2;

                        initGroupFont(autoGroups, fieldApplet);
                        // Nested grouping is bounded by height and needs more than shiftRight
                        // members.
                        if (autoGroups.children.length > shiftRight && height > 0)
                            makeAutoGroups(fieldApplet, sizeColumnIndex, autoGroups, limit, shiftRight,
                                   maxFraction, titleCounter, height - 1);
                    }
                    d1 += groupNode1.children[currentChild].size;
                    shiftLeft += ((GroupNode)groupNode1.children[currentChild]).leafCount;
                } else {
                    ((GroupNode)groupNode1.children[currentChild]).layout = autoGroups;
                    mergeRange(colorRangeOfMergedGroup, (double[])groupNode1.children[currentChild].getData("_COLOR_RANGE_"));
                    mergeRange(logColorRangeOfMergedGroup, (double[])groupNode1.children[currentChild].getData("_COLOR_RANGE_LOG_"));
                }
        }

    }

    /**
     * Widens groupRange to cover childRange, with negative infinity as the empty marker on both
     * sides. Example: {2, 5} merged with {1, 7} gives {1, 7}; an empty child range leaves the
     * group range unchanged.
     */
    private void mergeRange(double groupRange[], double childRange[]) {
        if (childRange[1] != (- 1.0 / 0.0) && (childRange[1] > groupRange[1] || groupRange[1] == (- 1.0 / 0.0))) {
            groupRange[1] = childRange[1];
            if (groupRange[0] == (- 1.0 / 0.0))
                groupRange[0] = groupRange[1];
        }
        if (childRange[0] != (- 1.0 / 0.0) && (childRange[0] < groupRange[0] || groupRange[0] == (- 1.0 / 0.0))) {
            groupRange[0] = childRange[0];
            if (groupRange[1] == (- 1.0 / 0.0))
                groupRange[1] = groupRange[0];
        }
    }

    /**
     * Each element is a DoublyLinkedList of FilterMessages forming one group; the result has one
     * row per list holding, per filter, its message and the value slots of the attribute names it
     * compares (-1 for unknown names, null when it compares none). An empty list yields a null
     * row, which passesFilters skips.
     */
    public FilterData[][] buildFilters(Object[] filters, FieldApplet fieldApplet) {
        if (filters == null)
            return null;
        FilterData[][] filterData1 = new FilterData[filters.length][];
        for (int i1 = 0; i1 < filters.length; i1++) {
            ListNode listNode1 = ((DoublyLinkedList)filters[i1]).getHead();
            filterData1[i1] = listNode1 == null ? null : new FilterData[((DoublyLinkedList)filters[i1]).getSize()];
            for (int k1 = 0; listNode1 != null; k1++) {
                filterData1[i1][k1] = new FilterData();
                filterData1[i1][k1].message = (FilterMessage)listNode1.value;
                ((FilterInterface)filterData1[i1][k1].message.filterObject).setEnumerationValues(fieldApplet);
                String as[] = ((FilterInterface)filterData1[i1][k1].message.filterObject).getCompareValues();
                if (as != null) {
                    filterData1[i1][k1].indices = new int[as.length];
                    for (int i2 = 0; i2 < as.length; i2++) {
                        DataType dataType1 = getAttribute(as[i2], null);
                        filterData1[i1][k1].indices[i2] = dataType1 == null ? -1 : dataType1.valueStoreIndex;
                    }

                } else {
                    filterData1[i1][k1].indices = null;
                }
                listNode1 = listNode1.next;
            }

        }

        return filterData1;
    }

    /**
     * Zeroes the root's accumulated color and empties its four range arrays with the
     * negative-infinity marker, then does the same for the group levels below it.
     */
    private void resetRootRanges(String normalizedColName) {
        root.clusterDistance = root.offset = 0.0D;

        double ad[] = (double[])root.getData("_COLOR_RANGE_");
        ad[1] = (ad[0] = - 1.0 / 0.0);

        ad = (double[])root.getData("_COLOR_RANGE_LOG_");
        ad[1] = (ad[0] = - 1.0 / 0.0);

        ad = (double[])root.getData("_GP_COLOR_RANGE_");
        ad[1] = (ad[0] = - 1.0 / 0.0);

        ad = (double[])root.getData("_GP_COLOR_RANGE_LOG_");
        ad[1] = (ad[0] = - 1.0 / 0.0);
        if (root.children.length > 0 && root.children[0].isGroup()) {
            resetGroupRanges(root.children, normalizedColName);
        }
    }

    /**
     * Without a group value column every group's color accumulators restart at 0. With one, both
     * take the group's own value: offset keeps it linear while updateColorRanges turns
     * clusterDistance into its signedLog, and the value widens the group value ranges and the _GP_
     * ranges of every ancestor without adding into their accumulators. A group's own ranges are
     * emptied before its children are visited, so values propagated from below are not cleared
     * afterwards.
     */
    private void resetGroupRanges(DataNode[] children, String normalizedColName) {
        for (int i1 = 0; i1 < children.length; i1++) {
            if (normalizedColName == null) {
                children[i1].clusterDistance = ((GroupNode)children[i1]).offset = 0.0;
            } else {
                children[i1].clusterDistance = ((GroupNode)children[i1]).offset = ((GroupNode)children[i1]).getValue(normalizedColName);
                updateColorRanges(children[i1], groupValueRange, groupValueLogRange);
                propagateColor(((GroupNode)children[i1]).parent, children[i1], ((GroupNode)children[i1]).offset, false, "_GP_COLOR_RANGE_", "_GP_COLOR_RANGE_LOG_");
            }
            double ad[] = (double[])((GroupNode)children[i1]).getData("_COLOR_RANGE_");
            ad[1] = (ad[0] = - 1.0 / 0.0);
            ad = (double[])((GroupNode)children[i1]).getData("_COLOR_RANGE_LOG_");
            ad[1] = (ad[0] = - 1.0 / 0.0);
            ad = (double[])((GroupNode)children[i1]).getData("_GP_COLOR_RANGE_");
            ad[1] = (ad[0] = - 1.0 / 0.0);
            ad = (double[])((GroupNode)children[i1]).getData("_GP_COLOR_RANGE_LOG_");
            ad[1] = (ad[0] = - 1.0 / 0.0);
            if (((GroupNode)children[i1]).children.length > 0 && ((GroupNode)children[i1]).children[0].isGroup()) {
                resetGroupRanges(((GroupNode)children[i1]).children, normalizedColName);
            }
        }
    }

    /**
     * A null list qualifies every function; otherwise a function qualifies when one of its source
     * data names matches a listed name, and one with no source names does not. Each qualifying
     * function is prepared on the calling thread and then run.
     */
    private void runDynamicFunctions(GroupNode group, FieldApplet fieldApplet, String dataColNames[]) {
        FastVector allFunctions = (FastVector)fieldApplet.properties.get(Statics.CODE_373);
        if (allFunctions == null)
            return;
        for (int i1 = 0; i1 < allFunctions.size(); i1++) {
            DynamicDataFunction dynamicDataFunction = (DynamicDataFunction)allFunctions.elementAt(i1);
            boolean qualifyFunction = dataColNames != null ? false : true;
            if (!qualifyFunction) {
                String reqDataNames[] = dynamicDataFunction.getSourceDataNames();
                if (reqDataNames != null) {
                    for (int l = 0; l < reqDataNames.length; l++) {
                        for (int k1 = 0; k1 < dataColNames.length; k1++) {
                            if (reqDataNames[l].equals(dataColNames[k1])) {
                                qualifyFunction = true;
                                break;
                            }
                        }

                        if (qualifyFunction)
                            break;
                    }

                }
            }
            if (qualifyFunction)
                startFunction(dynamicDataFunction, group, fieldApplet);
        }

    }

    /**
     * prepare runs before the thread starts; the thread is a daemon, so it does not keep the JVM
     * alive.
     */
    private void startFunction(DynamicDataFunction dynamicDataFunction, GroupNode group, FieldApplet fieldApplet) {
        dynamicDataFunction.prepare(fieldApplet);
        Thread thread1 = new Thread(dynamicDataFunction);
        thread1.setDaemon(true);
        thread1.start();
    }

    /**
     * Match is by equals, and only group children are considered.
     */
    private GroupNode findChild(GroupNode group, DataNode children[]) {
        for (int i1 = 0; i1 < children.length; i1++) {
            if (children[i1] instanceof GroupNode && children[i1].equals(group)) {
                return (GroupNode)children[i1];
            }
        }
        return null;
    }

    /**
     * A single-valued color range, where min equals max, is widened by 1 on each side for both the
     * linear and log ranges: all values 5 give {4, 6}. The deviation band uses running statistics
     * taken over log values, so it lies in the same space as colorLogRange, which it falls back to
     * when no deviation exists.
     */
    private void computeColorRange(double vcolAvg, double limit, double vcolStdev) {
        if (colorRange[0] == colorRange[1]) {
            colorRange[0] -= 1.0D;
            colorRange[1] += 1.0D;
            colorLogRange[0] -= 1.0D;
            colorLogRange[1] += 1.0D;
        }
        if (vcolStdev != (- 1.0 / 0.0)) {
            limit *= vcolStdev;
            stdevRange[0] = vcolAvg - limit;
            stdevRange[1] = vcolAvg + limit;
        } else {
            stdevRange[0] = colorLogRange[0];
            stdevRange[1] = colorLogRange[1];
        }
        if (debug)
            System.out.println("avg_col:" + vcolAvg + ", hi/lo color:" + colorLogRange[1] + "/" + colorLogRange[0] + ", 1/limit stdev:" + vcolStdev +
                    "/" + limit + ", hi/lo stdev:" + stdevRange[1] + "/" + stdevRange[0]);
    }


    /**
     * Post-order: a group is zeroed, its children are summed into it, and then it is added into
     * its own parent. A leaf with a missing size takes defaultSize and is not counted in the
     * parent's scale, so scale sums only real sizes and serves as the divisor for weighted color
     * averages. A zero size becomes smallSize, positive sizes are scaled, the offset is added and
     * the exponent applied. Example: size 10 with scale 1, offset 0 and exponent 0.5 becomes about
     * 3.16.
     */
    private void accumulateSizes(DataNode[] children, double defaultSize, double sizeExp, double rangeOffset, double sizeScale, double smallSize) {
        for (int i1 = 0; i1 < children.length; i1++) {
            if (children[i1] instanceof GroupNode) {
                children[i1].size = (((GroupNode) children[i1]).scale = 0.0D);
                ((GroupNode)children[i1]).leafCount = 0;
                accumulateSizes(((GroupNode)children[i1]).children, defaultSize, sizeExp, rangeOffset, sizeScale, smallSize);
                children[i1].parent.leafCount += ((GroupNode)children[i1]).leafCount;
                children[i1].parent.scale += ((GroupNode)children[i1]).scale;
                children[i1].parent.size += children[i1].size;

            } else {
                boolean flag = true;
                if (children[i1].size == (- 1.0 / 0.0)) {
                    children[i1].size = defaultSize;
                    flag = false;
                }
                if (children[i1].size == 0.0D)
                    children[i1].size = smallSize;
                else if (children[i1].size > 0.0D && sizeScale != 1.0D)
                    children[i1].size *= sizeScale;
                children[i1].size += rangeOffset;
                if (sizeExp != 1.0D)
                    children[i1].size = Math.pow(children[i1].size, sizeExp);
                if (flag) {
                    children[i1].parent.scale += children[i1].size;
                }                
                children[i1].parent.size += children[i1].size;
                children[i1].parent.leafCount++;
            }
        }

    }

    /**
     * Compresses magnitudes above 1 while staying continuous: x > 1 gives ln(x) + 1, values in
     * [-1, 1] pass through, and x < -1 gives -(ln(-x) + 1). Example: e gives 2, 0.5 stays 0.5 and
     * -e gives -2; negative infinity passes through as the missing marker.
     */
    public static double signedLog(double x) {
        if (x == (- 1.0 / 0.0))
            return x;
        if (x > 1.0D)
            return Math.log(x) + 1.0D;
        if (x >= -1.0D)
            return x;
        else
            return -(Math.log(-x) + 1.0D);
    }

    /**
     * One line per node, indented by a tab per depth, with group children listed right after their
     * group.
     */
    private String dumpTree(int depth, DataNode children[]) {
        if (children == null)
            return "<null>";
        StringBuffer stringBuffer1 = new StringBuffer();
        for (int i1 = 0; i1 < children.length; i1++) {
            for (int k1 = 0; k1 < depth; k1++)
                stringBuffer1.append("\t");

            stringBuffer1.append(children[i1].toString());
            stringBuffer1.append("\n");
            if (children[i1] instanceof GroupNode)
                stringBuffer1.append(dumpTree(depth + 1, ((GroupNode)children[i1]).children));
        }
        return stringBuffer1.toString();
    }

    /**
     * The auto group copies userData, label, colors, sort order, priority, width and height from
     * its first member and starts with its own small data table.
     */
    private AutoGroupNode newAutoGroup(GroupNode group) {
        FastHashtable hashtable = new FastHashtable(3);
        AutoGroupNode autoGroupNode = new AutoGroupNode(this, hashtable, group.userData, null, null,
                group.fillColor, group.sortOrder, group.priority, group.minColor, group.maxColor,
                group.width, -1, group.label, group.height, group.nullColor, group.logColor);
        return autoGroupNode;
    }

    /**
     * Resolves the group's font and title, then sets up its tracker. The title text comes from
     * filling "{TITLE}" with the group's data, and Statics.pullFont returns a font key and the
     * display text. If userData is already a Font, its name and size are kept and its style is
     * rebuilt from "bold" and "italic" found past position 0 of the key; otherwise userData is a
     * font spec resolved through the applet properties, falling back to the "default" spec with a
     * warning. A priority of 0 sets count to the font height plus 1.
     */
    public static void initGroupFont(GroupNode group, FieldApplet fieldApplet) {
        String s;
        String as[] = null;
        s = Statics.fillData("" +'{' +"TITLE" +'}', fieldApplet, group, "--");
        FontMetrics fontMetrics;
        if (group.userData instanceof Font) {
            as = Statics.pullFont("", s);
            Font font1 = (Font)group.userData;
            int k = 0;
            if (as[0].indexOf("bold") > 0)
                k |= 1;
            if (as[0].indexOf("italic") > 0)
                k |= 2;
            group.userData = new Font(font1.getName(), k, font1.getSize());
        } else {
            as = Statics.pullFont((String)group.userData, s);
            group.userData = (Font)fieldApplet.properties.get(as[0]);
            if (group.userData == null) {
                System.err.println("WARNING: unknown group font: " + as[0].substring(0, as[0].indexOf('.')));
                as = Statics.pullFont("default", s);
                group.userData = (Font)fieldApplet.properties.get(as[0]);
            }
        }
        group.setName(as[1]);
        fontMetrics = fieldApplet.getFontMetrics((Font)group.userData);
        group.tracker = new ChoiceModel();
        group.tracker.searchText = as[1];
        group.tracker.font = (Font)group.userData;
        group.tracker.metrics = fontMetrics;
        group.tracker.left = fontMetrics.getHeight();
        group.tracker.scrollY = fontMetrics.getAscent();
        group.tracker.top = group.tracker.metrics.stringWidth("...");
        if (group.priority == 0)
            group.count = group.tracker.left + 1;
    }

    /**
     * Routes every live leaf into the skeleton: its parent is cleared first, so leaves that no
     * group accepts stay parentless and are later skipped by color propagation. Color values feed
     * the global ranges and running statistics before routing. Afterwards empty groups are pruned,
     * and a root left with nothing gets no children and no tracker. Returns the number of placed
     * leaves whose size is not missing.
     */
    private int addLeaves(int sizeColumnIndex, int v_ColumnIndex, GroupNode root, boolean flag3,
            boolean flag4,boolean flag5, DataType dataType, Object[] filters, FieldApplet fieldApplet, double ad[]) {
        if(debug) System.out.println("add leaves for " + root);
        
        FilterData filterData[][] = buildFilters(filters, fieldApplet);
        int i1 = 0;
        for (int k1 = 0; k1 < leafCount; k1++) {
            leaves[k1].parent = null;
            double d;
            if (v_ColumnIndex != - 1)
                d = leaves[k1].clusterDistance = leaves[k1].getValue(v_ColumnIndex);
            else
                d = leaves[k1].clusterDistance = - 1.0 / 0.0;
            if (d != (- 1.0 / 0.0)) {
                updateColorRanges(leaves[k1], colorRange, colorLogRange);
                updateRunningStats(leaves[k1].clusterDistance, ad);
            }
            if (addLeafToGroup(leaves[k1], root, flag3, flag4, flag5, sizeColumnIndex, d, fieldApplet.properties, filterData, dataType) &&
                    leaves[k1].size != (- 1.0 / 0.0))
                i1++;
        }

        keptChildCount = 0;
        if (!pruneEmpty(root, fieldApplet)) {
            root.children = new DataNode[0];
            root.count = 0;
            root.tracker = null;
        }
        return i1;
    }

    /**
     * Incremental mean and sample variance: ad[2] counts values, ad[1] is the mean and ad[0] the
     * variance, with the first value parked in ad[3] until the second arrives. Example: 2, 4, 6
     * give mean 2, then mean 3 with variance 2, then mean 4 with variance (1 * 2 + 3 * 4 / 2) / 2
     * = 4.
     */
    private void updateRunningStats(double d, double ad[]) {
        ad[2]++;
        if (ad[2] == 1.0D) {
            ad[1] = d;
            ad[3] = d;
        } else if (ad[2] == 2.0D) {
            ad[1] = (d + ad[3]) / 2.0D;
            double d1 = d - ad[1];
            ad[0] = ad[2] * d1 * d1;
        } else {
            ad[1] = ((ad[2] - 1.0D) * ad[1] + d) / ad[2];
            double d2 = d - ad[1];
            ad[0] = ((ad[2] - 2.0D) * ad[0] + (ad[2] * d2 * d2) / (ad[2] - 1.0D)) / (ad[2] - 1.0D);
        }
    }


    /**
     * Returns false for a group that received nothing. When the first list entry is a group, every
     * child group is pruned first and empty ones are unlinked. A kept group's list becomes its
     * children array, replacing the skeleton children with the copies made in addLeafToGroup; the
     * list is then dropped and the font and title are set up.
     */
    private boolean pruneEmpty(GroupNode parent, FieldApplet fieldApplet) {
        ListNode listNode1 = parent.linkedList.getHead();
        if (listNode1 == null)
            return false;
        else {
            if (listNode1.value instanceof GroupNode) {
                for (; listNode1 != null; listNode1 = listNode1.next) {
                    if (!pruneEmpty((GroupNode)listNode1.value, fieldApplet)) {
                        parent.linkedList.removeNode(listNode1);
                    } else {
                        keptChildCount++;
                    }
                }

            }
            if (parent.linkedList.getHead() == null)
                return false;
            DataNode[] nodes = new DataNode[parent.linkedList.getSize()];
            parent.linkedList.copyInto(nodes);
            parent.children = nodes;
            parent.linkedList = null;
            initGroupFont(parent, fieldApplet);
            return true;
        }

    }

    /**
     * Binary search for the position in ascending size order; on an equal size the new node goes
     * at the found index, and otherwise before the first larger element. Example: inserting 4 into
     * sizes 1, 3, 5 probes 3 then 5 and lands at index 2; into an empty vector it lands at 0.
     */
    private void insertSorted(DataNode dataNode) {
        int l1 = 0;
        int k = sortedLeaves.size() - 1;
        int i1 = - 1;
        while (l1 <= k) {
            i1 = l1 + k >> 1;
            DataNode dataNode1 = (DataNode)sortedLeaves.elementAt(i1);
            if (dataNode.size < dataNode1.size)
                k = i1 - 1;
            else if (dataNode.size > dataNode1.size)
                l1 = i1 + 1;
            else
                break;
        }
        if (l1 > k)
            i1 = l1;

        sortedLeaves.insertElementAt(dataNode, i1);
    }

    /**
     * A group with no value names holds leaves directly: the leaf is attached if it passes the
     * filters, its size is read from column i1 (negative infinity when i1 is -1), optionally made
     * absolute or inverted and passed through updateSizeRange, and the result is true even when
     * the size is missing. Otherwise the leaf's values for the group's value names are tested
     * against each skeleton child in turn; the first matching child whose copy accepts the leaf
     * ends the search, and false means no child took it.
     */
    private boolean addLeafToGroup(DataNode child, GroupNode parent, boolean flag3, boolean flag4, boolean flag5,
            int i1, double v_colValue, FastHashtable fastHashtable, FilterData[][] filters, DataType dataType) {
        if (debug)
            System.out.println("add leaf to group '" + parent.getData("TITLE") + "' (" + parent.valueNames2 + "): " + child);
        if (parent.valueNames2 == null) {
            child.parent = parent;

            // check if `leaf` would match filters for `parent` if it were another child
            // if not, don't actually add it to the parent node 
            if (!passesFilters(child, filters, fastHashtable)) {
                child.parent = null;
                return false;
            }

            parent.linkedList.addLast(child);

            child.size = i1 == -1 ?
                -1.0/0.0 : child.getValue(i1);

            if (child.size != -1.0/0.0) {
                if (flag3)
                    child.size = Math.abs(child.size);
                if(flag5 && child.size != 0.0D)
                    if (dataType.min <= 0.0D && dataType.max > 0.0D)
                        child.size = - child.size;
                    else
                        child.size = 1.0D / child.size;
                updateSizeRange(child, flag4);
                root.size += child.size;
            }
            // With a computed size attribute, applyAttribute inserts the leaf into sortedLeaves
            // instead, once its value exists.
            if (sizeAttribute == null)
                insertSorted(child);

            return true;
        }
        else

        {

            // Every value name of the group must be a defined attribute, since lookupIndexes
            // dereferences the lookup result.
            int l1[] = lookupIndexes(treeFactory.getGroupValueNames(parent));
            double leafValues[] = new double[l1.length];
            for (int k = 0; k < leafValues.length; k++ )
                leafValues[k] = child.getValue(l1[k]);

            boolean foundSubGroup = false;  // did you find a child-gp for leaf?
            GroupNode subGroup = null;

            // find which subGroup `child` should match against
            ListNode listnode;
            for (int k2 = 0; k2 < parent.children.length; k2++) {
                // if `leafValue`s are in the range defined by GroupNode `child`
                if (treeFactory.isInRange(leafValues, (GroupNode)parent.children[k2])) {
                    foundSubGroup = false;
                    subGroup = null;
                    // search for the actual GroupNode that parent.linkedList contains
                    for (listnode = parent.linkedList.getHead(); listnode != null; listnode = listnode.next) {
                        subGroup = (GroupNode)listnode.value;
                        if (subGroup.equals(parent.children[k2])) {
                            foundSubGroup = true;
                            break;
                        }
                        subGroup = null;
                    }

                    if (foundSubGroup == false) {
                        // No copy exists yet: one is built from the skeleton child, sharing its
                        // value names, parentIndex and children, which keep serving as templates
                        // for the next level down. Data is copied except the four color range
                        // keys, so the copy does not share the skeleton's range arrays.
                        subGroup = new GroupNode((GroupNode)parent.children[k2]);
                        subGroup.valueNames2 = ((GroupNode)parent.children[k2]).valueNames2;
                        subGroup.parentIndex = ((GroupNode)parent.children[k2]).parentIndex;
                        subGroup.parent = parent;
                        subGroup.children = ((GroupNode)parent.children[k2]).children;
                        subGroup.data.put("TITLE", parent.children[k2].data.get("TITLE"));
                        subGroup.data.put("DESC", parent.children[k2].data.get("DESC"));
                        for (Enumeration enumeration2 = parent.children[k2].data.keys(); enumeration2.hasMoreElements();) {
                            Object obj = enumeration2.nextElement();
                        if (!"TITLE".equals(obj)&&!"DESC".equals(obj)&&!"_COLOR_RANGE_".equals(obj)&&
                                    !"_COLOR_RANGE_LOG_".equals(obj) && !"_GP_COLOR_RANGE_".equals(obj)
                                    && !"_GP_COLOR_RANGE_LOG_".equals(obj))
                                subGroup.data.put(obj, parent.children[k2].data.get(obj));
                        }

                        subGroup.linkedList = new DoublyLinkedList();
                        parent.linkedList.addLast(subGroup);
                    }

                    // A match that rejects the leaf, for example through the filters, lets the
                    // search continue with the next matching child; an empty copy left behind is
                    // removed later by pruneEmpty.
                    if (addLeafToGroup(child, subGroup, flag3, flag4,flag5, i1, v_colValue, fastHashtable, filters,
                            dataType))
                        return true;
                }
            }

            return false;
        }

    }

    /**
     * Walks from startGroup through every ancestor to the root by parent links only, so auto
     * groups are not updated here.
     */
    private void propagateColor(GroupNode startGroup, DataNode propagatedNode, double colorValue, boolean addColors, String colorRangeKey, String logColorRangeKey) {
        for (GroupNode currentGroup = startGroup; currentGroup != null; currentGroup = currentGroup.parent)
            accumulateNode(currentGroup, propagatedNode, colorValue, addColors, colorRangeKey, logColorRangeKey);
    }

    /**
     * The raw colorValue widens the linear range and the node's log value widens the log range.
     * When adding is on and aggregation is not off, both are added into the target's accumulators:
     * SUM with weight 1, WEIGHTED_AVERAGE with the node's size over the target's scale. Example:
     * leaves of size 3 and 1 with values 10 and 2 under a group of scale 4 give an offset of 10 *
     * 0.75 + 2 * 0.25 = 8.
     */
    private void accumulateNode(GroupNode targetNode, DataNode sourceNode, double colorValue, boolean addColors, String colorRangeKey, String logColorRangeKey) {
        updateRange((double[])targetNode.getData(colorRangeKey), colorValue);

        updateRange((double[])targetNode.getData(logColorRangeKey), sourceNode.clusterDistance);

        if (addColors && sourceNode.clusterDistance != (- 1.0 / 0.0) &&
                aggregationMode != MODE_NONE) {
            double weight = 1.0;
            if (aggregationMode == MODE_SUM)
                weight = 1.0;
            else if (aggregationMode == MODE_WEIGHTED_AVERAGE) {
                weight = sourceNode.size / targetNode.scale;    // scale may be 0.
            }
            targetNode.clusterDistance += sourceNode.clusterDistance * weight;
            targetNode.offset += colorValue * weight;
        }
    }

    /**
     * Depth-first over group levels: a level's range pair is created the first time that depth is
     * reached, which works because depths are entered in increasing order from 1; offsets widen
     * the linear range and clusterDistance values the log range. Every group here needs at least
     * one child, which holds for groups kept by pruneEmpty.
     */
    private void computeLevelRanges(DataNode[] children, int level) {
        double range[], logRange[];
        if (levelRanges.size() <= level) {
            range = new double[2];
            logRange = new double[2];
            range[1] = (range[0] = - 1.0 / 0.0);
            logRange[1] = (logRange[0] = - 1.0 / 0.0);
            levelRanges.addElement(range);
            levelLogRanges.addElement(logRange);
        } else {
            range = (double[])levelRanges.elementAt(level);
            logRange = (double[])levelLogRanges.elementAt(level);
        }
        for (int i1 = 0; i1 < children.length; i1++) {
            GroupNode groupNode1 = (GroupNode)children[i1];
            if (groupNode1.children[0].isGroup())
                computeLevelRanges(groupNode1.children, level + 1);
            updateRange(range, groupNode1.offset);
            updateRange(logRange, groupNode1.clusterDistance);
        }
    }

    /**
     * Negative infinity marks an empty side. Example: from empty, adding 5 gives {5, 5}, then 3
     * gives {3, 5} and 8 gives {3, 8}.
     */
    private void updateRange(double range[], double value) {
        if (range[1] == (- 1.0 / 0.0) || value > range[1]) {
            range[1] = value;
            if (range[0] == (- 1.0 / 0.0))
                range[0] = value;
        } else if (range[0] == (- 1.0 / 0.0) || value < range[0]) {
            range[0] = value;
        }
    }

    /**
     * Unless flag is set, the node's size is replaced by its signedLog before it is measured. A
     * zero size sets sizeHasZero and never widens the range; positive infinity in slot 0 marks an
     * empty range.
     */
    private void updateSizeRange(DataNode dataNode, boolean flag) {
        if (!flag)
            dataNode.size = signedLog(dataNode.size);
        if (dataNode.size == 0.0D)
            sizeHasZero = true;
        if (sizeRange[0] == (1.0 / 0.0)) {
            if (dataNode.size != 0.0D)
                sizeRange[1] = (sizeRange[0] = dataNode.size);
        } else if (dataNode.size < sizeRange[0] && dataNode.size != 0.0D) {
            sizeRange[0] = dataNode.size;
        } else if (dataNode.size > sizeRange[1] && dataNode.size != 0.0D)
            sizeRange[1] = dataNode.size;
    }

    /**
     * Each name must resolve in the default table, or the null lookup result is dereferenced.
     */
    private int[] lookupIndexes(String valueNames[]) {
        int indexes[] = new int[valueNames.length];
        for (int i1 = 0; i1 < indexes.length; i1++)
            indexes[i1] = getAttribute(valueNames[i1], null).valueStoreIndex;
        return indexes;
    }

    /**
     * The raw clusterDistance widens the linear range, then is replaced by its signedLog, which
     * widens the log range; callers read clusterDistance afterwards as a log value. Positive
     * infinity in slot 0 marks either range as empty.
     */
    private void updateColorRanges(DataNode dataNode, double colorRange[], double logRange[]) {
        if (colorRange[0] == (1.0 / 0.0)) {
            colorRange[1] = (colorRange[0] = dataNode.clusterDistance);
        } else if (dataNode.clusterDistance < colorRange[0]) {
            colorRange[0] = dataNode.clusterDistance;
        } else if (dataNode.clusterDistance > colorRange[1]) {
            colorRange[1] = dataNode.clusterDistance;
        }
        dataNode.clusterDistance = signedLog(dataNode.clusterDistance);
        if (logRange[0] == (1.0 / 0.0)) {
            logRange[1] = (logRange[0] = dataNode.clusterDistance);
            return;
        }
        if (dataNode.clusterDistance < logRange[0]) {
            logRange[0] = dataNode.clusterDistance;
            return;
        }
        if (dataNode.clusterDistance > logRange[1])
            logRange[1] = dataNode.clusterDistance;
    }

    /**
     * Groups are combined with AND and filters within a group with OR, and null groups are
     * skipped. Example: groups {A, B} and {C} pass a node accepted by C and by either A or B.
     */
    private boolean passesFilters(DataNode dataNode, FilterData filterData[][], FastHashtable fastHashtable) {
        if(filterData == null || filterData.length == 0)
            return true;
        for (int k1 = 0; k1 < filterData.length; k1++) {
            if (filterData[k1] == null)
                continue;
            boolean flag = false;
            for (int l1 = 0; l1 < filterData[k1].length; l1++) {
                if (((FilterInterface)filterData[k1][l1].message.filterObject).applyFilter(dataNode, filterData[k1][l1].indices)) {
                    flag = true;
                    break;
                }
            }
            if(!flag)
                return false;
        }
        return true;
    }

    /**
     * Null arguments leave the field unchanged; non-null arrays are assigned by reference.
     */
    private static void applyLeafProperties(DataNode dataNode, String name, String desc, double vals[], String valueNames[]) {
        if (name != null)
            dataNode.setName(name);
        if (desc != null)
            dataNode.setDescription(desc);
        if (vals != null)
            dataNode.values = vals;
        if (valueNames != null)
            dataNode.valueNames = valueNames;
    }

    /**
     * Sorts each level's siblings and then descends into the groups among them.
     */
    private static void sortTree(GroupNode groupNode1, boolean log) {
        DataNode[] nodes = groupNode1.children;
        if (nodes == null || nodes.length == 0)
            return;

        sortSiblings(nodes, log);
        for (int l = 0; l < nodes.length; l++) {
            if (nodes[l] instanceof GroupNode) {
                sortTree((GroupNode)nodes[l], log);
            }
        }

    }

    /**
     * Scans only live leaves and ignores negative infinity; with no usable value, or no leaves,
     * both ends are negative infinity.
     */
    public double[] getRange(String dataColName) {
        double range[] = new double[2];
        double low = Double.MAX_VALUE;
        double high = - Double.MAX_VALUE;
        for ( int i = 0; i < leafCount; i++ ) {
            double d = leaves[i].getValue(dataColName);
            if(d < low && d != -1.0/0.0)
                low = d;
            if(d > high && d != -1.0/0.0)
                high = d;
        }

        if(low == Double.MAX_VALUE && high == - Double.MAX_VALUE || leafCount <= 0) {
            high = (low = - 1.0 / 0.0);
        }

        range[0] = low;
        range[1] = high;
        if(debug)
            System.out.println("TreeMapData:  min/max for " + dataColName + "= {" + low + "," + high + "}");
        return range;
    }

    /**
     * Comb sort into ascending order of the named value on the vector returned by copy(),
     * shrinking the gap by 1.3 and turning gaps 9 and 10 into 11. It ends after a pass with gap 1
     * or less makes no swap; the local vector shadows the field of the same name.
     */
    public FastVector sortByAttribute(FastVector leafVector, String dataColName) {
        FastVector sortedLeaves = leafVector.copy();
        int k = leafVector.size();
        do {
            boolean flag = false;
            if(k > 1) {
                k = (int)(k / 1.3000000000000001D);
                if(k == 10 || k == 9)
                    k = 11;
            }
            for(int l1 = 0; l1 + k != leafVector.size(); l1++) {
                if(((DataNode)sortedLeaves.elementAt(l1)).getValue(dataColName) > ((DataNode)sortedLeaves.elementAt(l1 + k)).getValue(dataColName)) {
                    DataNode dataNode1 = (DataNode)sortedLeaves.elementAt(l1);
                    DataNode dataNode = (DataNode)sortedLeaves.elementAt(l1 + k);
                    sortedLeaves.setElementAt(dataNode1, l1 + k);
                    sortedLeaves.setElementAt(dataNode, l1);
                    flag = true;
                }
            }

            if(!flag && k <= 1)
                return sortedLeaves;
        } while(true);
    }

    /**
     * Cocktail shaker sort into descending size: a forward pass then a backward pass, each
     * narrowing the unsorted window, until a pass makes no swap. When the front node of an
     * equal-size pair is a leaf, it moves behind a neighbour with a larger clusterDistance, or a
     * smaller one when log is true; an equal-size pair led by a group is not reordered by color.
     */
    private static void sortSiblings(DataNode[] siblings, boolean log) {
        int i1 = siblings.length;
        int k = - 1;
        do {
            if(k >= i1)
                break;
            boolean swapped = false;
            k++;
            i1--;
            for(int j1 = k; j1 < i1; j1++) {
                DataNode dataNode1 = siblings[j1];
                DataNode dataNode = siblings[j1 + 1];
                if(   (dataNode1.size < dataNode.size)
                     ||(   !dataNode1.isGroup()
                        && dataNode1.size == dataNode.size
                        && (  (dataNode1.clusterDistance < dataNode.clusterDistance && !log)
                            ||(dataNode1.clusterDistance > dataNode.clusterDistance && log)
                            )
                        )
                  ) {
                    siblings[j1 + 1] = dataNode1;
                    siblings[j1] = dataNode;
                    swapped = true;
                }
            }

            if(!swapped)
                break;
            for(int k1 = i1; --k1 >= k;) {
                DataNode dataNode2 = siblings[k1];
                DataNode dataNode3 = siblings[k1 + 1];
                if((dataNode2.size < dataNode3.size)
                  ||(   !dataNode2.isGroup()
                     &&(dataNode2.size == dataNode3.size )
                     &&(   ((dataNode2.clusterDistance < dataNode3.clusterDistance) && !log)
                        ||(dataNode2.clusterDistance > dataNode3.clusterDistance) && log))) {
                    siblings[k1 + 1] = dataNode2;
                    siblings[k1] = dataNode3;
                    swapped = true;
                }
            }

            if(!swapped)
                break;
        } while(true);
    }
}
