/*
 * Turns one markup tag into a token, using a TagStack to keep bold and italic properly nested:
 * opening tags push, closing tags pop, and a tag that is unknown, malformed or out of order yields
 * null instead of a token. Color and font size tokens carry their parsed value in color or
 * fontSize.
 */
package sybedex;

import java.awt.Color;

class MarkupToken{

   public static final int BOLD = 0;
   public static final int ITALIC = 1;
   public static final int NESTED_STYLE = 2;
   public static final int LINE_BREAK = 3;
   public static final int PARAGRAPH = 4;
   public static final int COLOR = 5;
   public static final int FONT_SIZE = 6;
   public static final int STYLE_END = 7;

   protected int type;
   protected Color color;
   protected int fontSize;

   protected MarkupToken(int tp) {
      this.type = tp;
      this.color = null;
      this.fontSize = 0;
   }   
   int getType() {return type;}
   public Color getColor() { return color; }
   public int getFontSize() { return fontSize; }
   
   public static MarkupToken parse(String tag, TagStack tstack) {
   	MarkupToken mt;
   	if (tag.equalsIgnoreCase("</b>")) {
   		if (tstack.isEmpty()) { return null; }
   		
   		// A closing tag matches either its own plain style or the same style opened inside the
   		// other one, which sits as NESTED_STYLE above it; e.g. after <i><b> the stack holds ITALIC
   		// then NESTED_STYLE, and </b> pops back to ITALIC.
   		if ((tstack.peek() == BOLD) ||
   		    ((tstack.peek() == NESTED_STYLE) &&
   		     (tstack.peekAt(1) == ITALIC))) {
   			tstack.pop();
   			mt = new MarkupToken(STYLE_END);
   		} else {
   			return null;
   		}
   	} else if (tag.equalsIgnoreCase("</i>")) {
   	   if (tstack.isEmpty()) { return null; }
   	   
   		if ((tstack.peek() == ITALIC) ||
   		    ((tstack.peek() == NESTED_STYLE) &&
   		     (tstack.peekAt(1) == BOLD))) {
   		   	tstack.pop();
   			mt = new MarkupToken(STYLE_END);
   		} else {
   			return null;
   		}
   	} else { 
   	  if (tag.equalsIgnoreCase("<br>")) {
   		 	return new MarkupToken(LINE_BREAK);   		
   	  }
   	  
   	  if (tag.equalsIgnoreCase("<b>")) {
   	  	if (tstack.isFull()) {
   	  		return null;
   	  	}
   	  	// At most two styles nest: a second opening tag is accepted only directly over the other
   	  	// style, so <b><b> or a third level returns null.
   	  	if (!tstack.isEmpty()) {   			
   			if (tstack.peek() == ITALIC) {
   				tstack.push(NESTED_STYLE);
   				return new MarkupToken(NESTED_STYLE);
   			} else {
   				return null;	
   			}		
   	  	} else {
   			tstack.push(BOLD);
   			return new MarkupToken(BOLD);
   		}  		
   	  }      
   
      if (tag.equalsIgnoreCase("<i>")) {
   	  	if (tstack.isFull()) {
   	  		return null;
   	  	}
   	   if (!tstack.isEmpty()) {   			
   			if (tstack.peek() == BOLD) {
   				tstack.push(NESTED_STYLE);
   				return new MarkupToken(NESTED_STYLE);
   			} else {
   				return null;	
   			}		
   	  	} else {
   			tstack.push(ITALIC);
   			return new MarkupToken(ITALIC);
   		}  		   
   	  }
   	  
   	  if (tag.equalsIgnoreCase("<p>")) {return new MarkupToken(PARAGRAPH); }
   	  
   	  // Color tags carry a hex value between the letter and '>', e.g. <cFF0000> parses FF0000 in
   	  // base 16; a bad number returns null.
   	  if (tag.charAt(1) == 'c' || tag.charAt(1) == 'C') {
   	  	try {
   	  		mt = new MarkupToken(COLOR);
   	  		mt.color = new Color(
   	  			Integer.parseInt(tag.substring(2, tag.length()-1), 16) );
   	  	} catch (Exception e) {
   	  		return null;
   	  	}
   	  } else if (tag.charAt(1) == 't' || tag.charAt(1) == 'T') {
   	  	try {
   	  		// <t12> gives size 12; zero, negative or non-numeric sizes return null.
   	  		int sz = Integer.parseInt(tag.substring(2, tag.length()-1));
   	  		if (sz <= 0) { return null; }
   	  		
   	  		mt = new MarkupToken(FONT_SIZE);
   	  		mt.fontSize = sz;
   	  	} catch (Exception e) { return null; }
   	  } else { return null; }
   	}
   	
   	return mt;
   }
   
}
