package sybedex;

import unnamed.HCDataInterface;
import unnamed.NodeInterface;

/**
 * The FloatFormatterAdvanced reads in prefix and suffix information from node system and tries to parse the node
 * value as a double. Please see the notes on FloatFormatter for the other tokens and functions available.
 */

public class FloatFormatterAdvanced extends FloatFormatter {

	public FloatFormatterAdvanced() {
		super();
	}

	public FloatFormatterAdvanced(String key, String noDataMessage) {
		super(key, noDataMessage);
	}

	/**
	 * Formats s as a number. A null value shows the no-data message; text that is not a number
	 * is shown as it is after the prefix.
	 */
	public void setValueFormat(String s) {
		try {
			if (s == null) {     
				super.setValueFormat(prefix + " " + noDataMessage);
				return;
			}
			formatValue((new Double(s)).doubleValue(), prefix, suffix);
		} 
		catch (Exception ex) {
			// not a number: show the text itself
			super.setValueFormat(prefix + " " + s);
		}
	}

	/**
	 * Same lookup as the superclass, whose copy is private.
	 */
	private String lookupData(NodeInterface node, String subKey, String dflt) {
		// try to get value associated with the named key
		if (keyPrefix != null) {
			Object data = node.getData(keyPrefix + subKey);
			// if not missing then return this value
			return (data != null) ? data.toString() : dflt;      
		}
		// otherwise return the default value passed on right away
		return dflt;
	}

	public void bindNode(NodeInterface node, HCDataInterface hcData) {
		if (dataKey == null || (dataKey != null && dataKey.length() == 0)) {
			if (lines != null) return;
		}
		int valueIndex;
		// Determine if the node has a numeric value assigned
		if (node != null && (valueIndex = node.getValueIndex(dataKey)) != -1) {
			// if so, then call the superclass method which will handle formatting this value
			super.bindNode(node, hcData);
		}
		else {
			// If not, look for the attribute among the node's data
			Object data = null;
			// get the data under the dataKey keyword if the node supports this
			if (node != null) data = node.getData(dataKey);
			// got data and data is a number
			if (data != null && data instanceof Double) {
				// A Double equal to NEGATIVE_INFINITY falls through to the no-data message, not to
				// the text branch.
				double modelValue = ((Double)data).doubleValue();
				// and if it's representative of a real value ...
				if (modelValue != Double.NEGATIVE_INFINITY) {
					// then format the value
					super.formatValue(modelValue, lookupData(node, ".prefix", prefix), lookupData(node, ".suffix", suffix));
					return;
				}
			}
			// otherwise show the data as text
			else if (data != null) {
				// Text goes through setValueFormat, so numeric text is still formatted, but with
				// the configured prefix and suffix rather than per-node ones. Other text is shown
				// after the prefix.
				setValueFormat(data.toString());
				return;
			}
			// Reached for a null node, no data, or a Double at NEGATIVE_INFINITY.
			super.setValueFormat(prefix + " " + noDataMessage);
		}
	}
}
