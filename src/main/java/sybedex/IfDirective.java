package sybedex;

import unnamed.DataTypeInterface;
import unnamed.HCDataInterface;
import unnamed.NodeInterface;

/**
 * Conditional portions of a layout.  This is a fairly simplistic if/else block
 * implementation that allows a currently displayed node to conditionally
 * choose between ways of displaying itself, depending on the node's
 * attribute values.
 */
class IfDirective {
    /**
     * Only KIND_IF directives are evaluated; ELSE and ENDIF instances carry no test, and matches()
     * returns false for them.
     */
    public static final int KIND_IF = 1;
    public static final int KIND_ELSE = 2;
    public static final int KIND_ENDIF = 3;

    public static final Integer KIND_IF_BOXED = new Integer(KIND_IF);
    public static final Integer KIND_ELSE_BOXED = new Integer(KIND_ELSE);
    public static final Integer KIND_ENDIF_BOXED = new Integer(KIND_ENDIF);

    /**
     * Operator codes returned by operatorCode(); -1 marks an unknown operator name and makes
     * parse() return null.
     */
    public static final short OP_EQUAL = 0;
    public static final short OP_LESS = 1;
    public static final short OP_LESS_EQUAL = 2;
    // true when the numeric value equals 1
    public static final short OP_BOOL = 4;
    // The data item is compared as text with a literal value.
    public static final short OP_TEXT_EQUAL = 5;
    public static final short OP_RANGE_GT_LT = 6;
    public static final short OP_RANGE_GT_LTE = 7;
    public static final short OP_RANGE_GTE_LT = 8;
    public static final short OP_RANGE_GTE_LTE = 9;
    public static final short OP_HAS_VALUE = 10;
    public static final short OP_CURRENT_OPTION = 11;

    public int kind;
    public boolean numeric ;                // else data type is Text
    public boolean presenceOnly;            // true if to test for NIL values
    public boolean negated = false;
    public int operator;
    public String[] operands;               // the operands as entered
    public double[] numericOperands;
    public Object column;                   // String name if group-specified, DataTypeInterface if a column
    public boolean requireNonZero = false;  // used with HAS_VALUE checks

    private IfDirective(int kind) {
        this.kind = kind;
    }

    /**
     * Parse the fields of an IF directive from a Layout file.  This will decipher
     * the expression enough to determine whether the IF block matches or not.
     *
     * @param type the source of the IF block (column or group)
     * @param fields the stripped fields for the IF specification
     * @return null if the <code>fields</code> data is invalid
     */
    public static IfDirective parse(String type, String[] fields,
                                    HCDataInterface container) {
        // Fields read: [1] type flag ("N" numeric, "I" text presence, else text), [2] column name,
        // [3] operator, [4] negation flag "T", [5..] operands. Field 0 is not read.
        IfDirective dir = new IfDirective(KIND_IF);
        dir.numeric = fields[1].equalsIgnoreCase("N");
        dir.presenceOnly =
                (! dir.numeric) && fields[1].equalsIgnoreCase("I");
        // A type starting with 'c' names a data column, resolved here so a bad name fails at parse
        // time. A group column stays a name and is resolved per node in matches().
        if (type.charAt(0) == 'c') {
            dir.column = container.getDataType(fields[2]);
            if (dir.column == null) {
                System.err.println("MouseOverLayout: IF directive: '" + fields[2] +
                                   "' is not a valid data column");
                return null;
            }
        } else {    // group column given by name
            dir.column = fields[2];
        }
        // The three-field form is a non-negated HAS_VALUE test that also requires a non-zero
        // value. For a numeric column, 0 then counts as missing.
        if (fields.length == 3) {   // then means test for non-NIL value only
            dir.operator = OP_HAS_VALUE;
            dir.requireNonZero = true;
            return dir;
        }
        if (fields.length < 5) return null;
        dir.operator = operatorCode(fields[3]);
        if (dir.operator == -1) return null;
        // Comparisons need at least one operand (six fields) and ranges need two (seven). Extra
        // operands are kept, but only the first one or two are read.
        if (dir.operator != OP_HAS_VALUE && dir.operator != OP_CURRENT_OPTION &&
            fields.length < 6) return null;
        if (dir.operator == OP_RANGE_GT_LT || dir.operator == OP_RANGE_GT_LTE ||
            dir.operator == OP_RANGE_GTE_LT || dir.operator == OP_RANGE_GTE_LTE) {
            if (fields.length < 7) return null;
        }
        dir.negated = fields[4].equalsIgnoreCase("T");
        // Can be empty when HAS_VALUE or CURRENT_OPTION is given with exactly five fields.
        dir.operands = new String[fields.length - 5];
        // CURRENT_OPTION operands are the words SIZE or COLOR, so they are never parsed as
        // numbers.
        if (dir.numeric && dir.operator != OP_CURRENT_OPTION){
            dir.numericOperands = new double[dir.operands.length];
        }
        for (int i = 0; i < dir.operands.length; i++) {
            dir.operands[i] = fields[i + 5];
            if (dir.numeric && dir.operator != OP_CURRENT_OPTION) {
                try {
                    dir.numericOperands[i] = (new Double(dir.operands[i])).doubleValue();
                }
                catch (Exception x) {
                    // Non-numeric text is accepted for enumerated columns and for group columns,
                    // whose type is unknown here. It gets the placeholder NEGATIVE_INFINITY, and
                    // enumerated EQ matches on operands[0] through the enumeration mapping
                    // instead.
                    if (type.charAt(0) == 'c' &&
                        ! ((DataTypeInterface)dir.column).isEnumerated()) {
                        System.err.println("MouseOverLayout: IF directive: not a number: " +
                                           dir.operands[i]);
                        return null;
                    }
                    dir.numericOperands[i] = Double.NEGATIVE_INFINITY;
                }
            }
        }        
        return dir;
    }

    /**
     * Names must match exactly and are case-sensitive, so "eq" is rejected.
     */
    private static int operatorCode(String op){
        if (op.equals("EQ")) return OP_EQUAL;
        if (op.equals("LT")) return OP_LESS;
        if (op.equals("LTE")) return OP_LESS_EQUAL;
        if (op.equals("BOOL")) return OP_BOOL;
        if (op.equals("TEXT_EQ")) return OP_TEXT_EQUAL;
        if (op.equals("RANGE_GT_LT")) return OP_RANGE_GT_LT;
        if (op.equals("RANGE_GT_LTE")) return OP_RANGE_GT_LTE;
        if (op.equals("RANGE_GTE_LT")) return OP_RANGE_GTE_LT;
        if (op.equals("RANGE_GTE_LTE")) return OP_RANGE_GTE_LTE;
        if (op.equals("HAS_VALUE")) return OP_HAS_VALUE;
        if (op.equals("CURRENT_OPTION")) return OP_CURRENT_OPTION;
        return -1;
    }

    public static IfDirective newElse() {
        return new IfDirective(KIND_ELSE);
    }

    public static IfDirective newEndIf() {
        return new IfDirective(KIND_ENDIF);
    }

    /**
     * Determine if this IF directive matches for the given column values.
     * 
     * @param n the currently active node in the panel
     */
    public boolean matches(NodeInterface n, HCDataInterface container) {
        // These early exits return false even for a negated directive.
        if (n == null) return false;
        if (container == null) return false;
        if (kind != KIND_IF) return false;

        boolean answer = false; 

        // State entries 2 and 3 are compared with the column name for CURRENT_OPTION SIZE and
        // COLOR.
        String curSizeMeasure = (String)container.getState()[2];
        String curColMeasure = (String)container.getState()[3];
        // get referenced column from the node
        DataTypeInterface mVal = null;
        if (n.isGroup()) {
            // group data reference is by name
            mVal = container.getDataType((String)column, n.getGroupDefName());
            // An unknown column gives false even when negated.
            if (mVal == null) return false; // no such column in this group
        } else {
            mVal = (DataTypeInterface)column;
        }

        // NEGATIVE_INFINITY stands for "no value" in numeric tests, as the HAS_VALUE check below
        // relies on.
        double d = (numeric ? n.getValue(mVal.getValueStoreIndex()) :
                              Double.NEGATIVE_INFINITY);
        Object s = (numeric ? null : n.getData(mVal.getName()));
        if (operator == OP_HAS_VALUE) {
            if (numeric) {
                answer = d != Double.NEGATIVE_INFINITY;
                if (requireNonZero) answer &= d != 0;
            }
            else {
                if (s != null) {
                    if (presenceOnly) {
                        answer = true;
                    } else {
                        // Without the "I" flag, an empty string counts as no value.
                        if (s.toString().length() > 0) answer = true;
                    }
                }
            }
            if (negated) answer = ! answer;
            return answer;
        } else if (operator == OP_CURRENT_OPTION) {
            // True if any operand names an option whose current measure is this column. Unknown
            // words are ignored, and no operands gives false before negation.
            for (int i = 0; i < operands.length; i++) {
                if (operands[i].equalsIgnoreCase("SIZE")) {
                    if (curSizeMeasure.equals(mVal.getName())) {
                        answer = true;
                        break;
                    }
                } else if (operands[i].equalsIgnoreCase("COLOR")) {
                    if (curColMeasure.equals(mVal.getName())) {
                        answer = true;
                        break;
                    }
                }
            }
            if (negated) return !answer;
            return answer;
        } else if (numeric) {
            switch (operator) {
                case OP_EQUAL:
                    if (mVal.isEnumerated()) {
                        Number enumNumber = mVal.getEnumerationMapping(operands[0]);
                        // A text not in the enumeration never matches.
                        answer = (enumNumber == null ? false :
                                  d == enumNumber.doubleValue());
                    } else {
                        answer = (d == numericOperands[0]);
                    }
                    break;
                case OP_LESS:
                    answer = (d < numericOperands[0]);
                    break;
                case OP_LESS_EQUAL:
                    answer = (d <= numericOperands[0]);
                    break;
                // Parse requires an operand, but it is not read. Only exactly 1.0 is true.
                case OP_BOOL:
                    answer = (d == 1.0);
                    break;
                // Example with bounds 0 and 10: GT_LTE is false for 0 and true for 10. GTE_LT is
                // the reverse.
                case OP_RANGE_GT_LT:
                    answer = (d > numericOperands[0] && d < numericOperands[1]);
                    break;
                case OP_RANGE_GT_LTE:
                    answer = (d > numericOperands[0] && d <= numericOperands[1]);
                    break;
                case OP_RANGE_GTE_LT:
                    answer = (d >= numericOperands[0] && d < numericOperands[1]);
                    break;
                case OP_RANGE_GTE_LTE:
                    answer = (d >= numericOperands[0] && d <= numericOperands[1]);
                    break;
                default:
                    // TEXT_EQ on a numeric column reaches here and returns false without applying
                    // negation.
                    return false;
            }
        } else {
            // For text columns every remaining operator is an exact, case-sensitive text
            // comparison with operands[0]. A presence-only directive stays false here, so only
            // negation can make it true.
            if (! presenceOnly) {
                if (s != null) {
                    answer = operands[0].equals(s.toString());
                } else {
                    // A null value never equals an operand.
                    answer = operands[0].equals(s);
                }
            }            
        }
        // Negation is applied after the comparison.
        if (negated) answer = ! answer;
        return answer;
    }
}
