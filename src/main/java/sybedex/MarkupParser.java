package sybedex;

import unnamed.FastVector;

/**
 * Splits text into words (Strings) and tags (MarkupTokens). Words are separated by white space, and
 * a tag also ends the word before it. Tags are those MarkupToken.parse accepts: <b> <i> </b> </i>
 * <br> <p> <cRRGGBB> <tN>. Anything else in angle brackets stays in the text as it is.
 */
public class MarkupParser {

   /** Returns the words of text as Strings and its tags as MarkupTokens. */
   public static FastVector parse(String text) {
   	FastVector out = new FastVector();
   	TagStack tstack = new TagStack(3);
   	StringBuffer word = new StringBuffer();
   	for (int i = 0; i < text.length(); i++) {
   		char c = text.charAt(i);
   		int end = (c == '<') ? text.indexOf('>', i) : -1;
   		MarkupToken mt = (end > i) ? MarkupToken.parse(text.substring(i, end + 1), tstack) : null;
   		if (mt == null && !Character.isWhitespace(c)) { word.append(c); continue; }
   		
   		if (word.length() > 0) { out.addElement(word.toString()); word.setLength(0); }
   		if (mt != null) { out.addElement(mt); i = end; }
   	}
   	if (word.length() > 0) { out.addElement(word.toString()); }
   	return out;
   }

   /**
    * Adds the words of text to out as Strings. With breaks true, <br> and <p> are added as
    * LINE_BREAK and PARAGRAPH tokens too; all other tags are dropped.
    */
   public static void parse(String text, FastVector out, boolean breaks) {
   	FastVector all = parse(text);
   	for (int i = 0; i < all.size(); i++) {
   		Object o = all.elementAt(i);
   		if (o instanceof String || (breaks && (((MarkupToken)o).getType() == MarkupToken.LINE_BREAK ||
   		                                       ((MarkupToken)o).getType() == MarkupToken.PARAGRAPH))) {
   			out.addElement(o);
   		}
   	}
   }

   /** Returns the words of text as Strings; breaks as in parse(String, FastVector, boolean). */
   public static FastVector parseTokens(String text, boolean breaks) {
   	FastVector out = new FastVector();
   	parse(text, out, breaks);
   	return out;
   }
}
