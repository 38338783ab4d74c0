/*
 * Builds and draws a pop-up window from a flat list of parsed items: layout elements that draw
 * values from a bound node, SelectionState entries for line breaks and horizontal spacing, and
 * IfDirective entries for conditional sections. parseMarkup turns tag text into that list,
 * bindNode hands the node to every element, computeLayout measures lines to get the window height,
 * and paint draws the frame and then each element. Both walks share stateStack to skip items in
 * hidden branches, and computeLayout (or layoutFor) must run before paint to set layoutWidth and
 * layoutHeight.
 */
package sybedex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import unnamed.FastHashtable;
import unnamed.FastStringTokenizer;
import unnamed.FastVector;
import unnamed.HCDataInterface;
import unnamed.NodeInterface;
import unnamed.Statics;

/** Lays out a mouse over pop-up window for displaying data from a data tree.
 *  MouseOverLayout supports many parameters which can be prefixed so as
 *  to appear to have different values for different mouse over windows.
 */ 
public class MouseOverLayout {

	/**
	 * Default corner arc; parseSettings also falls back to it for unparsable arc and whitespace
	 * values.
	 */
	protected static final int DEFAULT_ARC_SIZE = 5;

	// Table of defined formatters
	protected static FastHashtable FORMATTERS = null;

	// Prefix used for parameter lookup
	protected String paramPrefix = "";

	// Vector of elements to lay out in the mouse over window.
	protected FastVector elements;

	/**
	 * Height of the bold text font, measured by computeLayout; every line is at least this tall.
	 */
	protected int lineHeight;	
	protected int layoutWidth;	
	protected int boundHeight;	/* bound for calculating line breaking */
	protected int layoutHeight;

	protected int marginX = 3;
	protected int marginY = 3;
	protected int arcWidth = DEFAULT_ARC_SIZE;
	protected int arcHeight = DEFAULT_ARC_SIZE;

	/**
	 * Pixels per unit of horizontal spacing: a SelectionState of value 4 with the default 5 adds
	 * 20 pixels.
	 */
	protected int spaceWidth = DEFAULT_ARC_SIZE;
	
	/** Stack for conditional markup elements */
	protected FastVector stateStack = new FastVector(20, 20);	

	/** The node containing the data for the window */
	protected NodeInterface node;

	/** No-args constructor for sub-classing, etc. */
	public MouseOverLayout() {}

	/** Full-args constructor which parses markup */
	public MouseOverLayout(String prefix, String markup, HCDataInterface hcdi) {
		if (prefix != null) { this.paramPrefix = prefix; }
		
		if (markup != null) {
			// parseMarkup returns null for markup without tags, leaving elements null so bindNode,
			// computeLayout and paint do nothing.
			setElements(parseMarkup(prefix, markup, hcdi));
		}
	}

	/** Binds all the elements of the window to the given node.
	 */
	public void bindNode(NodeInterface ni, HCDataInterface hcdi) {
		Object o;
		// Like computeLayout and paint, nothing is done when elements are not set.
		if (elements == null) { return; }
		for (int i = 0; i < elements.size(); i++) {
			o = elements.elementAt(i);
			if (o instanceof LayoutElement) {
				((LayoutElement)o).bindNode(ni, hcdi);
			}
		}
	}


	/** Sets the elements of the mouse over window */
	public void setElements(FastVector f) {
		elements = f;
		// Clearing the measurements means computeLayout must run again before paint draws the new
		// elements.
		layoutHeight = boundHeight = layoutWidth = lineHeight = 0;
	}

	/**
	 * Reads semicolon-separated name:value pairs; an unparsable value takes its default, then an
	 * out-of-range value becomes 5, so marginx:abc gives 3 but marginx:25 gives 5. Unknown names
	 * and names with nothing after the colon are ignored.
	 */
	protected void parseSettings(String settings) {
		if (settings == null || settings.length() == 0) { return; }
		FastStringTokenizer st = new FastStringTokenizer(settings, ";");
		String token;
		int len;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			len = token.length();
			if (token.startsWith("arcwidth:") && len > 9) {
				try {
					arcWidth = Integer.parseInt(token.substring(9));
				} catch (Exception e) {
					arcWidth = DEFAULT_ARC_SIZE;
				}
				arcWidth = (arcWidth >= 0 && arcWidth <= 20) ? arcWidth : 5;
			} else if (token.startsWith("archeight:") && len > 10) {
				try {
					arcHeight = Integer.parseInt(token.substring(10));
				} catch (Exception e) {
					arcHeight = DEFAULT_ARC_SIZE;
				}
				arcHeight = (arcHeight >= 0 && arcHeight <= 20) ? arcHeight : 5;
			} else if (token.startsWith("marginx:") && len > 8) {
				try {
					marginX = Integer.parseInt(token.substring(8));
				} catch (Exception e) {
					marginX = 3;
				}
				marginX = (marginX >= 0 && marginX <= 20) ? marginX : 5;
			} else if (token.startsWith("marginy:") && len > 8) {
				try {
					marginY = Integer.parseInt(token.substring(8));
				} catch (Exception e) {
					marginY = 3;
				}
				marginY = (marginY >= 0 && marginY <= 20) ? marginY : 5;
			} else if (token.startsWith("whitespace:") && len > 11) {
				try { 
					spaceWidth = Integer.parseInt(token.substring(11));
				} catch(Exception e) {
					spaceWidth = DEFAULT_ARC_SIZE;
				}
				spaceWidth = (spaceWidth >= 1 && spaceWidth <= 10) ? spaceWidth : 5;
			}
		}
	}

	/* Public method to parse post display settings */
	public void applySettings(String settings) {
		this.parseSettings(settings);
	}

	/* Used in layout to calculate space used by leading fixed width elements */
	protected int measureLeadingWidth(int curIndex, HCDataInterface hcdi) {
		int leadingWidth = 0;
		Object o;
		for (int i = curIndex; i < elements.size(); i++) {
			o = elements.elementAt(i);

			if (o instanceof LayoutElement) {
				LayoutElement e = (LayoutElement)o;
				if (e.getScale() == 0.0) {
					leadingWidth += e.getFixedWidth(hcdi);
				}
			} else if (o instanceof SelectionState) {
				SelectionState state = (SelectionState)o;
				if (state.isExplicit()) {
					leadingWidth += state.getValue()*spaceWidth;
				} else {
					return leadingWidth;
				}
			}
		}		
		
		return leadingWidth;
	}

	/* Sets the node and lays out the window */
	public Dimension layoutFor(Graphics g, HCDataInterface hcdi, int width, int height, NodeInterface ni) {
		bindNode(ni, hcdi);
		this.node = ni;
		return this.computeLayout(g, hcdi, width, height);
	}
	
	/* Updates the condition stack for an IF (kind 1), ELSE (kind 2) or ENDIF (kind 3) directive */
	private void updateConditionState(IfDirective ifd, HCDataInterface hcdi) {
	   if (ifd.kind == 1) {
		   
		   // An IF inside a hidden section is pushed as ENDIF, so neither its branch nor its ELSE
		   // can show.
		   if (stateStack.lastElement() == IfDirective.KIND_IF_BOXED) {
		   	Object val = ifd.matches(node, hcdi) ? IfDirective.KIND_IF_BOXED : IfDirective.KIND_ELSE_BOXED;
		   	stateStack.addElement(val);		   
		   } else {
		   	stateStack.addElement(IfDirective.KIND_ENDIF_BOXED);
		   }
	   } else if (ifd.kind == 2) {
	   	if (stateStack.lastElement() == IfDirective.KIND_IF_BOXED) {
	   		stateStack.setElementAt(IfDirective.KIND_ENDIF_BOXED, stateStack.size()-1);
	   	} else if (stateStack.lastElement() == IfDirective.KIND_ELSE_BOXED) {
		   	stateStack.setElementAt(IfDirective.KIND_IF_BOXED, stateStack.size()-1);
	   	}
	   	
	   } else if (ifd.kind == 3) {
	  
	  	if (stateStack.lastElement() == IfDirective.KIND_ELSE_BOXED ||
	  	    stateStack.lastElement() == IfDirective.KIND_ENDIF_BOXED) {
         // ENDIF pops only a hiding entry and never the bottom one, which keeps lastElement valid
         // when markup has extra ENDIFs.
         if (stateStack.size() > 1) {
	  		   stateStack.pop();
		   }
		}
	   }
	}

	/** Lays out the window for the given size and returns the size it needs. */
	public Dimension computeLayout(Graphics g, HCDataInterface hcdi, int width, int height) {
		if (elements == null) { return null; }

		Dimension d;

		// Lines are measured with the bold font so the minimum line height fits bold text; the
		// caller's font is restored at the end.
		Font oldFont = g.getFont();
		Font bold = (Font)hcdi.getParam("text.font.bold");

		Image left, right;
		int leftSz = 0;
		int rightSz = 0;

		left = (Image)hcdi.getParam(paramPrefix + "mo.image.left");
		right = (Image)hcdi.getParam(paramPrefix + "mo.image.right");

		if (left != null) { leftSz = left.getWidth(null); }
		if (right != null) { rightSz = right.getWidth(null); }

		g.setFont(bold);
		this.lineHeight = g.getFontMetrics().getHeight();

		this.layoutWidth = width;	
		this.boundHeight = height;
		// layoutHeight starts at the top margin, adds the tallest item of each finished line, and
		// ends with the bottom margin: two lines of heights 15 and 20 with marginY 3 give 41.
		this.layoutHeight = marginY;

		int leading = 0;
		int lastLineHeight = this.lineHeight;
		int fixedWidth = 0;
		boolean countLeading = true;

		LayoutElement le;
		SelectionState state;
		IfDirective ifd;
		Object o;
		// Reseeding with KIND_IF_BOXED shows top-level items and gives updateConditionState a
		// bottom entry it never pops.
		stateStack.removeAllElements();
		stateStack.addElement(IfDirective.KIND_IF_BOXED);
		
		for (int index = 0; index < elements.size(); index++) {
			o = elements.elementAt(index);

			if (countLeading) {
				leading = measureLeadingWidth(index, hcdi);
				countLeading = false;
			}

			if (o instanceof LayoutElement) {
				if (stateStack.lastElement() == IfDirective.KIND_IF_BOXED) {
				   int remainder;
				   le = (LayoutElement)o;
				   // Example: width 200, marginX 3, no side images and leading 80 leave 114
				   // pixels; an element with scale 0.5 is offered 57.
				   remainder = width - 2*marginX - leftSz - rightSz - leading;
				   if (le.getScale() > 0.0) {
					  remainder = (int)(remainder*le.getScale());
				   }
				   d = le.preferredSize(g, hcdi, remainder);
				   if (d != null) {
					  // fixedWidth only records that the current line has content, which decides
					  // whether its height is counted at the end.
					  fixedWidth += d.width;
					  lastLineHeight = d.height > lastLineHeight ? d.height : lastLineHeight;
				   }
				}
			} else if (o instanceof SelectionState) {
				if (stateStack.lastElement() == IfDirective.KIND_IF_BOXED) {
				   state = (SelectionState)o;
				   if (state.isDefault()) {
					  // A default SelectionState ends the line: its tallest height is added and
					  // the per-line values reset.
					  this.layoutHeight += lastLineHeight;
					  lastLineHeight = this.lineHeight;
					  countLeading = true;
					  fixedWidth = 0;
				   } else {
					  fixedWidth += state.getValue()*spaceWidth;
				   }
				}
			} else if (o instanceof IfDirective) {
			   ifd = (IfDirective)o;
			   // Directives update visibility even inside hidden sections so nested IF and ENDIF
			   // stay paired.
			   updateConditionState(ifd, hcdi);
		    }
		}

		// A last line without a closing break is counted only if it placed an element or spacing.
		if (fixedWidth != 0) {
			this.layoutHeight += lastLineHeight;
		}
		this.layoutHeight += marginY;

		g.setFont(oldFont);

		return new Dimension(width, this.layoutHeight);
	}

	/** Paints the window so the upper left corner is at (x,y). */
	public void paint(Graphics g, HCDataInterface hcdi, int x, int y) {
		if (elements == null) { return; }

		Color oldColor = g.getColor();
		Color background = (Color)hcdi.getParam(paramPrefix + "mo.color.background");
		Color windowEdge = (Color)hcdi.getParam(paramPrefix + "mo.color.windowedge");

		Image left, right;
		int leftSz = 0;
		int rightSz = 0;

		left = (Image)hcdi.getParam(paramPrefix + "mo.image.left");
		right = (Image)hcdi.getParam(paramPrefix + "mo.image.right");

		if (left != null) { leftSz = left.getWidth(null); }
		if (right != null) { rightSz = right.getWidth(null); }

	
		// Without side images the window is a rounded rectangle; the outline uses size minus one
		// because AWT outlines cover one pixel more than their size.
		if ((left == null) && (right == null)) {
		   g.setColor(background);
		   g.fillRoundRect(x, y, this.layoutWidth, this.layoutHeight, arcWidth, arcHeight);

		   g.setColor(windowEdge);
		   g.drawRoundRect(x, y, this.layoutWidth-1, this.layoutHeight-1, arcWidth, arcHeight);
		} else {
		   // With side images the fill sits between them, one pixel in from top and bottom, and
		   // each image is stretched to the full window height; a missing image is replaced by a
		   // vertical edge line.
		   g.setColor(background);
		   g.fillRect(x + leftSz, y + 1, this.layoutWidth - leftSz - rightSz, this.layoutHeight - 2);

		   g.setColor(windowEdge);
		   g.drawLine(x + leftSz, y, x + this.layoutWidth-rightSz-1, y);
		   g.drawLine(x + leftSz, y + this.layoutHeight - 1, x + this.layoutWidth - rightSz - 1, y + this.layoutHeight - 1);

		   if (left != null) {
		   	g.drawImage(left, x, y, left.getWidth(null), this.layoutHeight, null);
		   } else {
		   	g.drawLine(x, y, x, y + this.layoutHeight - 1);
		   }
		   if (right != null) {
		   	g.drawImage(right, x + this.layoutWidth - rightSz, y, right.getWidth(null), this.layoutHeight, null);
		   } else {
		   	g.drawLine(x + this.layoutWidth - 1, y, x + this.layoutWidth - 1, y + this.layoutHeight - 1);
		   }
		}
		
		// Items start inside the margins; paint walks the elements with the same condition and
		// line-break rules as computeLayout.
		int myX = x + marginX;
		int myY = y + marginY;

		int textX = myX;
		int lastLineHeight = this.lineHeight;

		
		Object o;
		LayoutElement le;
		SelectionState state;
		IfDirective ifd;
		int width;

		this.stateStack.removeAllElements();
		this.stateStack.addElement(IfDirective.KIND_IF_BOXED);
		
		for (int index = 0; index < elements.size(); index++) {
			o = elements.elementAt(index);

			if (o instanceof LayoutElement) {
				if (this.stateStack.lastElement() == IfDirective.KIND_IF_BOXED) {
				  le = (LayoutElement)o;
				  width = le.getWidth();
				  
				  // -1 is left aligned, 0 centered, anything else right aligned
				  switch (le.getAlignment()) {
				  	// Only left-aligned elements advance textX; centered and right-aligned ones
				  	// take no line space from following elements.
				  	case -1:
				     le.paint(g, hcdi, textX+leftSz, myY);
				     textX += width;
				     break;
				  	case 0:							
					  le.paint(g, hcdi, myX + layoutWidth/2 - width/2, myY);
					  break;
					default:
					  // The right edge lands marginX before the right image: x 0, layoutWidth 200,
					  // marginX 3, width 50 and no image give 147, ending at 197.
					  le.paint(g, hcdi, myX + layoutWidth-2*marginX - width - rightSz, myY);
					  break;
				  }	  
	  
				  lastLineHeight = le.getHeight2() > lastLineHeight ? le.getHeight2() : lastLineHeight;	  
				}
			} else if (o instanceof SelectionState) {
				if (this.stateStack.lastElement() == IfDirective.KIND_IF_BOXED) {
				  state = (SelectionState)o;
				  if (state.isDefault()) {
					 myY += lastLineHeight;
					 lastLineHeight = this.lineHeight;
					 textX = myX;
				  } else {
					 textX += state.getValue()*spaceWidth;
				  }
				}
			} else if (o instanceof IfDirective) {
		      ifd = (IfDirective)o;
		      updateConditionState(ifd, hcdi);
	        }
		}

		g.setColor(oldColor);
	}

	/**
	 * A class that cannot be loaded is only reported, leaving the tag unregistered so parseMarkup
	 * later rejects it as unknown.
	 */
	private static void registerFormatter(String tag, String clzName, FastHashtable t) {
		try {
			Class clz = Class.forName(clzName);
			t.put(tag, clz);
		} catch (Exception e) {
			System.err.println("Mouse Over Window tag, " + tag + ", is not supported " +
					"because it has no corresponding class.");
		}
	}

	/** Returns a hashtable containing tag -> formatter class mappings.  This table is
	 *  used to lookup formatters when parsing mouse over window definitions.
	 */
	public static FastHashtable getFormatters() {
		if (FORMATTERS == null) {
			FORMATTERS = new FastHashtable();

			registerFormatter("ptext", "sybedex.PlainTextFormatter", FORMATTERS);
			registerFormatter("mtext", "sybedex.SimpleMarkupFormatter", FORMATTERS);
			registerFormatter("float", "sybedex.FloatFormatter", FORMATTERS);
			registerFormatter("floatadv", "sybedex.FloatFormatterAdvanced", FORMATTERS);
			registerFormatter("rating", "sybedex.RatingFormatter", FORMATTERS);
			registerFormatter("image", "sybedex.ImageFormatter", FORMATTERS);
			registerFormatter("age", "sybedex.AgeFormatter", FORMATTERS);
		}

		return FORMATTERS;
	}


	/** Parses markup text into a vector of layout elements.  Returns null if
	 *  the markup contains no tags.
	 */
	public static FastVector parseMarkup(String prefix, String markup, HCDataInterface hcdi) {
		Class f;	
		FastVector result = new FastVector();

		int start = 0;
		int len;
		SelectionState ss;
		
		// Scans each '<'...'>' span in order, skipping text between tags. Most malformed tags
		// print a message and return the elements parsed so far, so a bad tag truncates the window
		// rather than failing.
		int first = markup.indexOf("<"); 

		ss = SelectionState.createDefault();
		
		if (first == -1) {
			return null;
		}

		String tag, subtype;

		while (first != -1  && 
			   start < markup.length()) {
			start = first;

			first = markup.indexOf(">", start);
			// An unclosed tag ends parsing with the elements found so far.
			if (first == -1) { return result; }
			final String tag1 = markup.substring(start, first+1);
			first = first + 1;

			if (tag1.equalsIgnoreCase("<BR>")) {
				result.addElement(ss);
			} else if (tag1.charAt(1) == 'w' || tag1.charAt(1) == 'W') {
				try {
					tag = tag1.substring(2, tag1.length()-1);
					len = Integer.parseInt(tag);
					if (len > 0 && len < 100) {
						result.addElement(SelectionState.of(len));
					}
				} catch(Exception e) {
					System.err.println("MouseOverLayout: Invalid white space number");
					return result;
				}
			} else if (tag1.charAt(1) == '#') {
				// Directive tags start with '#' and split on '|'; an IF needs at least two more
				// fields, which IfDirective.parse interprets.
				String[] subtags = Statics.parseStrings(tag1.substring(2, tag1.length()-1), '|');
				if (subtags.length == 0) {
					System.err.println("MouseOverLayout: No markup directive");
					return result;
				}

				if (subtags[0].equalsIgnoreCase("IF")) {
					if (subtags.length < 3) {
						System.err.println("MouseOverLayout: insufficient arguments in IF directive");
						return result;
					}

					IfDirective ifdir = IfDirective.parse(prefix, subtags, hcdi);
					if (ifdir == null) {
						System.err.println("MouseOverLayout: can't parse IF directive: " + tag1);
						return result;
					}

					result.addElement(ifdir);

				} else if (subtags[0].equalsIgnoreCase("ELSE")) {
					result.addElement(IfDirective.newElse());
				} else if (subtags[0].equalsIgnoreCase("ENDIF")) {
					result.addElement(IfDirective.newEndIf());	
				} else {
					System.err.println("MouseOverLayout: Unrecognized markup directive");
					return result;
				}

			} else {

				// Other tags read as name[.subtype] followed by params, data index and value
				// tokens; NODATA gives an empty param string or a null data index or value.
				FastStringTokenizer st = new FastStringTokenizer(tag1.substring(1, tag1.length()-1), "|", true);
				if (!st.hasMoreTokens()) { 
					System.err.println("MouseOverLayout: No tag identifier");
					return result; 
				}
				tag = st.nextToken().trim();

				// "float.pct" gives tag float and subtype pct; a trailing dot, as in "float.",
				// leaves subtype null.
				int p = tag.indexOf('.');
				subtype = null;
				if (p >= 0) {
					if (p+1 < tag.length()) {
						subtype = tag.substring(p+1);
					}
					tag = tag.substring(0, p);
				}

				if (!st.hasMoreTokens()) {
					System.err.println("MouseOverLayout: No params for tag " + tag); 
					return result; 
				}
				String paramString = st.nextToken();
				if (paramString.equals("NODATA")) { paramString = ""; }

				if (!st.hasMoreTokens()) { 
					System.err.println("MouseOverLayout: No dataIndex for tag " + tag); 
					return result; 
				}
				String dataIndex = st.nextToken();
				if (dataIndex.equals("NODATA")) { dataIndex = null; }

				if (!st.hasMoreTokens()) { 
					System.err.println("MouseOverLayout: No value for tag " + tag); 
					return result; 
				}
				String valString = st.nextToken();
				if (valString.equals("NODATA")) { valString = null; }

				try {
					// An unregistered tag yields a null class whose newInstance throws; that, a
					// failed instantiation or a class that is not a LayoutElement all land in the
					// catch and stop parsing.
					f = (Class) getFormatters().get(tag.toLowerCase());
					LayoutElement le = (LayoutElement) f.newInstance();
					le.init(prefix, paramString, dataIndex);
					if (valString != null) { le.setValueFormat(valString); }
					if (subtype != null) { le.setSubtype(subtype); }
					result.addElement(le);
				} catch (Exception e) {
					System.err.println("MouseOverLayout: Unknown tag " + tag); 
					return result; 
				}
			}

			start = first;
			first = markup.indexOf("<", first);
		}

		
		return result;
	}

}
