/*
 * Maps numeric node values to colors using an ordered list of color points, each optionally tied
 * to a number or enumeration label, and draws the matching legend as swatches or as a gradient
 * bar. init parses the type flags and the points, resolves numeric labels through
 * applyEnumerations, and precomputes per-segment RGB deltas; setEnumerationValues can later
 * resolve labels through a DataTypeInterface mapping. setDataRange or drawBar then give unlabeled
 * end points values from the data range through clampMinimum, clampMaximum and interpolateValues,
 * and refresh distinctCount. colorFor finds the segment holding a value and blends its end colors,
 * with exact-match, blank-out-of-range and colorblind variants sharing the same values array.
 */
package unnamed;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

// Extension to the color range for enumerations.  The enumerations
// have to be ordered in the spec.  This provides an enum encoding that
// maintains the ordering, and can optionally take advantage of encoding
// as a linear color range.

public class NodeColorRangeEx implements NodeColorInterface {
    /**
     * Set from the text argument of init; returned by getBackground and used by getGroupColor when
     * no group color is given.
     */
    private Color background;
    private Color missingColor;
    private Color[] colorPoints; // An array of Color's to show between.
    /**
     * Negative infinity marks a point whose value is not yet known.
     */
    private double[] values; // An array of values associated with "pts".
    private boolean[] unmapped; // true if not spec'd an enum mapping
    /**
     * Per-segment RGB differences: entry i is point i+1 minus point i, so each array is one
     * shorter than colorPoints; blendColor scales them by the position inside the segment.
     */
    private int[] deltaRed;
    private int[] deltaGreen;
    private int[] deltaBlue;
    /**
     * These four flags are set only from the typeSpec fields in init.
     */
    private boolean overall = false;
    private boolean sharedRange = false;
    private boolean blankOutOfRange = false;
    private boolean noPadding = false;
    /**
     * Both stay negative infinity until applyEnumerations sees a value; drawBar treats that state
     * as "no range known".
     */
    private double minValue;
    private double maxValue;
    /**
     * Empty until setColorblindType runs; null means the AUTO mode, where colors come from
     * shortPalette or longPalette instead of a per-point list.
     */
    private Color[] colorblindColors = new Color[0];
    private int[] colorblindDeltaRed;
    private int[] colorblindDeltaGreen;
    private int[] colorblindDeltaBlue;
    private boolean colorblindSupported=false;
    private boolean colorblindEnabled=false;
    /**
     * Number of adjacent point pairs with different values; colorblindInterpolate uses it to
     * choose a palette, so it must be refreshed before colorFor runs.
     */
    private int distinctCount;
    /**
     * When true, colorFor only colors values equal to a point's value and gives missingColor
     * otherwise.
     */
    private boolean exactMatch = false;

    // actual label key values, or null if numeric color pt value
    private String[] labels;

    private static final Color darkBlue = new Color(0x00, 0x00, 0x44);
    private static final Color lowBlue = new Color(0x00, 0x00, 0xCC);
    private static final Color highBlue = new Color(0x33, 0x33, 0xFF);
    private static final Color lightBlue = new Color(0xD8, 0xD8, 0xFF);
    private static final Color darkYellow = new Color(0x44, 0x44, 0x00);
    private static final Color lowYellow = new Color(0xCC, 0xCC, 0x00);
    private static final Color lightYellow = new Color(0xFF, 0xFF, 0xCC);
    private static final Color black = new Color(0x22, 0x22, 0x22);
    private static final Color white = new Color(0xEE, 0xEE, 0xEE);
    private static final Color cream = new Color(0xFF, 0xCC, 0x33);
    private static final Color sage = new Color(0x87, 0xCE, 0xEB);
    private static final Color mint = new Color(0x94, 0x00, 0xD3);
    private static final Color pink = new Color(0xDD, 0xA0, 0xDD);
    private static final Color orange = new Color(0xFF, 0xA5, 0x00);
    private static final Color silver = new Color(0xD2, 0x69, 0x1E);

    private static final Color sandyBrown = new Color(0xF4, 0xA4, 0x60);
    private static final Color tan = new Color(0xDE, 0xB8, 0x87);
    private static final Color rose = new Color(0xCD, 0x85, 0x3F);
    private static final Color sienna = new Color(0xA0, 0x52, 0x2D);
    private static final Color brown = new Color(0x8B, 0x45, 0x13);
    private static final Color rosyBrown = new Color(0xBC, 0x8F, 0x8F);

    private static final Color skyBlue = new Color(0x00, 0xBF, 0xFF);
    private static final Color khaki = new Color(0xBD, 0xB7, 0x6B);
    private static final Color slateBlue = new Color(0x6A, 0x5A, 0xCD);
    private static final Color dodgerBlue = new Color(0x1E, 0x90, 0xFF);
    private static final Color lightSlate = new Color(0x84, 0x70, 0xFF);

    private static final Color dimGray = new Color(0x64, 0x95, 0xED);
    private static final Color lilac = new Color(0xBE, 0xBE, 0xBE);
    private static final Color slateGray = new Color(0x70, 0x80, 0x90);
    private static final Color gainsboro = new Color(0xDC, 0xDC, 0xDC);
    private static final Color cadetBlue = new Color(0x5f, 0x9E, 0xA0);
    private static final Color thistle = new Color(0xD8, 0xBF, 0xD8);
    
    /**
     * Six entries: one per point for paletteColor when there are at most six points, or three
     * low/high pairs for colorblindInterpolate when there are at most three distinct sections.
     */
    private static final Color[] shortPalette = {darkBlue,lightBlue,darkYellow,
				    lightYellow,skyBlue,silver};

    /**
     * Thirty-two entries, read one per point by paletteColor or as sixteen low/high pairs by
     * colorblindInterpolate.
     */
    private static final Color[] longPalette= {darkBlue,lowBlue,highBlue,
				 lightBlue,darkYellow,lowYellow,Color.yellow,
				 lightYellow,black, white, cream, lilac, mint,
				 pink, silver, thistle, cadetBlue, gainsboro,
					       slateGray, dimGray, lightSlate,
					       dodgerBlue, slateBlue, khaki, 
					       skyBlue, rosyBrown, brown, 
					       sienna, rose, tan, sandyBrown,
					       Color.lightGray};

    public boolean supportsColorblind() {return colorblindSupported;};

    public void setColorblind(boolean enable) {
	// Enabling has no effect unless setColorblindType has accepted a spec first.
	colorblindEnabled=enable&colorblindSupported;
    };

    public void setColorblindType(String def){
	// An empty spec leaves colorblind support off.
	if (def.length()==0) return; // not provided
	if (!def.equals("AUTO")){
	    // An explicit spec lists one color code per color point, joined by "-"; a count mismatch
	    // leaves support off.
	    String [] cbtokens=Statics.parseStrings(def,"-");
	    if (cbtokens.length!=colorPoints.length) {
		System.err.println("ERROR: Colorblind def: should have "+colorPoints.length+" color points in: "+
				   def);
		return;
	    }
	    colorblindColors = new Color[colorPoints.length];
	    for (int i=0;i<colorblindColors.length;i++) {
		String cname=cbtokens[i];
		if (cname.equals("WHT")) colorblindColors[i] = white;
		else if (cname.equals("BLK")) colorblindColors[i] = black;
		else if (cname.equals("LTBL")) colorblindColors[i] = lightBlue;
		else if (cname.equals("DKBL")) colorblindColors[i] = darkBlue;
		else if (cname.equals("LOBL")) colorblindColors[i] = lowBlue;
		else if (cname.equals("HIBL")) colorblindColors[i] = highBlue;
		else if (cname.equals("LTYW")) colorblindColors[i] = lightYellow;
		else if (cname.equals("DKYW")) colorblindColors[i] = darkYellow;
		else if (cname.equals("LOYW")) colorblindColors[i] = lowYellow;
		else if (cname.equals("HIYW")) colorblindColors[i] = Color.yellow;
		else if (cname.equals("LTGY")) colorblindColors[i] = Color.lightGray;
		else if (cname.equals("DKGY")) colorblindColors[i] = Color.darkGray;
		else {
		    System.err.println("ERROR: Colorblind def: unknown color: "+cname);
		    // An unknown code discards the partial list and leaves support off.
		    colorblindColors = null;
		    return;
		}
	    }
	    // Same per-segment deltas as deltaRed and its siblings, computed for the colorblind list
	    // so colorFor can swap the arrays in together.
	    colorblindDeltaRed = new int[colorblindColors.length-1];
	    colorblindDeltaGreen = new int[colorblindColors.length-1];
	    colorblindDeltaBlue = new int[colorblindColors.length-1];
	    for (int i=0;i<colorblindColors.length-1;i++) {
		colorblindDeltaRed[i] = colorblindColors[i+1].getRed() - colorblindColors[i].getRed();
		colorblindDeltaGreen[i] = colorblindColors[i+1].getGreen() - colorblindColors[i].getGreen();
		colorblindDeltaBlue[i] = colorblindColors[i+1].getBlue() - colorblindColors[i].getBlue();
	    }
	    
	} else {
	    // AUTO clears the explicit list so drawing and colorFor fall back to the built-in
	    // palettes.
	    colorblindColors = null;
	}
	colorblindSupported=true;
    };
    
    // Does not include the "missing color".
    public int numPoints() {
	// Negative one signals that init has not parsed any points yet.
	if (colorPoints==null) return -1;
	return colorPoints.length;
    }

    // Maps the labels to numerical values, for generating the bar
    public void setEnumerationValues(DataTypeInterface dti) {
	if (dti==null) return;
	if (labels==null) return;
	// Only enumerated values of type 3 are remapped; any failure while mapping is swallowed and
	// leaves the values as they were.
	if ((dti.getType() == 3) && dti.isEnumerated()) {
	    try { applyEnumerations(dti); }
	    catch (Exception e) { return; }
	}
    }

    /**
     * Fills the color table in a fixed order: flags from typeSpec, then points from ptSpec, then
     * segment deltas, then the colorblind spec, which needs colorPoints to exist. ptSpec holds
     * comma-separated hex RGB values, each optionally followed by ":label"; for example
     * "0000FF,FF0000:5" gives an unlabeled blue point and a red point at 5. Any parse error is
     * rethrown as one Exception naming ptSpec.
     */
    public void init(String typeSpec, String ptSpec, Color text, 
		     Color noData, boolean exactMatchColor) throws Exception{
	background = text;
	missingColor = noData;
	exactMatch = exactMatchColor;
	String colorblindSpec = null;
	FastStringTokenizer fields;
	fields = new FastStringTokenizer(typeSpec,"^");

	// The first two "^" fields are skipped; only the following ones carry flags.
	fields.nextToken();
	fields.nextToken();

        // The rest of the fields describe what scale to use, and edge handling
        while(fields.hasMoreTokens()) {
	    String fld=fields.nextToken().trim();
            // Only the first character of each flag field is read; the colorblind field keeps the
            // rest as its spec.
            if (fld.charAt(0) == 'o') {
		overall = true;

            } else if (fld.charAt(0) == 's') {
		sharedRange = true;

            } else if (fld.charAt(0) == 'b') {
		blankOutOfRange = true;

            } else if (fld.charAt(0) == 'c') {
		colorblindSpec = fld.substring(1).toUpperCase();

            } else if (fld.charAt(0) == 'r') {
		// no padding of the range ends
		noPadding = true;
	    }
	}
	    
	try {
	    FastStringTokenizer l_fields = 
		new FastStringTokenizer(ptSpec.trim(),",");
	    // One entry in colorPoints, values and unmapped per comma-separated token.
	    int n_pts = l_fields.countTokens();

	    colorPoints = new Color[n_pts];
	    values = new double[n_pts];
	    unmapped = new boolean[n_pts];
	    maxValue = minValue = Double.NEGATIVE_INFINITY;

	    for(int i=0; i<n_pts; i++) {
		String nextToken = l_fields.nextToken();
		int colon = nextToken.indexOf(':');
		// The labels array is created on the first labeled token, so it stays null when no token
		// has a label.
		if (colon >= 0) {
		    if (labels==null) labels = new String[n_pts];
		    colorPoints[i] = new Color(
			   Integer.parseInt(nextToken.substring(0,colon),16));
		    labels[i] = nextToken.substring(colon+1);

		} else {
		    colorPoints[i] = new Color(Integer.parseInt(nextToken,16));
		    // Unlabeled points get their value later from the data range through clampMinimum,
		    // clampMaximum or interpolation.
		    unmapped[i] = true; // we're missing a value
		    values[i] = Double.NEGATIVE_INFINITY;
		}
	    }
	    // Without a DataTypeInterface only labels that parse as numbers are resolved here; the
	    // first non-numeric label stops the pass.
	    if (labels!=null) applyEnumerations(null);

	} catch (Exception e) {
	    throw new Exception("Bad color_pts def formatting:"+ptSpec
				+"("+e+")");
	}

	// At least one point is needed; an empty ptSpec makes these arrays negative-sized.
	deltaRed = new int[colorPoints.length-1];
	deltaGreen = new int[colorPoints.length-1];
	deltaBlue = new int[colorPoints.length-1];
	for (int i=0;i<colorPoints.length-1;i++) {
	    deltaRed[i] = colorPoints[i+1].getRed() - colorPoints[i].getRed();
	    deltaGreen[i] = colorPoints[i+1].getGreen() - colorPoints[i].getGreen();
	    deltaBlue[i] = colorPoints[i+1].getBlue() - colorPoints[i].getBlue();
	}

	if (colorblindSpec != null) {
	    setColorblindType(colorblindSpec);
	}
    }

    /**
     * Walks the points in order, giving each labeled point either the DataTypeInterface mapping of
     * its label or its label parsed as a number, and tracks minValue and maxValue over those
     * values.
     */
    private void applyEnumerations(DataTypeInterface dti) throws Exception {
	Number num = null;
	final int G = 1;
	double value;
	int start_idx=-1;
	int last_idx=-1;
	int end_idx=-1;
	for (int i=0; i < labels.length; i++) {
	    if (labels[i]!=null) {
		num = (dti==null) ? null : dti.getEnumerationMapping(labels[i]);
		if (num!=null) {
		    value = num.doubleValue();
		} else {
		    try {
			value = Double.valueOf(labels[i]).doubleValue();

		    } catch (NumberFormatException e) {
			// With no mapping source, an unparsable label ends the whole pass and later points
			// keep their earlier values; with one, the point gets the missing value.
			if (dti == null) return;
			value = Double.NEGATIVE_INFINITY;
		    }
		}
		values[i] = value;
		unmapped[i] = false;
		// Unless the overall option is set, values are stored after TreeMapGenerator.signedLog, in the
		// same scale colorFor is called with.
		if (!overall) values[i] = TreeMapGenerator.signedLog(values[i]);
		// The first value seen sets both ends of the range.
		if (minValue == Double.NEGATIVE_INFINITY) {
		    minValue = maxValue = values[i];
		} else if (values[i] < minValue) {
		    minValue = values[i];
		} else if (values[i] > maxValue) {
		    maxValue = values[i];
		}
		last_idx = i;
	    } else {
		end_idx = i;
	    }
	    // When a labeled point at i follows a run of unlabeled points after the last labeled one,
	    // the run gets evenly spaced values; e.g. stored values 0 and 30 at indices 0 and 3 give
	    // 10 and 20 at indices 1 and 2.
	    if (start_idx != -1 && end_idx != -1 && end_idx > start_idx) {
		interpolateValues(start_idx,i);
	    }
	    start_idx = last_idx;
	}
    }
    
    /**
     * Draws one swatch and name per color point, then the missing-data swatch under the given
     * title when needsTitle is set.
     */
    public void drawEnum(Graphics g, Rectangle bounds, boolean isHorizontal,
			 FastVector vShortNames, Color textColor,
			 int maxWidth, boolean needsTitle, String title) {
	FontMetrics fm = g.getFontMetrics();
	int height = fm.getHeight();
	// figure cell widths, cell heights
	int width = 12+14+2;
	int cellHeight = 14;
	int vShift = fm.getAscent()-1;
	maxWidth += width;

	// draw color pts
	int cellsPerColumn = bounds.height/height;	
	for (int i=0; i<values.length; i++) {
	    drawEnumEntry(g,textColor,isHorizontal,maxWidth,cellHeight,vShift,
			  i,cellsPerColumn,bounds.x,bounds.y,
			  (String) vShortNames.elementAt(i));
	}

	// draw missing data
	if (needsTitle==true)
	    drawEnumEntry(g,textColor,isHorizontal,maxWidth,cellHeight,vShift,
			  values.length,cellsPerColumn,bounds.x,bounds.y,
			  title);
    }
    
    private void drawEnumEntry(Graphics g, Color textColor,
				   boolean isHorizontal, int maxWidth, 
				   int cellHeight, int vShift, int idx,
				   int cellsPerColumn, int x, int y,
				   String name) {
	
	// Horizontal layouts wrap entries into columns of cellsPerColumn rows; vertical ones stack
	// every entry in one column 14 px apart.
	int i_col = idx/cellsPerColumn;
	int i_row = idx%cellsPerColumn;	    
	int ex = isHorizontal ? x+maxWidth*i_col : x;
	int ey = isHorizontal ? y+cellHeight*i_row : y+cellHeight*idx;

	Color tcol;
	g.setColor(Color.black);
	g.drawRect(ex,ey,12,10);
	// The index one past the last point is the missing-data entry drawEnum appends.
	if (idx==colorPoints.length) {
	    tcol = missingColor;
	} else {
	    if (colorblindEnabled && (colorblindColors!=null)){
		tcol = colorblindColors[idx];
	    } else if (colorblindEnabled){
		tcol = paletteColor(idx);
	    } else {
		tcol = colorPoints[idx];
	    }
	}
	g.setColor(tcol);
	g.fillRect(ex+1,ey+1,11,9);
	g.setColor(textColor);
	g.drawString(name,ex+18, ey+vShift);    
    }

    /**
     * Draws a one-pixel-per-line gradient of colorFor values across the bar, places tick labels at
     * the point values, and reserves a 15 px stripe at the far end for the missing color and
     * title.
     */
    public void drawBar(Graphics g, Rectangle bounds, boolean isHorizontal, 
			 FastVector vShortNames, Color textColor,
			 boolean needsTitle, String title) {
	FontMetrics fm = g.getFontMetrics();
	int height = fm.getHeight();
	int vShift = fm.getAscent();
	int pn=0;
	int px=bounds.x;
	int py=bounds.y;
	// Horizontal bars take this stripe from the right; vertical ones take it from the bottom and
	// make the swatch the bar's width and 12 px tall.
	int fill_width = 15; // # of pixels to reserve for missing color
	int fill_height=bounds.height;
	g.setColor(Color.black);
	Rectangle barBounds;
	if (isHorizontal) {
	    // partition off a stripe to paint the missing color in
	    g.drawRect(bounds.x,bounds.y,bounds.width-10-fill_width,
		   bounds.height);
	    barBounds = new Rectangle(bounds.x+1,bounds.y+1, 
		   bounds.width-10-2-fill_width,bounds.height-2);
	    px = bounds.x+bounds.width-fill_width;
	} else {
	    // do the same, but oriented vertically
	    g.drawRect(bounds.x,bounds.y,bounds.width,
			      bounds.height-10-fill_width);
	    barBounds = new Rectangle(bounds.x+1,bounds.y+1, 
		  bounds.width-2,bounds.height-2-10-fill_width);
	    py = bounds.y+bounds.height-fill_width;
	    fill_width = bounds.width;
	    fill_height = 12; // one px less to allow for bottom border
	}
	// Number of pixel steps along the bar's long axis; the loop draws sideLen+1 lines.
	int sideLen = isHorizontal ? barBounds.width : barBounds.height;
	if (needsTitle) {
	    g.drawRect(px,py,fill_width,fill_height);
	    g.setColor(missingColor);
	    g.fillRect(px+1,py+1,fill_width-1,fill_height-1);
	    g.setColor(textColor);
	    if (isHorizontal) {
		py = bounds.y+bounds.height+height;
	    } else {
		py = py+vShift+1;
		px = px+fill_width+9;
	    }
	    g.drawString(title,px+1,py);
	}
	double minV=minValue;
	double maxV=maxValue;
	// With no known range, a fixed 1..100 range is used and written into the unlabeled end points.
	if ((minV==Double.NEGATIVE_INFINITY)&&(maxV==Double.NEGATIVE_INFINITY)) {
	    minV=1;
	    maxV=100;
	    clampMinimum(minV);
	    clampMaximum(maxV);
	} else {
	    // pad out min and maximum
	    double range = maxV-minV;
	    // A zero range would add no padding, so 10 is used instead.
	    if (range == 0.0d) {
		range = 10.0d;
	    }
	    // Only unlabeled ends are padded, by 20% of the range unless the 'r' flag was given; e.g.
	    // range 0..50 becomes -10..60. The clamp then writes the padded end into values and never
	    // lets it pass the nearest labeled value.
	    if (unmapped[0]) {
		if (!noPadding) minV -= .2f*range;
		minV = clampMinimum(minV);
	    }
	    if (unmapped[unmapped.length-1]) {
		if (!noPadding) maxV += .2f*range;
		maxV = clampMaximum(maxV);
	    }
	}

	// must set distinctCount before colorFor calls
	updateDistinctCount();

	// Value covered by one pixel; v starts one step below minV so the first pass through the loop
	// lands exactly on minV.
	double inc = ((double)(maxV - minV))/sideLen;
	double cv;
	int cnt=-1;
	int labelStep;
	if (isHorizontal)
	    labelStep = 14; // only place a label every so often -- each 14 px
	else
	    labelStep=height;
	double v = minV-inc;
	boolean backFill=false;
	int lastIdx=values.length-1;
	for (int i=0; i<=sideLen; i++) {
	    v+=inc;
	    // cnt only advances while inc is zero, i.e. while v is held on a run of equal points; a
	    // label is then allowed again each time cnt wraps back to -1, every labelStep+1 pixels.
	    if (inc==0) cnt++;
	    if (cnt==labelStep) cnt=-1; // reset

	    // A label goes at the first pixel, the last pixel, or the first pixel where v reaches the
	    // next point's value; pn counts labels placed and indexes both values and vShortNames.
	    if ((cnt == -1) && (i == 0 || i==sideLen ||
				((pn<lastIdx) && (v>=values[pn])))) {
		// draw a label
		if (pn<lastIdx) {
		    // dx is the gap to the next point, used to respace the remaining pixels so that close
		    // or equal points still get readable labels; v snaps to the point's exact value.
		    double dx = values[pn+1] - values[pn];
		    v = values[pn];
		    if (dx == 0.0) {
			// add to beginning of step
			if (i==0) {
			    // Equal points at the very start hold v still so each of them is labeled
			    // labelStep+1 pixels apart.
			    inc = 0; // subsequent points should match
			    backFill = true;
			} else {
			    // Later equal points spread the remaining range over the remaining pixels; if
			    // nothing is left, inc is rebuilt from the part already drawn.
			    inc = (maxV - v)/(sideLen-i);
			    if (inc==0) {
				// add to end of step
				inc = ((double) v - minV) / (i);
				// color will reflect next point
				backFill=true; 
			    } else 
				backFill=false;
			}
		    } else if (dx/inc < labelStep) {
			// stretched to a point where we print every label
			inc = dx/labelStep;
			// The next point is now reached labelStep pixels later; e.g. dx=1 with inc=0.5 gives
			// dx/inc=2 below 14, so inc becomes 1/14.
			backFill=true;
		    } else if (backFill==true) {
			// After a stretched or held stretch ends, the normal spacing is rebuilt from the
			// remaining range and pixels.
			inc = (maxV - v)/(sideLen-i);
			backFill=false;
		    }
		}

		String label;
		// Labels are skipped for null or empty names and once pn passes the last point.
		if (pn<=lastIdx && ((label=(String)vShortNames.elementAt(pn))!=null)&&(label.length()>0)) {
		    g.setColor(textColor);
		    if (label.equals("_MIN")) {
			// The cast truncates toward zero, so 3.14159 shows as 3.14 and -2.567 as -2.56.
			label = Double.toString((int)(values[pn]*100d)/100d);
		    } else if (label.equals("_MAX")) {
			label = Double.toString((int)(values[pn]*100d)/100d);
		    }
		    if (isHorizontal) {
			// Horizontal labels are centered on their tick, except the first, which starts just
			// past it, and the last, which ends at it.
			int sw = (i==0)?1:fm.stringWidth(label)/2;
			int sw1 = (i==sideLen)?(fm.stringWidth(label)-2):sw;
			g.drawLine(barBounds.x+i,barBounds.y+barBounds.height+2,
				   barBounds.x+i,barBounds.y+barBounds.height+2+2);
			g.drawString(label,barBounds.x+i-sw1,barBounds.y+barBounds.height+height+1);
		    } else {
			// Vertical labels sit right of a 5 px tick, with the baseline shifted so text centers
			// on the tick except at the bar ends.
			int sw = (i==0)?vShift-3:vShift-height/2;
			int sw1 = (i==sideLen)?2:sw;
			g.drawLine(barBounds.x+barBounds.width+2,barBounds.y+i,
				   barBounds.x+barBounds.width+2+5,barBounds.y+i);
			g.drawString(label,barBounds.x+barBounds.width+10,barBounds.y+i+sw1);
		    }
		}

		// Advances to the next point even when its name was empty.
		pn++;
	    }

	    cv = v;
	    g.setColor(colorFor(cv));
	    if (isHorizontal)
		g.drawLine(barBounds.x+i,barBounds.y,barBounds.x+i,
			   barBounds.y+barBounds.height);
	    else
		g.drawLine(barBounds.x,barBounds.y+i,barBounds.x+barBounds.width,
			   barBounds.y+i);		    
	}
    }

    public Color getBackground() {
	return background;
    }

    private double roundToHundredths(double num) {
	// Truncates toward zero; e.g. 10.519 becomes 10.51.
	return (int)(num*100d)/100.0d;
    }

    /**
     * Stores the overall range, then writes the chosen range (overall, shared or local by the
     * flags) into the unlabeled end points and refreshes distinctCount.
     */
    public void setDataRange(double[] overallRange, double[] localRange, 
			     double[] sharedRange) {

	// cache the range
	minValue = overallRange[0];
	maxValue = overallRange[1];

	// A single-valued range is widened by 5% of its magnitude each way; e.g. 10..10 becomes
	// 9.5..10.5, while 0..0 stays 0..0.
	if (minValue == maxValue) {
	    maxValue=Math.abs(0.05f*minValue); 
	    minValue-=maxValue; 
	    maxValue=minValue+2*maxValue;
	    maxValue = roundToHundredths(maxValue);
	    minValue = roundToHundredths(minValue);
	}
	
	// With no local or shared range only the cached range is updated and the points are left
	// alone.
	if ((localRange == null) && (sharedRange == null)) return;
	double min, max;
	double p_min;

	if (overall) {
	    min = overallRange[0];
	    max = overallRange[1];
	} else if (this.sharedRange) {
	    min = sharedRange[0];
	    max = sharedRange[1];
	} else {
	    min = localRange[0];
	    max = localRange[1];
	}

	if (min == max) {
	    double tmpdbl = Math.abs(0.05f*min); min-=tmpdbl; max = min+2*tmpdbl;
	}

	// pad out min and maximum
	p_min = Double.NEGATIVE_INFINITY;
	// The low end is clamped only when it is unlabeled and differs from min.
	if (unmapped[0]) {
	    if (values[0] != min) {
		p_min = clampMinimum((double)min);
	    }
	}
	// The high end is clamped when it is unlabeled and either the low end was just clamped or its
	// value differs from max.
	if (unmapped[unmapped.length-1]) {
	    if ((p_min != Double.NEGATIVE_INFINITY) ||
		(values[unmapped.length-1] != max)) {
		clampMaximum((double)max);
	    }
	}

	// must set distinctCount before colorFor calls
	updateDistinctCount();
    }

    /**
     * Passes min and max to getNodeColor as the node value and the overall value, so the 'o' flag
     * selects max.
     */
    public Color getGroupColor(double min, double max, int idx, Color col,
			       boolean forceNodeColor) {
	if (forceNodeColor) {
	    return getNodeColor(min,max);
	} else {
	    if (col==null) return background;
	    else return col;
	}
    }

    /**
     * Any exception from the lookup yields the missing color.
     */
    public Color getNodeColor(double value, double overallValue) {
	try {
	    if (overall) {
		return colorFor(overallValue);
	    } 
	    return colorFor(value);

	} catch (Exception e) {
	    return missingColor;
	}
    }

    /**
     * Writes minV into the first point, keeps it from rising above the first labeled point after
     * it, and spreads the unlabeled points between them evenly; e.g. minV 0 and a labeled 9 at
     * index 3 set indices 1 and 2 to 3 and 6. With no labeled point it returns minV unchanged.
     */
    private double clampMinimum(double minV) {
	int p_min = 0;

	values[0] = minV;
	int smallest = -1;
	for (int i=1; i<values.length; i++) {
	    if (!unmapped[i]) {
		smallest = i; break;
	    }
        }

	if (smallest == -1) {
	    return values[0];
	}

	if (minV > values[smallest]) values[0] = values[smallest];

	interpolateValues(p_min,smallest);

	return values[p_min];
    }

    /**
     * Mirror of clampMinimum for the last point; the written value never drops below the nearest
     * labeled point, and with none labeled the whole array is interpolated from index 0.
     */
    private double clampMaximum(double maxV) {
	int p_max = values.length-1;
	int biggest = -1;

	values[p_max] = maxV;
	for (int i=p_max-1; i>=0; i--) {
	    if (!unmapped[i]) {
		biggest = i; break;
	    }
	}
	if ((biggest != -1) && (maxV < values[biggest])) {
	    values[p_max] = values[biggest];
	} else if (biggest == -1) {
	    biggest = 0;
	}

	interpolateValues(biggest,p_max);

	return values[p_max];
    }

    /**
     * Fills the points strictly between start and end by equal steps; adjacent indices need no
     * fill.
     */
    private void interpolateValues(int start, int end) {
	// interpolate interior values
	if ((end - start) == 1) return;
	double step, value;
	// e.g. values 2 and 8 over indices 0..3 give a step of 2, filling 4 and 6.
	step = (double)(values[end] - values[start])/(end - start);
	value = values[start];
	for (int i=start+1; i<end; i++) {
	    value += step;
	    values[i] = value;
	}
    }

    // match me?
    private Color colorForExactValue(double value, Color[] colors) {
	// Returns the color of the first point with exactly this value, using the palette in AUTO
	// colorblind mode.
	for (int i=0; i < values.length; i++) {
	    if (value == values[i]) {
		if (colorblindEnabled && (colorblindColors==null)) {
		    return paletteColor(i);
		} else return colors[i];
	    }
	}
	return missingColor;
    }

    // calculates color
    private Color colorFor(double value) {
	double low, high;
	// counts the distinct sections passed so far
	int low_idx=0;
	// low_idx counts segments with distinct ends passed so far; colorblindInterpolate uses it to
	// pick a palette pair.
	int high_idx=0;

	// missing color goes way first
	if (value == Double.NEGATIVE_INFINITY) return missingColor;
	// Negative infinity is the missing-data value and is checked before anything else.
	if (colorPoints==null) return null;

	Color[] colors=colorPoints;
	int[] DR=deltaRed;
	int[] DG=deltaGreen;
	int[] DB=deltaBlue;

	if (colorblindEnabled && (colorblindColors!=null)) {
	    colors=colorblindColors;
	    DR=colorblindDeltaRed;
	    DG=colorblindDeltaGreen;
	    DB=colorblindDeltaBlue;
	}
	// Deal with exact match handling
	if (exactMatch) {
	    // Exact-match tables skip range and blending entirely.
	    return colorForExactValue(value,colors);
	}


        // Use the blank or the end colors for out of range
        if (value < values[0]) {
	    // Values beyond the ends get the end color, or the missing color with the 'b' flag.
	    if (blankOutOfRange)
		return missingColor;
	    else
		return colors[0];
        }
        if (value > values[values.length-1]) {
	    if (blankOutOfRange) 
		return missingColor;
  	    else
		return colors[values.length-1];
        }

	        // Linear find here
        for(int loN=0; loN<values.length-1; loN++) {
            // Segments are scanned in order, so values must be ascending for the first matching
            // segment to be the right one.
            low=values[loN];

            high_idx=loN+1;
            high = values[loN+1];

            // A value on a point takes that point's color without blending.
            if (value == low) {
		// found it, just fill with the color
		if (colorblindEnabled && (colorblindColors==null)) 
		    return colorblindInterpolate(value,low_idx,high_idx);
		else
		    return colors[loN];
            }
            if (value > low && value < high) {
		// With the 'b' flag only segments touching an unlabeled point blend; values between two
		// labeled points show as missing.
		if (blankOutOfRange && !(unmapped[loN]||unmapped[loN+1]))
		    return missingColor;
		if (colorblindEnabled && (colorblindColors==null)) 
		    return colorblindInterpolate(value,low_idx,high_idx);
		return blendColor(value,low,high,colors[loN],DR[loN],DG[loN],DB[loN]);
            }
            // Zero-width segments from equal points do not advance the palette pair.
            if (high != low) low_idx++;
        }

	// Reached when the value equals the last point; the count is stepped back so the last pair
	// used is reused.
	if (colorblindEnabled && (colorblindColors==null)) {
	    low_idx--;
	    return colorblindInterpolate(value,low_idx,high_idx);
	} else
	    return colors[values.length-1];
    }

    // determine the number of applicable sections spanning the range
    private void updateDistinctCount() {
	// e.g. values 0, 5, 5, 10 give 2.
	distinctCount=0;
	for (int i=1; i<values.length;i++) {
	    if (values[i] != values[i-1]) {
		distinctCount++;
	    }
	}
    }

    /**
     * Indexes the palette by point, so up to six points use the short one; indexes past the last
     * point give the missing color.
     */
    private Color paletteColor(int idx) {
	// return a color from our colorblind palette
	Color[] pal=(values.length<=6)?shortPalette:(longPalette);
	if (idx<values.length)
	    return(pal[idx]);
	return(missingColor);
    }

    /**
     * Blends between palette entries 2*low and 2*low+1 across the segment that ends at point high,
     * so each distinct section gets its own light-to-dark pair.
     */
    private Color colorblindInterpolate(double value, int low, int high) {
	int idx = 2*low;
	Color lowC, highC;
	lowC=highC=null;
	
	// use the short palette when there are few distinct sections
	Color[] pal=(distinctCount<=3)?shortPalette:longPalette;
	// colorFor returns before calling here when exact matching is on.
	if (exactMatch) {
	    Color[] pal2=(values.length<=6)?shortPalette:longPalette;
	    // a variation of colorForExactValue
	    if (--high<values.length)
		return(pal2[high]);
	    else
		return(missingColor);
	}

	// Segment bounds come from the point before high and point high, falling back to a zero-width
	// segment at the end of the array.
	double lowv = values[high-1];
	double highv = ((high)<values.length)?values[high]:values[high-1];
	// Palette lengths are even and idx is even, so idx+1 is always in range when idx is.
	if (idx < pal.length) {
	    highC=pal[idx+1];
	    lowC=pal[idx];
	} else {
	    // we ran out of positions in our palette.
	    highC = lowC=missingColor;
	}
	int lowR = lowC.getRed();
	int lowG = lowC.getGreen();
	int lowB = lowC.getBlue();
	int dr = highC.getRed() - lowR;
	int dg = highC.getGreen() - lowG;
	int db = highC.getBlue() - lowB;
	return blendColor(value,lowv,highv,lowC,dr,dg,db);
    }

    /**
     * Linear blend: lowC plus each delta scaled by the value's fraction of the way from low to
     * high; e.g. red 0 with dr 200 at 2.5 in 0..10 gives 50.
     */
    private Color blendColor(double value, 
			     double low,
			     double high, 
			     Color lowC, int dr, int dg, int db) {
	// A zero-width segment gives the low color.
	double p=(low==high)?0: ((double)(value-low)/(high-low));
        int red=(int)(lowC.getRed()+dr*p);
        int green=(int)(lowC.getGreen()+dg*p);
        int blue=(int)(lowC.getBlue()+db*p);
        return new Color(red,green,blue);
    }

};
