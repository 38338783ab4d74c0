package unnamed;

/**
 * Ranks leaves by one named value. Equal values share a rank and the next distinct value skips
 * ahead, e.g. descending 9,7,7,5 gives ranks 1,2,2,4.
 */
public class RankAttribute extends ComputationalAttribute {

  // value to rank by, sort direction and mode
  String valueName;
  boolean ascending = false;
  short mode;
  static final short MODE_ALL = 0;
  static final short MODE_FIRST = 1;
  static final short MODE_OTHER = 2;

  // hashtable of ranks by node
  FastHashtable rankTable;
  NodeInterface[] leafNodes;
  NodeInterface rootNode;  // for checking if tree changed

  // threshold for insertion sorting
  private static final int INSERTION_SORT_THRESHOLD = 8;


  public void init(String attrName, String def,
      FastHashtable args, HCDataInterface hcdi) {

    // The definition needs at least three ';' tokens: value name, direction and mode.
    String[] tokens = Statics.parseStrings(def, ';');

    valueName = tokens[0];
    // Only a direction token starting with "S" sorts ascending; any other token sorts descending.
    ascending = tokens[1].startsWith("S");
    // Only the first letter of the mode token is checked; anything other than A or F becomes
    // MODE_OTHER.
    if (tokens[2].startsWith("A")) {
      mode = MODE_ALL;
    } else if (tokens[2].startsWith("F")) {
      mode = MODE_FIRST;
    } else {
      mode = MODE_OTHER;
    }

  }


  // attrName unused
  public void setup(String attrName, HCDataInterface hcdi,
      FastHashtable allColors) {

    // grab a pointer to the leaves.
    NodeInterface[] leaves = hcdi.getLeafArray();

    // if we haven't done it yet, set up leafNodes and rankTable.
    if (leafNodes == null) {
      // Sized to the full leaf count; later collectLeaves calls write subtrees into this same
      // array.
      leafNodes = new NodeInterface[leaves.length];
      // hashtable gets an odd number of entries
      int capacity = leaves.length;
      // Capacity is forced odd, e.g. 100 leaves gives 101.
      if ((capacity & 1) == 0) {
        capacity++;
      }
      rankTable = new FastHashtable(capacity);
      // MODE_ALL ranks every leaf once, on the first setup only.
      if (mode == MODE_ALL) {
        System.arraycopy(leaves, 0, leafNodes, 0, leaves.length);
        assignRanks(leaves.length, hcdi);
      }
    }

    if (leafNodes.length < leaves.length) {
      leafNodes = new NodeInterface[leaves.length];
    }

    // check mode
    if (mode == MODE_FIRST && rootNode != hcdi.getRoot()) {
      int numLeaves = collectLeaves(hcdi.getRoot(), 0);
      rootNode = hcdi.getRoot();
      assignRanks(numLeaves, hcdi);
    } else if (mode == MODE_OTHER) {
      int numLeaves = collectLeaves(hcdi.getDisplayRoot(), 0);
      assignRanks(numLeaves, hcdi);
    }
  }


  private void assignRanks(int numLeaves, HCDataInterface hcdi) {

    int valueIndex = hcdi.getValueIndex(valueName);

    // sort leafNodes
    quickSort(leafNodes, 0, numLeaves - 1, numLeaves / 2,
        valueIndex, ascending);

    // build rankTable; equal values share a rank
    rankTable.clear();
    int currentRank = 1;
    double lastVal = leafNodes[0].getValue(valueIndex);
    for (int i = 0; i < numLeaves; i++) {
      double thisVal = leafNodes[i].getValue(valueIndex);
      // A rank changes only when the value differs from the previous one, so rank = position + 1
      // at each new value. NaN never equals itself, so consecutive NaNs never share a rank.
      if (lastVal != thisVal) {
        currentRank = i + 1;
      }
      rankTable.put(leafNodes[i], new Integer(currentRank));
      lastVal = thisVal;
    }
  }


  /** copies all leaves in the subtree rooted at ni into leafNodes
    * starting at startAt.
    * @return the index after the last leaf copied
    */
  private int collectLeaves(NodeInterface ni, int startAt) {
    // Recurses into groups depth first. The returned index is the leaf count when starting at 0.
    NodeInterface[] children = ni.getChildren();
    for (int i = 0; i < children.length; i++) {
      if (children[i].isGroup()) {
        startAt = collectLeaves((GroupNode)children[i], startAt);
      } else {
        leafNodes[startAt++] = children[i];
      }
    }
    return startAt;
  }


  public ComputationalAttribute getAttributeInstance(String def,
      FastHashtable arg) throws Exception {

    // returns this instance.

    return this;
  }


  public double computeValue(String attrName, NodeInterface line,
      HCDataInterface hcdi, FastHashtable args) {
    Object r = rankTable.get(line);
    // Nodes missing from rankTable, such as leaves outside the last collected subtree, yield
    // NEGATIVE_INFINITY.
    return r == null ? Double.NEGATIVE_INFINITY : ((Integer)r).intValue();
  }


  public String toString() {
    return "not supported";
  }
  
  public int getOpTime() {
    // MODE_ALL ranks never change after the first setup, so it reports 0.
    return mode == MODE_ALL ? 0 : 2;
  }
  

  /** internal quicksort method that makes recursive calls.
  * uses median-of-three partitioning and a cutoff of 8.
  * @param nis the array of nodes to sort in place
  * @param lo the low index of the subarray to sort
  * @param hi the high index of the subarray to sort
  * @param middle passed on unchanged
  * @param whichAttrValueIndex value index to sort by
  * @param ascending sort direction
  */
  private static void quickSort(NodeInterface[] nis, int lo, int hi, int middle,
          int whichAttrValueIndex, boolean ascending) {
    // Ranges of fewer than 9 elements (hi - lo < 8) go to insertion sort. Partitioning needs room
    // for the median-of-three slots.
    if (lo + INSERTION_SORT_THRESHOLD <= hi) {
      // begin quickSort
      NodeInterface pivot = choosePivot(nis, lo, hi, whichAttrValueIndex, ascending);
      // begin partitioning
      int i = lo, j = hi - 1;
      for (;;) {
        while (isBefore(nis[++i].getValue(whichAttrValueIndex),
                pivot.getValue(whichAttrValueIndex), ascending)) {
          ;   // do nothing
        }
        // Inverting the direction makes this scan stop on values equal to the pivot. Equal runs
        // are then split between both sides instead of piling onto one.
        while (isBefore(nis[--j].getValue(whichAttrValueIndex),
                pivot.getValue(whichAttrValueIndex), !ascending)) {
          ;   // do nothing
        }
        if (i < j) {
          swap(nis, i, j);
        } else {
          break;
        }
      }
      // restore pivot
      swap(nis, i, hi-1);
      quickSort(nis, lo, i-1, middle, whichAttrValueIndex, ascending);
      quickSort(nis, i+1, hi, middle, whichAttrValueIndex, ascending);
      // end quickSort
    } else {
      insertionSort(nis, lo, hi, whichAttrValueIndex, ascending);
    }
  }
  
  private static boolean isBefore(double a, double b, boolean ascending) {
    if (ascending) {
      if (a < b) return true;
      else return false;
    }
    if (a > b) return true;
    return false;
  }
  
  /**
   * Orders lo, middle and hi in sort order, then parks the median at hi-1 as pivot. For example,
   * ascending 5,1,3 becomes 1,3,5 with pivot 3.
   */
  private static NodeInterface choosePivot(NodeInterface[] nis, int lo, int hi,
          int whichAttrValueIndex, boolean ascending) {
    int c = (lo + hi) / 2;
    if (isBefore(nis[c].getValue(whichAttrValueIndex),
            nis[lo].getValue(whichAttrValueIndex), ascending)) {
      swap(nis, lo, c);
    }
    if (isBefore(nis[hi].getValue(whichAttrValueIndex),
            nis[lo].getValue(whichAttrValueIndex), ascending)) {
      swap(nis, lo, hi);
    }
    if (isBefore(nis[hi].getValue(whichAttrValueIndex),
            nis[c].getValue(whichAttrValueIndex), ascending)) {
      swap(nis, c, hi);
    }
    swap(nis, c, hi-1);
    return nis[hi-1];
  }
  
  private static void swap(NodeInterface[] nis, int i, int j) {
    NodeInterface tmp = nis[i];
    nis[i] = nis[j];
    nis[j] = tmp;
  }
  
  /** internal insertionSort method, used when the array to be sorted
   * is of size less than the cutoff.
   * @param nis the array of nodes to sort in place
   * @param lo the low index of the subarray to sort
   * @param hi the high index of the subarray to sort
   * @param whichAttrValueIndex value index to sort by
   * @param ascending sort direction
   */
  private static void insertionSort(NodeInterface[] nis, int lo, int hi,
          int whichAttrValueIndex, boolean ascending) {
    for (int p = lo + 1; p <= hi; p++) {
      NodeInterface tmp = nis[p];
      int j;
      // The strict comparison keeps equal elements in their original order.
      for (j = p; j > lo && isBefore(tmp.getValue(whichAttrValueIndex),
              nis[j-1].getValue(whichAttrValueIndex), ascending); j--) {
        nis[j] = nis[j-1];
      }
      nis[j] = tmp;
    }
  }

}  // end RankAttribute
