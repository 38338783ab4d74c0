/*
 * Builds a tree of GroupNode objects from group templates that are configured from text
 * definitions. A template is set up with parseDataNames, then parseOptions for display settings,
 * then parseChild for each slot; parseChild resolves thresholds through dataNames[0], so the data
 * names must be parsed first. The slots are parallel arrays sized by allocate. buildNodes walks
 * the templates depth-first, copying each slot's operator, thresholds and display settings onto a
 * new node, and uses a shared table to reuse node arrays for templates it has already built. The
 * static matches method then tests a data row against a built node using the operator code and
 * thresholds copied there.
 */
package unnamed;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

//==========================================================================

class GroupTemplate implements Cloneable {

  //--------------------------------------------------------------------------

  String name;

  /**
   * Value names returned from buildNodes and stored as the parent node's valueNames2; the first
   * entry also selects the data type used to resolve enumerated thresholds in parseChild.
   */
  String[] dataNames;

  /**
   * When set, holds one DataNode per child slot whose values and data are copied into the matching
   * built node, so it needs at least as many elements as there are slots.
   */
  FastVector prototypes;

  Color color;

  /**
   * The display settings below use -1 or null to mean unset; buildNodes copies a setting onto the
   * nodes only when it differs from that.
   */
  int size = -1;

  int labelAlignment = -1;

  int alignment = -1;

  Color labelColor;

  String labelText;

  Color highlightColor;

  int labelWidth = -1;

  Color backgroundColor;

  Color dividerColor;

  int depth = -1;

  String title;

  int sortIndex = -1;

  /**
   * Set only by the constructor when it receives size -1; such a template has no slot arrays.
   */
  boolean terminal = false;

  String altTitle;

  String altDescription;

  //--------------------------------------------------------------------------

  GroupTemplate parent;

  /**
   * Slot arrays: children through thresholds are parallel, all of the length passed to allocate,
   * and slot i of each describes child node i.
   */
  GroupTemplate[] children;

  String[] titles;

  String[] descriptions;

  /**
   * Entries are one of the codes below, or -1 when parseChild found no operator, which matches
   * treats as never matching.
   */
  int[] operatorCodes;

  ComparisonFunctionInterface[] comparisons;

  /**
   * Per slot this is null, one value, two bounds (low, high) or a list, depending on the slot's
   * operator code.
   */
  double[][] thresholds;

  /**
   * Codes are grouped by value: 0 to 5 compare against one threshold, 10 to 13 against two bounds,
   * 20 and 21 against a list, and 30 matches anything. parseChild picks the threshold layout by
   * testing against OPEN_RANGE, SET and ELSE, so new codes must stay within these ranges.
   */
  final static int LT = 0;
  final static int LTE = 1;
  final static int GT = 2;
  final static int GTE = 3;
  final static int EQ = 4;
  final static int NEQ = 5;
  final static int OPEN_RANGE = 10;
  final static int LEFT_OPEN_RANGE = 11;
  final static int RIGHT_OPEN_RANGE = 12;
  final static int CLOSED_RANGE = 13;
  final static int SET = 20;
  final static int CUSTOM = 21;
  final static int ELSE = 30;

  //--------------------------------------------------------------------------

  private SimpleDateFormat dateFormat;

  //--------------------------------------------------------------------------

  public GroupTemplate(String name, int size) { // size = -1 for terminal
                                                // groups!

    this.name = name;
    // A size of -1 marks a terminal template and leaves the slot arrays null.
    if (size != -1) allocate(size);
    else terminal = true;

  } // end constructor

  //--------------------------------------------------------------------------

  public void setDateFormat(SimpleDateFormat dateFormat) {

    this.dateFormat = dateFormat;

  } // end setDateFormat()

  //--------------------------------------------------------------------------

  public void allocate(int size) {

    // Replaces any existing slot contents; operator codes start at 0, the LT code, until
    // parseChild sets them.
    children = new GroupTemplate[size];
    titles = new String[size];
    descriptions = new String[size];
    operatorCodes = new int[size];
    comparisons = new ComparisonFunctionInterface[size];
    thresholds = new double[size][];

  } // end allocate()

  //--------------------------------------------------------------------------

  public Object clone() throws CloneNotSupportedException {

    // Object.clone copies fields shallowly, so the copy shares titles, thresholds and the other
    // slot arrays with the original. Only children is replaced, by an array of the same length
    // with every entry null, which requires a template that has slot arrays.
    GroupTemplate temp = (GroupTemplate) super.clone();
    temp.children = new GroupTemplate[temp.children.length];
    return temp;

  } // end clone()

  //--------------------------------------------------------------------------

  public static boolean matches(double[] data, GroupNode node) {

    // Only data[0] is tested, except by CUSTOM, which receives the whole array. Example: with
    // nodeValues {1, 5} and data[0] = 5, CLOSED_RANGE and LEFT_OPEN_RANGE match, but OPEN_RANGE
    // and RIGHT_OPEN_RANGE do not.
    switch (node.index) {
      case LT:

        // Negative infinity is excluded here and for LTE, so such a value never falls into a
        // less-than group; for GT and GTE it fails the comparison anyway.
        return (data[0] != Double.NEGATIVE_INFINITY && data[0] < node.nodeValues[0]);

      case LTE:

        return (data[0] != Double.NEGATIVE_INFINITY && data[0] <= node.nodeValues[0]);

      case GT:

        return (data[0] > node.nodeValues[0]);

      case GTE:

        return (data[0] >= node.nodeValues[0]);

      case EQ:

        return (data[0] == node.nodeValues[0]);

      case NEQ:

        return (data[0] != node.nodeValues[0]);

      case OPEN_RANGE:

        return (data[0] > node.nodeValues[0] && data[0] < node.nodeValues[1]);

      case LEFT_OPEN_RANGE:

        return (data[0] > node.nodeValues[0] && data[0] <= node.nodeValues[1]);

      case RIGHT_OPEN_RANGE:

        return (data[0] >= node.nodeValues[0] && data[0] < node.nodeValues[1]);

      case CLOSED_RANGE:

        return (data[0] >= node.nodeValues[0] && data[0] <= node.nodeValues[1]);

      case SET:

        // Matches when data[0] equals any listed value; an empty list never matches.
        for (int i = 0; i < node.nodeValues.length; i++)
          if (data[0] == node.nodeValues[i]) return true;

        return false;

      case CUSTOM:

        return node.comparisonFunction.compareValues(data, node.nodeValues);

      case GroupTemplate.ELSE:

        return true;

      default:

        // Includes -1, the code of a slot without an operator.
        return false;

    } // end switch

  } // end matches()

  //--------------------------------------------------------------------------

  // returns data names

  public String[] buildNodes(GroupNode parent, FastHashtable nodeTable, FastVector grouping, int index)
      throws Exception {

    GroupNode[] nodes = new GroupNode[children.length]; // branching factor
    parent.children = nodes;
    // Registered before recursing, so a template that is reached again, including through a cycle,
    // finds this array and shares it instead of being built again.
    nodeTable.put(this, nodes);

    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = new GroupNode(parent);

      if (prototypes != null) {
        DataNode dn = (DataNode) prototypes.elementAt(i);
        nodes[i].values = dn.values.clone();
        nodes[i].data = dn.data.duplicate();
        nodes[i].initRanges();
      }

      if (titles[i] != null) nodes[i].data.put("TITLE", titles[i]);

      if (descriptions[i] != null) nodes[i].data.put("DESC", descriptions[i]);

      nodes[i].groupDefName = this.name;
      nodes[i].index = operatorCodes[i];
      nodes[i].comparisonFunction = comparisons[i];
      // The node shares this template's threshold array rather than receiving a copy.
      nodes[i].nodeValues = thresholds[i]; // can be null

      // An explicit child template takes precedence. Its subtree is built with the same grouping
      // index, so it does not use up a level of grouping.
      if (children[i] != null) {
        GroupNode[] groupNodes = (GroupNode[]) nodeTable.get(children[i]);

        // is child really a child, or a reference to existing node?

        if (groupNodes == null) {
          nodes[i].valueNames2 = children[i].buildNodes(nodes[i], nodeTable, grouping, index);
        } else { // protection against circular references
          nodes[i].children = groupNodes;
          nodes[i].valueNames2 = children[i].dataNames;
        } // end if-else

      } else {
        // Without an explicit child, the grouping list supplies the next level, and the template
        // at index builds its own descendants with index + 1. Example: with three templates in
        // grouping and index 1, these nodes get children from grouping[1], whose nodes use
        // grouping[2]; once index reaches 3, the nodes are leaves.
        if (index < grouping.size()) {

          GroupTemplate child = (GroupTemplate) grouping.elementAt(index);
          GroupNode[] groupNodes = (GroupNode[]) nodeTable.get(child);

          // is child really a child, or a reference to existing node?

          if (groupNodes == null) {

            nodes[i].valueNames2 = child.buildNodes(nodes[i], nodeTable, grouping, index + 1);

          } else { // protection against circular references
            nodes[i].children = groupNodes;
            nodes[i].valueNames2 = child.dataNames;
          } // end if-else
        } // end if index
      } // end if-else
      if (this.labelText != null) nodes[i].userData = labelText;

      if (this.color != null) nodes[i].fillColor = color;
      if (this.size != -1) nodes[i].sortOrder = size;
      if (this.alignment != -1) nodes[i].priority = alignment;
      if (this.highlightColor != null) nodes[i].maxColor = highlightColor;
      if (this.labelColor != null) nodes[i].minColor = labelColor;
      if (this.labelWidth != -1) nodes[i].width = labelWidth;
      if (this.backgroundColor != null) nodes[i].nullColor = backgroundColor;
      if (this.dividerColor != null) nodes[i].logColor = dividerColor;
      if (this.depth != -1) nodes[i].parentIndex = depth;
      if (this.labelAlignment != -1) nodes[i].depthIndex = labelAlignment;
      if (this.title != null) nodes[i].label = title;
      if (this.sortIndex != -1) nodes[i].height = sortIndex;

    } // end for

    // The caller stores this array as the parent node's valueNames2.
    return dataNames;

  } // end buildNodes()

  //--------------------------------------------------------------------------

  public void loadFromTable(FastHashtable table) {

    // Every integer entry is unboxed, so the table must hold GROUP_SIZE, GROUP_ALIGNMENT,
    // GROUP_LABEL_WIDTH and GROUP_SORT_INDEX. Color and string entries may be absent; they then
    // set the field to null, which buildNodes treats as unset.
    this.color = (Color) table.get(Statics.GROUP_COLOR);
    this.size = ((Integer) table.get(Statics.GROUP_SIZE)).intValue();
    this.alignment = ((Integer) table.get(Statics.GROUP_ALIGNMENT)).intValue();
    this.labelColor = (Color) table.get(Statics.GROUP_LABEL_COLOR);
    this.labelText = (String) table.get(Statics.GROUP_LABEL_TEXT);
    this.highlightColor = (Color) table.get(Statics.GROUP_HIGHLIGHT_COLOR);
    this.labelWidth = ((Integer) table.get(Statics.GROUP_LABEL_WIDTH)).intValue();
    // depth and labelAlignment are not read from the table and are reset to unset.
    this.depth = -1;
    this.labelAlignment = -1;
    this.title = (String) table.get(Statics.GROUP_TITLE);
    this.sortIndex = ((Integer) table.get(Statics.GROUP_SORT_INDEX)).intValue();
    this.backgroundColor = (Color) table.get(Statics.GROUP_BACKGROUND_COLOR);
    this.dividerColor = (Color) table.get(Statics.GROUP_DIVIDER_COLOR);

  } // end loadFromTable()

  //--------------------------------------------------------------------------

  public void parseOptions(String optionDef, FieldApplet applet, DynamicHierarchyGroupGenerator groupGenerator) {

    // Each comma-separated option is a code, one separator character and a value. One-letter codes
    // read the value from offset 2 and two-letter codes from offset 3, for example "g:12" or
    // "lc:FF0000". Unknown codes are ignored, and an exception from a malformed option is reported
    // and skips only that option.
    FastStringTokenizer st = new FastStringTokenizer(optionDef, ",");
    while (st.hasMoreTokens()) {
      String option = st.nextToken();
      option = option.trim();
      try {
        switch (option.charAt(0)) {

          case 'a':

            switch (option.charAt(1)) {
              case 'n':
                title = option.substring(3);
                break;
              case 'd':
                sortIndex = Integer.parseInt(option.substring(3));
                break;
            } // end switch
            break;

          case 'd':

            // Numeric settings are clamped, so "d:9" stores 5 and "g:-3" stores 0.
            depth = clamp(Integer.parseInt(option.substring(2)), 2, 5);
            break;

          case 'g':

            size = clamp(Integer.parseInt(option.substring(2)), 0, 20);
            break;

          case 'c':

            // Colors are read as hexadecimal RGB, so "c:FF0000" gives 0xFF0000, pure red.
            color = new Color(Integer.parseInt(option.substring(2), 16)); // 2 = "c:"
            break;

          case 'n':

            switch (option.charAt(1)) {
              case 'b':
                backgroundColor = new Color(Integer.parseInt(option.substring(3), 16));
                break;
              case 'd':
                dividerColor = new Color(Integer.parseInt(option.substring(3), 16));
                break;
            } // end switch

            break;

          case 'l':
            switch (option.charAt(1)) {
              case 'l':
                // Any value other than center, ignoring case, gives 0.
                if (option.substring(3).equalsIgnoreCase("center")) alignment = 1;
                else alignment = 0;
                break;
              case 'c':
                labelColor = new Color(Integer.parseInt(option.substring(3), 16));
                break;
              case 'f':
                labelText = option.substring(3);
                break;
              case 's':
                highlightColor = new Color(Integer.parseInt(option.substring(3), 16));
                break;
              case 'd':
                labelWidth = clamp(Integer.parseInt(option.substring(3)), 0, 6);
                break;
              case 'n':
                labelAlignment = clamp(Integer.parseInt(option.substring(3)), 0, 4);
                break;
            } // end switch
            break;

        } // end switch
      } catch (Exception e) {
        System.err.println("Error in group options (ignored): '" + option + "' in '" + optionDef + "'");
      } // end try-catch
    } // end while

  } // end parseOptions()

  //--------------------------------------------------------------------------

  public void parseDataNames(String dataNamesDef, FieldApplet applet) throws Exception {

    // "NONE" gives an empty array. Otherwise every name must be known to the applet, and the first
    // unknown name raises an exception.
    if (dataNamesDef.equals("NONE")) {
      dataNames = new String[0];
      return;
    } // end if
    FastStringTokenizer st = new FastStringTokenizer(dataNamesDef, ",");
    dataNames = new String[st.countTokens()];
    for (int i = 0; i < dataNames.length; i++) {
      dataNames[i] = st.nextToken();
      if (applet.getValueIndex(dataNames[i]) == -1) throw new Exception("data value '" + dataNames[i] + "' does not exist");
    } // end for

  } // end parseDataNames()

  //--------------------------------------------------------------------------

  public void parseChild(int i, GroupTemplate child, String childDef, FieldApplet applet) throws Exception {

    // The definition is title;description;operator;thresholds, with trailing fields optional. A
    // slot without a child template must reach an operator or threshold field, or an exception is
    // thrown. The slot's operator and thresholds are reset first, so no earlier values remain.
    children[i] = child;
    operatorCodes[i] = -1;
    thresholds[i] = null;

    String[] s = Statics.parseStrings(childDef, ';');
    titles[i] = s[0]; // must be non-null
    if (s.length == 1) {
      if (child == null) throw new Exception();
      else return;
    } // end if

    // An empty description field is stored as null, so buildNodes skips it.
    descriptions[i] = s[1].length() == 0 ? null : s[1]; // can be null
    if (s.length == 2) {
      if (child == null) throw new Exception();
      else return;
    } // end if

    if (s[2].length() > 0) { // There is a comparison operator

      // Unrecognized text of two or more characters yields CUSTOM, so only text shorter than two
      // characters is rejected here.
      operatorCodes[i] = parseOperator(s[2]);
      if (operatorCodes[i] == -1) throw new Exception();

      if (operatorCodes[i] == CUSTOM) { // the operator is the class name
        try {
          // The unconverted operator text is used as a class name; if loading or instantiating
          // fails, parsing stops with an exception.
          comparisons[i] = (ComparisonFunctionInterface) Statics.forName(s[2]).newInstance();
        } catch (Exception e) {
          throw new Exception("cannot load comparison class '" + s[2] + "'");
        } // end try-catch
      } // end if

      // With an operator, three fields are enough even without a child.
      if (s.length == 3) return;

    } // end if
    if (s.length == 3) {
      if (child == null) throw new Exception();
      else return;
    } // end if

    // optional threshold(s):

    try {
      if (s[3].length() > 0) { // there are threshold(s)
        // The layout follows the code ranges: codes 10 to 13 read two bounds split at the first
        // comma, so "0,10" gives {0.0, 10.0}; codes 20 and 21 read a comma list; ELSE reads
        // nothing; lower codes and -1 read one value.
        if (operatorCodes[i] >= OPEN_RANGE) // more than one argument e.g. in range
          if (operatorCodes[i] < SET) { // single range
            thresholds[i] = new double[2];
            int ind = s[3].indexOf(',');
            thresholds[i][0] = parseValue(s[3].substring(0, ind));
            thresholds[i][1] = parseValue(s[3].substring(ind + 1));
          } else if (operatorCodes[i] < ELSE) { // enumerated set
            FastStringTokenizer st = new FastStringTokenizer(s[3], ",");
            thresholds[i] = new double[st.countTokens()];
            for (int j = 0; j < thresholds[i].length; j++) {
              s[3] = st.nextToken();
              // For an enumerated type, each token is mapped through the enumeration of the first
              // data name. A result of -2.0 signals a type that is not enumerated, and the token
              // is then parsed as a number or date.
              thresholds[i][j] = lookupEnumeration(dataNames[0], s[3], applet);
              if (thresholds[i][j] == -2.0) thresholds[i][j] = parseValue(s[3]);
            } // end for
          } else {} // do nothing: do ELSE
        else {
          thresholds[i] = new double[1];
          thresholds[i][0] = lookupEnumeration(dataNames[0], s[3], applet);
          if (thresholds[i][0] == -2.0) thresholds[i][0] = parseValue(s[3]);
        } // end if-else
      } // end if s[3]
    } catch (NullPointerException e) {
      // Any null pointer raised while resolving the thresholds is reported as an unknown data
      // value.
      throw new Exception("unknown data value '" + s[3] + "'");
    }

  } // end parseChild()

  //--------------------------------------------------------------------------

  private double parseValue(String in) throws Exception {

    try {
      // A number is tried first. The text is parsed as a date and converted with
      // Statics.toJulianDate only when that fails and a date format is set, so "3.5" gives 3.5
      // whatever the format.
      return (Double.valueOf(in)).doubleValue();
    } catch (NumberFormatException e) {
      double retval = 0.0;

      // not a number: accept dates when a date format is set
      if (dateFormat == null) {
        throw e;
      } else {
        Date d = null;
        try {
          d = dateFormat.parse(in);
        } catch (ParseException pe) {
          throw new Exception("Can't parse date \"" + in + "\"");
        }
        retval = new Double(Statics.toJulianDate(d)).doubleValue();
      }
      return retval;
    }
  } // end parseValue()

  //--------------------------------------------------------------------------

  private double lookupEnumeration(String dataName, String input, FieldApplet applet) {

    // Returns -2.0 when the type is not enumerated, -1.0 when the value has no mapping, and
    // otherwise the mapped number. Callers fall back to numeric parsing only for -2.0, so an
    // unmapped value becomes the threshold -1.0.
    DataTypeInterface dataType = applet.getDataType(dataName);

    if (dataType.isEnumerated()) {
      Number n = dataType.getEnumerationMapping(input);
      if (n == null) {
        System.err.println("INFO: The enumeration for '" + input + "' is not required.");
        return -1.0;
      } else { // n != null
        return n.doubleValue();
      } // end if-else
    } else { // not enumerated
      return -2.0;
    } // end if-else

  } // end lookupEnumeration()

  //--------------------------------------------------------------------------

  private static int clamp(int value, int min, int max) {

    if (value < min) return min;
    if (value > max) return max;
    return value;

  } // end clamp()

  //--------------------------------------------------------------------------

  private static int parseOperator(String input) {
    // Matching ignores case and branches on length first. Text shorter than two characters gives
    // -1, and any other unrecognized text gives CUSTOM, which parseChild then loads as a class
    // name. Example: "gte" gives 3, "SET" gives 20 and "Foo" gives CUSTOM.
    int operator = -1, len = input.length();
    if (len < 2) return operator;

    input = input.toUpperCase();
    if (len == 2) {
      if (input.equals("LT")) {
        operator = GroupTemplate.LT;
      } else if (input.equals("GT")) {
        operator = GroupTemplate.GT;
      } else if (input.equals("EQ")) {
        operator = GroupTemplate.EQ;
      } else if (input.equals("()")) {
        operator = GroupTemplate.OPEN_RANGE;
      } else if (input.equals("(]")) {
        operator = GroupTemplate.LEFT_OPEN_RANGE;
      } else if (input.equals("[)")) {
        operator = GroupTemplate.RIGHT_OPEN_RANGE;
      } else if (input.equals("[]")) {
        operator = GroupTemplate.CLOSED_RANGE;
      } else {
        operator = GroupTemplate.CUSTOM; // the data provides the class name;
      } // end if-else
    } else if (len == 3) {
      if (input.equals("LTE")) {
        operator = GroupTemplate.LTE;
      } else if (input.equals("GTE")) {
        operator = GroupTemplate.GTE;
      } else if (input.equals("NEQ")) {
        operator = GroupTemplate.NEQ;
      } else if (input.equals("SET")) {
        operator = GroupTemplate.SET;
      } else {
        operator = GroupTemplate.CUSTOM; // the data provides the class name;
      } // end if-else
    } else { // len >= 4
      if (input.equals("ELSE")) {
        operator = GroupTemplate.ELSE;
      } else {
        operator = GroupTemplate.CUSTOM; // the data provides the class name;
      } // end if-else
    } // end if-else
    return operator;

  } // end parseOperator()

  //--------------------------------------------------------------------------

} // end class GroupTemplate


//==========================================================================
