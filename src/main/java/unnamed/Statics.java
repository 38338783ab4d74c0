/*
 * Shared static keys and helpers: numbered Integer keys with alias names, number formatting,
 * Julian date conversion, and string splitting and substitution. Template expansion has two parts:
 * fillData replaces each top-level {…} token with resolveToken's text, read from a NodeInterface's
 * data or from a value found through HCDataInterface. resolveToken leaves a dotted call such as
 * Cls.run(args) inside its braces, and expandActiveMenuAction passes calls like that to
 * FieldApplet.handleActiveMenuAction. formatNumber uses removeSciNotation to turn exponent forms
 * into plain decimals before it pads, cuts and groups digits.
 */
package unnamed;

import java.awt.Font;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;


public class Statics {
	
	public static final boolean INSTRUMENT = true;
	public static final boolean INSTRUMENT_LEVEL2 = false;
	
	static final String CENTER_ALIGN = "center";
	static final String TITLE_KEY = "TITLE";
	static final String DESC_KEY = "DESC";
	static final String NODE_COLOR_RANGE_EX_KEY = "NodeColorRangeEx";
	static final int FLAG_OFF = 0;
	static final int FLAG_ON = 1;
	static final int ALIGN_LEFT = 0;
	static final int ALIGN_RIGHT = 1;
	static final int ALIGN_JUSTIFY = 2;
	static final String APPLET_BG_IMAGE_KEY = "applet.bg.image";
	static final double NEGATIVE_INFINITY_VALUE = Double.NEGATIVE_INFINITY;
	static String cachedTitle;
	static String cachedDescription;
	static final String SEPARATOR_A = "`$^@";
	
	static final Integer CODE_302 = new Integer(302);
	static final Integer CODE_303 = new Integer(303);
	static final Integer CODE_304 = new Integer(304);
	static final Integer CODE_305 = new Integer(305);
	static final Integer CODE_306 = new Integer(306);
	static final Integer CODE_307 = new Integer(307);
	static final Integer CODE_308 = new Integer(308);
	static final Integer CODE_309 = new Integer(309);
	static final Integer CODE_310 = new Integer(310);
	static final Integer CODE_311 = new Integer(311);
	static final Integer CODE_312 = new Integer(312);
	static final Integer CODE_313 = new Integer(313);
	static final Integer CODE_314 = new Integer(314);
	static final Integer CODE_315 = new Integer(315);
	static final Integer CODE_316 = new Integer(316);
	static final Integer CODE_317 = new Integer(317);
	static final Integer CODE_318 = new Integer(318);
	static final Integer CODE_319 = new Integer(319);
	static final Integer CODE_320 = new Integer(320);
	static final Integer CODE_321 = new Integer(321);
	static final Integer CODE_322 = new Integer(322);
	static final Integer CODE_323 = new Integer(323);
	static final Integer CODE_324 = new Integer(324);
	static final Integer CODE_325 = new Integer(325);
	static final Integer CODE_326 = new Integer(326);
	static final Integer CODE_327 = new Integer(327);
	static final Integer CODE_328 = new Integer(328);
	public static final Integer MOVER_WIDTH = new Integer(330);
	static final Integer CODE_331 = new Integer(331);
	static final Integer CODE_332 = new Integer(332);
	static final Integer CODE_334 = new Integer(334);
	static final String SEPARATOR_B = ";#$@";
	static final Integer CODE_335 = new Integer(335);
	static final Integer CODE_336 = new Integer(336);
	static final Integer CODE_337 = new Integer(337);
	static final Integer CODE_338 = new Integer(338);
	static final Integer CODE_339 = new Integer(339);
	static final Integer CODE_340 = new Integer(340);
	static final Integer CODE_341 = new Integer(341);
	static final Integer CODE_342 = new Integer(342);
	public static final Integer MO_IMG_STRIP = new Integer(344);
	static final Integer CODE_346 = new Integer(346);
	static final Integer CODE_347 = new Integer(347);
	static final Integer CODE_349 = new Integer(349);
	static final Integer CODE_350 = new Integer(350);
	static final Integer CODE_351 = new Integer(351);
	static final Integer CODE_352 = new Integer(352);
	static final Integer CODE_353 = new Integer(353);
	static final Integer CODE_354 = new Integer(354);
	static final Integer CODE_355 = new Integer(355);
	static final Integer CODE_356 = new Integer(356);
	static final Integer CODE_357 = new Integer(357);
	static final Integer CODE_358 = new Integer(358);
	static final Integer CODE_359 = new Integer(359);
	static final Integer CODE_360 = new Integer(360);
	static final Integer CODE_361 = new Integer(361);
	static final Integer CODE_362 = new Integer(362);
	static final Integer CODE_363 = new Integer(363);
	static final Integer CODE_364 = new Integer(364);
	static final Integer CODE_365 = new Integer(365);
	static final Integer CODE_366 = new Integer(366);
	static final Integer CODE_367 = new Integer(367);
	static final Integer CODE_368 = new Integer(368);
	static final Integer CODE_369 = new Integer(369);
	static final Integer CODE_370 = new Integer(370);
	static final Integer CODE_371 = new Integer(371);
	static final Integer CODE_372 = new Integer(372);
	static final Integer CODE_373 = new Integer(373);
	static final Integer CODE_374 = new Integer(374);
	static final Integer CODE_375 = new Integer(375);
	static final Integer CODE_378 = new Integer(378);
	static final Integer CODE_379 = new Integer(379);
	static final Integer CODE_380 = new Integer(380);
	static final Integer CODE_381 = new Integer(381);
	static final Integer CODE_382 = new Integer(382);
	static final Integer CODE_383 = new Integer(383);
	static final Integer CODE_384 = new Integer(384);
	public static final Integer FIELDAPPLET = new Integer(385);
	static final Integer CODE_387 = new Integer(387);
	static final Integer CODE_388 = new Integer(388);
	static final Integer CODE_389 = new Integer(389);
	static final Integer CODE_390 = new Integer(390);
	static final Integer CODE_391 = new Integer(391);
	static final Integer CODE_392 = new Integer(392);
	static final Integer CODE_393 = new Integer(393);
	static final Integer CODE_394 = new Integer(394);
	static final Integer CODE_395 = new Integer(395);
	static final Integer CODE_397 = new Integer(397);
	static final Integer CODE_398 = new Integer(398);
	static final Integer CODE_399 = new Integer(399);
	static final Integer CODE_400 = new Integer(400);
	static final Integer CODE_401 = new Integer(401);
	static final String CELL_IMAGE_KEY = "CELL_IMAGE";
	static final Integer CODE_403 = new Integer(403);
	static final Integer CODE_404 = new Integer(404);
	static final Integer CODE_405 = new Integer(405);
	static final Integer CODE_406 = new Integer(406);
	static final String GP_COL_LGND_KEY = "GP_COL_LGND";		
	static final Integer CODE_408 = new Integer(408);
	static final Integer CODE_409 = new Integer(409);
	static final Integer CODE_410 = new Integer(410);

	/**
	 * Names under which the other classes read the keys above.
	 */
	static final Integer COLOR_VALUE = CODE_304;
	static final Integer ANIMATION_FPS = CODE_310;
	static final Integer MENU_OPEN_TIME = CODE_311;
	static final Integer MENU_CLOSE_TIME = CODE_312;
	static final Integer LINE_COLOR = CODE_313;
	/**
	 * All names on one line refer to the same Integer object, so they are one key under different
	 * names.
	 */
	static final Integer LABEL_SHADOW_COLOR = CODE_314, GROUP_HIGHLIGHT_COLOR = CODE_314, OPTION_LABEL_SHADOW_COLOR = CODE_314;
	static final Integer LABEL_DECIMALS = CODE_315, GROUP_LABEL_WIDTH = CODE_315, OPTION_LABEL_DECIMALS = CODE_315;
	static final Integer MAX_DEPTH = CODE_320, DECIMALS = CODE_320;
	static final Integer HIGHLIGHT_ANCESTOR = CODE_321;
	static final Integer MAX_LEAVES = CODE_323;
	static final Integer GROUP_GAP = CODE_325, GROUP_SIZE = CODE_325, OPTION_GAP = CODE_325;
	static final Integer LABEL_ALIGN = CODE_326, GROUP_ALIGNMENT = CODE_326, OPTION_LABEL_ALIGN = CODE_326;
	static final Integer GROUP_COLOR = CODE_327, OPTION_COLOR = CODE_327;
	static final Integer LABEL_COLOR = CODE_328, GROUP_LABEL_COLOR = CODE_328, OPTION_LABEL_COLOR = CODE_328;
	static final Integer TRACK_LABEL = CODE_331;
	static final Integer UNTRACK_LABEL = CODE_332;
	static final Integer GROUP_DEFINITIONS = CODE_334;
	static final Integer MENU_LABELS = CODE_335;
	static final Integer CELL_TRACK_IMAGE = CODE_336, TRACK_IMAGE = CODE_336, TRACK_IMAGE_KEY = CODE_336, TRACKING_IMAGE_KEY = CODE_336;
	static final Integer CELL_TRACK_COLORS = CODE_337, TRACK_COLORS = CODE_337, TRACK_COLORS_KEY = CODE_337, TRACKING_COLOURS_KEY = CODE_337;
	static final Integer LABEL_FONT = CODE_338, GROUP_LABEL_TEXT = CODE_338, OPTION_LABEL_FONT = CODE_338;
	static final Integer MOUSEOVER_GAP = CODE_342;
	static final Integer CLOSE_MENU_AFTER_ACTION = CODE_351;
	static final Integer AUTOCORRECT = CODE_352, GROUP_TITLE = CODE_352, OPTION_ANNOTATION = CODE_352;
	static final Integer GROUP_SORT_INDEX = CODE_355, OPTION_ANNOTATION_DEPTH = CODE_355;
	static final Integer MAX_LEVELS = CODE_356;
	static final Integer COLOR_FUNCTION = CODE_357;
	static final Integer GROUP_MENU_LABELS = CODE_364;
	static final Integer GROUP_MENU_COMMANDS = CODE_365;
	static final Integer GROUP_MOUSEOVER_LAYOUT = CODE_366, VARIABLE_MOLAYOUT_GROUP = CODE_366;
	static final Integer MOUSEOVER_LAYOUT = CODE_367, VARIABLE_MOLAYOUT_SINGLE = CODE_367;
	static final Integer BORDER_COLOR = CODE_368, GROUP_BACKGROUND_COLOR = CODE_368, OPTION_BORDER_COLOR = CODE_368;
	static final Integer DIVIDER_COLOR = CODE_369, GROUP_DIVIDER_COLOR = CODE_369, OPTION_DIVIDER_COLOR = CODE_369;
	static final Integer MENU_COMMANDS = CODE_370;
	static final Integer FIX_ASPECT = CODE_372;
	static final Integer GROUPS_SELECTABLE = CODE_374;
	static final Integer GROUP_INDEX = CODE_375;
	static final Integer GROUP_TRACK_IMAGE = CODE_380;
	static final Integer GROUP_TRACK_COLORS = CODE_381;
	static final Integer GROUP_LABELS = CODE_382;
	static final Integer CLICK_ACTION = CODE_389;
	static final Integer SECONDARY_COLOR_FUNCTION = CODE_406;
	static final Integer DRAW_SELECTED = CODE_408;
	protected static final char OPEN_BRACE = '{';
	protected static final char CLOSE_BRACE = '}';

	/**
	 * Loads a class named in a parameter or a default. Package unnamed was once the default
	 * package, so a bare name that does not load is looked up in unnamed.
	 */
	public static Class forName(String name) throws ClassNotFoundException {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Retried with the package prefix; if that also fails, its ClassNotFoundException
			// reaches the caller.
			return Class.forName("unnamed." + name);
		}
	}

	/**
	 * Counts the digits after the '.' in Double.toString's text, e.g. 2.25 gives "2.25" and
	 * returns 2; a text ending in '0', as "3.0", gives 0.
	 */
	public static int getNumberOfDecimalPlaces(double d) {
		String s = Double.toString(d);
		int i = s.indexOf(".");
	
		if (i == -1) {
			return 0;
		} else {
			String s2 = s.substring(i + 1);
		
			if (s2.charAt(s2.length() - 1) == '0') {
				return 0;
			} else {
			return s2.length();
			}
		}
	}

	/**
	 * Cuts to scale decimals toward negative infinity: 3.14159 with scale 2 gives floor(314.159) /
	 * 100 = 3.14, and -3.14159 gives -3.15.
	 */
	public static double truncateWithFloor(double arg1, int scale) {
		double power = Math.pow(10, scale);
		return Math.floor(arg1 * power) / power;
	}

	/**
	 * Same scaling as truncateWithFloor but rounds up: 3.14159 with scale 2 gives ceil(314.159) /
	 * 100 = 3.15.
	 */
	public static double truncateWithCeil(double arg1, int scale) {
		double power = Math.pow(10, scale);
		return Math.ceil(arg1 * power) / power;
	}
	
	// Converts a Julian day number back into a calendar date and time of day
	public static Date fromJulianDate(double input) {
		// Removes the offset that toJulianDate adds, so the integer part counts whole days and the
		// remainder is the time of day.
		int julianDay = (int) (input - 1721118.5);
		double dayFraction = input - 1721118.5 - julianDay;
		double adjustedDay = julianDay - 0.25;
		// centuries - centuries / 4 counts the century years that the Gregorian rule skips as leap
		// years; adding it back lets the 365.25-day division find the year.
		int centuries = (int) (adjustedDay / 36524.25);
		int z = centuries - centuries / 4;
		int year = (int) ((z + adjustedDay) / 365.25);
		int dayOfYear = z + julianDay - (int) (365.25 * year);
		// Months run from 3 for March to 14 for February, as in toJulianDate, so a y above 12 is
		// January or February of the next year.
		int y = (5 * dayOfYear + 456) / 153;
		double dayOfMonth = dayOfYear - (153 * y - 457) / 5 + dayFraction;
		
		if (y > 12) {
			year++;
			y -= 12;
		} 
		// The fractional day becomes clock time: a fraction of 0.75 gives hours 18.0, and the
		// remaining fractions give minutes and then seconds.
		double hours = dayOfMonth % 1.0 * 24.0;
		double minutes = hours % 1.0 * 60.0;
		
		// The deprecated Date constructor takes the year minus 1900 and a 0-based month, and reads
		// the fields in the default time zone.
		return new Date(year - 1900, y - 1, (int) dayOfMonth, (int) hours, (int) minutes, (int) (minutes % 1.0 * 60.0));
	}
	
	public static double toJulianDate(long time) {		
		return toJulianDate(new Date(time));		
	}
	
	/**
	 * The deprecated getters read the date in the default time zone, so the result is the local
	 * calendar date and clock time expressed as a day count.
	 */
	public static double toJulianDate(Date d) {
	 
		int month = d.getMonth() + 1;
		double dayOfMonth = d.getDate();
		int year = d.getYear() + 1900;		
		
		int hour = d.getHours();
		int minutes = d.getMinutes();
		int seconds = d.getSeconds();
		
		// Adds the time of day as a fraction of a day: 18:00:00 adds 18 / 24 = 0.75.
		dayOfMonth += ((((hour % 24) + (((double)(minutes % 60)) / 60) + 
							(((double)(seconds % 60)) / 3600))) / 24);
				
		// January and February count as months 13 and 14 of the previous year, so a leap day falls
		// at the end of the counted year.
		if (month < 3) {
			year--;
			month += 12;
		}
		
		// In integer arithmetic, (153 * month - 457) / 5 gives the days before the month counted
		// from March, e.g. 0 for month 3 and 31 for month 4; the year terms add 365 days a year
		// plus the Gregorian leap days.
		return (dayOfMonth + ((int)(((153 * month) - 457)  / 5)) + (365 * year) + 	Math.floor(((double)year / 4.0d)) - Math.floor((((double) year) / 100)) 
			+ Math.floor((((double) year) / 400))	+ 1721118.5);
	}
	
	
	/**
	 * Replaces each non-overlapping occurrence left to right: "a-b-c" with "-" and "+" gives
	 * "a+b+c". If nothing matches, the input string itself is returned.
	 */
	public static String findReplace( String input, String search, String replace ){
		int     startIndex= 0;
		int     searchLength  = search.length();
		int     stopIndex  = input.indexOf(search);
		
		if ( stopIndex == -1 ) return input;
		
		StringBuffer sb = new StringBuffer();
		
		while (stopIndex != -1 ){
			if ( stopIndex != startIndex ) {
				sb.append(input.substring(startIndex, stopIndex) );		        
			}
			if ( searchLength > 0) sb.append(replace );
			// Scanning resumes after the whole match, so in "aaa" with search "aa" only the first
			// two characters are replaced.
			startIndex = stopIndex + searchLength;
			stopIndex=input.indexOf( search, startIndex );
		}
		
		if ( startIndex < input.length() ){
			sb.append(input.substring(startIndex) );
		}    
		return sb.toString();
	}

	/**
	 * Turns each sequence in the in array into the character at the same position in out, one
	 * sequence per pass: "a\pp;b" becomes "a|b". Later passes see the output of earlier ones; null
	 * or empty input comes back unchanged.
	 */
	public static String doCharSubstitution(String input) {
		String[] in = {"\\ct;", "\\pp;","\\cma;", "&quot;"};
		String[] out = {"^", "|", ",", "\""};
		
		if (input == null || input.length() == 0) {
			return input;
		} else {
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < out.length; i++) {
				int start = 0, index = 0;
				
				while (( index = input.indexOf(in[i], start)) > -1) {
					sb.append(input.substring(start, index));
					sb.append(out[i]);
					start = index + in[i].length();
				}
				
				if (sb.length() > 0) {
					sb.append(input.substring(start));
					input = sb.toString();
					sb = new StringBuffer();
				}
			}
	
			return input;
		}
	}	
	
	/**
	 * A string that starts and ends with a digit and has no comma is returned as it is. Any other
	 * string keeps only digits, '.' and '-', so "$1,234.50" becomes "1234.50". charAt(0) needs a
	 * non-empty s.
	 */
	public static String stripNonNumeric(String s) {
		if (Character.isDigit(s.charAt(0)) && Character.isDigit(s.charAt(s.length() - 1)) && s.indexOf(',') == -1) {
			return s;
		} else {
			StringBuffer sb = new StringBuffer();
			char c;
			int len = s.length();

			for (int i = 0; i < len; i++) {
				c = s.charAt(i);
				if (Character.isDigit(c) || (c == '.') || (c == '-'))
					sb.append(c);
			}
			return sb.toString();
		} 
	}


	/**
	 * Strips up to two leading <b> or <i> tags, in either case, and adds a style suffix to
	 * baseName: "title" with "<b><i>Hi" gives {"title.bolditalic", "Hi"}. Null text, or text of
	 * three or fewer characters, gives "title.normal" and the text unchanged.
	 */
	public static String[] pullFont(String baseName, String labelTxt) {
		int flags = 0;

		if (labelTxt != null && labelTxt.length() > 3) {
			if (labelTxt.charAt(0) == '<' && labelTxt.charAt(2) == '>') {
				if (labelTxt.charAt(1) == 'b' || labelTxt.charAt(1) == 'B') {
					flags |= Font.BOLD;
				} else if (labelTxt.charAt(1) == 'i' || labelTxt.charAt(1) == 'I') {
					flags |= Font.ITALIC;
				}

				if (flags > 0)
					labelTxt = labelTxt.substring(3);
			}

			// Repeats the check on the remaining text, so "<b><i>" and "<i><b>" both give bold
			// italic.
			if (labelTxt.charAt(0) == '<' && labelTxt.charAt(2) == '>') {
				if (labelTxt.charAt(1) == 'b' || labelTxt.charAt(1) == 'B') {
					flags |= Font.BOLD;
				} else if (labelTxt.charAt(1) == 'i' || labelTxt.charAt(1) == 'I') {
					flags |= Font.ITALIC;
				}

				if (flags > 0)
					labelTxt = labelTxt.substring(3);
			}
		}

		switch (flags) {
			case Font.PLAIN: baseName = baseName + ".normal"; break;
			case Font.BOLD: baseName = baseName + ".bold"; break;
			case Font.ITALIC: baseName = baseName + ".italic"; break;
			case Font.BOLD+Font.ITALIC: baseName = baseName + ".bolditalic"; break;
		}

		return new String[] {baseName, labelTxt};
	}

	/**
	 * Same as the four-argument form with no keyword string, so a missing value becomes "" and
	 * negative infinity becomes "n/a".
	 */
	public static String fillData(String s, HCDataInterface parent, NodeInterface source) {
		return fillData(s, parent, source, null);
	}

	/**
	 * Copies s and replaces each top-level {…} with resolveToken's text for its content; a token
	 * that holds braces is expanded first by recursion. Example: "Sales: {int(total)}", where
	 * total is 12.6, gives "Sales: 13". Null s is returned as null.
	 */
	public static String fillData(String s, HCDataInterface parent, NodeInterface source, String keywordString) {
		if (s == null) { return s; }

		int next = -1;
		int length = s.length();
		StringBuffer ret = new StringBuffer();

		while (true) {
			next++;
			int start = next;
			next = s.indexOf(OPEN_BRACE, next);
			int end;
			int skipIfCount = 0;
			int depth = 1;

			if (next == -1) { ret.append(s.substring(start)); break; }
			
			ret.append(s.substring(start, next));

			int openIndex = next;
			end = next;
			
			while (depth > 0 && ++end != length) { 
				if (s.charAt(end) == OPEN_BRACE) {
					depth++;
					skipIfCount++;
				} else if (s.charAt(end) == CLOSE_BRACE) {
					depth--;
				}
			}
		
			// If end reaches length, the braces never closed, and the rest of s from the '{' is
			// copied as plain text.
			if (end < length) {
				next = end;
			} else {
				ret.append(s.substring(openIndex));
				next = -1;
			}

			if (next == -1) {
				break;
			}

			String key = s.substring(openIndex + 1, next);
				
			// Inner tokens are resolved before the outer one, so in "{int({name})}" the value of
			// name becomes the name that int looks up.
			if (skipIfCount > 0) {
				key = fillData(key, parent, source, keywordString);
			}
							
			ret.append(resolveToken(key, parent, source, keywordString));
		}
	 
		if (next == 0) {
			return s;
		}

		if (next != -1) {
			ret.append(s.substring(next));
		}
				
		return ret.toString();
	}
	
	/**
	 * Resolves a plain name or action(name, args). The name is looked up with source.getData
	 * first; if that gives null, it is looked up through parent.getValueIndex and source.getValue.
	 * Any exception, such as a missing ')' or a bad number argument, is printed to standard error
	 * and yields "".
	 */
	protected static String resolveToken (String tokenIn, HCDataInterface parent, NodeInterface source, String keywordString) {
		int next = tokenIn.indexOf("(");
		String prePendAction = "";
		String[] prePendActionParams = {tokenIn};
		
		try {
			if (next > 0) {
				
				int iPer = tokenIn.indexOf(".");
				
				// A '.' before the '(' marks a Cls.method call, so the braces are put back and the
				// token is left for expandActiveMenuAction.
				if (iPer > 0 && iPer < next) {
					return OPEN_BRACE + tokenIn + CLOSE_BRACE;
				}
				
				int endIndex = tokenIn.indexOf(")", next);
				prePendAction = tokenIn.substring(0, next);
				prePendActionParams = Statics.parseStrings(tokenIn.substring(next + 1, endIndex), ",", true, false);
			}
			
			Object dataObj;
			double fVal = Double.POSITIVE_INFINITY;
			
			// fVal stays at POSITIVE_INFINITY, meaning no value, when getData gives null and the
			// name has no index.
			if ( (dataObj = source.getData(prePendActionParams[0].trim())) != null) {
				if ( dataObj instanceof Double) {
					fVal = ((Double) dataObj).doubleValue();  
				} else if (dataObj.toString() != null) {
					String strVal = dataObj.toString();
					StringBuffer sb = new StringBuffer(strVal);

					// escape(name,\c) puts a backslash before each c in the text: with argument
					// \', the value it's becomes it\'s. Any other action returns text values
					// unchanged.
					if (prePendAction.equals("escape")) {
						
						if (prePendActionParams.length == 2 && prePendActionParams[1].length() == 2 && prePendActionParams[1].charAt(0) == '\\') {
							char escapeThis = prePendActionParams[1].charAt(1);
							
							for (int i = 0; i < sb.length(); i++) {
								if (sb.charAt(i) == escapeThis) {
									sb.insert(i, "\\");
									i++;
								}
							}
							
							return sb.toString();
						} else {
							System.err.println("ERROR: menu action built-in, escape(), not called with valid arguments. Use: escape(attrname,\\\") or escape(attrname,\\')");
							throw new Exception();
						}
					} 
					
					return sb.toString();
				}
			} else {
				int index = parent.getValueIndex(prePendActionParams[0]);
				
				if (index != -1) {
					fVal = source.getValue(index);
				}
			}
			
			// NEGATIVE_INFINITY shows as "n/a" and no value shows as "", unless keywordString is
			// given, which then replaces both.
			if (fVal == Double.NEGATIVE_INFINITY) {
				return keywordString == null ? "n/a" : keywordString;
			}
			
			if (fVal == Double.POSITIVE_INFINITY) { 
				return keywordString == null ? "" : keywordString;
			}
						
			// int rounds with Math.round, so 2.5 gives "3". sigdigits and sdigits pass their
			// second argument to formatNumber as a count of decimal places.
			if (prePendAction.equals("int")) {
				return String.valueOf((int)Math.round(fVal)); 
			} else if (prePendAction.equals("sigdigits") || prePendAction.equals("sdigits")) {						
				return formatNumber(fVal, Integer.parseInt(prePendActionParams[1].trim())); 
			}
			
			return String.valueOf(fVal);
		} catch (Exception nfe) {
			System.err.println("ERROR: can't parse string: '" + tokenIn + "'");
		}
		
		return "";
	}
	
	
	public static String formatNumber(double number, int numDecimalPlaces) {
		return formatNumber(number, numDecimalPlaces, true, '.', ',');
	}
	
	/**
	 * Cuts or pads the decimals of Double.toString's text without rounding, then groups the
	 * integer digits: 1234.5 with 2 places gives "1,234.50", and 3.456 gives "3.45". A commaDelim
	 * of ';' turns grouping off. When bRemoveSciNotation is false, the exponent is left out of the
	 * count and appended again afterwards.
	 */
	public static String formatNumber(double number, int numDecimalPlaces, boolean bRemoveSciNotation, char decimalDelim, char commaDelim) {
		String s = Double.toString(number);
		
		if (bRemoveSciNotation) {
			s = removeSciNotation(s);
		}
		
		int strLength = s.length();
		String postr = null;
		
		int decimal = s.indexOf(".");
		int exp = s.indexOf('E');
		
		if (exp != -1) {
			int digitsToTrim = strLength - exp;
			strLength -= digitsToTrim;
		}
		
		int numRightDecimalPlaces = strLength - decimal - 1;
		
		if (numDecimalPlaces == 0) {
			postr = s.substring(0, decimal);
		} else if (numRightDecimalPlaces < numDecimalPlaces) {
			StringBuffer sb = new StringBuffer(s.substring(0, strLength));
			int end = numDecimalPlaces - numRightDecimalPlaces;
			
			for (int i = 0; i < end; i++) {
				sb.append('0');
			}
			
			postr = sb.toString();
			
		} else if (numRightDecimalPlaces > numDecimalPlaces) {
			postr = s.substring(0, strLength - numRightDecimalPlaces + numDecimalPlaces);
		} else {
			postr = s.substring(0, strLength);
		}
		
		if (decimalDelim != '.') {
			postr = postr.replace('.', decimalDelim); 
		}
		
		if (exp != -1) {
			postr += s.substring(exp);
		}
		
		if (commaDelim != ';') {
			// Inserts separators from the rightmost group leftward, so earlier positions stay
			// valid. For -123.4 the character before position 1 is '-', so no separator follows
			// the sign.
			for (int i = decimal - 3; i > 0; i -= 3) {
				if (postr.charAt(i - 1) != '-') {
					postr = postr.substring(0, i) + commaDelim + postr.substring(i);
				} else {
					break;
				}
			}
		}
		
		return postr;
	}
	
	/**
	 * Rewrites Double.toString's exponent form as a plain decimal: "1.5E-3" gives "0.0015" and
	 * "1.2345E7" gives "12345000.0". Text without 'E' is returned unchanged.
	 */
	public static String removeSciNotation(String s) {
		int exp = s.indexOf('E');
		
		if (exp == -1) return s;
		
		String base = s.substring(0, exp);
		int dec = base.indexOf('.');
		int scale = Integer.parseInt(s.substring(exp + 1));
		int decRound = base.length() - (dec + 1);  
		
		StringBuffer sb = new StringBuffer();
		
		// For a negative exponent, the digit before the '.' goes in front of the fraction digits
		// and a '0' is added for each further power: "15", then "0015", then "0.0015". A leading
		// '-' is then put back.
		if (scale < 0) {
			sb.append(base.substring(dec + 1));
			sb.insert(0, base.charAt(dec - 1));
			scale++;
			
			for (; scale < 0; scale++) {
				sb.insert(0, '0');
			}
			
			sb.insert(0, "0.");
			
			if (base.charAt(0) == '-') {
				sb.insert(0, '-');
			}
		} else {
			// For a non-negative exponent, up to scale fraction digits move into the integer part
			// and the rest is padded with zeros: "1" + "2345" + "000".
			sb.append(base.substring(0, dec));
			base = base.substring(dec + 1);
			int i = 0;
			
			for (i = 0; i < decRound && i < scale; i++) {
				sb.append(base.charAt(i));
			}
			
			for (; i < scale; i++) {
				sb.append('0');
			}
			
			sb.append('.');
			
			if (i < decRound) {
				sb.append(base.substring(i));
			} else {
				sb.append('0');
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Expands each region from a '{' to its matching '}' in turn, expanding its content first by
	 * recursion.
	 */
	protected static String expandActiveMenuAction(String action, FieldApplet app, DataNode nodeData, GroupNode tn) 
		throws ParseException {
		
		if (action == null) {
			throw new ParseException("ERROR: ActiveMenuAction: no action to take", 0);
		}
		
		int start = action.indexOf(OPEN_BRACE);
		
		if (start == -1) {
			return action;
		}
		
		int end = start;
		for (int depth = 1; depth > 0 && ++end < action.length(); ) {
			if (action.charAt(end) == OPEN_BRACE) {
				depth++;
			} else if (action.charAt(end) == CLOSE_BRACE) {
				depth--;
			}
		}
		// The content of the region is expanded first, so inner braces are replaced before it is
		// read as a call.
		String pres = expandActiveMenuAction(action.substring(start + 1, end), app, nodeData, tn);
		String singleVal = pres;
		
		if (singleVal != null) {
			int parens = pres.indexOf("(");
			
			// A '(' after the first character marks a call: the name runs to the first '(' and the
			// arguments to the last ')'. So "Cls.run(a,b)" gives name "Cls.run" and arguments
			// split on commas. Any other content replaces its braces as plain text.
			if (parens > 0) { 
				int closeParen = pres.lastIndexOf(")");
				String actionData = pres.substring(0, parens);
				String qualArgs = pres.substring(parens + 1, closeParen);

				// The last '.' ends the class name, so it may carry its package.
				int iPer = actionData.lastIndexOf(".");
				
				if (iPer <= 0) {
					throw new ParseException("ERROR: ActiveMenuAction: action not understood: '" 
						+ action + "'", 0);
				}
				
				singleVal = app.handleActiveMenuAction(actionData, iPer, Statics.parseStrings(qualArgs, ","), nodeData, tn);
			}
		}
		
		// Keeps the text before the region, puts in its value, and expands the rest by recursion:
		// "go {Cls.run(x)} now" becomes "go " + result + " now".
		return action.substring(0, start) + singleVal + expandActiveMenuAction(action.substring(end + 1), app, nodeData, tn);
	}
	
	
	/**
	 * Keeps empty fields between delimiters but drops an empty last field: "a,,b," split on ','
	 * gives {"a", "", "b"}. Null gives null and "" gives an empty array.
	 */
	public static String [] stringSplit (String str, char delim) {
		if (str == null || str.length() < 0) {
			return null;
		}
		char [] cVal = str.toCharArray();
		StringBuffer tok = new StringBuffer();
		Vector toks = new Vector();
		
		for (int i = 0; i < cVal.length; i++) {
			if (cVal[i] == delim) {
				if (tok.length() > 0) {
					toks.addElement(tok.toString());
				} else {
					toks.addElement("");
				}
				tok = new StringBuffer();
			} else {
				tok.append(cVal[i]);
			}
		}
		
		if (tok.length() > 0) {
			toks.addElement(tok.toString());
		}

		String [] ret = new String[toks.size()];
		
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (String) toks.elementAt(i);
		}
		
		return ret;
	}
	
	/**
	 * Tokens are trimmed and returnDelims is false; the char overload below differs only in
	 * passing returnDelims as true.
	 */
	public static String [] parseStrings(String inStr, String delims) {
		return parseStrings(inStr, delims, false, true);
	}
	
	public static String [] parseStrings(String inStr, char delims) {
		return parseStrings(inStr, String.valueOf(delims), true, true);
	}
	
	public static String [] parseStrings(String inStr, String delims, boolean returnDelims, boolean doTrim) {
		// Null or empty input gives an empty array, not null.
		if (inStr == null || inStr.length() == 0) {
			return new String[0];
		}
	
		FastStringTokenizer tok = new FastStringTokenizer(inStr, delims, returnDelims);
		FastVector toks = new FastVector(20, 10);
		
		if (doTrim) {
			while (tok.hasMoreTokens()) {
				toks.addElement(tok.nextToken().trim());
			}
		} else {
			while (tok.hasMoreTokens()) {
				toks.addElement(tok.nextToken());
			}
		}
		
		String [] ret = new String[toks.size()];
		toks.copyInto(ret);
		return ret;
	}
}
