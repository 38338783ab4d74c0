package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/** maps node colors based on a numeric range of (doubles) values.
    config string is a comma-separated list of rrggbb or rrggbb:stop entries;
    options after the second '^' of the column name are 'o' (use the
    second value) and 's' (stepped).
    This works by linearly sliding between the color values. */
public class NodeColorRange implements NodeColorInterface
{
    private Color background, fallbackColor;
    private Color colors[];
    private double stops[];
    private int deltaRed[], deltaGreen[], deltaBlue[];
    /**
     * stepped and useSecondValue come from the column-name options. explicitStops is set as soon
     * as any entry carries a stop.
     */
    private boolean useSecondValue = false, stepped = false;
    private boolean explicitStops = false;
    private double rangeMin, rangeMax;

    public boolean supportsColorblind() { return false; }
    public void setColorblind(boolean on) {}
    public void setEnumerationValues(DataTypeInterface di) {}    
    public void init(String colname, String config, Color bg, Color fgColor,
        boolean signedColumn) throws Exception
    {
	/* remember background/fallback colors for later */
	background = bg;
	fallbackColor = fgColor;

	/* 
	    parse the options (anything after the second ^) then
	    init the color values */
	FastStringTokenizer fst = new FastStringTokenizer(colname, "^");
	// The first two '^' parts of the column name are skipped. Only later parts are options,
	// matched by their first letter.
	fst.nextToken();
	fst.nextToken();

	while (fst.hasMoreTokens())
	{
	    String interp = fst.nextToken().trim();
            if (interp.charAt(0) == 'o')
	    {
		useSecondValue = true;
	    }
	    else if (interp.charAt(0) == 's')
	    {
		stepped = true;
	    }
	}

	try
	{
	    fst = new FastStringTokenizer(config.trim(), ",");
	    int np = fst.countTokens();

	    colors = new Color[np];
	    // The extra last stop holds MAX_VALUE so that stops[i+1] exists for the last colour.
	    stops = new double[np+1];
	    stops[np] = Double.MAX_VALUE;
	    for (int i = 0; i < np; i++)
	    {
	    	String item = fst.nextToken();

	    	/* they have specified an explicit terminal value, 
		       a domain/range-like color struct */
	    	int posEquals = item.indexOf(':');
	    	if (posEquals >= 0)
	    	{
	    	    explicitStops = true;
	    	    colors[i] = new Color(Integer.parseInt(
			item.substring(0, posEquals), 16));
	    	    stops[i] = Double.valueOf(
			item.substring(posEquals+1)).doubleValue();
		    
		    /* transform it to match the internal log scale */
		    if (!useSecondValue)
			stops[i] = TreeMapGenerator.signedLog(stops[i]);
			
		    /* nudge a third identical cutpoint up, so that it
		       stays unambiguous what color a range point should be */
		    if (i > 1 && stops[i] == stops[i-1]
			&& stops[i] == stops[i-2])
			stops[i] += 0.0000001;
	    	}
	    	else
	    	{
		    colors[i] = new Color(Integer.parseInt(item, 16));
		    // A bare colour at either end becomes an open bound that colorAt replaces with
		    // rangeMin or rangeMax.
		    if (i==0) stops[i] = -Double.MAX_VALUE;
		    else if (i == np-1) stops[i] = Double.MAX_VALUE;
		    else stops[i] = Double.MIN_VALUE;
		}
	    }
	} catch (Exception e)
	{
	    throw new Exception("Bad color_pts def formatting:" + config + 
            "(" + e + ")");
	}

	/* setup the tween values between the break points */
	deltaRed = new int[colors.length-1];
	deltaGreen = new int[colors.length-1];
	deltaBlue = new int[colors.length-1];
	for (int i = 0; i < colors.length-1; i++)
	{
	    deltaRed[i] = colors[i+1].getRed() - colors[i].getRed();
	    deltaGreen[i] = colors[i+1].getGreen() - colors[i].getGreen();
	    deltaBlue[i] = colors[i+1].getBlue() - colors[i].getBlue();
	}
    }

    public int numPoints() { return colors == null ? -1 : colors.length; }

    public void drawBar(Graphics g, Rectangle r, boolean useFill, 
            FastVector capp, Color ca, boolean nullHighlight, String name)
    {
    }
    public void drawEnum(Graphics g, Rectangle rect, boolean useFill, FastVector vals, Color ec, int hl, boolean labelOnLeft, String attrName)
    {}
    public Color getBackground() { return background; }
    public void setDataRange(double[] alt, double[] normal, 
                             double[] stepped) 
    { 
        // stepped takes precedence over useSecondValue when choosing the range. Group colours
        // from level ranges come with no stepped range and use the others.
        if (this.stepped && stepped != null)
        {
            rangeMin = stepped[0];
            rangeMax = stepped[1];
        }
        else if (useSecondValue)
        {
            rangeMin = alt[0];
            rangeMax = alt[1];
        }
        else
        {
            rangeMin = normal[0];
            rangeMax = normal[1];
        }
    }
    public Color getGroupColor(double val, double altval, 
                               int childrenCount, Color origColor, 
                               boolean isGrouped)
    {
        if (isGrouped)
        {
            double srcVal = !useSecondValue ? val : altval;
            if (srcVal == Double.NEGATIVE_INFINITY) 
                return fallbackColor;

            Color c;
            try
            {
                // The grouped value is divided by childrenCount. Without explicit stops it is
                // then scaled onto the colour points.
                double index = srcVal / childrenCount;
                if (!explicitStops)
                    index = scaleToIndex(index,
                        rangeMin, rangeMax, colors.length - 1);
                c = colorAt(index);
            } catch (Exception e) {c = fallbackColor; }
            return c;
        }
        else
        {
            if (origColor == null)
                return background;
            return origColor;
        }
    }

    public Color getNodeColor(double val, double altVal)
    {
        double realVal = !useSecondValue ? val : altVal;
         if (realVal == Double.NEGATIVE_INFINITY) 
            return fallbackColor;

        Color c;
		try
		{
			// With explicit stops the value is compared to the stops directly. Otherwise it is
			// scaled onto 0..colors.length-1, so with range -50..50 and 3 colours a value of 0
			// gives 1.0, the middle colour.
			if (!explicitStops)
				realVal = scaleToIndex(realVal, rangeMin, rangeMax,
					colors.length - 1);
			c = colorAt(realVal);
		} catch (Exception e) { c = fallbackColor; }
        return c;
    }
    
    /** return the scaled value for value, given original min/max and the 
        number of points that the new scale should have.
        IE, your array maps from 0 to MAXVAL, but the data may only be
        from -50 to 50. */
    private static double scaleToIndex(double value, double origMin, 
                                       double origMax, double newMax)
    {
        // If origMax equals origMin the result is NaN or infinite and matches no segment in
        // colorAt.
        return ((value - origMin) / (origMax - origMin)) * newMax;
    }

    /** return the color for the given position on the sliding scale,
        interpolating between the neighbouring color points. */
    private Color colorAt(double position)
    {
    	if (colors == null) return null;    	

    	// Walks segments from the top down, so the highest matching segment wins.
    	int i = colors.length;
    	while (i > 0)
    	{
	    i--;

	    /* are we standard intervals, aka; explicitStop = false, a
	        set of integer values? */
	    double s1, s2;
	    if (explicitStops)
	    {
		s1 = stops[i];
		s2 = stops[i+1];

		/* allow domain extreme values */
		if (s1 == -Double.MAX_VALUE) s1 = rangeMin;
		if (s1 == Double.MAX_VALUE)
		{
		    s1 = rangeMax;
		}
		else if (s2 == Double.MAX_VALUE) s2 = rangeMax;
	    }
	    else
	    {
		s1 = i;
		s2 = i+1;
	    }

            // A position exactly on s1 returns that point's colour unblended. Inside a segment it
            // blends by fraction, so 1.25 lies a quarter of the way from colour 1 to colour 2.
            if (position < s2 && position >= s1)
            {
            	if (position > s1)
            	{
		    if (i+1 == colors.length)
		    {
		    	return colors[i];
		    } else
		    {
			double percent;
			if (explicitStops)
			    percent = (position-s1) / (s2 - s1);
			else
			    percent = position-i;
            	    	int red = (int)(colors[i].getRed() + (deltaRed[i] * percent));
            	    	int green = (int)(colors[i].getGreen() + (deltaGreen[i] * percent));
            	    	int blue = (int)(colors[i].getBlue() + (deltaBlue[i] * percent));

            	    	return new Color(red, green, blue);
		    }
            	} else return colors[i];
            }
        }

        // After the loop i is 0, so in stepped mode an unmatched position gets the first colour.
        if (stepped) return colors[i];
        return fallbackColor;
    }
}
