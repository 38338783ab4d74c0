package sybedex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import unnamed.FastStringTokenizer;
import unnamed.FastVector;
import unnamed.HCDataInterface;
import unnamed.NodeInterface;

/**
 * The PlainTextFormatter will format a set of text strings and styles with certain
 * parameters such as maximum width and alignment into a block of text.
 * The actual drawing of the text occurs in the <code>paint</code> method.
 */
public class PlainTextFormatter implements LayoutElement {

    /** the theme property prefix to use for color lookups */
    protected String themeName = "";

    protected final static String NO_DATA_MESSAGE = "No Data Available";

    /**
     * textItems holds the parsed tokens. lines is the laid-out copy with line breaks and cuts
     * added by preferredSize(), and paint() draws it.
     */
    protected FastVector textItems;
    protected FastVector lines;
    protected int lineHeight;
    protected int reservedHeight;
    protected int height;
    
    protected boolean bold = false;
    // if true, strings wider than the available width are cut off with an
    // ellipsis instead of being wrapped
    protected boolean truncateStrings = false;

    /**
     * An <code>int</code> indicating how this object should be justified.  Legal 
     * values are -1 (left), 0 (center) and 1 (right).  The default is left.
     * @see #getAlignment
     */
    protected int justification = -1;
    protected int width = 0;
    /**
     * Character budget across all words, counting one extra per word for its separating space.
     */
    protected int maxLength = 250;

    protected String dataKey;
    /** the string to be displayed when there is no data */
    protected String noDataMessage = NO_DATA_MESSAGE;
    
    protected double percentWidth = 1.0;
    
    /**
     * If true, the measured width is stretched to the full available width
     * (requested by a negative percentwidth option).
     */
    protected boolean fillWidth = false;
    
    // if specified by options, the name of a font in the param list to be used
    protected String fontBase;
    protected Color textColor;

    /**
     * Create a PlainTextFormatter with a null value format.
     *
     * @see #init(String, String, String)
     */
    public PlainTextFormatter() {
    }
    
    /**
     * Convenience constructor creates a PlainTextFormatter and calls init on it. 
     */
    public PlainTextFormatter(String options, String dataKey) {
        // percentWidth and fillWidth are reset after init(), so a percentwidth option has no
        // effect through this constructor.
        init("", options, dataKey);
        percentWidth = 1.0;
        fillWidth = false;
    }

    /**
     * Calling this does not have any effect on this formatter.
     */
    public void setSubtype(String subtype) { 
        // do nothing
    }
    
    /**
     * Set the value format on this PlainTextFormatter.
     *
     * @see MarkupParser
     */
    public void setValueFormat(String format) {
        // Each call replaces the previous items rather than adding to them.
        textItems = new FastVector();
        MarkupParser.parse(format, textItems, true);
    }

    /*
     * Bind the current <code>Node</code> to this PlainTextFormatter in order to 
     * have the PlainTextFormatter perform attribute substitution within the 
     * <code>textItems</code> vector.  
     */ 
    public void bindNode(NodeInterface node, HCDataInterface container) {
        // Without a data key, text set once through setValueFormat() is kept for every node.
        if ((dataKey == null || dataKey.length() == 0) && textItems != null) return;
        if (dataKey == null || node == null) {
            setValueFormat(noDataMessage);
            return;
        }
        Object val = node.getData(dataKey);
        
        // derive geometry values from the node's shape
        if (val == null) {
	    // These shape-derived values are used only when the node has no data under the key, so a
	    // real column of the same name wins. Example: a 20x30 shape gives "600" for _AREA.
	    Rectangle r = new Rectangle(node.getShape());
	    if (dataKey.equals("_AREA")) {
		val = Integer.toString(r.width * r.height);
	    } else if (dataKey.equals("_WIDTH")) {
		val = Integer.toString(r.width);
	    }  else if (dataKey.equals("_HEIGHT")) {
		val = Integer.toString(r.height);
	    }  else if (dataKey.equals("_X")) {
		val = Integer.toString(r.x);
	    }  else if (dataKey.equals("_Y")) {
		val = Integer.toString(r.y);
	    }  
	}
        
        if (val == null || (!(val instanceof String) && val.toString() == null)) {
            setValueFormat(noDataMessage);
            return;
        }
        // The value goes through MarkupParser like a format string.
        setValueFormat(val.toString());
    }

    /**
     * Parse the options string for directives that are understood and have
     * an effect on the padding and position of the formatter.
     * @see #init(String, String, String)
     */
    protected void parseOptions(String options) {
        if (options == null || options.length() == 0) return;
        FastStringTokenizer ost = new FastStringTokenizer(options, ";");
        while (ost.hasMoreTokens()) {
            String op = ost.nextToken();
            int len = op.length();
            if (op.startsWith("bold:") && len > 5) {
                try {
                    // Only "1" turns bold on; any other character turns it off. len > 5 ensures
                    // charAt(5) exists.
                    bold = op.charAt(5) == '1'; 
                } catch (Exception x) {
                    bold = false;
                }
            } else if (op.startsWith("justify:") && len > 8) {
                if (op.startsWith("left", 8)) {
                    justification = -1;
                } else if (op.startsWith("center", 8)) {
                    justification = 0;
                } else if (op.startsWith("right", 8)) {
                    justification = 1;
                }                
            } else if (op.startsWith("nodatamessage:") && len > 14) {
                // The message cannot contain ';', because options are split on it.
                noDataMessage = op.substring(14);
            } else if (op.startsWith("percentwidth:") && len > 13) {
	        try {
		    // The value is a percentage. "50" gives 0.5, and "-50" gives 0.5 with fillWidth. 0,
		    // over 100 or a non-number gives 1.0.
		    percentWidth = (new Double(op.substring(13))).doubleValue();
		    if (percentWidth < 0.0) {
		        fillWidth = true;
		        percentWidth = Math.abs(percentWidth);
		    }
		    percentWidth = (percentWidth <= 0.0 || percentWidth > 100.0 ? 
				    1.0 : (percentWidth / 100.0));
		} catch (Exception x) {
		    percentWidth = 1.0;
		}
            } else if (op.startsWith("fontbase:") && len > 9) {
                fontBase = op.substring(9);
            } else if (op.startsWith("textcolor:") && len > 10) {
                try {
                    // The colour is a hex RGB value, e.g. "textcolor:FF0000" for red. A bad value
                    // leaves the colour unchanged.
                    textColor = new Color(Integer.parseInt(op.substring(10), 16));
                } catch (Exception x) {
                    // just keep the same as when not specified
                }
	    } else if (op.startsWith("maxlength:") && len > 10) {
	        try {
		    // A non-number leaves the previous limit, 250 by default.
		    maxLength = Integer.parseInt(op.substring(10));
		} catch (Exception x) {
		}
            } else if (op.startsWith("strtrunc:") && len > 9) {
                try {
                    truncateStrings = op.charAt(9) == '1'; 
                } catch (Exception x) {
                }
	    }
        }
    }

    /**
     * Configure this formatter with the theme to use when looking up colors.
     * This may decide based on <i>options</i> the name of a font in container.getParam(String)
     * that is to be grabbed for the text block.
     * 
     * @param themeId the theme prefix used for color lookups.
     * @param options a string to be parsed for a directive to control font,
     *                bold, justification, etc.
     * @param dataKey the name of the column to get the value from to substitute
     *                into the value format.
     */
    public void init(String themeId, String options, String dataKey) {
        this.themeName = themeId;
        parseOptions(options);
        this.dataKey = dataKey;
    }

    /**
     * Return the size the formatter needs to be painted within the current 
     * render pane.
     */
     public Dimension preferredSize(Graphics g, HCDataInterface container, int maxWidth,
				    NodeInterface n) {
        bindNode(n, container);
	return preferredSize(g, container, maxWidth);
    }

    /*
     * Return the size the formatter needs to be painted within the current 
     * render pane.
     */
    public Dimension preferredSize(Graphics g, HCDataInterface container, int maxWidth) {
	if (textItems == null)
	    return null;

	// Breaks and cuts below are made on lines, not on textItems.
	lines = textItems.copy();
	
        Font oldFont = g.getFont();
        Color oldColor = g.getColor();
        Font boldX = null, plainX = null;
        // The "<base>.normal" and "<base>.bold" fonts are used. If normal is missing, both fall
        // back to the text.font fonts.
        if (fontBase != null) {
            plainX = (Font)container.getParam(fontBase + ".normal");
            boldX = (Font)container.getParam(fontBase + ".bold");
            if (plainX == null) {
                System.err.println("ERROR: unknown font: '" + fontBase + "'");
            }    
        }
        if (fontBase == null || plainX == null) {
            plainX = (Font)container.getParam("text.font.normal");
            boldX = (Font)container.getParam("text.font.bold");
        }
        if (textColor == null) {
            Color textColor = (Color)container.getParam(themeName + 
                                                        "mo.description.text.color.normal"); 
        }

	// The font is set before measuring so metrics match paint(). The old font and colour are
	// restored at the end.
	if (bold) {
	    g.setFont(boldX);
	} else {
	    g.setFont(plainX);
	}

        height = 0;
        lineHeight = g.getFontMetrics().getHeight();
        int ascent = g.getFontMetrics().getAscent();
        int wordWidth = 0;
        boolean precededByText = false;
        width = 0;
        int totalStringLength = 0;
        FontMetrics fm = g.getFontMetrics();
        int spaceWidth = fm.stringWidth(" ");
        // wordWidth is the width of the current line so far. Each i-- revisits index i, which
        // after an insert holds the break token that closes the line.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.elementAt(i) instanceof String) {
                String word = (String)lines.elementAt(i);
                int stringWidth = fm.stringWidth(word);
                
                int preSpaceWidth = 0;
                if (precededByText) preSpaceWidth = spaceWidth;
            
                // Breaks only when the line plus a space already exceeds maxWidth. The word's own
                // width is checked further down.
                if (preSpaceWidth + wordWidth > maxWidth) {
                    // make the line break here and rest of the loop to
                    // handle the current word again on a new line
                    // (token type 3 is a line break)
                    lines.insertElementAt(new MarkupToken(3), i);
                    precededByText = false;
                    i--;
                } else {
                    stringWidth = fm.stringWidth(word);
                    int stringLen = word.length() + 1;
		    // strip strings that are wider than the pane
                    if (stringWidth > maxWidth) {
			// The loop stops after the character that reaches maxWidth, so k-1 characters fit.
			// Example: 10 px characters with maxWidth 75 give k = 8, keeping 7 when wrapping.
			// Truncating keeps 4 plus "...".
			int k = 0;  int sw = 0;
			for ( ; k < stringLen - 1 && sw < maxWidth; k++) {
			    sw += 
                                fm.stringWidth(word.substring(k, k + 1));
			}
                        if (truncateStrings) {
                            if (k < 4) k = 4;
                            word = word.substring(0, k - 4) + "...";
                            lines.setElementAt(word, i);
                            stringLen = k - 1 + 1;
                        } else {
                            // The rest of the word becomes the next element and is laid out as a
                            // word of its own.
                            lines.insertElementAt(word.substring(k - 1),
                                                  i + 1);
                            word = word.substring(0, k - 1);
                            lines.setElementAt(word, i);
                            stringLen = k - 1 + 1;
                        }

			// Keeps what remains of the budget, drops everything after, and appends "...". The
			// total resets so the ellipsis itself is accepted.
			if (stringLen + totalStringLength > maxLength) {
                            // must check for this string larger than maxLength
                            // and contain with an ellipsis at the boundary
                            stringLen = Math.max(0, maxLength - totalStringLength - 1);
                            word = word.substring(0, stringLen);
                            lines.setElementAt(word, i);
                            lines.removeElementsAfter(i);
                            lines.addElement("...");
                            totalStringLength = 0;
                        }
			stringWidth = fm.stringWidth(word);
			if (stringWidth > maxWidth) {
			    stringWidth = maxWidth;
			}
                    }
		
                    // This word would exceed the budget, so it and all later items are replaced by
                    // "...", which the next pass lays out.
                    if (stringLen + totalStringLength > maxLength) {
                        lines.removeElementsAfter(i - 1);
                        // no line break on this one; the ellipsis is
                        // handled on the next pass
                        lines.addElement("...");
                        i--;
			totalStringLength = 0;
		    } else {
                        preSpaceWidth = (precededByText ? spaceWidth : 0);
                        stringWidth += preSpaceWidth;
			// If the word plus its space does not fit, a break is inserted before it and the line
			// width is recorded.
			if (stringWidth + wordWidth > maxWidth) {
			    // wrap before this word and handle it again
			    lines.insertElementAt(new MarkupToken(3), i);
			    precededByText = false;
			    width = Math.max(wordWidth, width);
			    i--;
			} else {
			    totalStringLength += stringLen;
			    wordWidth += stringWidth;
			    precededByText = true;
                        }
                    }    
                } 
            } else {  // else is a MarkupToken not a String
                // Any non-string token is treated as a line break, matching paint().
                width = Math.max(wordWidth, width);
                wordWidth = 0;
                height += lineHeight;
            }
        }
        // The last line has no closing token, so it is counted here. fillWidth stretches the width
        // only in this case.
        if (wordWidth > 0) {
            height += lineHeight;
            width = Math.max(wordWidth, width);
	    if (fillWidth && width < maxWidth) {
		width = maxWidth;
	    }
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
	
        // The reported width is always maxWidth. The measured width stays in width for getWidth().
        return new Dimension(maxWidth, height);
    }
    
    /**
     * Render the text block into the Graphic context at xOff, yOff.
     * <b>Requires that the formatter already knows how many line the
     * text block must occupy via a prior call to preferredSize().</b>
     */
    public void paint(Graphics g, HCDataInterface container, int xOff, int yOff) {
        // Nothing is drawn until preferredSize() has built lines. Fonts are chosen the same way so
        // spacing matches the measurement.
        if (lines == null) return;
        Font oldFont = g.getFont();
        Color oldColor = g.getColor();
        Font boldX = null, plainX = null;
        if (fontBase != null) {
            plainX = (Font)container.getParam(fontBase + ".normal");
            boldX = (Font)container.getParam(fontBase + ".bold");
        }
        if (fontBase == null || plainX == null) {
            plainX = (Font)container.getParam("text.font.normal");
            boldX = (Font)container.getParam("text.font.bold");
        }

        // The textcolor option takes precedence over the theme colour parameter.
        Color textColor1 = (textColor != null ? textColor :
                            (Color)container.getParam(themeName + 
                                                      "mo.description.text.color.normal") ); 

	if (bold) {
	    g.setFont(boldX);
	} else {
	    g.setFont(plainX);
        }

        // drawString positions by baseline, so the first line starts one ascent below yOff.
        int xx = xOff, yy = yOff + g.getFontMetrics().getAscent();;
        boolean precededByText = false;

        g.setColor(textColor1);
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < lines.size(); i++) {
            Object obj = lines.elementAt(i);
            if (obj instanceof String) {
                String word = (String)obj;
                // One space width between words, as in preferredSize().
                if (precededByText) xx += fm.stringWidth(" ");
                g.drawString(word, xx, yy);
                xx += fm.stringWidth(word);
                precededByText = true;
            } else {
                precededByText = false;
                xx = xOff;
                yy += lineHeight;
            }
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    public int getHeight2() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getAlignment() {
        return justification;
    }
    
    /** 
     * Returns <code>percentWidth</code>, the requested fraction of the
     * available width.
     */
    public double getScale() {
        return percentWidth;
    }
    
    /**
     * Width depends on the available width, so no fixed width is reported.
     */
    public int getFixedWidth(HCDataInterface container) {
        return 0;
    }
}
