/*
 * Makes a group node whose isAutoGroup answer is always true. The constructor passes every
 * argument unchanged and in the same order to GroupNode, so this answer is the only place where it
 * differs from a plain group node.
 */
package unnamed;

import java.awt.Color;

/**
 * A group node that reports itself as an automatic group.
 */
public class AutoGroupNode extends GroupNode {

public AutoGroupNode(
	TreeMapGenerator gen,
	FastHashtable names,
	Object value,
	double[] margins,
	String[] stringValues,
	Color autoTextColor,
	int autoIconStyle,
	int autoTextOption,
	Color groupAutoColor,
	Color groupTextColor,
	int groupIconStyle,
	int groupTextOption,
	String valueLabel,
	int labelRule,
	Color labelOutlineColor,
	Color labelTextColor
) {
	super(
		gen,
		names,
		value,
		margins,
		stringValues,
		autoTextColor,
		autoIconStyle,
		autoTextOption,
		groupAutoColor,
		groupTextColor,
		groupIconStyle,
		groupTextOption,
		valueLabel,
		labelRule,
		labelOutlineColor,
		labelTextColor
	);
}

public boolean isAutoGroup() {
	return true;
}

}
