/*
 * Turns an age held in days into text built from years, days, hours, minutes and seconds, and
 * passes that text to the inherited setValueFormat. A value arrives as a string through
 * setValueFormat or from a node through bindNode, which preferredSize calls before measuring, and
 * both paths end in setDays. The unit words, whether each comes before or after its count, and the
 * zero-age text are fields that parseOptions overwrites, so options only affect text formatted
 * after they are parsed.
 */
package sybedex;

import java.awt.Dimension;
import java.awt.Graphics;

import unnamed.FastStringTokenizer;
import unnamed.HCDataInterface;
import unnamed.NodeInterface;

/**
 * the AgeFormatter takes a floating-point age, in days, which is an attribute
 * for a specified node and formats it as years, days, hours, minutes and seconds.
 * The unit names are set with option tokens:
 * e.g., "years: years ;year: year ;yearisprefix:0"
 * the *isprefix: tokens take 1 or 0;
 * the token brandnew allow you change the text shown for an age of zero. 
 */

public class AgeFormatter extends PlainTextFormatter {

	static final int SECONDS_PER_HOUR = 3600;
	static final int SECONDS_PER_DAY = 24*SECONDS_PER_HOUR;
	/**
	 * A year is fixed at 365 days, so 366 days yields 1 year and 1 day.
	 */
	static final int SECONDS_PER_YEAR = 365*SECONDS_PER_DAY;

	protected String keyPrefix;
	
	/**
	 * The spaces inside the default texts are the only spacing between a count and the next unit;
	 * texts set through options are used exactly as written, spaces included.
	 */
	String yearSingular = " year ";
	String yearPlural = " years ";
	boolean yearIsPrefix = false;
	
	String daySingular = " day ";
	String dayPlural = " days ";
	boolean dayIsPrefix = false;
	
	String hourSingular = " hr ";
	String hourPlural = " hrs ";
	boolean hourIsPrefix = false;
	
	String minSingular = " min ";
	String minPlural = " mins ";
	boolean minIsPrefix = false;
	
	String secSingular = " sec ";
	String secPlural = " secs ";
	boolean secIsPrefix = false;
	
	String brandNewText = "brand new";
	
//====================================================================================================//

	public AgeFormatter() {
		super();
	}

	public AgeFormatter(String key, String noDataMessage) {
		super(key, noDataMessage);
	}

	public void setSubtype(String s) {
		keyPrefix = s;
	}
	
	/**
	 * Any string Double cannot parse, null included, throws and shows the no-data message instead
	 * of an age.
	 */
	public void setValueFormat(String s) {
		try {
			setDays((new Double(s)).doubleValue());
		}
		catch (Exception ex) {
			// not a number: show the no-data message
			super.setValueFormat(noDataMessage);
		}
	}

	public void setDays(double daysDouble) {
		// Days become whole seconds, dropping fractions, and each unit takes its quotient and
		// passes the remainder down. For 1.5 days: 129600 seconds, 0 years, 1 day, 43200 left, 12
		// hours, 0 minutes, 0 seconds, giving "1 day 12 hrs ".
		int totalSeconds = (int)(daysDouble * SECONDS_PER_DAY);
		int numberOfYears = totalSeconds / SECONDS_PER_YEAR;
		totalSeconds %= SECONDS_PER_YEAR;
		int numberOfDays = totalSeconds / SECONDS_PER_DAY;
		totalSeconds %= SECONDS_PER_DAY;
		int numberOfHours = totalSeconds / SECONDS_PER_HOUR;
		totalSeconds %= SECONDS_PER_HOUR;
		int numberOfMins = totalSeconds / 60;
		int numberOfSecs = totalSeconds % 60;
		String ageText = "";
		ageText += formatUnits(numberOfYears, yearIsPrefix, yearSingular, yearPlural);
		ageText += formatUnits(numberOfDays, dayIsPrefix, daySingular, dayPlural);
		ageText += formatUnits(numberOfHours, hourIsPrefix, hourSingular, hourPlural);
		ageText += formatUnits(numberOfMins, minIsPrefix, minSingular, minPlural);
		ageText += formatUnits(numberOfSecs, secIsPrefix, secSingular, secPlural);
		// if no age, then say so.
		if (ageText.length() == 0) {
			ageText = brandNewText;
		}
		super.setValueFormat(ageText);
	}
	
	public void bindNode(NodeInterface node, HCDataInterface hcData) {
		// With no usable key and the inherited lines already set, the current text is kept; with
		// an empty key and null lines, the empty key is looked up.
		if (dataKey == null || (dataKey != null && dataKey.length() == 0)) {
			if (lines != null) return;
		}
		if (dataKey == null || node == null) {
			super.setValueFormat(noDataMessage);
			return;
		}
		double modelAge = node.getValue(dataKey);
		// NEGATIVE_INFINITY from getValue is treated as the node having no value for this key.
		if (modelAge != Double.NEGATIVE_INFINITY) {
			setDays(modelAge);
		}
		else {
			super.setValueFormat(noDataMessage); 	
		}
	}

	protected void parseOptions(String s) {
		// ignore empty option strings
		if (s == null || s.length() == 0) return;
		super.parseOptions(s);
		String token;
		FastStringTokenizer st = new FastStringTokenizer(s, ";");
		while (st.hasMoreTokens())	{
			token = st.nextToken();
			int len = token.length();
			// Every test requires text after the colon, so "year:" alone keeps the default.
			// "years:" never matches "year:", because the fifth character differs.
			if (token.startsWith("year:") && len > 5) {
				yearSingular = token.substring(5);
				continue;
			}
			if (token.startsWith("years:") && len > 6) {
				yearPlural = token.substring(6);
				continue;
			}
			// Only the exact value "1" sets a flag; "0", "yes" or anything else clears it.
			if (token.startsWith("yearisprefix:") && len > 13) {
				yearIsPrefix = (token.substring(13).equals("1"));
				continue;
			}
			if (token.startsWith("day:") && len > 4) {
				daySingular = token.substring(4);
				continue;
			}
			if (token.startsWith("days:") && len > 5) {
				dayPlural = token.substring(5);
				continue;
			}
			if (token.startsWith("dayisprefix:") && len > 12) {
				dayIsPrefix = (token.substring(12).equals("1"));
				continue;
			}
			if (token.startsWith("hour:") && len > 5) {
				hourSingular = token.substring(5);
				continue;
			}
			if (token.startsWith("hours:") && len > 6) {
				hourPlural = token.substring(6);
				continue;
			}
			// The hour flag token is "hrisprefix:", not a full unit name like the others.
			if (token.startsWith("hrisprefix:") && len > 11) {
				hourIsPrefix = token.substring(11).equals("1");
				continue;
			}
			if (token.startsWith("min:") && len > 4) {
				minSingular = token.substring(4);
				continue;
			}
			if (token.startsWith("mins:") && len > 5) {
				minPlural = token.substring(5);
				continue;
			}
			if (token.startsWith("minisprefix:") && len > 12) {
				minIsPrefix = token.substring(12).equals("1");
				continue;
			}
			if (token.startsWith("sec:") && len > 4) {
				secSingular = token.substring(4);
				continue;
			}
			if (token.startsWith("secs:") && len > 5) {
				secPlural = token.substring(5);
				continue;
			}
			if (token.startsWith("secisprefix:") && len > 12) {
				secIsPrefix = token.substring(12).equals("1");
				continue;
			}
			if (token.startsWith("brandnew:") && len > 9) {
				brandNewText = token.substring(9);
				continue;
			}
		} 
	}
	
	public Dimension preferredSize(Graphics g, HCDataInterface hcData, int prefWidth, NodeInterface node) {
		bindNode(node, hcData);
		return super.preferredSize(g, hcData, prefWidth);
	} 

	static private String formatUnits(int numberOfUnits, boolean isPrefix, String singular, String plural) {
		String units = "";
		if (numberOfUnits != 0) {
			if (numberOfUnits > 1) {
				// A count of 1 takes the singular text and above 1 the plural; with the prefix
				// flag the text comes first, so " years " and 3 give " years 3".
				units = isPrefix ? plural + numberOfUnits : numberOfUnits + plural;
			}
			else {
				units = isPrefix ? singular + numberOfUnits : numberOfUnits + singular;
			}
		}
		return units;
	}
}
