package sybedex;

import java.awt.Dimension;
import java.awt.Graphics;

import unnamed.FastHashtable;
import unnamed.FastStringTokenizer;
import unnamed.HCDataInterface;
import unnamed.NodeInterface;
import unnamed.Statics;

/**
 * The FloatFormatter takes a floating-point value, which is an attribute for a specified node
 * and (optionally) adds a prefix and a suffix. The basic syntax is:
 * prefix:_____;suffix:_____;multiply:_____;scinote:_;decimal:_;usecomma:_;sdigits:__;sigdigits:__;positiveprefix:1;
 * 
 * Each token is optional and can appear in any order.  The value for the token is all text following
 * the token name and before the next semi-colon. The tokens have the following meaning:
 * 
 * prefix: text that will appear before the value
 * suffix: text that will appear after the value
 * multiply: multiply value by this number before formatting
 * scinote: 1 for scientific notation; 0 or absent for normal notation
 * sdigits / sigdigits: the number of significant digits, 0-10 (default is 2)
 * usecomma: the grouping separator character used in the formatted value
 * decimal: the user can set the decimal separator (default is ".")
 * positiveprefix: this is 1 for a positive sign on positive values
 * 
 * If no prefix or suffix token is given, they will not appear before/after the formatted number.
 */

public class FloatFormatter extends PlainTextFormatter {
	/**
	 * Set through setSubtype; without it, per-node prefix and suffix lookups return the defaults.
	 */
	protected String keyPrefix;

	protected String prefix = "";
	protected String suffix = "";
	
	protected int significantDigits = 2;
	protected double multiplier = 1;
	protected boolean sciNotation = false;
	protected char groupSeparator = (char)0x3B;
	protected char decimalSeparator = '.';
	protected boolean showPositiveSign = false;
	
//====================================================================================================//

	public FloatFormatter() {
		super();
	}

	public FloatFormatter(String key, String noDataMessage) {
		super(key, noDataMessage);
	}

	public void setSubtype(String s) {
		keyPrefix = s;
	}
	
	public void setValueFormat(String s) {
		try {
			// Non-numeric or null text shows the prefix and the no-data message.
			formatValue((new Double(s)).doubleValue(), prefix, suffix);
		}
		catch (Exception ex) {
			// not a number: show the prefix and the no-data message
			super.setValueFormat(prefix + " " + noDataMessage);
		}
	}

	public void formatValue(double v, String userPrefix, String userSuffix) {
		String s;
		s = Statics.formatNumber(v*multiplier, significantDigits, !sciNotation, decimalSeparator, groupSeparator); 
		// The sign check uses the value before multiplying, and zero gets no plus sign.
		if (showPositiveSign && v > 0.0) s = "+" + s;
		super.setValueFormat(userPrefix + s + userSuffix);
	}
	
	private String lookupString(FastHashtable lookup, String subKey, String dflt) {
		String s;
		if (keyPrefix != null) {
			s = (String)lookup.get(keyPrefix + subKey);
			return (s != null) ? s : dflt;
		}
		return dflt;
	}

	/**
	 * Reads per-node text stored under keyPrefix + subKey, e.g. keyPrefix "cost" reads
	 * "cost.prefix".
	 */
	private String lookupData(NodeInterface node, String subKey, String dflt) {
		Object o;
		if (keyPrefix != null) {
			o = node.getData(keyPrefix + subKey);
			return (o != null) ? o.toString() : dflt;
		}
		return dflt;
	}

	public void bindNode(NodeInterface node, HCDataInterface hcData) {
		if (dataKey == null || (dataKey != null && dataKey.length() == 0)) {
			// With no key and text already set, keep that text.
			if (lines != null) return;
		}
		if (dataKey == null || node == null) {
			super.setValueFormat(prefix + " " + noDataMessage);
			return;
		}
		double modelValue = node.getValue(dataKey);
		if (modelValue != Double.NEGATIVE_INFINITY) {
			// Node data can override the configured prefix and suffix for this node.
			formatValue(modelValue, lookupData(node, ".prefix", prefix), lookupData(node, ".suffix", suffix));
		}
		else {
			super.setValueFormat(prefix + " " + noDataMessage);
		}
	}

	protected void parseOptions(String s) {
		// ignore empty option strings
		if (s == null || s.length() == 0) return;
		super.parseOptions(s);
		// option string: prefix:_____;suffix:_____;sdigits:_____;sigdigits:_____;multiply:_____;
		// scinote:_____;usecomma:_____;decimal:_____;positiveprefix:_____
		String token;
		FastStringTokenizer st = new FastStringTokenizer(s, ";");
		while (st.hasMoreTokens())	{
			token = st.nextToken();
			int len = token.length();
			// Each token needs text after its colon. Later tokens override earlier ones and
			// unknown tokens are ignored.
			if (token.startsWith("prefix:") && len > 7) {
				prefix = token.substring(7);
				continue;
			}
			if (token.startsWith("suffix:") && len > 7) {
				suffix = token.substring(7);
				continue;
			}
			if ((token.startsWith("sdigits:") && len > 8) || (token.startsWith("sigdigits:") && len > 10)) {
				try {
					significantDigits = Integer.parseInt(token.substring((token.startsWith("sdigits:") ? 8 : 10)));
					// Counts outside 0 to 10, or unparsable ones, fall back to 2.
					significantDigits = (significantDigits >= 0 && significantDigits <= 10) ? significantDigits : 2; 
				}
				catch (Exception ex) {
					significantDigits = 2;
				}
				continue;
			}
			if (token.startsWith("multiply:") && len > 9) {
				try {
					multiplier = (new Double(token.substring(9))).doubleValue();
				}
				catch (Exception ex) {
					// An unparsable factor resets to 1, i.e. no scaling.
					multiplier = 1;
				}
				continue;
			}
			if (token.startsWith("scinote:") && len > 8) {
				try {
					// Only '1' turns scientific notation on.
					sciNotation = token.charAt(8) == '1';
				}
				catch (Exception ex) {
					sciNotation = false;
				}
				continue;
			}
			if (token.startsWith("usecomma:") && len > 9) {
				try {
					// Only the first character after the colon is used.
					groupSeparator = token.charAt(9);
				}
				catch (Exception ex) {
					groupSeparator = (char)0x3B;
				}
				continue;
			}
			if (token.startsWith("decimal:") && len > 8) {
				try {
					decimalSeparator = token.charAt(8);
				}
				catch (Exception ex) {
					decimalSeparator = '.';
				}
				continue;
			}
			if (token.startsWith("positiveprefix:") && len > 15) {
				try {
					// Only '1' is acted on; other values leave the earlier setting as it is.
					if (token.charAt(15) == '1') showPositiveSign = true;
				}
				catch (Exception ex) {
					showPositiveSign = false;
				}
				continue;
			}
		} 
	}
	
	public Dimension preferredSize(Graphics g, HCDataInterface hcData, int prefWidth, NodeInterface node) {
		bindNode(node, hcData);
		return super.preferredSize(g, hcData, prefWidth);
	}   
}
