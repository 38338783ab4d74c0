/*
 * Draws a vertical popup menu of text rows and turns mouse positions into a highlighted or chosen
 * row. setItems gives each label a style code from its leading tags, computeSize builds the shown
 * text and returns the menu height, and paint draws the menu while recording its inner bounds and
 * row height. Hit testing relies on those recorded values, and updateHighlight returns false until
 * paint runs after the last setItems or reset. computeSize must precede paint, which draws
 * displayLabels that only computeSize fills.
 */
package welvetro;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import unnamed.FastHashtable;
import unnamed.FastVector;
import unnamed.HCDataInterface;
import unnamed.NodeInterface;
import unnamed.Statics;

public class BasicWelveTro implements WelveTro {
  protected String[] labels;
  // item styles: 0 disabled, 1 plain, 2 bold, 3 separator, 4 italic, 5 bold italic
  protected byte[] styles;
  protected int selectedIndex;
  protected boolean active;
  /**
   * Inner hit area, inclusive on every side, and row height; all are -1 after reset until paint
   * sets them.
   */
  protected int bottom, left, top, right, itemHeight;
  protected FastVector[] groups;
  /**
   * Labels after data substitution and tag removal, index-aligned with labels and styles.
   */
  protected String[] displayLabels;

//====================================================================================================//
	
  public void setItems(String[] labels) {
    reset();
    this.labels = labels;
    styles = new byte[this.labels.length];
    displayLabels = new String[this.labels.length];
    for (int i=0;i<styles.length;i++) styles[i] = 1;
    for (int i=0;i<this.labels.length;i++) {
      // Bold-italic pairs are tested before bold because "<b><i>" also starts with "<b>";
      // mixed-case pairs such as "<b><I>" count as bold only. A separator must equal "SEPARATOR"
      // exactly.
      if (this.labels[i].startsWith("<b><i>") || this.labels[i].startsWith("<i><b>") ||
          this.labels[i].startsWith("<B><I>") || this.labels[i].startsWith("<I><B>")) styles[i] = 5;
			else if (this.labels[i].startsWith("<b>") || this.labels[i].startsWith("<B>")) styles[i] = 2;
			else if (this.labels[i].equals("SEPARATOR")) styles[i] = 3;
			else if (this.labels[i].startsWith("<i>") || this.labels[i].startsWith("<I>")) styles[i] = 4;			
    }
  }

  /**
   * displayLabels is left in place; the next setItems replaces it.
   */
  public void reset() {
    labels = null;
    styles = null;
    active = false;
    selectedIndex = -1;
    bottom = left = top = right = itemHeight = -1;
  }

//====================================================================================================//

  // returns true if a screen update is needed
  public boolean updateHighlight(int x, int y) {    
    if (!active) return false;
		if (contains(x,y)) return selectIndex(indexAt(y));
    else return selectIndex(-1);
  }

  public boolean contains(int x, int y) {
    if (x >= left && x <= right && y >= top && y <= bottom) return true;
    else return false;
  }

  public int itemAt(int x, int y) {
    if (!contains(x,y)) return -1;
		int i = indexAt(y);
		// Disabled (0) and separator (3) rows take space but are reported as no item.
		if (styles[i] != 0 && styles[i] != 3) return i;
    else return -1;
  }

  protected int indexAt(int y) {
    // With top 12 and itemHeight 15, y 40 gives (40-12)/15 = row 1. paint sets bottom to top +
    // labels.length*itemHeight - 1, so any y passing contains yields a row below labels.length.
    return (y-top)/itemHeight;
  }

  protected boolean selectIndex(int index) {
    boolean update = false;
    // The old highlight is dropped whenever the target differs, and the new one is set only if
    // selectable. Moving from row 2 onto a separator clears it and returns true; staying on one
    // row returns false, so no repaint.
    if (selectedIndex >= 0 && (index == -1 || index != selectedIndex)) {
      selectedIndex = -1;
      update = true;
    }
    if (index >= 0 && index != selectedIndex && styles[index] != 0 && styles[index] != 3) {
      selectedIndex = index;
      update = true;
    }
    return update;
  }

//====================================================================================================//

  public Dimension computeSize(Graphics gc, FastHashtable graphicsConstants, int width, NodeInterface ni, HCDataInterface hcdi) {
    if (labels == null) return null;
    for (int i=0;i<labels.length;i++) {
			displayLabels[i] = Statics.fillData(labels[i],hcdi,ni);
			// Substitution runs before tag stripping, so tags are checked on the filled-in text;
			// "\ob;" and "\cb;" then become literal braces.
			displayLabels[i] = Statics.findReplace(Statics.findReplace(displayLabels[i],"\\ob;","{"),"\\cb;","}");			
			if (displayLabels[i].startsWith("<b>") || displayLabels[i].startsWith("<B>")) {
				displayLabels[i] = displayLabels[i].substring(3);
				if (displayLabels[i].startsWith("<i>") || displayLabels[i].startsWith("<I>")) displayLabels[i] = displayLabels[i].substring(3);
			}
			else if (displayLabels[i].startsWith("<i>") || displayLabels[i].startsWith("<I>")) {
				displayLabels[i] = displayLabels[i].substring(3);      
			}
			// This repeat removes a "<b>" that followed "<i>", so both tag orders end bare.
			if (displayLabels[i].startsWith("<b>") || displayLabels[i].startsWith("<B>")) displayLabels[i] = displayLabels[i].substring(3);
    }		
    Font oldFont = gc.getFont();
    gc.setFont((Font)graphicsConstants.get("text.font.bold"));
    // Rows are measured in the bold font, as in paint, and the +4 matches paint's drawn height.
    int h = gc.getFontMetrics().getHeight();
    gc.setFont(oldFont);
    return new Dimension(width, (labels.length * h) + 4);
  }

  public void paint(Graphics gc, FastHashtable graphicsConstants, int x, int y, int width) {
    if (labels == null) return;
    active = true;

    Font oldFont = gc.getFont();
    Color oldColor = gc.getColor();

    Font normalFont = (Font)graphicsConstants.get("text.font.normal");
    Font boldFont = (Font)graphicsConstants.get("text.font.bold");
    Font italicFont = (Font)graphicsConstants.get("text.font.italic");
		Font boldItalicFont = (Font)graphicsConstants.get("text.font.bolditalic");
    Color textColor = (Color)graphicsConstants.get("menu.text.color.normal");
    Color highlightTextColor = (Color)graphicsConstants.get("menu.text.color.highlight");
    Color rollOverColor = (Color)graphicsConstants.get("menu.color.highlight");
    Color menuBackgroundColor = (Color)graphicsConstants.get("menu.color.background");
    Color menuBoundaryColor = (Color)graphicsConstants.get("menu.color.boundary");
		Color powderBlue = (Color)graphicsConstants.get("menu.text.color.disable1");
		Color paleBlue = (Color)graphicsConstants.get("menu.text.color.disable2");
    Image topLeftImage = (Image)graphicsConstants.get("menu.image.left");
    Image bottomRightImage = (Image)graphicsConstants.get("menu.image.right");

    gc.setFont(boldFont);
    // Storing itemHeight here makes hit testing follow the font used at the last paint.
    int h = itemHeight = gc.getFontMetrics().getHeight();
    int a = gc.getFontMetrics().getAscent();
    int height = (labels.length * h) + 4;
    // Each edge image's width reserves its side; without one, one pixel is reserved and a plain
    // line drawn there.
    int leftSpace = (topLeftImage != null) ? topLeftImage.getWidth(null) : 1;
    int rightSpace = (bottomRightImage != null) ? bottomRightImage.getWidth(null) : 1;

    left = x + leftSpace + 1;
    top = y + 2;
    right = x + width - rightSpace - 2;
    bottom = y + height - 3;
    
    gc.setColor(menuBackgroundColor);
    gc.fillRect(x + leftSpace, y + 1, width - leftSpace - rightSpace, height - 2);
    gc.setColor(menuBoundaryColor);
    gc.drawLine(x + leftSpace, y, x + width - rightSpace - 1, y);
    gc.drawLine(x + leftSpace, y + height - 1, x + width - rightSpace - 1, y + height - 1);
    
    if (topLeftImage != null) gc.drawImage(topLeftImage, x, y, topLeftImage.getWidth(null), height, null);
    else gc.drawLine(x, y, x, y + height - 1);

    if (bottomRightImage != null) gc.drawImage(bottomRightImage, x + width - rightSpace, y,
      bottomRightImage.getWidth(null), height, null);
    else gc.drawLine(x + width - 1, y, x + width - 1, y + height - 1);

		int yy = top + a;
		boolean useColor;
		boolean separator;
		
		for (int i=0;i<labels.length;i++) {
			useColor = true;
			separator = false;
			
			switch (styles[i]) {
				// Fonts are compared by reference and set only when they differ. Style 0, or any
				// code outside 1 to 5, falls to the default and is drawn disabled.
				case 1 : if (gc.getFont() != normalFont) gc.setFont(normalFont); break;
				case 2 : if (gc.getFont() != boldFont) gc.setFont(boldFont); break;
				case 3 : separator = true; break;
				case 4 : if (gc.getFont() != italicFont) gc.setFont(italicFont); break;
				case 5 : if (gc.getFont() != boldItalicFont) gc.setFont(boldItalicFont); break;
				default : if (gc.getFont() != normalFont) gc.setFont(normalFont); useColor = false; break;
			}     
			
			// Disabled text is drawn twice in two colours, the first offset one pixel down and
			// right.
			if (!useColor) {
				gc.setColor(powderBlue);
				gc.drawString(displayLabels[i], left + 1, yy + 1);
				gc.setColor(paleBlue);
				gc.drawString(displayLabels[i], left, yy);
			}
			else if (separator) {
				// The separator runs through the middle of its row, two-tone like disabled text.
				int lineY = (yy - a) + (itemHeight/2);
				gc.setColor(powderBlue);
				gc.drawLine(left + 1, lineY + 1, right, lineY + 1);
				gc.setColor(paleBlue);
				gc.drawLine(left, lineY, right - 1, lineY);
			}
      else {
        if (i == selectedIndex) {
          gc.setColor(rollOverColor);
          // This width equals right - left + 1, filling the row's inclusive hit area.
          gc.fillRect(left, yy - a, width - leftSpace - rightSpace - 2, itemHeight);
          gc.setColor(highlightTextColor);
        }
        else gc.setColor(textColor);             
				gc.drawString(displayLabels[i], left, yy);
			}
			yy += itemHeight;
		}
    gc.setFont(oldFont);
    gc.setColor(oldColor);
  }
  
  public void disableItem(int index) {
    // Indices outside the labels are ignored, and separators stay separators so they still draw as
    // lines.
    if (index >= 0 && index < labels.length && styles[index] != 3) styles[index] = 0;
  }
}
