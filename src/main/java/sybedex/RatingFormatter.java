package sybedex;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import unnamed.FastStringTokenizer;
import unnamed.HCDataInterface;
import unnamed.NodeInterface;

/**
 * RatingFormatter - LayoutElement subclass to display thumbnails
 * for rating items.
 *
 */
public class RatingFormatter extends PlainTextFormatter {

	protected static final int IMAGE_GAP = 2;
	protected static final String NO_RATING_TEXT = "No rating available";

	protected double rating;
	protected int height;
	protected int width;
	
	protected String ratingKey;
	protected String fullImageKey;
	protected String halfImageKey;
	protected int rightMargin;
	protected int leftMargin;
	
	protected int fullCount;
	protected boolean hasHalfImage;
	
	/**
	 * Constructor.
	 */
	public RatingFormatter() {
		// This calls the inherited setValueFormat because this class's override would parse the
		// message as a number and reset the rating to 0.0.
		super.setValueFormat(NO_RATING_TEXT);
                width = 0;
                leftMargin = 0;
                rightMargin = 0;
                fullCount = 0;
                hasHalfImage = false;
	}
	
	/**
	 * Constructor.
	 */
	public RatingFormatter(String options, String dataKeys) {
	        super(options, "");
                super.setValueFormat(NO_RATING_TEXT);
                width = 0;
                leftMargin = 0;
                rightMargin = 0;
                fullCount = 0;
                hasHalfImage = false;
		
		init(null, options, dataKeys);
	}
	
	/**
	 * Set subtype - dummy implementation for this type of 
	 * LayoutElement
	 */
 	public void setSubtype(String subtype) {
 	}
	
	/**
	 * Parse the value string as a single double rating value.
	 * An unparsable value resets the rating to 0.0.
	 */
	public void setValueFormat(String valueFormat) {
	        try {
	            setRating(Double.valueOf(valueFormat).doubleValue());
	        } catch(Exception e) {
                    rating = 0.0;
	        }
	}
	
	/**
	 * Set the rating value
	 */
	public void setRating(double rating) {
	    this.rating = rating;
	}
	
	/**
	 * Fetch the scores for a Node
	 */
	public void bindNode(NodeInterface node, HCDataInterface params) {
	
		// Without a rating key the rating keeps whatever setValueFormat or setRating last stored.
		if (ratingKey == null || ratingKey != null && ratingKey.length() == 0) return;
		
		rating = 0.0;
		
		if (ratingKey == null || node == null) return;
		
		double r = node.getValue(ratingKey);
		
		// Negative infinity is not stored. The rating stays 0.0, so the PlainTextFormatter
		// rendering is used instead of images.
		if (r != Double.NEGATIVE_INFINITY) {
		    setRating(r);
		}
	}
	
	/**
	 * Parse the options string.
	 */
	protected void parseOptions(String optionStr) {
	
		if (optionStr == null || optionStr.length() == 0) return;
		
		super.parseOptions(optionStr);
		
		FastStringTokenizer st = new FastStringTokenizer(optionStr, ";");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			int len = tok.length();
			
			// The prefix is 8 characters long, so len > 8 requires a value. Values outside 0..30,
			// or values that are not integers, become 0.
			if (tok.startsWith("rmargin:") && len > 8) { // right margin
				try {
					rightMargin = Integer.parseInt(tok.substring(8));
					rightMargin = (rightMargin >= 0 && rightMargin <= 30) ?
											rightMargin : 0;
				} catch(Exception e) {
					rightMargin = 0;
				}
			} else if (tok.startsWith("lmargin:") && len > 8) { // left margin
				try {
					leftMargin = Integer.parseInt(tok.substring(8));
					leftMargin = (leftMargin >= 0 && leftMargin <= 30) ?
											leftMargin : 0;
				} catch(Exception e) {
					leftMargin = 0;
				}
			} else if (tok.startsWith("nodatamessage:") && len > 14) {
				super.setValueFormat(tok.substring(14));
			}
		}
	}
	
	/**
	 * Set the data keys for the images, rating value
	 */
	public void init(String keyPrefix, String optionStr, String dataKeys) {
		parseOptions(optionStr);
	
		halfImageKey = null;
		fullImageKey = null;
		ratingKey = null;
		
		FastStringTokenizer st = new FastStringTokenizer(dataKeys, ";");
		// dataKeys must hold three ';'-separated keys: rating, full image and half image. With
		// fewer keys all three stay null, so preferredSize returns null and paint draws nothing.
		if (st.hasMoreTokens()) { // rating key
			ratingKey = st.nextToken();
		}
		if (st.hasMoreTokens()) { // key of full image
			fullImageKey = st.nextToken();
		} else {
			fullImageKey = null;
			ratingKey = null;
	                halfImageKey = null;
		}
		if (st.hasMoreTokens()) { // key of half image
			halfImageKey = st.nextToken();
		} else {
			fullImageKey = null;
			ratingKey = null;
	                halfImageKey = null;
		}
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
	 * Get the preferred size. Verify that filled images exist. If
	 * no rating present, return the size of the no-data message.
	 */
	public Dimension preferredSize(Graphics g, HCDataInterface params, int width) {
	
		/* Examine the logic of paint() */
		
		fullCount = 0;
		hasHalfImage = false;
		
		if (fullImageKey == null || halfImageKey == null) return null;
		
		Image fullImage = (Image)params.getParam(fullImageKey);
		Image halfImage = (Image)params.getParam(halfImageKey);
		if (fullImage == null) return null;
		
		if (rating <= 0.0) return super.preferredSize(g, params, width);
		
		height = fullImage.getHeight(null);
		int fullWidth = fullImage.getWidth(null);
		
		// fullCount and hasHalfImage are kept for paint, so this must run after the rating changes
		// and before paint. Example: a rating of 3.7 with a 12 px full image and an 8 px half
		// image gives 3 × 12 + 8 = 44 px, plus 3 gaps of 2 px, for 50 px before margins.
		fullCount = (int)Math.floor(rating);
		int useWidth = fullCount * fullWidth;
		int count = fullCount;
		
		if (halfImage != null) {
			// The half image is shown only for a fractional part of at least .5. A rating of 2.49
			// gives two full images, and 2.5 gives two and a half.
			hasHalfImage = ((rating - Math.floor(rating)) >= .5);
			if (hasHalfImage) {
				useWidth += halfImage.getWidth(null);
				count++;
				height = Math.max(height, halfImage.getHeight(null));
			}
		}
		
		// A rating below 1 with no half image, such as 0.3, takes no space and draws nothing.
		if (count == 0) {
			this.width = 0;
			return new Dimension(0, 0);
		}
		
		useWidth = useWidth + (IMAGE_GAP * (count - 1));
		this.width = useWidth + leftMargin + rightMargin;
		
		return new Dimension(this.width, height);
	}
	
	/**
	 * Paint the layout element.
	 */
	public void paint(Graphics g, HCDataInterface params, int x, int y) {
		
		if (fullImageKey == null || halfImageKey == null) return;
		
		Image fullImage = (Image)params.getParam(fullImageKey);
		Image halfImage = (Image)params.getParam(halfImageKey);
		if (fullImage == null) return;
		
		if (rating <= 0.0) {
			super.paint(g, params, x, y);
			return;
		}
		
		
		int xPos = x + leftMargin;
		int fullWidth = fullImage.getWidth(null);
		
		for (int i=0; i<fullCount; i++) {
			g.drawImage(fullImage, xPos, y, fullWidth, fullImage.getHeight(null), null);
			xPos += fullWidth + IMAGE_GAP;
		}
		if (hasHalfImage) {
			g.drawImage(halfImage, xPos, y, halfImage.getWidth(null), halfImage.getHeight(null), null);
		}
	}
	
	/**
	 * Allow spacing between text lines to be tuned.
	 */
	public int getHeight2() {
		if (rating <= 0.0) return super.getHeight2();
		else return height;
	}
	
	/**
	 * The actual width.
	 */
	public int getWidth() {
		if (rating <= 0.0) return super.getWidth();
		else return width;
	}
	
	/**
	 * The justification.
	 */
	public int getAlignment() {
		return justification;
	}
	
	/**
	 * Use normal dimension.
	 */
	public double getScale() {
		if (rating <= 0.0) return super.getScale();
		else return 0.0;
	}
	
	/**
	 * Return LayoutElement object's rendering width, if not
	 * resizeable. Otherwise, -1.
	 */
	public int getFixedWidth(HCDataInterface params) {
	
		// This repeats the counting in preferredSize, so either call leaves fullCount and
		// hasHalfImage matching the current rating for paint.
		if (rating <= 0.0) return super.getFixedWidth(params);
		
		fullCount = 0;
		hasHalfImage = false;
		
		if (fullImageKey == null || halfImageKey == null) return 0;
		
		Image fullImage = (Image)params.getParam(fullImageKey);
		Image halfImage = (Image)params.getParam(halfImageKey);
		if (fullImage == null) return 0;
		
		int fullWidth = fullImage.getWidth(null);
		
		fullCount = (int)Math.floor(rating);
		int useWidth = fullCount * fullWidth;
		int count = fullCount;
		
		if (halfImage != null) {
			hasHalfImage = ((rating - Math.floor(rating)) >= .5);
			if (hasHalfImage) {
				useWidth += halfImage.getWidth(null);
				count++;
			}
		}
		
		if (count == 0) return 0;
		
		useWidth = useWidth + (IMAGE_GAP * (count - 1));
		return useWidth + leftMargin + rightMargin;
	}
}
