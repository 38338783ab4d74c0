/*
 * Decides whether a data node passes one condition on a named value: a comparison, range, set
 * membership, bit test, missing-value check or text search. A filter is built with its operator,
 * negation flag and operands. setEnumerationValues then turns text operands into the numbers the
 * data uses for enumerated labels. applyFilter tests each node through the value store indices the
 * caller resolved for valueNames, and operands of the wrong type make the node fail.
 */
package unnamed;

public class BasicFilter implements FilterInterface {

  public static final short EQ =       0;
  public static final short LT =       1;
  public static final short LTE =      2;
  public static final short BOOL =     4;
  public static final short SETMEMBER = 5;
  public static final short BITTEST =   6;
  public static final short HASTEXT =   7;
  public static final short RANGE_GT_LT   = 8;
  public static final short RANGE_GT_LTE  = 9;
  public static final short RANGE_GTE_LT  = 10;
  public static final short RANGE_GTE_LTE = 11;

  public static final short NO_VALUE = 12;

  /**
   * Evaluates to positive infinity; setEnumerationValues stores it for set labels with no mapping,
   * so the membership loop skips them.
   */
  static final double POSITIVE_INFINITY = 1./0.;

  boolean negated;
  short   operator;

  String[] valueNames;
  Object   value;
  Object   secondValue;


  double[] enumValues; // if this filter is operating on enumerated data

  /**
   * Set when the first value name has no data type; applyFilter then rejects every node until
   * setEnumerationValues runs again and succeeds.
   */
  boolean hasError = false;

  public BasicFilter(boolean negated, short operator, String[] valueNames, 
                     Object value, Object secondValue) {
    this.negated = negated;
    this.operator = operator;
    this.valueNames = valueNames;
    this.value = value;
    this.secondValue = secondValue;
  }

  public String toString() {
    String s = "BasicFilter: " +operator+","+negated+","+value+","+secondValue+", valnames: ";
    for(int i=0; i<valueNames.length; i++) s += valueNames[i] + ",";
    return s;
  }

  // returns null if no compare values are present
  public String[] getCompareValues() {
    if (valueNames.length == 0) return null;
    return valueNames;
  }

  /**
   * Must run before applyFilter for EQ with a text operand and for SETMEMBER, because both read
   * enumValues. For EQ, a label with no mapping becomes -1; EQ "red", where red maps to 3, stores
   * {3.0}. Other operators leave enumValues untouched.
   */
  public void setEnumerationValues(HCDataInterface data) {
    hasError = false;
    if (operator == EQ && (value instanceof String)) {
      DataTypeInterface datatype = data.getDataType(valueNames[0]);
      if (datatype == null) {
        System.err.println("ERROR: in filter: " + valueNames[0] + " is an unknown data type");
        hasError = true;
        return;
      }
      Number n = datatype.getEnumerationMapping((String)value);
      if (n != null) {
        enumValues = new double[1];
        enumValues[0] = n.doubleValue();
      } else {
        enumValues = new double[1];
        enumValues[0] = -1;
      }
    } else if (operator == SETMEMBER) {
      DataTypeInterface datatype = data.getDataType(valueNames[0]);
      if (datatype == null) {
        System.err.println("ERROR: in filter: " + valueNames[0] + " is an unknown data type");
        hasError = true;
        return;
      }
      enumValues = new double[ ((String[])secondValue).length];
      for (int i=0; i<enumValues.length; i++) {
        Number n = datatype.getEnumerationMapping( ((String[])secondValue)[i]);
        if (n != null) {
          enumValues[i] = n.doubleValue();
        } else {
          enumValues[i] = POSITIVE_INFINITY;
        }
      }
    }

  }

  /**
   * Joins every named field, as lowercased text or else as its number when present, each after a
   * space, and evaluates the tree on that string. A name "Foo" plus a size with no data but value
   * 3.0 gives " foo 3.0". A null tree matches everything.
   */
  private boolean matchesText(NodeInterface node, SearchTree tree, String[] valueNames) {
    if (tree == null) return true;
    StringBuffer sb = new StringBuffer(); // this is the text against which we will match the search
    for (int i=0; i<valueNames.length; i++) {
      if (valueNames[i] == null || valueNames[i].length() == 0)
        continue;
      Object data = node.getData(valueNames[i]);
      if (data != null && ((data instanceof String) || data.toString() != null) ) {
        sb.append(' ');
        sb.append(data.toString().toLowerCase());
      } else {
        double value = node.getValue(valueNames[i]);
        if (value != Double.NEGATIVE_INFINITY) {
          sb.append(' ');
          sb.append( String.valueOf(value));
        }
      }
    }
    return tree.evaluate(sb.toString());
  }

  public boolean applyFilter(NodeInterface node, int[] valueStoreIndices) {

    boolean result = false;
    if (valueNames.length == 0 || hasError == true) 
      return result;

    // NO_VALUE is checked before the index test because a -1 index is allowed here: it falls back
    // to testing the raw data for null. Negation applies even to missing values.
    if (operator == NO_VALUE) {
      boolean val;
      if (valueStoreIndices[0] == -1) {
        val = (node.getData(valueNames[0]) == null);
      } else {
        val = (node.getValue(valueStoreIndices[0]) == Double.NEGATIVE_INFINITY);
      }

      if (negated) return !val;
      return val;
    }


    double value = 0;
    // For every other operator except HASTEXT, an unknown index lets the node pass instead of
    // rejecting it.
    if (operator != HASTEXT)
      if (valueStoreIndices[0] == -1) {
        System.err.println( "ERROR: no such value_name in filter " + this);
        return true;
      } else {
        value = node.getValue(valueStoreIndices[0]);
      }

    try {
      switch(operator) {
      case EQ:
        if (this.value instanceof Number) {
          result = (value == ((Number)this.value).doubleValue());
        } else if (this.value instanceof String) {
          result = (value == enumValues[0]) ;
        }
        break;

      case LT:
        // A missing value, stored as negative infinity, would compare below any bound, so it is
        // ruled out first.
        result = (value == Double.NEGATIVE_INFINITY) ? false : value < ((Number)this.value).doubleValue();
        break;

      case LTE:
        result = (value == Double.NEGATIVE_INFINITY) ? false : value <= ((Number)this.value).doubleValue();
        break;

      case BOOL:
        result = (value == 1.0);
        break;

      case SETMEMBER:
        // Matches if the value equals any non-null number in value or any mapped label in
        // enumValues.
        Number[] nums = (Number[])this.value;
        for(int i=0; i<nums.length; i++)
          if (nums[i] != null && value == nums[i].doubleValue()) { 
            result = true;
            break;
          }
        for(int i=0; i<enumValues.length; i++) 
          if ( enumValues[i] != POSITIVE_INFINITY && value == enumValues[i]) {
            result = true;
            break;
          }
        break;

      case BITTEST:
        // Truncates the value to a long and ANDs it with the mask: 6.0 with mask 4 gives 4, so
        // true; with mask 1 it gives 0, so false.
        result = ((long)value & ((Number)this.value).longValue()) != 0;
        break;

      case HASTEXT:
        result = matchesText(node, (SearchTree)this.value, valueNames);
        break;

      // The range cases differ only in which bounds are inclusive; with RANGE_GTE_LT and bounds 2
      // and 5, 2 passes and 5 fails.
      case RANGE_GT_LT:
        result =
          (value > ((Number)this.value).doubleValue() && 
           value < ((Number)this.secondValue).doubleValue());
        break;
      case RANGE_GT_LTE:
        result =
          (value > ((Number)this.value).doubleValue() && 
           value <= ((Number)this.secondValue).doubleValue());
        break;
      case RANGE_GTE_LT:
        result =
          (value >= ((Number)this.value).doubleValue() && 
           value < ((Number)this.secondValue).doubleValue());
        break;
      case RANGE_GTE_LTE:
        result =
          (value >= ((Number)this.value).doubleValue() && 
           value <= ((Number)this.secondValue).doubleValue());
        break;
      default:
        return false; // should never happen
      }
    } catch (Exception e) {
      System.err.println("ERROR applying filter " + this + ": " + e);
      return false;
    }

    // Negation skips missing values, so a negated filter still rejects nodes without data: negated
    // LT 5 on a missing value stays false. HASTEXT leaves value at 0, so it is always negated.
    if (negated && value != Double.NEGATIVE_INFINITY)
      result = !result;

    return result;
  }

  
}
