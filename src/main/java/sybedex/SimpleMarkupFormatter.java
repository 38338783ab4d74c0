/*
 * Lays out and draws a short piece of markup text, held as a list of words and style tokens,
 * within a given pixel width. bindNode or setValueFormat fills parsedText. preferredSize copies
 * parsedText into layoutItems and measures each word with the current font's metrics, inserting
 * line-break tokens where words do not fit, splitting or truncating words wider than a line and
 * capping the total character count; it records width, height and lineHeight as it goes. paint
 * then walks layoutItems with the same font-switching rules and draws every word, so it draws
 * nothing until preferredSize has run at least once.
 */
package sybedex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import unnamed.FastStringTokenizer;
import unnamed.FastVector;
import unnamed.HCDataInterface;
import unnamed.NodeInterface;

/**
 * Extremely simple markup text formatter/renderer.
 * Renders to the LayoutElement Graphics context.
 *
 */
public class SimpleMarkupFormatter implements LayoutElement {

  /**
   * Prepended to the parameter key that supplies the default text color.
   */
  protected String keyPrefix = "";

  protected final static String NO_DATA_TEXT = "<b>No Data Available</b>";

  /**
   * Set by setValueFormat. A null value makes preferredSize return null and lets bindNode replace
   * the text.
   */
  protected FastVector parsedText; // of MarkupToken or String objects
  /**
   * Built by preferredSize and read by paint. It holds the inserted line breaks and cuts, so paint
   * needs no width checks of its own.
   */
  protected FastVector layoutItems;
  protected int lineHeight;
  protected int tabWidth = 10;
  protected int extraSpacing;
  protected int height;
  protected int width;
  protected int alignment = -1; // left

  /**
   * Counted per word as its length plus one for the separator, so "ab cd" uses 6 of the budget.
   */
  protected int maxLength = 250; // maximum length in characters
  protected boolean truncate = false; // truncate vs. word-wrap

  protected String dataKey;
  protected String noDataMessage;
  /**
   * Kept as a fraction of the available width, for example 0.5 for "percentwidth:50".
   */
  protected double percentWidth = 1.0;
  protected boolean fillWidth = false;

  protected String fontBase;
  protected Color textColor;

  /**
	 * Constructor.
	 */
  public SimpleMarkupFormatter() {
    width = 0;
    noDataMessage = NO_DATA_TEXT;
  }

  /**
	 * Constructor.
	 */
  public SimpleMarkupFormatter(String optionStr, String dataKey) {
    width = 0;
    noDataMessage = NO_DATA_TEXT;

    // init stores keyPrefix and dataKey and parses the options; no text is set until bindNode or
    // setValueFormat runs.
    init("", optionStr, dataKey);
  }

  /**
	 * Set subtype - dummy implementation for this type of 
	 * LayoutElement
	 */
  public void setSubtype(String subtype) {}

  /**
	 * Use MarkupParser to do the actual parsing.
	 */
  public void setValueFormat(String valueFormat) {
    parsedText = MarkupParser.parse(valueFormat);
  }

  /**
	 * Fetch data for a Node
	 */
  public void bindNode(NodeInterface node, HCDataInterface params) {

    // With no data key, text that was already given directly through setValueFormat is kept rather
    // than replaced.
    if((dataKey == null || dataKey.length() == 0) && parsedText != null) return;

    if (dataKey == null || node == null) {
      setValueFormat(noDataMessage);
      return;
    }

    Object data = node.getData(dataKey); // allow numbers, etc.
    // Any non-null value is shown through its toString, so numbers display as their text form.
    if (data != null && (data instanceof String || data.toString() != null)) {
      setValueFormat(data.toString());
    } else {
      setValueFormat(noDataMessage);
    }
  }

  /**
	 * Parse the options string.
	 */
  protected void parseOptions(String optionStr) {

    if(optionStr != null && optionStr.length() != 0) {
      FastStringTokenizer st = new FastStringTokenizer(optionStr, ";");
      while (st.hasMoreTokens()) {
        String tok = st.nextToken();
        int len = tok.length();
        if (tok.startsWith("justify:") && len > 8) {
          // The keyword is matched right after the 8-character prefix; an unrecognised word leaves
          // alignment unchanged.
          if (tok.startsWith("left",  8)) alignment = -1;
          else if (tok.startsWith("center",  8)) alignment = 0;
          else if (tok.startsWith("right", 8)) alignment = 1;
        } else if (tok.startsWith("tabwidth:") && len > 9) { // tab width
          try {
            tabWidth = Integer.parseInt(tok.substring(9));
            // Values outside 1..30 and unparsable values both fall back to 10 pixels, so
            // "tabwidth:40" gives 10.
            tabWidth = (tabWidth > 0 && tabWidth <= 30) ?
                tabWidth : 10;
          } catch(Exception e) {
            tabWidth = 10;
          }
        } else if (tok.startsWith("nodatamessage:") && len > 14) {
          noDataMessage = tok.substring(14);
        } else if (tok.startsWith("percentwidth:") && len > 13) {
          try {
            percentWidth = Double.valueOf(tok.substring(13)).doubleValue();

            // A negative value also turns on fillWidth. For example, "percentwidth:-50" sets
            // fillWidth and becomes 0.5.
            if (percentWidth < 0.0) {
              fillWidth = true;
              percentWidth = Math.abs(percentWidth);
            }

            // Only 0 < value <= 100 is scaled to a fraction; "percentwidth:150" or
            // "percentwidth:0" gives 1.0.
            percentWidth = (percentWidth <= 0.0 ||
                percentWidth > 100.0) ?
                1.0 : percentWidth / 100.0;
          } catch(Exception e) {
            percentWidth = 1.0;
          }
        } else if (tok.startsWith("fontbase:") && len > 9) {
          fontBase = tok.substring(9);
        } else if (tok.startsWith("textcolor:") && len > 10) {
          try {
            // Parsed as hexadecimal RGB, so "textcolor:FF0000" gives red. A bad value keeps the
            // previous color.
            textColor = new Color(Integer.parseInt(tok.substring(10), 16));
          } catch(Exception e) {}
        } else if (tok.startsWith("maxlength:") && len > 10) {
          try {
            maxLength = Integer.parseInt(tok.substring(10));
          } catch(Exception e) {}
        } else if (tok.startsWith("strtrunc:") && len > 9) {
          try {
            // Only the character '1' enables truncation; any other character selects word wrap.
            truncate = (tok.charAt(9) == '1') ? true : false;
          } catch(Exception e) {}
        }
      }
    }
  }

  /**
	 * Set the key to the data we will display.
	 */
  public void init(String keyPrefix, String optionStr, String dataKey) {

    this.keyPrefix = keyPrefix;
    parseOptions(optionStr);

    this.dataKey = dataKey;
  }

  /**
	 * Get the preferred size which can use the most 'width' pixels <b>and</b> fill
	 * in the Node data, if available, before delegating.
	 */
  public Dimension preferredSize(Graphics g, HCDataInterface params, int width, NodeInterface node) {
    bindNode(node, params);
    return preferredSize(g, params, width);
  }

  /**
	 * Get the preferred size. Value must be set before calling.
	 */
  public Dimension preferredSize(Graphics g, HCDataInterface params, int width) {

    if(parsedText == null) return null;

    // Rebuilt on every call, so breaks inserted for an earlier width are not reused.
    layoutItems = parsedText.copy();

    Font oldFont = g.getFont();
    Color oldColor = g.getColor();

    Font normal = null;
    Font bold = null;
    Font italic = null;
    Font boldItalic = null;
    if(fontBase != null) {
      normal = (Font)params.getParam(fontBase + ".normal");
      bold = (Font)params.getParam(fontBase + ".bold");
      italic = (Font)params.getParam(fontBase + ".italic");
      boldItalic = (Font)params.getParam(fontBase + ".bolditalic");

      if(normal == null) System.err.println("ERROR: unknown font: '" + fontBase + "'");
    }

    if(fontBase == null || normal == null) {
      normal = (Font)params.getParam("text.font.normal");
      bold = (Font)params.getParam("text.font.bold");
      italic = (Font)params.getParam("text.font.italic");
      boldItalic = (Font)params.getParam("text.font.bolditalic");
    }

    Color color = textColor != null ? textColor :
      (Color)params.getParam(keyPrefix + "mo.description.text.color.normal");

    // lineHeight comes from the bold font and is used for every line, whatever style that line
    // uses.
    g.setFont(bold);
    height = 0;
    lineHeight = g.getFontMetrics().getHeight();
    g.getFontMetrics().getAscent();

    int lineWidth = 0;
    boolean spaceAdded = false;

    TagStack tagStack = new TagStack(3); // one slot per font style

    this.width = 0;

    int i=0;
    g.setFont(normal);
    int totalChars = 0;
    boolean fontChanged = true;
    FontMetrics fm = null;
    int spaceWidth = 0;

    for(i=0; i<layoutItems.size(); i++) {
      // Metrics are fetched again only after a font change, and spaceWidth follows the current
      // font.
      if(fontChanged) {
        fm = g.getFontMetrics();
        spaceWidth = fm.stringWidth(" ");
        fontChanged = false;
      }

      Object obj = layoutItems.elementAt(i);

      if(obj instanceof String) { // actual text
        String str = (String)obj;

        int space = 0; // see if we need a space between words
        if(spaceAdded) space = spaceWidth;

        // Inserting a break at i and stepping i back makes the next pass handle the break first
        // (it resets lineWidth and adds a line to height), then the same word at its new index
        // i+1.
        if(space + lineWidth > width) { // break line before a word
          layoutItems.insertElementAt(new MarkupToken(3), i); // line break
          spaceAdded = false;
          i--;
          continue; // process word again
        }

        int trueLineWidth = fm.stringWidth(str);
        int dispLen = str.length() + 1;

        // A word wider than the whole line is measured one character at a time until the running
        // width reaches the limit. For example, with width 50 and 8-pixel characters the loop
        // stops at j=7 (56 px).
        if(trueLineWidth > width) { // handle word too long
          int j = 0;
          int tempW = 0;

          while(j < dispLen - 1 && tempW < width) {
            tempW += fm.stringWidth(str.substring(j, j+1));
            j++;
          }

          // With j=7, truncation keeps the first 3 characters and appends "...". Values of j below
          // 4 are raised to 4, so the substring end is never negative.
          if(truncate) {
            if(j < 4) j = 4;
            str = str.substring(0, j - 4) + "...";
            layoutItems.setElementAt(str, i);
            dispLen = (j - 1) + 1;
          } else { // word wrap
            // In wrap mode the first j-1 characters stay, 6 of them in the example (48 px), and
            // the rest is inserted as the next item, to be laid out on later lines.
            layoutItems.insertElementAt(str.substring(j - 1), i+1);
            str = str.substring(0, j-1);
            layoutItems.setElementAt(str, i);
            dispLen = (j - 1) + 1;
          }

          // The cut piece is shortened to use up the remaining character budget, and "..." is
          // appended after it.
          if(dispLen + totalChars > maxLength) {
            dispLen = maxLength - totalChars - 1;
            str = str.substring(0, dispLen);
            layoutItems.setElementAt(str, i);
            layoutItems.removeElementsAfter(i);
            layoutItems.addElement("...");
            totalChars = 0; // force break out next go round
          }

          // Width is clamped to the line width, so an over-long truncated word still fits.
          trueLineWidth = fm.stringWidth(str);
          if(trueLineWidth > width) trueLineWidth = width;
        }

        // When the word would exceed maxLength, the item before it is kept and "..." is appended.
        // Stepping i back lets that "..." be laid out next, and resetting totalChars lets it pass
        // this check.
        if(dispLen + totalChars > maxLength) {
          layoutItems.removeElementsAfter(i-1);
          layoutItems.addElement("...");
          i--;
          totalChars = 0;
        } else {
          int itemWidth = space + trueLineWidth;

          // A word that does not fit after the space is moved to a new line. The finished line's
          // width is recorded before the break token is handled.
          if(itemWidth + lineWidth > width) { // try again, new line
            layoutItems.insertElementAt(new MarkupToken(3), i); // line break
            spaceAdded = false;
            this.width = Math.max(lineWidth, this.width);
            i--;
          } else
          {
            totalChars += dispLen;
            lineWidth += itemWidth;

            // The next word on this line will be preceded by one space.
            spaceAdded = true;
          }
        }
      } else {
        MarkupToken token = (MarkupToken)obj;

        switch(token.getType()) {
          case 0: // bold start
            tagStack.push(0);
            g.setFont(bold);
            fontChanged = true;
            break;
          case 1: // italic start
            tagStack.push(1);
            g.setFont(italic);
            fontChanged = true;
            break;
          case 2: // bold italic start
            tagStack.push(2);
            g.setFont(boldItalic);
            fontChanged = true;
            break;
          case 3: // line break
            spaceAdded = false;

            this.width = Math.max(lineWidth, this.width);
            lineWidth = 0;

            height += lineHeight;
            break;
          case 4: // paragraph
            spaceAdded = false;

            this.width = Math.max(lineWidth, this.width);
            lineWidth = 0;

            // A paragraph advances two line heights.
            height += lineHeight << 1;
            break;
          case 5: // color
            g.setColor(token.getColor());
            break;
          case 6: // tab
            // For example, lineWidth 23, tabWidth 10 and a token font size of 2 give 23%10 + 10*1
            // = 13 pixels.
            int tabLen = lineWidth % tabWidth +
                tabWidth * (token.getFontSize() - 1);
            // A tab that would overflow the line becomes a line break instead and is processed
            // again.
            if(tabLen + lineWidth > width) {
              spaceAdded = false;
              layoutItems.insertElementAt(new MarkupToken(3), i); // line break
              i--;
            } else  {
              lineWidth += tabLen;
              spaceAdded = false;
            }
            break;
          case 7: // end of a font style
            tagStack.pop();

            // After a style ends, the font of the enclosing style on the stack is restored, or the
            // normal font if none remains.
            if(tagStack.isEmpty())
              g.setFont(normal);
            else if(tagStack.peek() == 0)
              g.setFont(bold);
            else if(tagStack.peek() == 1)
              g.setFont(italic);

            fontChanged = true;
            break;
          default:
            break;
        }
      }
    }

    // A trailing line with content adds one more line height. With fillWidth, the measured width
    // is stretched to the full available width.
    if(lineWidth > 0) {
      height += lineHeight;
      this.width = Math.max(lineWidth, this.width);

      if(fillWidth && this.width < width) this.width = width;
    }

    // The caller's font and color are restored, since both were changed while measuring.
    g.setFont(oldFont);
    g.setColor(oldColor);

    return new Dimension(width, height);
  }

  /**
	 * Paint the Layout Element.
	 */
  public void paint(Graphics g, HCDataInterface params, int x, int y) {

    // Without a prior preferredSize call there is nothing laid out to draw.
    if(layoutItems == null) return;

    Font oldFont = g.getFont();
    Color oldColor = g.getColor();

    Font normal = null;
    Font bold = null;
    Font italic = null;
    Font boldItalic = null;
    if(fontBase != null) {
      normal = (Font)params.getParam(fontBase + ".normal");
      bold = (Font)params.getParam(fontBase + ".bold");
      italic = (Font)params.getParam(fontBase + ".italic");
      boldItalic = (Font)params.getParam(fontBase + ".bolditalic");
    }

    if(fontBase == null || normal == null) {
      normal = (Font)params.getParam("text.font.normal");
      bold = (Font)params.getParam("text.font.bold");
      italic = (Font)params.getParam("text.font.italic");
      boldItalic = (Font)params.getParam("text.font.bolditalic");
    }

    Color color = textColor != null ? textColor :
      (Color)params.getParam(keyPrefix + "mo.description.text.color.normal");

    g.setFont(bold);
    int xPos = x;
    // The first baseline uses the bold ascent, matching the bold font used for lineHeight in
    // preferredSize.
    int yPos = y + g.getFontMetrics().getAscent(); // next line
    int nextX = xPos;
    boolean spaceAdded = false;

    TagStack tagStack = new TagStack(3); // one slot per font style

    int i=0;
    g.setFont(normal);
    // The text color is the option color if one was given, otherwise the parameter keyed by
    // keyPrefix.
    g.setColor(color);
    FontMetrics fm = g.getFontMetrics();

    for(i=0; i<layoutItems.size(); i++) {
      Object obj = layoutItems.elementAt(i);

      if(obj instanceof String) {
        String str = (String)obj;

        // Words follow each other on a line separated by the current font's space width; line
        // starts get no leading space.
        if(spaceAdded) nextX += fm.stringWidth(" "); // space between words

        g.drawString(str, nextX, yPos);

        nextX += fm.stringWidth(str);

        spaceAdded = true;
      } else {
        MarkupToken token = (MarkupToken)obj;

        switch(token.getType()) {
          case 0: // bold start
            tagStack.push(0);
            g.setFont(bold);
            fm = g.getFontMetrics();
            break;
          case 1: // italic start
            tagStack.push(1);
            g.setFont(italic);
            fm = g.getFontMetrics();
            break;
          case 2: // bold italic start
            tagStack.push(2);
            g.setFont(boldItalic);
            fm = g.getFontMetrics();
            break;
          case 3: // line break
            spaceAdded = false;

            nextX = xPos;
            // Uses the lineHeight stored by the last preferredSize call.
            yPos += lineHeight;
            break;
          case 4: // paragraph
            spaceAdded = false;

            nextX = xPos;
            yPos += lineHeight << 1;
            break;
          case 5: // color
            g.setColor(token.getColor());
            break;
          case 6: // tab
            // Same tab rule as in preferredSize, measured from the element's left edge.
            nextX += (nextX - xPos) % tabWidth +
                tabWidth * (token.getFontSize() - 1);
            spaceAdded = false;
            break;
          case 7: // end of a font style
            tagStack.pop();

            if(tagStack.isEmpty())
              g.setFont(normal);
            else if(tagStack.peek() == 0)
              g.setFont(bold);
            else if(tagStack.peek() == 1)
              g.setFont(italic);

            fm = g.getFontMetrics();
            break;
          default:
            break;
        }
      }
    }

    // Restores the caller's graphics state.
    g.setFont(oldFont);
    g.setColor(oldColor);
  }

  /**
	 * Allow spacing between text lines to be tuned.
	 */
  public int getHeight2() {
    return height;
  }

  /**
	 * The actual width.
	 */
  public int getWidth() {
    return width;
  }

  /**
	 * The justification: -1 left, 0 center, 1 right.
	 */
  public int getAlignment() {
    return alignment;
  }

  /**
	 * The fraction of the available width to use.
	 */
  public double getScale() {
    return percentWidth;
  }

  /**
	 * Return LayoutElement object's rendering width, if not
	 * resizeable. Otherwise, -1.
	 */
  public int getFixedWidth(HCDataInterface params) {
    // Returning -1 marks the element as resizeable, so its width is given by getScale instead.
    return -1; // not fixed
  }
}
