/*
 * A modal dialog for editing a color bar, kept as a comma-separated list of hex colors, each
 * optionally followed by ":number" in value mode or ":label" in enum mode. setColorData must be
 * called before the dialog is shown, because addNotify lays everything out from the barBounds it
 * stores. The dialog then creates a ColorPicker, two text fields and three buttons. Pressing a
 * marker selects an entry, and the picker recolors it. In value mode, dragging the marker or
 * typing a number moves its value, and the value field can reorder the entry. After each change
 * the list is rebuilt by publishColorData and handed to colorNode for a live preview. OK passes
 * the final list to editorOwner.
 */
package unnamed;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.WindowEvent;

/**
 * Listens to the picker and to its own mouse presses and drags. The addTextListener,
 * addActionListener and addWindowListener calls require it to also serve as the listener for both
 * text fields, the three buttons and window closing.
 */
public class ColorPickerDialog
    extends PopupDialog
    implements ColorPickerListener,
               MouseMotionListener
{
    ColorPicker colorPicker;
    NodeColorInterface colorNode;
    Rectangle barBounds;
    TextField labelField, valueField;
    SAE_GSCText editorOwner;
    Polygon centerMarker, selectedCenterMarker, leftMarker, rightMarker,
        selectedLeftMarker, selectedRightMarker;
    /**
     * Marker x offset within the bar for each entry, indexed like colors and values. Two entries
     * exactly one pixel apart form a duplicate pair. The array also serves as the lock shared by
     * paint, moveEntry and mouseDragged.
     */
    int pixelPositions[];
    /**
     * Shared rectangles that mousePressed and hitTestEnumMarker move onto each marker in turn.
     * Their vertical extent is fixed in addNotify.
     */
    Rectangle markerHitRect, edgeHitRect;
    static final int SPACING = 10;
    static final int HANDLE_SIZE = 6;
    boolean dragging = false, suppressValueEvent = false, 
        suppressLabelEvent = false;
    /**
     * editLevel gates editing: above 1 enables the value field, 2 or more allows dragging, and
     * above 2 enables the label field. pendingIndex is the partner of a pressed duplicate-pair
     * entry, whose label stands in when the entry's own label is empty.
     */
    int editLevel, pendingIndex = -1;
    Image offscreenImage;
    Graphics offscreenGraphics;
    Color tickColor = new Color(0xaa8800);
    Font baseFont, boldFont;
    int selectedIndex = -1, colors[];
    /**
     * range holds the first and last values. NEGATIVE_INFINITY marks a value or data bound that is
     * not yet known.
     */
    double values[], range[] = new double [2], dataMin = Double.NEGATIVE_INFINITY,
	dataMax = Double.NEGATIVE_INFINITY;
    FastVector labelList;
    String colorData, labels[], colorBarSpec;
    double rangeMin, rangeMax;
    /**
     * Set from the first letter of the '^'-separated flag tokens in the spec. Only the r flag is
     * read afterwards, in computeTicks.
     */
    boolean hasOFlag = false, hasSFlag = false, hasRFlag = false, enumMode;
    int barWidth;
    
    /**
     * Only stores references here. Layout needs barBounds, which arrives with setColorData, so
     * components are built in addNotify.
     */
    public ColorPickerDialog(Frame f, SAE_GSCText owner)
    {
        super(f, "Colorbar Editor", true);
	setResizable(false);
	editorOwner = owner;
	colorPicker = new ColorPicker();
        setLayout(null); // use an absolute layout manager
	setBackground(new Color(0xeeeebb));
	// to track active marker as mouse moves when range marker selected
        addMouseListener(this);
        addMouseMotionListener(this);
	addWindowListener(this);
    }

    public void addNotify()
    {
	// The peer must exist before the insets are meaningful and before createImage can return an
	// image, so everything after this call depends on it.
	super.addNotify();
	Insets insets = getInsets();
	// place the bar below the color picker
	barBounds.x = 20 + insets.left;
	// The larger gap in value mode leaves room for the dashed range line that paint draws 15
	// pixels above the bar.
	barBounds.y = insets.top + ColorPicker.PICKER_HEIGHT + (enumMode ? 5 : 25);
	// acc is the running y coordinate. The value field, label field and button row are stacked
	// downward from it.
	int acc = barBounds.y + barBounds.height + SPACING;
	if (!enumMode)
	    acc += 11;
	int dialogW = barBounds.x + barBounds.width;
	// If the bar is narrower than the picker, the dialog takes the picker's width and the bar is
	// centred. For example, a picker span of 200 and a bar 100 wide give barBounds.x = 100 - 50 =
	// 50.
	if (barBounds.x + barBounds.width < 
	    ColorPicker.PICKER_WIDTH + insets.left + insets.right)
	{
	    dialogW =  ColorPicker.PICKER_WIDTH + insets.left + insets.right;
	    // center bar
	    barBounds.x = dialogW / 2 - barBounds.width / 2;
	}
	// create the two rectangles that are used to determine
        // whether the mouse pointer is on a drag handle
	markerHitRect = enumMode ? new Rectangle(0, 0, barWidth + 
	    18 + SPACING, 10) :
	    new Rectangle(0, barBounds.y - 7, 13, barBounds.height + HANDLE_SIZE + 20);
	// The narrow edge rectangle is used for the half markers of a duplicate pair. Enum mode has no
	// pairs, so it gets none.
	edgeHitRect = enumMode ? null : 
	    new Rectangle(0, barBounds.y - 7, 7, barBounds.height + HANDLE_SIZE + 20);
        colorPicker.addColorPickerListener(this);
        add(colorPicker);
	colorPicker.setBounds(insets.left, insets.top,
	    ColorPicker.PICKER_WIDTH, ColorPicker.PICKER_HEIGHT);

        valueField = new TextField(10);
	valueField.addTextListener(this);
	valueField.setEnabled(false);
        add(valueField);
	valueField.setSize(valueField.getPreferredSize());
	valueField.setLocation(ColorPicker.PICKER_WIDTH / 2 - 
	    valueField.getSize().width / 2, acc);
	acc += (valueField.getSize().height + 5);

        labelField = new TextField(10);
	labelField.addTextListener(this);
	labelField.setEnabled(false);
        add(labelField);
	labelField.setSize(labelField.getPreferredSize());
	labelField.setLocation(ColorPicker.PICKER_WIDTH / 2 - 
	    labelField.getSize().width / 2, acc);
	acc += (labelField.getSize().height + SPACING);

        Button resetButton = new Button("Reset");
        add(resetButton);
	resetButton.setSize(60, resetButton.getPreferredSize().height);
	resetButton.setLocation(15 + insets.left, acc);
        resetButton.addActionListener(this);

        Button okButton = new Button("OK");
        add(okButton);
	okButton.setSize(60, okButton.getPreferredSize().height);
	okButton.setLocation(15 + 75 + insets.left, acc);
        okButton.addActionListener(this);

        Button cancelButton = new Button("Cancel");
        add(cancelButton);
	cancelButton.setSize(60, cancelButton.getPreferredSize().height);
	cancelButton.setLocation(90 + 75 + insets.left, acc);
        cancelButton.addActionListener(this);

        // Dialog height is the last acc plus the button height, a margin and the bottom inset. The
        // offscreen image below matches this size and receives every frame.
        setSize(dialogW, acc + okButton.getSize().height + SPACING + insets.bottom);
        Dimension d = getSize();
        offscreenImage = createImage(d.width, d.height);
        offscreenGraphics = offscreenImage.getGraphics();
	// marker shapes, apex at point 1
        centerMarker = 
	    new Polygon(new int [] {-HANDLE_SIZE, 0, HANDLE_SIZE}, 
	    new int [] {4, 10, 4}, 3);
        selectedCenterMarker = 
	    new Polygon(new int [] {-10, 0, 10}, 
			    new int [] {0, 10, 0}, 3);
        leftMarker = 
	    new Polygon(new int [] 
	    {
		-7, -1, -1
	    }, 
	    new int [] {
		4, 10, 4
	    }, 3);
        rightMarker = 
	    new Polygon(new int [] {
		1, 1, 7
	    }, 
	    new int [] {
		4, 10, 4
	    }, 3);
        selectedLeftMarker = 
	    new Polygon(new int [] 
	    {
		-11, -1, -1
	    }, 
	    new int [] {
		0, 10, 0
	    }, 3);
        selectedRightMarker = 
	    new Polygon(new int [] {
		1, 1, 11
	    }, 
	    new int [] {
		0, 10, 0
	    }, 3);

    }

    /**
     * Parses the spec and data into colors plus labels or values. In value mode it then fills
     * missing values and positions the markers. It finally publishes the parsed list so colorNode
     * starts from it.
     */
    public void setColorData(String colorBarSpecIn, String data, 
	FastVector labels, NodeColorInterface bgColorAndOffset,
	double rMin, double rMax,
	Rectangle barBoundsIn,
	Font f, int editLevel, boolean enumMode, 
	    int barWidth) throws Exception
    {
	baseFont = f;
	boldFont = new Font(f.getName(), Font.BOLD, f.getSize() + 1);
        colorData = data;
	barBounds = barBoundsIn;
	labelList = labels;
        colorNode = bgColorAndOffset;
	rangeMin = rMin;
	rangeMax = rMax;
	this.editLevel = editLevel;
	this.enumMode = enumMode;
	this.barWidth = barWidth;
	this.colorBarSpec = colorBarSpecIn;
	FastStringTokenizer colorBarSpecTok = 
	    new FastStringTokenizer(colorBarSpecIn, "^");
	// The first two '^' tokens of the spec are skipped; only the tokens after them are treated as
	// flags.
	colorBarSpecTok.nextToken();
	colorBarSpecTok.nextToken();
	// remaining tokens are flags
	while (colorBarSpecTok.hasMoreTokens())
	{
	    String tok = colorBarSpecTok.nextToken().trim();
	    if (tok.charAt(0) == 'o')
	    {
		hasOFlag = true;
	    }
	    else if (tok.charAt(0) == 's')
	    {
		hasSFlag = true;
	    }
	    else if (tok.charAt(0) == 'r')
	    {
		hasRFlag = true;
	    }
	}
	// For example, "ff0000:0,ff00,ff:10" gives colors ff0000, ff00 and ff with values 0, missing
	// and 10. A token without ':' in enum mode takes substring(0), so its label is the whole
	// token.
	String[] toks = Statics.parseStrings(data, ",");
	this.colors = new int[toks.length];
	if (enumMode)
	{
	    this.labels = new String[toks.length];
	}
	else
	{
	    this.values = new double[toks.length];
	}
	for (int i = 0; i < toks.length; i++)
	{
	    int posn = toks[i].indexOf(':');
	    this.colors[i] = posn == -1 ? 
		Integer.parseInt(toks[i], 16) :
		Integer.parseInt(toks[i].substring(0, posn).trim(), 16);
	    if (enumMode)
	    {
		this.labels[i] = toks[i].substring(posn + 1).trim();
	    }
	    else
	    {
		this.values[i] = posn == -1 ? Double.NEGATIVE_INFINITY :
		    Double.valueOf(
		    toks[i].substring(posn + 1).trim()).doubleValue();
	    }
	    if (!enumMode &&
		this.values[i] != Double.NEGATIVE_INFINITY)
	    {
		if (this.values[i] < rMin)
		{
		    rMin = this.values[i];
		}
		else if (this.values[i] > rMax)
		{
		    rMax = this.values[i];
		}
		// dataMin needs the explicit sentinel test because every real value exceeds
		// NEGATIVE_INFINITY. dataMax works without one.
		if (dataMin == Double.NEGATIVE_INFINITY || this.values[i] < dataMin)
		    dataMin = this.values[i];
		if (this.values[i] > dataMax)
		    dataMax = this.values[i];
	    }
	}
	if (!enumMode)
	{
	    // These ends may still be missing here; computeTicks replaces them and rewrites range.
	    this.range[0] = this.values[0];
	    this.range[1] = this.values[this.colors.length - 1];
	    pixelPositions = new int[toks.length];
	    computeTicks();
	}
	publishColorData();
    }

    /**
     * Fills in missing values, then walks the bar pixel by pixel to assign each entry a marker
     * position. Entries closer together than minSpacing pixels are spread out.
     */
    private void computeTicks()
    {
	double min = hasRFlag && dataMin > rangeMin ? rangeMin: dataMin, 
	    max = hasRFlag && dataMax < rangeMax ? rangeMax : dataMax, step;
	if (min == Double.NEGATIVE_INFINITY && max == Double.NEGATIVE_INFINITY)
	{
	    min = rangeMin;
	    max = rangeMax;
	}
	if ((step = (max - min)) == 0)
	    step = 10d;
	// fill in left most and right most, if missing
	if (this.values[0] == Double.NEGATIVE_INFINITY)
	{
	    // A missing first value takes rangeMin; a missing last value takes rangeMax further down.
	    // This guarantees both interpolation ends are known.
	    values[0] = rangeMin;
	}
	this.range[0] = this.values[0];
	int leftIndex = 0, rightIndex = 0;
	// interpolate the missing values between two given ones
	while (rightIndex < this.colors.length)
	{
	    // Finds the last known value before a run of missing ones and the next known after it,
	    // then fills the run linearly. For example, 0, -, -, 9 becomes 0, 3, 6, 9. A run with no
	    // known value after it is left for the step after the last value is set.
	    for (leftIndex = rightIndex; leftIndex < this.colors.length &&
		this.values[leftIndex] != Double.NEGATIVE_INFINITY; leftIndex++)
		;
	    if (leftIndex > 0)
		leftIndex--;
	    for (rightIndex = leftIndex + 1; rightIndex < this.colors.length &&
		this.values[rightIndex] == Double.NEGATIVE_INFINITY; rightIndex++)
		;
	    if (rightIndex - leftIndex > 1 && rightIndex < this.colors.length)
	    {
		interpolate(leftIndex, rightIndex);
	    }
	}
	if (this.values[this.colors.length - 1] == Double.NEGATIVE_INFINITY)
	{
	    this.values[this.colors.length - 1] = rangeMax;
	}
	this.range[1] = this.values[this.colors.length - 1];
	// Handles a trailing run. For example, 0, 5, -, - with rangeMax 20 ends the loop with
	// rightIndex at the length. The last value becomes 20, and interpolate(1, 3) gives 0, 5, 12.5,
	// 20.
	if (rightIndex == this.colors.length)
	{
	    --rightIndex;
	    if (rightIndex - leftIndex > 1)
	    {
		interpolate(leftIndex, rightIndex);
	    }
	}
	// skip the borders for a smaller denominator
	int pixels = barBounds.width - 27, stepSize = 0, i = 0, repeat = -1;
	// minimum number of pixels between two ticks
	int minSpacing = 12;
	int lastIndex = this.colors.length - 1;
	// step is value per pixel, and min starts one step before values[0] so the first increment
	// lands on it exactly.
	step = (this.values[lastIndex] - this.values[0]) / pixels;
	min = this.values[0] - step;
	for (int index = 0; index <= pixels; index++)
	{
	    min += step;
	    // with a zero step, only every minSpacing pixels may take a tick
	    if (step == 0d)
		repeat++;
	    // Once step is zero, repeat counts each pixel and wraps to -1 after reaching minSpacing.
	    // Ticks can only fall on the wrap, which keeps them at least minSpacing pixels apart.
	    if (repeat == minSpacing)
		repeat = -1;
	    // The first and last pixels always take a tick. In between, a tick is placed when the
	    // running value reaches the next entry's value.
	    if (repeat == -1 && (index == 0 || index == pixels ||
		i < lastIndex && min >= this.values[i]))
	    {
		if (i < lastIndex)
		{
		    double stuff = this.values[i + 1] - this.values[i];
		    min = this.values[i];
		    if (stuff == 0)
		    {
			// An equal neighbour gets the next pixel, because min already equals its value. This
			// is how paint and the mouse handlers recognise a duplicate pair. Step is then
			// re-spread over the remaining pixels, or falls back to the average slope so far when
			// nothing remains to spread.
			if (index == 0)
			{
			    step = 0;
			    stepSize = 1;
			}
			else
			{
			    step = (this.values[lastIndex] - min) / 
				(pixels - index);
			    if (step == 0)
			    {
				step = (min - this.values[0]) / index;
				stepSize = 1;
			    }
			    else
			    {
				stepSize = 0;
			    }
			}
		    }
		    else if (stuff / step < minSpacing)
		    {
			// A gap that would take fewer than minSpacing pixels is stretched to exactly
			// minSpacing. For example, values 0, 5, 100 on a 100-pixel span give step 5/12, so 5
			// lands near pixel 12.
			step = stuff / minSpacing;
			stepSize = 1;
		    }
		    else if (stepSize == 1)
		    {
			// After a stretched gap, the remaining value is spread over the remaining pixels. In
			// the example, 95/88 per pixel puts 100 on pixel 100.
			step = (this.values[lastIndex] - min) / 
			    (pixels - index);
			stepSize = 0;
		    }
		}
		pixelPositions[i++] = index;
	    }
	}
    }

    /**
     * Linear fill between two known values. For example, 2 and 8 at indexes 0 and 3 give diff 2
     * and fill in 4 and 6.
     */
    private void interpolate(int leftIndex, int i)
    {
	double diff = 
	    (values[i] - values[leftIndex]) / (i - leftIndex);
	for (int j = leftIndex + 1; j < i; j++)
	{
	    values[j] = values[j - 1] + diff;
	}
    }

    /**
     * Ignored until a marker is selected. Only the bar area is repainted.
     */
    public void ColorPicked(ColorPickerEvent cpe)
    {
        if (selectedIndex == -1)
            return;
        this.colors[selectedIndex] = cpe.color;
	publishColorData();
        repaint(barBounds.x, barBounds.y, barBounds.width, barBounds.height);
    }

    /**
     * Serializes each entry as hex, then ":label" or ":value" when present, and follows every
     * entry with a comma. Color 0xff with value 0 gives "ff:0.0,". Any exception from
     * colorNode.init is printed and swallowed, and colorData keeps the new text.
     */
    private void publishColorData()
    {
	try
	{
	    StringBuffer colorDataB = new StringBuffer();
	    for (int i = 0; i < colors.length; i++)
	    {
		colorDataB.append(Integer.toHexString(colors[i]));
		if (enumMode && labels[i] != null)
		{
		    colorDataB.append(':');
		    colorDataB.append(labels[i]);
		}
		else if (!enumMode)
		{
		    double val = values[i];
		    if (val != Double.NEGATIVE_INFINITY)
		    {
			colorDataB.append(':');
			colorDataB.append(val);
		    }
		}
		colorDataB.append(',');
	    }
	    colorData = colorDataB.toString();
	    colorNode.init(colorBarSpec, colorData, null, Color.gray, 
		enumMode);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * AWT's default update clears the window first. Painting directly avoids flicker, since paint
     * covers the whole area from the offscreen image.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    /**
     * Composes the frame into the offscreen image from addNotify and copies it to the screen in
     * one drawImage.
     */
    public void paint(Graphics g)
    {
	offscreenGraphics.setFont(baseFont);
	offscreenGraphics.setColor(getBackground());
	offscreenGraphics.fillRect(0, 0, size().width, size().height);
	FontMetrics fm2 = offscreenGraphics.getFontMetrics();
	if (!enumMode)
	{
	    colorNode.drawBar(offscreenGraphics, barBounds, 
		true, labelList, Color.black, 
		false, "n/a");
	}
	else
	{
	    if (selectedIndex != -1)
	    {
		// Enum entries fill column by column, maxRows per column, with a row pitch of 14. With a
		// bar 70 high and a font 14 high, index 7 falls in column 1, row 2.
		int maxRows = 
		    barBounds.height / fm2.getHeight(),	
		    xIndex = selectedIndex / maxRows, 
		    yIndex = selectedIndex % maxRows;
		int columnWidth = barWidth + 18 + SPACING;
		int x = barBounds.x + (xIndex * columnWidth),
		    y = barBounds.y + (yIndex * 14);
		int w = 11;
		int h = 9;
		offscreenGraphics.setColor(Color.yellow);
		offscreenGraphics.fillRect(x - 3, y - 3, w + 7, h + 7);
		offscreenGraphics.setColor(Color.black);
		offscreenGraphics.drawRect(x - 3, y - 3, w + 7, h + 7);
	    }
	    colorNode.drawEnum(offscreenGraphics, barBounds, 
		true, labelList, Color.black, barWidth, 
		false, "n/a");
	}
	// Value mode draws a dashed line above the bar. Range minimum, maximum, the title and the
	// selected value go on top, each over a background-filled box that blanks the dashes behind
	// it.
	if (!enumMode)
	{
	Graphics clip;
	int labelY = barBounds.y - SPACING - 5;
	offscreenGraphics.setColor(tickColor);
	// draw a dashed line above the bar
	int dotWidth = fm2.stringWidth("- "), ndots = (barBounds.width -
	    25) / dotWidth;
	StringBuffer dotString = new StringBuffer();
	for (int i = 0; i < ndots; i++)
	{
	    dotString.append("- ");
	}
	offscreenGraphics.drawString(dotString.toString(), barBounds.x, labelY);
	// range limits and title over the dashes
	String lowR = Statics.formatNumber(rangeMin, 2);
	// The low label starts SPACING left of the bar. The high label ends at the right end of the
	// dashed area.
	int lowWidth = fm2.stringWidth(lowR);
	int lowX = barBounds.x - SPACING;
	Rectangle rectL = 
	    new Rectangle(lowX,
	    labelY - fm2.getAscent(), lowWidth, fm2.getHeight());
	offscreenGraphics.setColor(getBackground());
	offscreenGraphics.fillRect(rectL.x, rectL.y, rectL.width + 1, rectL.height + 1);
	offscreenGraphics.setColor(tickColor);
	offscreenGraphics.drawString(lowR, lowX, labelY);
	String highR = Statics.formatNumber(rangeMax, 2);
	int highWidth = fm2.stringWidth(highR);
	int highX = barBounds.x + (barBounds.width - 25 + SPACING) - highWidth;
	Rectangle rectH = 
	    new Rectangle(highX,
	    labelY - fm2.getAscent(), highWidth, fm2.getHeight());
	offscreenGraphics.setColor(getBackground());
	offscreenGraphics.fillRect(rectH.x, rectH.y, rectH.width + 1, rectH.height + 1);
	offscreenGraphics.setColor(tickColor);
	offscreenGraphics.drawString(highR, highX, labelY);
	String testData = "data range";
	int testWidth = fm2.stringWidth(testData);
	int testX = barBounds.x - SPACING + (barBounds.width - 25 + 20) / 2 - testWidth / 2;
	Rectangle rectT = 
	    new Rectangle(testX,
	    labelY - fm2.getAscent(), testWidth, fm2.getHeight());
	offscreenGraphics.setColor(getBackground());
	offscreenGraphics.fillRect(rectT.x, rectT.y, rectT.width + 1, rectT.height + 1);
	offscreenGraphics.setColor(tickColor);
	offscreenGraphics.drawString(testData, testX, labelY);
        // The clip origin is barBounds.x - 9, so a marker drawn at pixel + SPACING has its apex at
        // barBounds.x + pixel + 1. mouseDragged subtracts the same 1.
        clip = offscreenGraphics.create(barBounds.x - 9, barBounds.y - 11, 
	    barBounds.width + 20, 
	    11 + barBounds.height);
	clip.setColor(Color.black);
	Polygon current;
	boolean selected, secondHalf = false;
	int offset;
	// Locked so a concurrent moveEntry or drag cannot change positions mid-loop.
	synchronized (pixelPositions)
	{
	    for (int i = 0; i < pixelPositions.length; i++)
	    {
		selected = (i == selectedIndex);
		// An entry whose successor sits exactly one pixel to the right gets the left half. The
		// successor gets the right half. The first entry and the last two are never split.
		if (!secondHalf && i > 0 && i < pixelPositions.length - 2 &&
		    pixelPositions[i] + 1 == pixelPositions[i + 1])
		{
		    current = selected ? selectedLeftMarker : leftMarker;
		    secondHalf = true;
		    offset = -1;
		}
		else if (secondHalf)
		{
		    current = selected ? selectedRightMarker : rightMarker;
		    secondHalf = false;
		    offset = 1;
		}
		else
		{
		    current = selected ? selectedCenterMarker : centerMarker;
		    offset = 0;
		}
		// strip away any current translation
		current.translate(-current.xpoints[1], 0);
		// Moving the apex to x 0 undoes the previous paint's translation of the shared polygon.
		// offset then restores the one-pixel split of a pair.
		current.translate(pixelPositions[i] + SPACING + offset, 0);
		if (selected)
		{
		    clip.setColor(Color.yellow);
		}
		clip.fillPolygon(current);
		clip.setColor(Color.black);
		clip.drawPolygon(current);
	    }
	    clip.dispose();
	    // show the value of the selected marker over the labels
	    if (selectedIndex != -1)
	    {
		offscreenGraphics.setFont(boldFont);
		FontMetrics fontMetrics = 
		    offscreenGraphics.getFontMetrics();
		String valS = Statics.formatNumber(
			values[selectedIndex], 2);
		int valWidth = fontMetrics.stringWidth(valS);
		// The value text is centred on the marker, then clamped so it stays within the dashed
		// area.
		int finalX = barBounds.x + pixelPositions[selectedIndex] - valWidth / 2;
		if (finalX < barBounds.x - SPACING)
		    finalX = barBounds.x - SPACING;
		else if (finalX + valWidth > barBounds.x + barBounds.width - 25 + SPACING)
		    finalX = barBounds.x + barBounds.width - 25 + SPACING - valWidth;
		Rectangle rect = 
		    new Rectangle(finalX - 3, labelY -
			fm2.getAscent(), valWidth + 6, fm2.getHeight());
		offscreenGraphics.setColor(getBackground());
		offscreenGraphics.fillRect(rect.x, rect.y, rect.width + 1, rect.height + 1);
		offscreenGraphics.setColor(Color.black);
		offscreenGraphics.drawString(valS, finalX, labelY);	
		offscreenGraphics.setFont(baseFont);
	    }
	}
	}
	offscreenGraphics.setColor(Color.black);
	// Captions are right-aligned to each field's left edge and vertically centred on it.
	String labelLab = "label: ";
	offscreenGraphics.drawString(labelLab, labelField.getLocation().x - 
	    fm2.stringWidth(labelLab), labelField.getLocation().y + (labelField.getSize().height / 2) + 
	    (fm2.getHeight() /2 - fm2.getDescent()));
	String valueLab = "value: ";
	offscreenGraphics.drawString(valueLab, valueField.getLocation().x - 
	    fm2.stringWidth(valueLab), valueField.getLocation().y + (valueField.getSize().height / 2) + 
	    (fm2.getHeight() /2 - fm2.getDescent()));
        g.drawImage(offscreenImage, 0, 0, this);
    }

    /**
     * Formats the three points as "x,y x,y x,y". centerMarker before any translation gives "-6,4
     * 0,10 6,4".
     */
    private String polygonToString(Polygon p)
    {
	return new StringBuffer(String.valueOf(p.xpoints[0])).append(",").
	    append(p.ypoints[0]).append(" ").
	    append(p.xpoints[1]).append(",").
	    append(p.ypoints[1]).append(" ").
	    append(p.xpoints[2]).append(",").
	    append(p.ypoints[2]).toString();
    }

    /**
     * OK builds the same text as publishColorData, except the ends come from range[0] and
     * range[1]. Reset hands nulls to the owner. Every command, recognised or not, closes the
     * dialog.
     */
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        if (cmd.equals("OK"))
	{
	    StringBuffer colorDataB = new StringBuffer();
	    for (int i = 0; i < colors.length; i++)
	    {
		colorDataB.append(Integer.toHexString(colors[i]));
		if (enumMode && labels[i] != null)
		{
		    colorDataB.append(':');
		    colorDataB.append(labels[i]);
		}
		else if (!enumMode)
		{
		    double val = i == 0 ? range[0] : 
			values[i];
		    if (i == colors.length - 1)
			val = range[1];
		    if (val != Double.NEGATIVE_INFINITY)
		    {
			colorDataB.append(':');
			colorDataB.append(val);
		    }
		}
		colorDataB.append(',');
	    }
	    editorOwner.setColorBar(colorDataB.toString(), labelList);
	}
        else if (cmd.equals("Cancel"))
	    editorOwner.cancelEditor();
        else if (cmd.equals("Reset"))
	    editorOwner.setColorBar(null, null);
	dispose();
    }

    /**
     * Closing the window counts as Cancel.
     */
    public void windowClosing(WindowEvent e)
    {
	editorOwner.cancelEditor();
        dispose();
    }

    /**
     * setText fires a TextEvent only when it changes the text, and each suppress flag is set only
     * then, so it swallows exactly one following event. The value flag is checked first,
     * whichever field sent the event.
     */
    public void textValueChanged(TextEvent e)
    {
	if (suppressValueEvent)
	{
	    suppressValueEvent = false;
	    return;
	}
	else if (suppressLabelEvent)
	{
	    suppressLabelEvent = false;
	    return;
	}
	// Writes to the selected entry's label, or to its pair partner's when the selected one is
	// empty. This is the same fallback mousePressed used to fill the field.
	if (e.getSource() == labelField)
	{
	    String vS = (String) labelList.elementAt(selectedIndex);
	    int realIndex = selectedIndex;
	    if (pendingIndex != -1 && (vS == null || vS.equals("")))
	    {
		realIndex = pendingIndex;
	    }
	    labelList.setElementAt(((TextComponent) e.getSource()).getText(), realIndex);
	}
	else
	if (e.getSource() == valueField)
	{
	    try
	    {
		// A pair partner takes the same value, so the pair moves together.
		boolean leftDup = selectedIndex > 1 && 
		    selectedIndex < pixelPositions.length - 1 && 
		    pixelPositions[selectedIndex] - 1 == pixelPositions[selectedIndex - 1],
		    rightDup = selectedIndex > 0 && 
		    selectedIndex < pixelPositions.length - 2 && 
		    pixelPositions[selectedIndex] + 1 == pixelPositions[selectedIndex + 1];
		double newValue = Double.valueOf(
		    ((TextComponent) e.getSource()).getText()).doubleValue();
		values[selectedIndex] = newValue;
		if (leftDup)
		    values[selectedIndex - 1] = values[selectedIndex];
		else if (rightDup)
		    values[selectedIndex + 1] = values[selectedIndex];
		// Scans left past entries not below the new value. If it passes none (or only the
		// partner), it scans right past entries not above it. For example, values 0, 3, 6, 9 with
		// index 1 set to 7 stops the right scan at 3, and moveEntry(3) gives 0, 6, 7, 9 with the
		// selection at 2.
		int left;
		for (left = selectedIndex - 1; 
		    left >= 0 && values[left] >= values[selectedIndex]; left--)
		    ;
		if (left >= selectedIndex - 1 || 
		    (leftDup && left >= selectedIndex - 2))
		{
		    int right;
		    for (right = selectedIndex + 1; 
			right < colors.length && values[right] <= values[selectedIndex]; 
			right++)
			;
		    if (right > selectedIndex + 1 || rightDup && right > selectedIndex + 2)
		    {
			moveEntry(right, leftDup, rightDup);
		    }
		}
		else
		{
		    moveEntry(left, leftDup, rightDup);
		}
		// Marker positions are derived from values, so they are recomputed rather than moved. An
		// unparsable text leaves values untouched and is reported to stderr.
		computeTicks();
		publishColorData();
	    }
	    catch (Exception exc)
	    {
		System.err.println("can't parse: " + ((TextComponent) e.getSource()).getText());
	    }
	}
        repaint();
    }

    /**
     * Shifts the entries between the selected slot and the target slot by one, or by two for a
     * pair, into the vacated space. It then stores the moved value and label at the new place and
     * updates selectedIndex. colors and pixelPositions are not shifted.
     */
    private void moveEntry(int index, boolean leftDup, boolean rightDup)
    {
	double value = values[selectedIndex];
	String label = (String) labelList.elementAt
	    (selectedIndex), dup = null;
	if (leftDup)
	{
	    dup = label;
	    label = (String) labelList.elementAt
		(selectedIndex - 1);
	}
	else if (rightDup)
	{
	    dup = (String) labelList.elementAt
		(selectedIndex + 1);
	}
	int srcIndex, destIndex, size;
	// When moving left, index is the last entry smaller than the value, so the block starts after
	// it. For example, 0, 3, 6, 9 with index 2 set to 1 shifts 3 right and gives 0, 1, 3, 9 with
	// the selection at 1.
	if (index < selectedIndex)
	{
	    srcIndex = ++index;
	    destIndex = srcIndex + (leftDup || rightDup ? 2 : 1);
	    size = leftDup ? selectedIndex - 1 - srcIndex : selectedIndex - srcIndex;
	}
	else
	{
	    // When moving right, index is the first entry larger than the value. The pre-decrement
	    // makes it the slot the value lands in.
	    srcIndex = rightDup ? selectedIndex + 2 : selectedIndex + 1;
	    destIndex = srcIndex - (leftDup || rightDup ? 2 : 1);
	    size = --index - (rightDup ? destIndex + 1 : destIndex);
	}
	synchronized (pixelPositions)
	{
	    // arraycopy handles the overlap itself. The labels are copied by hand, so their direction
	    // matters.
	    System.arraycopy(values, srcIndex, values, destIndex, size);
	    if (index < selectedIndex)
	    {
		// copy backwards so the labels don't overwrite each other
		int srcL = srcIndex + (size - 1);
		// Copying from the end keeps a rightward shift from overwriting labels not yet copied.
		int destL = destIndex + (size - 1);
		for (int j = 0; j < size; j++)
		{
		    labelList.setElementAt
			(labelList.elementAt(srcL--), destL--);
		}
	    }
	    else
	    {
		for (int j = 0; j < size; j++)
		{
		    labelList.setElementAt
			(labelList.elementAt(srcIndex++), destIndex++);
		}
	    }
	    values[index] = value;
	    // A pair keeps its order: label stays on the left and dup on the right. selectedIndex
	    // follows whichever half was selected.
	    if (index < selectedIndex && (leftDup || rightDup))
	    {
		values[index + 1] = value;
		labelList.setElementAt
		    (label, index);
		labelList.setElementAt
		    (dup, index + 1);
		selectedIndex = leftDup ? index + 1 : index;
	    }
	    else if (index > selectedIndex && (leftDup || rightDup))
	    {
		values[index - 1] = value;
		labelList.setElementAt
		    (dup, index);
		labelList.setElementAt
		    (label, index - 1);
		selectedIndex = leftDup ? index : index - 1;
	    }
	    else
	    {
		labelList.setElementAt
		    (label, index);
		selectedIndex = index;
	    }
	}
    }

    public void mouseMoved(MouseEvent me)
    {
    }

    public void mouseClicked(MouseEvent me)
    {
    }

    public void mouseReleased(MouseEvent me)
    {
        dragging = false;
    }

    /**
     * Moves the shared hit rectangle onto the cell for curIndex, using the same column-major
     * layout and 14-pixel rows as paint.
     */
    private boolean hitTestEnumMarker(int curIndex, int maxRows, 
	int columnWidth, Point clickPoint)
    {
	int xIndex = curIndex / maxRows, 
	    yIndex = curIndex % maxRows;
	markerHitRect.x = barBounds.x + (xIndex * 
	    columnWidth);
	markerHitRect.y = barBounds.y + (yIndex * 14);
	return markerHitRect.contains(clickPoint);
    }

    public void mousePressed(MouseEvent me)
    {
	boolean dup = false;
	String vS = null;
	if (enumMode)
	{
	    FontMetrics fm = offscreenGraphics.getFontMetrics();
	    int maxRows = barBounds.height / fm.getHeight(),
		columnWidth = barWidth + 18 + SPACING;
	    // Every entry is tested without stopping, so the last matching cell wins.
	    for (int i = 0; i < colors.length; i++)
	    {
		if (hitTestEnumMarker(i, maxRows, columnWidth, 
		    me.getPoint()))
		{
		    selectedIndex = i;
		}
	    }
	}
	else
	for (int i = 0; i < pixelPositions.length; i++)
	{
	    // The two halves of a pair use the 7-pixel edge rectangle, placed just left of the left
	    // half or just right of the right half. pendingIndex records the partner. Single markers
	    // use the 13-pixel rectangle centred on them.
	    Rectangle rect;
	    if (!dup && i > 0 && i < pixelPositions.length - 2 &&
		pixelPositions[i] + 1 == pixelPositions[i + 1])
	    {
		dup = true;
		pendingIndex = i + 1;
		rect = edgeHitRect;
		// strip away any current translation
		rect.translate(-rect.x, 0);
		rect.translate(pixelPositions[i] + barBounds.x - 
		    HANDLE_SIZE, 0);
	    }
	    else if (dup)
	    {
		dup = false;
		pendingIndex = i - 1;
		rect = edgeHitRect;
		rect.translate(-rect.x, 0);
		rect.translate(pixelPositions[i] + barBounds.x + 1, 0);
	    }
	    else
	    {
		pendingIndex = -1;
		rect = markerHitRect;
		// strip away any current translation
		rect.translate(-rect.x, 0);
		rect.translate(pixelPositions[i] + barBounds.x - 5, 0);
	    }
	    // The first marker hit is taken. A press that hits nothing keeps the previous selection.
	    if (rect.contains(me.getPoint()))
	    {
		selectedIndex = i; 
		dragging = true;
		break;
	    }
	}
        if (selectedIndex != -1)
	{
	    // Loads the selected entry into the picker and fields. In enum mode the value field shows
	    // the label but stays disabled.
	    colorPicker.setColor(colors[selectedIndex]);
    	    if (editLevel > 1)
	    {
		valueField.setEnabled(!enumMode);
	    }
	    // Each setText below that changes its field's text raises one event that must not be
	    // applied as an edit; an unchanged text raises none, so its flag stays clear.
	    suppressValueEvent = !(enumMode ? labels[selectedIndex] :
		String.valueOf(values[selectedIndex])).equals(valueField.getText());
	    valueField.setText(enumMode ?
		labels[selectedIndex] :
		String.valueOf(
		values[selectedIndex]));
	    if (editLevel > 2)
	    {
		labelField.setEnabled(true);
	    }
	    // Shows the partner's label when the selected half has none, matching how textValueChanged
	    // writes it back.
	    vS = (String) labelList.elementAt(selectedIndex);
	    if (pendingIndex != -1 && (vS == null || 
		vS.equals("")))
	    {
		vS = (String) labelList.elementAt(pendingIndex);
	    }
	    suppressLabelEvent = !(vS == null ? "" : vS).equals(labelField.getText());
	    labelField.setText(vS == null ? "" : vS);
	}
        repaint();
    }

    /**
     * Drags only interior markers in value mode, above edit level 1, and only after a press that
     * hit a marker.
     */
    public void mouseDragged(MouseEvent me)
    {
	// never move the ends
	if (editLevel >= 2 && 
	     selectedIndex != -1 && selectedIndex != 0 && 
	     selectedIndex != this.colors.length - 1
	     && dragging && !enumMode)
	{
	// Pair detection matches paint's rule, seen from each side of the selected entry.
	boolean leftDup = selectedIndex > 1 && 
	    selectedIndex < pixelPositions.length - 1 && 
	    pixelPositions[selectedIndex] - 1 == pixelPositions[selectedIndex - 1],
	    rightDup = selectedIndex > 0 && 
	    selectedIndex < pixelPositions.length - 2 && 
	    pixelPositions[selectedIndex] + 1 == pixelPositions[selectedIndex + 1];
	int maxX, minX;
	    // keep the marker away from its neighbors
	    if (leftDup)
	    {
		// Keeps the marker 12 pixels from the nearest neighbour outside its own pair.
		minX = pixelPositions[selectedIndex - 2] + 12;
	    }
	    else
		minX = pixelPositions[selectedIndex - 1] + 12;
	    if (rightDup)
	    {
		maxX = pixelPositions[selectedIndex + 2] - 12;
	    }
	    else
		maxX = pixelPositions[selectedIndex + 1] - 12;
	    // The 1 undoes the one-pixel shift that paint applies when drawing the apex.
	    double newX = me.getX() - barBounds.x - 1;
	    if (newX < minX)
		newX = minX;
	    else if (newX > maxX)
		newX = maxX;
	synchronized (pixelPositions)
	{
	    // Maps the pixel linearly between the end values. With a span of 127 - 27 = 100 pixels and
	    // ends 0 and 50, pixel 40 gives 20.
	    double curVal = 
		newX / (barBounds.width - 27) * 
		(this.values[this.colors.length - 1] - this.values[0]) + 
		this.values[0];
	    // step back a pixel if the value would reach a neighbor's
	    if ((!rightDup && curVal >= this.values[selectedIndex + 1]) ||
		rightDup && curVal >= this.values[selectedIndex + 2])
	    {
		// Pixel rounding can still reach a neighbour's value. Stepping back or forward one pixel
		// keeps values strictly ordered.
		newX -= 1;
	    }
	    else if ((!leftDup && curVal <= values[selectedIndex - 1]) ||
		leftDup && curVal <= values[selectedIndex - 2])
	    {
		newX += 1;
	    }
	    pixelPositions[selectedIndex] = (int) newX;
	    values[selectedIndex] = 
		newX / (barBounds.width - 27) * 
		(this.values[this.colors.length - 1] - this.values[0]) + 
		this.values[0];
	    // The partner keeps its one-pixel offset and equal value, so it stays a pair.
	    if (leftDup)
	    {
		pixelPositions[selectedIndex - 1] = pixelPositions[selectedIndex] - 1;
		values[selectedIndex - 1] = values[selectedIndex];
	    }
	    else if (rightDup)
	    {
		pixelPositions[selectedIndex + 1] = pixelPositions[selectedIndex] + 1;
		values[selectedIndex + 1] = values[selectedIndex];
	    }
	}
	if (editLevel > 1)
	{
	    valueField.setEnabled(true);
	}
	// As in mousePressed, the flag swallows the one event this setText raises, so the drag's own
	// value is not reapplied as an edit.
	suppressValueEvent = !String.valueOf(values[selectedIndex]).equals(valueField.getText());
	    valueField.setText(String.valueOf(
		values[selectedIndex]));
	publishColorData();
	repaint();
	}
    }
    
    public void mouseEntered(MouseEvent me)
    {
    }
    
    public void mouseExited(MouseEvent me)
    {
    }
}
