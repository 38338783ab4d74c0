/*
 * Draws an AWT slider with a horizontal track carrying one or two handles, tick marks, tick labels
 * and a value label under each handle, and reports changes to registered listeners. Values are
 * stored in raw units, and pixel positions come either from a linear map over an
 * exponent-transformed range or, in label-spaced mode, by interpolating between evenly spaced
 * label ticks. Mouse presses pick a handle or the range bar; handleMouse turns the pointer into
 * target pixels; dragHandle converts them to values, applies crossing limits and snapping, and
 * moves the polygons; fireChanged then sends rounded values to listeners. reshape must run before
 * painting shows anything, because relayout creates the offscreen buffer that update draws into.
 * setLabels fills the sorted label arrays that painting, snapping and label-spaced mapping read.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

/**
 * A value of NONE in leftValue or rightValue means that handle does not exist. Positions are
 * computed in the transformed space, where the track spans transformedMin to transformedMax
 * linearly.
 */
public class AdvSlider extends Canvas implements MouseListener, MouseMotionListener {
	/**
	 * rawMin and rawMax are the bounds as given; transformedMin and transformedMax are the same
	 * bounds passed through inverseExponent, and setNA can lower transformedMin further.
	 */
	double rawMin;
	double rawMax;
	double transformedMin;
	double transformedMax;
	double transformedRange;
	/**
	 * When true, a dragged handle snaps to the nearest label or sub-tick value.
	 */
	boolean snapTo = false;
	/**
	 * Set when the constructor receives exponent -1; labels are then spaced evenly along the track
	 * and values map to pixels by interpolating between labels.
	 */
	boolean labelSpaced = false;
	double exponent;
	Rectangle bounds;
	boolean fillRange = true;
	Font tickFont;
	Font labelFont;
	int sigDigits = 2;
	/**
	 * Number of sub-ticks drawn between adjacent labels, which is also the number of extra snap
	 * points between them.
	 */
	int subTickCount = 1;
	FastVector listeners = new FastVector (10, 10);
	/**
	 * Kept in ascending order by setRangeDefinition, so lookups return the first matching
	 * definition in that order.
	 */
	FastVector rangeDefinitions = new FastVector (5, 5);
	/**
	 * labelValues, labelTexts and labelPixels are parallel arrays sorted by ascending value;
	 * labelPixels holds offsets from the margin, or -1 for labels outside the transformed range.
	 */
	double[] labelValues;
	String[] labelTexts;
	int[] labelPixels;
	/**
	 * When non-null, values below rawMin form the NA zone; they are shown as this text and
	 * reported as NA.
	 */
	String naText;

	/**
	 * Lowest value a handle may take: equal to rawMin, or lower once setNA adds an NA zone.
	 */
	double minValue;
	String prefix;
	String suffix;
	SimpleDateFormat dateFormat;
	Color barColor = Color.decode ("#DBC859");
	Color sliderColor = Color.lightGray;
	Color pointerLabelColor = Color.blue;
	Color labelColor = new Color (96, 96, 96);
	Color lineColor = Color.black;
	/**
	 * When dragging the range bar, true keeps the distance between the two values constant and
	 * false keeps the pixel width constant.
	 */
	boolean dragInValueSpace;
	/**
	 * Records whether both handles sat at the same pixel when the mouse was pressed, so
	 * mouseDragged can hand a rightward drag to the right handle.
	 */
	boolean wasAtSamePixel = false;
	boolean showLabels = true;
	/**
	 * When true, a handle label shows the text of a tick label at the same pixel instead of a
	 * formatted number.
	 */
	boolean pivotLabelOverride = false;

	double leftValue, rightValue;
	/**
	 * dragValueOffset is the value span and dragPixelOffset the grab offset from the left handle,
	 * both recorded when the range bar is pressed.
	 */
	double dragValueOffset;
	int dragPixelOffset;
	Polygon leftHandle, rightHandle;
	Polygon leftLabelPointer, rightLabelPointer;
	/**
	 * Exists only when both handles exist; relayout rebuilds it between the two handle centres.
	 */
	Rectangle rangeBar;
	/**
	 * leftX and rightX are absolute pixel positions of the handle centres; lastMouseX is the
	 * pointer x from the last press or range-bar drag.
	 */
	int lastMouseX, leftX, rightX;

	boolean draggingLeft = false, draggingRight = false;
	int trackWidth;

	/**
	 * NA is what getLeft, getRight and fireChanged report for NA-zone values; NONE marks a missing
	 * handle.
	 */
	public static final double NA = Double.NEGATIVE_INFINITY;
	public static final double NONE = Double.POSITIVE_INFINITY;
	int margin = 10;
	final static int TRACK_TOP = 8;
	final static int TRACK_HEIGHT = 7;
	MediaTracker mediaTracker;
	Image offscreenImage;
	Graphics offscreenGraphics;
	private boolean disabled = false;

	/**
	 * exponent -1 selects label-spaced mode with a linear exponent of 1. leftValue is only raised
	 * to minValue and rightValue only lowered to maxValue, never the reverse. Handle polygons are
	 * built at x 0 and moved to their values later by relayout.
	 */
	public AdvSlider (double exponent, boolean dragInValueSpace, double minValue, double maxValue, double leftValue, double rightValue) {
		this.exponent = exponent;
		if (exponent == -1) {
			// Updates the parameter as well as the field, because the transforms below read the
			// parameter.
			exponent = (this.exponent = 1);
			labelSpaced = true;
		}
		this.dragInValueSpace = dragInValueSpace;
		this.minValue = minValue;
		rawMin = minValue;
		rawMax = maxValue;
		transformedMin = inverseExponent (minValue, exponent);
		transformedMax = inverseExponent (maxValue, exponent);
		transformedRange = transformedMax - transformedMin;
		if (leftValue != NONE && leftValue < minValue) leftValue = minValue;
		if (rightValue != NONE && rightValue > maxValue) rightValue = maxValue;
		this.leftValue = leftValue;
		this.rightValue = rightValue;

		// Hexagonal handle centred on x 0, from its top point at y -8 to its bottom point at y 13;
		// the pointer polygon starts flat, and update rewrites two of its corners so it spans the
		// handle's value label for hit testing.
		int[] xs = {0, -5, -5, 0, 5, 5};
		int[] ys = {-8, -3, 8, 13, 8, -3};
		int[] pointerXs = {-5, 5, 5, -5};
		int[] ys2 = {8, 8, 8, 8};

		if (leftValue != NONE) {
			leftHandle = new Polygon (xs, ys, xs.length);
			leftHandle.translate (0, TRACK_TOP);
			leftLabelPointer = new Polygon (pointerXs, ys2, 4);
			leftLabelPointer.translate (0, TRACK_TOP);
		}
		if (rightValue != NONE) {
			rightHandle = new Polygon (xs, ys, xs.length);
			rightHandle.translate (0, TRACK_TOP);
			rightLabelPointer = new Polygon (pointerXs, ys2, 4);
			rightLabelPointer.translate (0, TRACK_TOP);
		}

		tickFont = new Font ("SansSerif", Font.PLAIN, 9);
		labelFont = new Font ("SansSerif", Font.BOLD, 11);

		addMouseListener (this);
		addMouseMotionListener (this);
		mediaTracker = new MediaTracker (this);
	}

	/**
	 * Stops mouse input, moves the handles toward the track ends and greys the colours. While
	 * disabled, relayout keeps the right handle at the track end and leaves the left one in place,
	 * and update skips ticks and value labels.
	 */
	public void disable () {
		disabled = true;
		removeMouseListener (this);
		removeMouseMotionListener (this);
		if (leftHandle != null) {
			leftX = margin + 1;
			leftHandle.translate (margin, 0);
		}
		if (rightHandle != null) {
			rightX = margin + 1 + trackWidth;
			rightHandle.translate (margin + trackWidth, 0);
		}

		Color greyish = new Color (0xE1, 0xDC, 0xDC);
		setBarColor (greyish);
		sliderColor = greyish;
		lineColor = Color.lightGray;
		labelColor = greyish;
	}

	/**
	 * Resets the bounds and values without moving handle polygons or pixel positions; those follow
	 * at the next relayout or moveHandle. Any NA zone added earlier by setNA is dropped, because
	 * transformedMin is recomputed from the new minimum.
	 */
	public void updateMinMax (double newMinValue, double newMax, double leftValue, double rightValue) {
	    minValue = newMinValue;
		rawMin = newMinValue;
		rawMax = newMax;
		transformedMin = inverseExponent (newMinValue, exponent);
		transformedMax = inverseExponent (newMax, exponent);
		transformedRange = transformedMax - transformedMin;
		if (leftValue != NONE && leftValue < newMinValue) leftValue = newMinValue;
		if (rightValue != NONE && rightValue > newMax) rightValue = newMax;
		this.leftValue = leftValue;
		this.rightValue = rightValue;
	}

	public void destroy () {
		if (offscreenImage != null)
			offscreenImage.flush ();
		offscreenImage = null;
	}

	/**
	 * Returns the first definition whose half-open interval [rangeValue, rangeStep) contains the
	 * value, or null. For example, with one definition covering 1000 to 1000000, 5000 matches and
	 * 1000000 does not.
	 */
	public SliderRangeDefinition getRangeDefinitionFor (double value) {
		int rangeCount = rangeDefinitions.size ();
		SliderRangeDefinition rangeDefinition = null;
		for (int i=0; i<rangeCount; i++) {
			rangeDefinition = (SliderRangeDefinition)rangeDefinitions.elementAt (i);
			if (value >= rangeDefinition.rangeValue && value < rangeDefinition.rangeStep)
				return rangeDefinition;
		}
		return null;
	}

	public SimpleDateFormat getDateFormat () {
		return dateFormat;
	}

	/**
	 * The NA check comes first, so an NA-zone left value is reported as NA. A missing handle
	 * returns NONE unchanged; any other value is clamped to [minValue, rawMax] and rounded by
	 * toDisplayValue.
	 */
	public double getLeft () {
		double left = leftValue;
		if (naText != null && leftValue < rawMin)
			return Double.NEGATIVE_INFINITY;
		if (left != NONE) {
			if (left < minValue) left = minValue;
			else
			if (left > rawMax) left = rawMax;
			return toDisplayValue (left);
		} else
			return left;
	}

	/**
	 * Same mapping as getLeft, applied to the right handle.
	 */
	public double getRight () {
		if (naText != null && rightValue < rawMin)
			return Double.NEGATIVE_INFINITY;
		double right = rightValue;
		if (right == NONE)
			return right;
		if (right < minValue) right = minValue;
		else
		if (right > rawMax) right = rawMax;
		return toDisplayValue (right);
	}

	/**
	 * Extends the track to the left by a fraction of the current transformed range. For example,
	 * with a transformed range of 0 to 100 and zone 0.1, transformedMin becomes -10 and minValue
	 * becomes applyExponent(-10). Each call extends it again, measured from the already widened
	 * range. clipLeft moves the left value into the NA zone.
	 */
	public void setNA (String naText, double zone, boolean clipLeft) {
		this.naText = naText;
		transformedMin -= zone * (transformedMax - transformedMin);
		minValue = applyExponent (transformedMin, exponent);
		transformedRange = transformedMax - transformedMin;
		if (clipLeft)
			leftValue = minValue;
	}

	public void setFill (boolean fillRange) {
		this.fillRange = fillRange;
	}

	public void setSnapTo (boolean snapTo) {
		this.snapTo = snapTo;
	}

	public void setPivotLabelOverride (boolean override) {
		pivotLabelOverride = override;
	}

	/**
	 * Recomputes trackWidth from the current bounds only; label pixels and handle positions are
	 * recomputed by relayout.
	 */
	public void setXSpacing (int margin) {
		this.margin = margin;
		bounds = getBounds ();
		trackWidth = bounds.width - 2 * margin;
	}

	/**
	 * Moves whichever handle exists on a single-handle slider. When both handles exist, neither
	 * moves, but listeners are still notified.
	 */
	public void setValue (double newValue) {
		if (leftHandle == null)
			moveHandle (rightHandle, rightLabelPointer, rightX, newValue, false);
		else
		if (rightHandle == null)
			moveHandle (leftHandle, leftLabelPointer, leftX, newValue, true);
		fireChanged (false);
	}

	/**
	 * Swaps the entries in the caller's array when they are reversed, so ends[0] always goes to
	 * the left handle.
	 */
	public void setValues (double[] ends) {
		if (ends[0] > ends[1]) {
			double temp = ends[1];
			ends[1] = ends[0];
			ends[0] = temp;
		}
 		moveHandle (leftHandle, leftLabelPointer, leftX, ends[0], true);
		moveHandle (rightHandle, rightLabelPointer, rightX, ends[1], false);
		fireChanged (false);
	}

	public void setPrefix (String prefix) {
		this.prefix = prefix;
	}

	public void setSuffix (String suffix) {
		this.suffix = suffix;
	}

	/**
	 * A null or empty pattern turns date display off; otherwise values are shown as Julian dates
	 * through Statics.fromJulianDate.
	 */
	public void setDateFormat (String format) {
		dateFormat = (format == null || format.length () == 0) ? null : new SimpleDateFormat (format);
	}

	public void setSubTicks (int count) {
		this.subTickCount = count;
	}

	public void setSigDigits (int sd) {
		sigDigits = sd;
	}

	public void setBarColor (Color c) {
		barColor = c;
	}

	public void setPointerLabelColor (Color c) {
		pointerLabelColor = c;
	}

	/**
	 * Keys must be Doubles and values Strings. The keys are read in enumeration order, then sorted
	 * ascending by selection sort before texts are looked up and pixels computed.
	 */
	public void setLabels (FastHashtable labels) {
		Enumeration e = labels.keys ();
		getFontMetrics (tickFont);
		labelValues = new double[labels.size ()];
		labelTexts = new String[labels.size ()];
		labelPixels = new int[labels.size ()];
		for (int i=0; i<labelValues.length; i++)
			labelValues[i] = ((Double)e.nextElement ()).doubleValue ();

		// sort using selection sort
		for (int i=0; i<labelValues.length; i++) {
			int min = i;
			for (int j=i+1; j<labelValues.length; j++) {
				if (labelValues[j] < labelValues[min])
					min = j;
			}
			double temp = labelValues[i];
			labelValues[i] = labelValues[min];
			labelValues[min] = temp;
		}

		for (int i=0; i<labelValues.length; i++)
			labelTexts[i] = (String)labels.get (new Double (labelValues[i]));

		computeLabelPositions ();
	}

	/**
	 * Any definition equal to the new one is removed first, then the new one is inserted before
	 * the first entry it is not greaterThan, which keeps the list ascending. In formatting,
	 * rangeValue and rangeStep bound the interval, rangeLimit is the multiplier, and label and
	 * description replace the prefix and suffix.
	 */
	public void setRangeDefinition (double rangeValue, double rangeStep, double rangeLimit, String label, String description) {
		SliderRangeDefinition rangeDefinition = new SliderRangeDefinition ();
		rangeDefinition.rangeValue = rangeValue;
		rangeDefinition.rangeStep = rangeStep;
		rangeDefinition.rangeLimit = rangeLimit;
		rangeDefinition.label = label;
		rangeDefinition.description = description;

		removeDefinition (rangeDefinition);

		int count = rangeDefinitions.size ();
		int index = 0;
		while (index < count && !rangeDefinition.greaterThan ((SliderRangeDefinition)rangeDefinitions.elementAt (index)))
			index++;

		rangeDefinitions.insertElementAt (rangeDefinition, index);
	}

	public void removeRangeDefinition (double rangeValue, double rangeStep) {
		SliderRangeDefinition rangeDefinition = new SliderRangeDefinition ();
		rangeDefinition.rangeValue = rangeValue;
		rangeDefinition.rangeStep = rangeStep;
	}

	/**
	 * Passing true hides the value labels under the handles.
	 */
	public void setNoSliderLabels (boolean b) {
		showLabels = b ? false : true;
	}

	public void addAdvSliderListener (AdvSliderListener listener) {
		listeners.addElement (listener);
	}

	public void removeAdvSliderListener (AdvSliderListener listener) {
		listeners.removeElement (listener);
	}

	/**
	 * Height is always forced to 45 pixels; relayout then rebuilds the track geometry, the handle
	 * positions and the offscreen buffer for the new width.
	 */
	public void reshape (int x, int y, int width, int height) {
		super.reshape (x, y, width, 45);
		relayout ();
	}

	/**
	 * Routes painting through update so every repaint uses the double buffer.
	 */
	public void paint (Graphics g) {
		update (g);
	}

	public void update (Graphics g) {
		bounds = getBounds ();
		// The buffer is created only by relayout, so until reshape has run, another repaint is
		// scheduled 100 ms later.
		if (offscreenGraphics == null) {
			// offscreen buffer not ready yet
			repaint (100);
			return;
		}

		offscreenGraphics.setColor (getBackground ());
		offscreenGraphics.fillRect (0, 0, bounds.width, bounds.height);

		offscreenGraphics.draw3DRect (margin + 1, TRACK_TOP, trackWidth, TRACK_HEIGHT, false);
		if (fillRange) {
			// A missing handle is treated as the matching track end, so a single-handle slider
			// fills from that handle to the end.
			int leftBound = leftHandle == null ? margin + 1 : leftX;
			int rightBound = rightHandle == null ? margin + 1 + trackWidth : rightX;
			offscreenGraphics.setColor (barColor);
			offscreenGraphics.fill3DRect (leftBound, TRACK_TOP, rightBound - leftBound, TRACK_HEIGHT, true);
		}

		String[] labelStrings = new String[2];
		int[] labelWidths = new int[2];
		int[] labelX = new int[2];
		// Index 0 is the left label and 1 the right; labelXOffset is where each leader line starts
		// relative to its handle, and it shifts whenever the label is moved.
		int[] labelXOffset = {-7, -7};

		final int leftLabelIndex = 0;
		final int rightLabelIndex = 1;
		int labelY = 0;
		FontMetrics fm = getFontMetrics (labelFont);
		int off = 0;
		// A disabled slider draws its leader lines one pixel further left.
		if (disabled) off = -1;

		offscreenGraphics.setColor (labelColor);

		if (showLabels && leftHandle != null && !disabled)
			layoutLabel (labelStrings, labelWidths, labelX, labelXOffset, leftLabelIndex, leftValue, leftX, fm);

		if (showLabels && rightHandle != null) {
			if (!disabled)
				layoutLabel (labelStrings, labelWidths, labelX, labelXOffset, rightLabelIndex, rightValue, rightX, fm);

			// Labels collide when the left label's right edge plus a 6-pixel gap reaches the right
			// label. For example, left at 100 with width 40 and right at 130 gives an offset of
			// (140-130)/2+3 = 8, moving them to 92 and 138, which leaves a 6-pixel gap.
			if (leftHandle != null && labelX[leftLabelIndex] + labelWidths[leftLabelIndex] + 6 > labelX[rightLabelIndex] && !disabled) {
				// labels will collide
				int offset = (labelX[leftLabelIndex] + labelWidths[leftLabelIndex] - labelX[rightLabelIndex]) / 2 + 3;

				labelX[leftLabelIndex] -= offset;
				labelXOffset[leftLabelIndex] -= offset;
				labelX[rightLabelIndex] += offset;
				labelXOffset[rightLabelIndex] += offset;

				// If the push moved a label off either edge, both labels shift together by the
				// same amount, keeping the gap.
				int newOffset = 0;
				if (labelX[leftLabelIndex] < 1)
					newOffset = 1 - labelX[leftLabelIndex];
				else
				if (labelX[rightLabelIndex] + labelWidths[rightLabelIndex] >= bounds.width)
					newOffset = bounds.width - (labelX[rightLabelIndex] + labelWidths[rightLabelIndex]);

				labelX[leftLabelIndex] += newOffset;
				labelXOffset[leftLabelIndex] += newOffset;
				labelX[rightLabelIndex] += newOffset;
				labelXOffset[rightLabelIndex] += newOffset;
			}
			// ypoints[3] is the handle's bottom point, so the label row sits TRACK_TOP below it;
			// the text baseline is 12 pixels lower and the pointer's bottom edge 14 pixels lower.
			labelY = rightHandle.ypoints[3] + TRACK_TOP;

			offscreenGraphics.drawLine (rightX + labelXOffset[rightLabelIndex] + off, labelY, rightX + labelXOffset[rightLabelIndex] + 15 + off, labelY);
			// Diagonal leader from the handle down to the middle of the 15-pixel underline.
			offscreenGraphics.drawLine (rightX + off, labelY - TRACK_TOP, rightX + labelXOffset[rightLabelIndex] + 7 + off, labelY);

			// Stretching the pointer polygon over the label lets mousePressed grab the handle by
			// clicking its label.
			rightLabelPointer.xpoints[3] = labelX[rightLabelIndex];
			rightLabelPointer.xpoints[2] = labelX[rightLabelIndex] + labelWidths[rightLabelIndex];

			rightLabelPointer.ypoints[3] = rightLabelPointer.ypoints[2] = labelY + 14;
		}

		if (showLabels && leftHandle != null) {
			labelY = leftHandle.ypoints[3] + TRACK_TOP;
			offscreenGraphics.drawLine (leftX + labelXOffset[leftLabelIndex] + off, labelY, leftX + labelXOffset[leftLabelIndex] + 15 + off, labelY);
			offscreenGraphics.drawLine (leftX + off, labelY - TRACK_TOP, leftX + labelXOffset[leftLabelIndex] + 7 + off, labelY);
			leftLabelPointer.xpoints[3] = labelX[leftLabelIndex];
			leftLabelPointer.xpoints[2] = labelX[leftLabelIndex] + labelWidths[leftLabelIndex];
			leftLabelPointer.ypoints[3] = leftLabelPointer.ypoints[2] = labelY + 14;
		}

		offscreenGraphics.setColor (lineColor);
		offscreenGraphics.drawRect (margin, TRACK_TOP - 1, trackWidth, TRACK_HEIGHT);

		// Ticks are skipped when disabled, matching computeLabelPositions, which leaves label
		// pixels untouched in that state.
		if (!disabled)
			drawTicksAndLabels (offscreenGraphics, margin, TRACK_TOP + TRACK_HEIGHT, trackWidth, bounds.width);
		if (leftHandle != null)
			drawHandle (offscreenGraphics, leftHandle);
		if (rightHandle != null)
			drawHandle (offscreenGraphics, rightHandle);

		// finish the label drawn earlier, to make sure it's on top of the handles
		if (showLabels && !disabled) {
			offscreenGraphics.setColor (pointerLabelColor);
			offscreenGraphics.setFont (labelFont);
			if (leftHandle != null)
				offscreenGraphics.drawString (labelStrings[leftLabelIndex], labelX[leftLabelIndex], labelY + 12);

			if (rightHandle != null)
				offscreenGraphics.drawString (labelStrings[rightLabelIndex], labelX[rightLabelIndex], labelY + 12);
		}

		g.drawImage (offscreenImage, 0, 0, null);
	}

	/**
	 * The NA text is centred on the track's left edge. Labels with pixel -1 get no tick or text,
	 * but sub-ticks after them still run. Labels wrapped in square brackets get a tick without
	 * text. Other text is centred on its tick and kept between x 1 and maxX.
	 */
	private void drawTicksAndLabels (Graphics g, int left, int top, int width, int maxX) {
		g.setFont (tickFont);
		g.setColor (Color.black);
		FontMetrics fm = getFontMetrics (tickFont);
		if (naText != null) {
			g.drawLine (left, top, left, top + 3);
			int x = left - (fm.stringWidth (naText) / 2);
			if (x < 1) x = 1;
			g.drawString (naText, x, top + 12);
		}
		for (int i=0; i<labelValues.length; i++) {
			if (labelPixels[i] != -1) {
				String label = labelTexts[i];
				int x = labelPixels[i] + left;

				g.drawLine (x, top, x, top + 3);
				// Only show labels which aren't properly contained within brackets!
				if (labelTexts[i].charAt (0) == '[' && labelTexts[i].charAt (labelTexts[i].length () - 1) == ']') {
					if (subTickCount > 0 && i < labelValues.length - 1)
						drawSubTicks (i, left, top, g);
					continue;
				}
				int labelLength = fm.stringWidth (label);
				x -= labelLength / 2;
				if (x + labelLength > maxX) {
					x = maxX - labelLength - 1;
				} else
				if (x < 1) {
					x = 1;
				}
				g.drawString (label, x, top + 12);
			}
			if (subTickCount > 0 && i < labelValues.length - 1)
				drawSubTicks (i, left, top, g);
		}
	}

	/**
	 * Sub-ticks are spaced evenly in raw value, not in pixels. For example, labels 0 and 100 with
	 * three sub-ticks give delta 25 and ticks at 25, 50 and 75, which fall unevenly on screen when
	 * the exponent is not 1. Callers pass i below the last index, so i + 1 is always valid.
	 */
	private void drawSubTicks (int i, int left, int top, Graphics g) {
		double start = labelValues[i];
		double delta = (labelValues[i + 1] - start) / (subTickCount + 1);
		if (delta <= 0) return;	// no sub ticks between labels of equal value
		for (int j=0; j<subTickCount; j++) {
			start += delta;
			double transformedValue = inverseExponent (start, exponent);
			if (transformedValue >= transformedMin && transformedValue <= transformedMax) {
				int x = valueToPixel (start);
				g.drawLine (x, top, x, top + 1);
			}
		}
	}

	/**
	 * Points run 0 top, 1 upper left, 2 lower left, 3 bottom, 4 lower right and 5 upper right;
	 * lighter lines on the left edges and darker ones on the right give a raised look before the
	 * outline is drawn.
	 */
	private void drawHandle (Graphics g, Polygon handle) {
		int[] xs = handle.xpoints;
		int[] ys = handle.ypoints;
		g.setColor (sliderColor);
		g.fillPolygon (handle);
		g.setColor (sliderColor.brighter ());
		g.drawLine (xs[1] + 1, ys[1], xs[2] + 1, ys[2]);
		g.drawLine (xs[1] + 1, ys[1], xs[0], ys[0] + 1);
		g.drawLine (xs[0], ys[1] + 1, xs[3], ys[2] - 1);
		g.setColor (sliderColor.darker ());
		g.drawLine (xs[5] - 1, ys[5], xs[4] - 1, ys[4]);
		g.drawLine (xs[3], ys[3] - 1, xs[4] - 1, ys[4]);
		g.setColor (lineColor);
		g.drawPolygon (handle);
	}

	/**
	 * pixel is absolute, so the margin is removed before comparing it with label pixels. A
	 * matching range definition rescales the value and replaces prefix and suffix, even with null.
	 * Below rawMin with NA text set, the NA text wins; date formatting ignores prefix and suffix.
	 */
	private String formatValue (double value, int pixel) {
		if (pivotLabelOverride) {
			for (int i=0; i<labelPixels.length; i++) {
				if (labelPixels[i] == pixel - margin) {
					if (labelTexts[i].charAt (0) == '[' && labelTexts[i].charAt (labelTexts[i].length () - 1) == ']')
						return labelTexts[i].substring (1, labelTexts[i].length () - 1);
					return labelTexts[i];
				}
			}
		}
		String localPrefix = prefix;
		String localSuffix = suffix;
		double v = value;
		if (v < minValue) v = minValue;
		else
		if (v > rawMax) v = rawMax;
		int rangeCount = rangeDefinitions.size ();
		for (int i=0; i<rangeCount; i++) {
			SliderRangeDefinition rangeDefinition = (SliderRangeDefinition)rangeDefinitions.elementAt (i);
			if (v >= rangeDefinition.rangeValue && v < rangeDefinition.rangeStep) {
				v *= rangeDefinition.rangeLimit;
				localPrefix = rangeDefinition.label;
				localSuffix = rangeDefinition.description;
				break;
			}
		}
		String formatted;
		if (v < rawMin && naText != null)
			formatted = naText;
		else
		if (dateFormat != null)
			formatted = dateFormat.format (Statics.fromJulianDate (v));
		else {
			formatted = Statics.formatNumber (v, sigDigits);
			if (localPrefix != null)
				formatted = new StringBuffer (String.valueOf (localPrefix)).append (formatted).toString ();
			if (localSuffix != null)
				formatted = new StringBuffer (String.valueOf (formatted)).append (localSuffix).toString ();
		}
		return formatted;
	}

	/**
	 * Centres the label on x and keeps it between 1 and the canvas width, moving labelXOffset by
	 * the same amount so the leader line still meets the label. For example, x 5 and width 30 give
	 * -10, which is clamped to 1, and the offset goes from -7 to 4.
	 */
	private void layoutLabel (String[] labelStrings, int[] labelWidths, int[] labelX, int[] labelXOffset, int index, double value, int x, FontMetrics fm) {
		labelStrings[index] = formatValue (value, x);
		labelWidths[index] = fm.stringWidth (labelStrings[index]);
		labelX[index] = x - labelWidths[index] / 2;

		if (labelX[index] + labelWidths[index] >= bounds.width) {
			labelXOffset[index] -= (labelX[index] - (bounds.width - labelWidths[index]));
			labelX[index] = bounds.width - labelWidths[index];
		} else
		if (labelX[index] < 1) {
			labelXOffset[index] += 1 - labelX[index];
			labelX[index] = 1;
		}
	}

	/**
	 * Programmatic move: oldX must be the handle's current pixel, because polygons and the range
	 * bar are moved by the difference. It repaints but does not notify listeners; callers do that.
	 */
	private void moveHandle (Polygon handle, Polygon pointer, int oldX, double newValue, boolean left) {
		double v = newValue;
		if (v < minValue) v = minValue;
		else
		if (v > rawMax) v = rawMax;

		int x = valueToPixel (v);
		if (left) {
			leftValue = v;
			leftX = x;
		} else {
			rightValue = v;
			rightX = x;
		}
		handle.translate (x - oldX, 0);
		pointer.translate (x - oldX, 0);
		if (rangeBar != null) {
			if (left) {
				rangeBar.width -= (x - oldX);
				rangeBar.x = x;
			} else
				rangeBar.width += (x - oldX);
		}
		this.repaint ();
	}

	private void dragHandle (Polygon handle, Polygon pointer, int oldX, int newX, boolean left) {
		int finalX = newX;

		// if the handle isn't going to move, just let the actual value drift if necessary (label spaced)
		if (oldX == newX) {
			// Pinning the value to the exact end lets a handle reach rawMax or minValue even when
			// nearby interior values map to the same end pixel.
			if ((!left && newX >= valueToPixel (rawMax)) || (left && newX <= valueToPixel (minValue))) {
				if (!left) {
					finalX = valueToPixel (rawMax);
					rightX = finalX;
					rightValue = rawMax;
				} else {
					finalX = valueToPixel (minValue);
					leftX = finalX;
					leftValue = minValue;
				}
				repaint ();
			}
			return;
		}

		double newValue = 0;
		// Handles cannot cross: a handle pushed past the other stops at its pixel and takes its
		// value.
		if (left && rightHandle != null && newX > rightX) {
			newValue = rightValue;
			finalX = rightX;
		} else
		if (!left && leftHandle != null && newX < leftX) {
			newValue = leftValue;
			finalX = leftX;
		} else
		if (newX < margin) {
			newValue = minValue;
			finalX = margin;
		} else
		if (newX > margin + trackWidth) {
			newValue = rawMax;
			finalX = margin + trackWidth;
		} else {
			newValue = pixelToValue (newX);

			// Finds the closest in-range labels below and above the value, using minValue or
			// rawMax when none exists on one side. Sub-ticks narrow the interval. For example,
			// labels 0 and 100 with three sub-ticks and value 60 give delta 25 and bounds 50 and
			// 75, so it snaps to 50. Ties go to the lower bound, and equal bounds leave the pixel
			// unsnapped.
			if (snapTo) {
				double leftBound = minValue;
				double rightBound = rawMax;
				for (int i=0; i<labelValues.length; i++) {
					double labelValue = labelValues[i];
					if (labelValue < minValue || labelValue > rawMax)
						continue;

					if (labelValue <= newValue)
						leftBound = labelValues[i];
					else
					if (labelValue >= newValue) {
						rightBound = labelValues[i];
						break;
					}
				}

				if (leftBound != rightBound) {
					// left and right bound tick values found on either side of the new value
					if (subTickCount > 0) {
						double delta = (rightBound - leftBound) / (subTickCount + 1);
						int leftCount = (int)Math.floor ((newValue - leftBound) / delta);
						leftBound += delta * leftCount;
						rightBound -= delta * (subTickCount - leftCount);
					}
					if ((newValue - leftBound) > (rightBound - newValue))
						newValue = rightBound;
					else
						newValue = leftBound;
					finalX = valueToPixel (newValue);
				}
			}
		}

		// Only the outward limit is enforced here, because the inner side is already limited by
		// the other handle or the track.
		if (left) {
			if (newValue < minValue) newValue = minValue;
			leftValue = newValue;
			leftX = finalX;
		} else {
			if (newValue > rawMax) newValue = rawMax;
			rightValue = newValue;
			rightX = finalX;
		}

		handle.translate (finalX - oldX, 0);
		pointer.translate (finalX - oldX, 0);
		if (rangeBar != null) {
			if (left) {
				rangeBar.width -= (finalX - oldX);
				rangeBar.x = finalX;
			} else
				rangeBar.width += (finalX - oldX);
		}
		this.repaint ();
	}

	/**
	 * Rounds a value to sigDigits as listeners will see it, by formatting and parsing it back.
	 * Inside a range definition, rounding happens in the scaled unit and the result is divided
	 * back; for example, a factor of 0.001 rounds 12345 as 12.345. NA-zone values and date values
	 * skip rounding.
	 */
	private double toDisplayValue (double input) {
		double displayValue = input;
		int rangeCount = rangeDefinitions.size ();
		boolean needPostDivide = false;
		SliderRangeDefinition rangeDefinition = new SliderRangeDefinition ();
		for (int i=0; i<rangeCount; i++) {
			rangeDefinition = (SliderRangeDefinition)rangeDefinitions.elementAt (i);
			if (displayValue >= rangeDefinition.rangeValue && displayValue < rangeDefinition.rangeStep) {
				displayValue *= rangeDefinition.rangeLimit;
				needPostDivide = true;
				break;
			}
		}

		if (!(displayValue < rawMin && naText != null) && dateFormat == null) {
			String formatted = Statics.formatNumber (displayValue, sigDigits, true, '.', ';');
			displayValue = new Double (formatted).doubleValue ();
		}

		if (needPostDivide)
			displayValue /= rangeDefinition.rangeLimit;
		return displayValue;
	}

	/**
	 * Reports the same mapped values as getLeft and getRight, to listeners in the order they were
	 * added. dragging is true during press and drag, and false on release and programmatic sets.
	 */
	private void fireChanged (boolean dragging) {
		double left = leftValue;
		if (naText != null && leftValue < rawMin)
			left = Double.NEGATIVE_INFINITY;
		else
		if (left != NONE) {
			if (left < minValue) left = minValue;
			else
			if (left > rawMax) left = rawMax;
			left = toDisplayValue (left);
		}
		double right = rightValue;
		if (naText != null && rightValue < rawMin)
			right = Double.NEGATIVE_INFINITY;
		else
		if (right != NONE) {
			if (right < minValue) right = minValue;
			else
			if (right > rawMax) right = rawMax;
			right = toDisplayValue (right);
		}
		AdvSliderEvent event = new AdvSliderEvent (this, left, right, dragging);
		for (int i=0; i<listeners.size (); i++)
			((AdvSliderListener)listeners.elementAt (i)).AdvSliderChanged (event);
	}

	/**
	 * Sign-symmetric power, so negative values work: exponent 2 maps -3 to -9, and inverseExponent
	 * maps -9 back to -3. With exponent 2, raw 0 to 100 becomes transformed 0 to 10, so raw 25,
	 * transformed 5, sits halfway along the track.
	 */
	private static double applyExponent (double x, double exponent) {
		if (exponent == 1)
			return x;
		else
		if (x >= 0)
			return Math.pow (x, exponent);
		else
			return -(Math.pow (-x, exponent));
	}

	private static double inverseExponent (double x, double exponent) {
		if (exponent == 1)
			return x;
		else
		if (x >= 0)
			return Math.pow (x, 1 / exponent);
		else
			return -(Math.pow (-x, 1 / exponent));
	}

	/**
	 * Removes only the first equal entry; equality comes from SliderRangeDefinition.equals.
	 */
	private void removeDefinition (SliderRangeDefinition rangeDefinition) {
		int count = rangeDefinitions.size ();
		for (int i=0; i<count; i++) {
			SliderRangeDefinition test = (SliderRangeDefinition)rangeDefinitions.elementAt (i);
			if (test.equals (rangeDefinition)) {
				rangeDefinitions.removeElementAt (i);
				break;
			}
		}
	}

	/**
	 * Each handle moves by the difference between its current pixel and its target, because
	 * Polygon.translate is relative.
	 */
	private void relayout () {
		bounds = getBounds ();
		trackWidth = bounds.width - 2 * margin;
		computeLabelPositions ();

		if (leftHandle != null) {
			int off = 0;
			if (!disabled)
				off = transformedRange == 0 ? margin - leftX : valueToPixel (leftValue) - leftX;
			leftX += off;
			leftHandle.translate (off, 0);
			leftLabelPointer.translate (off, 0);
		}
		if (rightHandle != null) {
			int off = 0;
			if (!disabled)
				off = transformedRange == 0 ? margin + trackWidth - rightX : valueToPixel (rightValue) - rightX;
			else
				off = (margin + trackWidth) - rightX;
			rightX += off;
			rightHandle.translate (off, 0);
			rightLabelPointer.translate (off, 0);
		}
		// xpoints[0] is the handle's top point, which lies on its centre line, so the bar spans
		// centre to centre.
		if (leftHandle != null && rightHandle != null)
			rangeBar = new Rectangle (leftHandle.xpoints[0], TRACK_TOP, rightHandle.xpoints[0] - leftHandle.xpoints[0], TRACK_HEIGHT);
		if (offscreenImage != null)
			offscreenImage.flush ();
		// The buffer matches the new size; the MediaTracker wait lets it finish before its
		// Graphics is taken, and an interrupt only ends the wait early.
		offscreenImage = createImage (bounds.width, bounds.height);
		mediaTracker.addImage (offscreenImage, 0);
		try {
			mediaTracker.waitForID (0);
		} catch (InterruptedException e) {
		}
		mediaTracker.removeImage (offscreenImage);
		offscreenGraphics = offscreenImage.getGraphics ();
	}

	/**
	 * In linear mode, a label's pixel is proportional to its transformed position: transformed 0
	 * to 100 with a 200-pixel track puts 25 at 50. Label-spaced labels share the space right of
	 * any NA zone; for example, track 200, raw 0 to 100 and zone 0.25 give space 160, offset 40,
	 * and five labels at 40, 80, 120, 160 and 200.
	 */
	private void computeLabelPositions () {
		if (disabled) return;
		int spaceAvailable = labelSpaced && naText != null ? (int)((rawMax - rawMin) / transformedRange * trackWidth) : trackWidth;
		double spacing = labelValues.length < 2 ? 0 : spaceAvailable / (labelValues.length - 1);
		double offset = labelSpaced && naText != null ? ((rawMin - transformedMin) / transformedRange * trackWidth) : 0;

		for (int i=0; i<labelValues.length; i++) {
			double value = inverseExponent (labelValues[i], exponent);
			if (value >= transformedMin && value <= transformedMax)
				labelPixels[i] = labelSpaced ? (int)(offset + i * spacing) : (int)((value - transformedMin) / transformedRange * trackWidth);
			else
				labelPixels[i] = -1;
			// make sure the last label goes all the way to the right
			if (i == labelValues.length - 1 && labelValues[i] == rawMax)
				labelPixels[i] = trackWidth;
		}
	}

	/**
	 * Returns an absolute pixel with the margin added. In label-spaced mode it interpolates
	 * between neighbouring labels: labels 10 at 0 and 20 at 50 put 14 at 20 plus the margin.
	 * Values below the first label use its pixel, or the margin in the NA zone; values above the
	 * last use the last label's pixel.
	 */
	private int valueToPixel (double value) {
		if (!labelSpaced)
			return (int)((inverseExponent (value, exponent) - transformedMin) / transformedRange * trackWidth + margin);
		else
		if (labelValues == null)
			return margin;
		else
		if (value < labelValues[0] && naText != null)
			return margin;	// NA area
		for (int i=0; i<labelValues.length; i++) {
			if (value <= labelValues[i]) {
				if (i > 0 && value > labelValues[i - 1]) {
					// interpolate between the neighbouring labels
					double distRatio = (value - labelValues[i - 1]) / (labelValues[i] - labelValues[i - 1]);
					return (int)(labelPixels[i - 1] + distRatio * (labelPixels[i] - labelPixels[i - 1]) + margin);
				}
				return labelPixels[i] + margin;
			}
		}
		return labelPixels[labelPixels.length - 1] + margin;
	}

	/**
	 * Inverse of valueToPixel. The NA zone returns transformedMin, which equals minValue here
	 * because label-spaced mode uses exponent 1. Pixels at or before the first label give its
	 * value, and pixels past the last give the last value.
	 */
	private double pixelToValue (int pixel) {
		if (!labelSpaced)
			return applyExponent ((((double)pixel - margin) / trackWidth) * transformedRange + transformedMin, exponent);
		else {
			pixel -= margin;
			if (pixel < labelPixels[0] && naText != null)
				return transformedMin;	// NA area
			for (int i=0; i<labelPixels.length; i++) {
				if (pixel <= labelPixels[i]) {
					if (pixel == labelPixels[i] || i == 0)
						return labelValues[i];

					// interpolate between the neighbouring labels
					double distRatio = (double)(pixel - labelPixels[i - 1]) / (labelPixels[i] - labelPixels[i - 1]);
					return labelValues[i - 1] + distRatio * (labelValues[i] - labelValues[i - 1]);
				}
			}
			return labelValues[labelValues.length - 1];
		}
	}

	public void mouseDragged (MouseEvent e) {
		// mousePressed picks the left handle when both overlap, so a rightward drag from
		// coincident handles is passed to the right handle to let them separate either way.
		if (wasAtSamePixel && leftX == rightX && e.getX () > lastMouseX) {
			draggingLeft = false;
			draggingRight = true;
		}
		wasAtSamePixel = false;
		handleMouse (e);
		fireChanged (true);
	}

	public void mouseMoved (MouseEvent e) {
	}

	public void mouseClicked (MouseEvent e) {
	}

	public void mouseEntered (MouseEvent e) {
	}

	public void mouseExited (MouseEvent e) {
	}

	/**
	 * The left handle wins if the press hits it, its label, anywhere left of it, or it is the only
	 * handle; the right handle then gets the same tests. Otherwise a press on the range bar drags
	 * both handles and records the offsets; that press neither moves anything nor notifies.
	 */
	public void mousePressed (MouseEvent e) {
		wasAtSamePixel = leftX == rightX;
		lastMouseX = e.getX ();
		if (leftHandle != null && (leftHandle.contains (e.getPoint ()) || leftLabelPointer.contains (e.getPoint ()) || e.getX () < leftX || rightHandle == null)) {
			draggingLeft = true;
			draggingRight = false;
			handleMouse (e);
			fireChanged (true);
		} else
		if (rightHandle != null && (rightHandle.contains (e.getPoint ()) || rightLabelPointer.contains (e.getPoint ()) || e.getX () > rightX || leftHandle == null)) {
			draggingRight = true;
			draggingLeft = false;
			handleMouse (e);
			fireChanged (true);
		} else
		if (rangeBar != null && rangeBar.contains (e.getPoint ())) {
			draggingRight = true;
			draggingLeft = true;
			dragValueOffset = rightValue - leftValue;
			dragPixelOffset = lastMouseX - leftHandle.xpoints[0];
		}
	}

	/**
	 * Applies the final pointer position, then ends dragging and sends a non-dragging event.
	 */
	public void mouseReleased (MouseEvent e) {
		handleMouse (e);
		draggingLeft = false;
		draggingRight = false;
		fireChanged (false);
	}

	/**
	 * For a range-bar drag, the left target is the pointer minus the grab offset, clamped to the
	 * margin. The right target follows by value span or by pixel width, and if it hits the track
	 * end, the left target is recomputed back from that end.
	 */
	private void handleMouse (MouseEvent e) {
		int left = e.getX ();
		int right = left;

		if (draggingLeft && draggingRight) {
			left -= dragPixelOffset;
			int width = rightHandle.xpoints[0] - leftHandle.xpoints[0];
			if (left < margin)
				left = margin;
			if (dragInValueSpace)
				right = valueToPixel (pixelToValue (left) + dragValueOffset);
			else
				right = left + width;
			if (right >= margin + trackWidth) {
				right = margin + trackWidth;
				if (dragInValueSpace)
					left = valueToPixel (rawMax - dragValueOffset);
				else
					left = right - width;
			}
			lastMouseX = e.getX ();
		}

		// The right handle is dragged first, so the left handle's crossing check uses the right
		// handle's new position.
		if (draggingRight) dragHandle (rightHandle, rightLabelPointer, rightX, right, false);
		if (draggingLeft) dragHandle (leftHandle, leftLabelPointer, leftX, left, true);

		// Restores the exact value span that pixel rounding may have changed, anchored on the
		// right handle when it is pinned at the end and on the left handle otherwise.
		if (draggingLeft && draggingRight && dragInValueSpace) {
			if (right == margin + trackWidth)
				leftValue = rightValue - dragValueOffset;
			else
				rightValue = leftValue + dragValueOffset;
		}
	}
}
