package sybedex;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import unnamed.FastStringTokenizer;
import unnamed.FieldApplet;
import unnamed.HCDataInterface;
import unnamed.ImageStrip;
import unnamed.NodeInterface;
import unnamed.Statics;

/**
 * An ImageFormatter is used to render images in the info-window by looking at
 * a value from the nodes data (a data column).  That 
 * value is used as an index to return an image from the image strip,
 *  and then render it in the layout of the tooltip.
 * The actual drawing of the image occurs in the <code>paint</code> method.
 */
public class ImageFormatter implements LayoutElement {
	
	/** the image dimension of the current frame within the current ImageStrip */
	protected Dimension size;					
	/** the Image buffer to paint the frame into (done in call to bindNode()) */
	protected Image image;		
    
    /**
     * width and height are set by preferredSize() and zeroed by clearState().
     */
    protected int height;
    
    /**
     * An <code>int</code> indicating how this object should be justified.  Legal 
     * values are -1 (left), 0 (center) and 1 (right).  The default is left.
     * @see #getAlignment
     */
    protected int justification = -1;  
    protected int width = 0;

    /** the name of the column specifying which image in a strip to use */
    protected String dataKey;
    
    /** the extra space to pad to the right of the image */
    protected int rightMargin = 0;
    /** the extra space to pad to the left of the image */
    protected int leftMargin = 0;
    
    
    public ImageFormatter() {
    }
    
    
    /**
     * Convenience constructor creates an ImageFormatter and calls init on it. 
     */
    public ImageFormatter(String options, String dataKey) {
        this();
        init(null, options, dataKey);
    }

    /**
     * Calling this does not have any effect on this formatter.
     */
    public void setSubtype(String subtype) { 
        // do nothing
    }
    
    /**
     * Calling this method does not have any effect on this formatter
     * since images aren't formatted like text strings.
     */
    public void setValueFormat(String format) {
    }
    
    /*
     * Set the image to draw directly and take its size from it.
     */
    public void setContent(Image l) {
        image = l;
        size = new Dimension(l.getWidth(null), l.getHeight(null));
    }

    /*
     * Bind the current <code>Node</code> to this formatter in order to 
     * have the formatter load the image selected by the value of the node.
     * <b>Requires that 
     * <code>container.getParam(Statics.MO_IMG_STRIP)</code> is an 
     * initialized ImageStrip.</b>
     */ 
    public void bindNode(NodeInterface node, HCDataInterface container) {
        // Without a data key, an image given through setContent() is kept for every node once its
        // size is known.
        if ((dataKey == null || dataKey.length() == 0) && size != null) return;
        // The buffer is created once and reused. Each bound frame is painted into it.
        if (image == null) image = createImage(container);
        // Cleared first so a node without an index leaves size null: preferredSize() then returns
        // null and paint() draws nothing.
        clearState();
        try {
            if (dataKey == null || node == null) return;
            ImageStrip is = (ImageStrip)container.getParam(Statics.MO_IMG_STRIP);
            // The column value must be an Integer. Any other type throws and is caught below,
            // leaving size null.
            Integer imageIndex = (Integer)node.getData(dataKey);
            if (imageIndex == null) return;
            size = is.getDimension(imageIndex);
            is.paintInto(image, imageIndex.intValue());
        } catch (Exception ex) {
            System.err.println("ImageFormatter: exception " + ex);
            ex.printStackTrace();
        }
    }

    private Image createImage(HCDataInterface container) {
        FieldApplet fa = (FieldApplet)container.getParam(Statics.FIELDAPPLET);
        // The buffer is MOVER_WIDTH wide and as tall as the applet, which can be larger than any
        // single frame.
        return fa.makeImage(Statics.MOVER_WIDTH, fa.size().height);
    }
    
    private void clearState() {
        size = null;
        width = 0;
        height = 0;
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
            // Each prefix is 8 characters, so the value starts at index 8, and len > 8 requires a
            // value. An unrecognised value keeps the previous justification.
            if (op.startsWith("justify:") && len > 8) {
                if (op.startsWith("left", 8)) {
                    justification = -1;
                } else if (op.startsWith("center", 8)) {
                    justification = 0;
                } else if (op.startsWith("right", 8)) {
                    justification = 1;
                }                
            } else if (op.startsWith("rmargin:") && len > 8) {
                try {
                    rightMargin = Integer.parseInt(op.substring(8));
                    // Margins are limited to 0..30. "rmargin:45" or a non-number gives 0.
                    rightMargin = (rightMargin >= 0 && rightMargin <= 30 ? rightMargin : 0);
                } catch (Exception x) {
                    rightMargin = 0;
                }
            } else if (op.startsWith("lmargin:") && len > 8) {
                try {
                    leftMargin = Integer.parseInt(op.substring(8));
                    leftMargin = (leftMargin >= 0 && leftMargin <= 30 ? leftMargin : 0);
                } catch (Exception x) {
                    leftMargin = 0;
                }
            }
        }
    }

    /**
     * Configure this formatter.
     * 
     * @param themeId the theme identifyer; not used by this formatter.
     * @param options a string to be parsed for directives controlling
     *                justification and margins.
     * @param dataKey the name of the column to get the value from.
     */
    public void init(String themeId, String options, String dataKey) {
        parseOptions(options);
        this.dataKey = dataKey;
    }

    /**
     * Return the size the formatter needs to be painted within the current 
     * render pane.  This calls bindNode() first
     * to be sure the context for the size is in place.
     */
    public Dimension preferredSize(Graphics g, HCDataInterface container, int maxWidth,
                                   NodeInterface n) {
        bindNode(n, container);
        return preferredSize(g, container, maxWidth);
    }

    /**
     * Return the size the formatter needs to be painted within the current 
     * render pane.
     */
    public Dimension preferredSize(Graphics g, HCDataInterface container,
	    			   int maxWidth) {
        if (size == null) return null;
        height = size.height;
        // Only width includes the margins. Example: a 16 px frame with lmargin 2 and rmargin 3
        // gives width 21.
        width = size.width + leftMargin + rightMargin;
	return new Dimension(width, height);
    }

    /**
     * Render the image into the Graphic context at xOff, yOff by using the
     * image buffer built during the bindNode(), clipped to the current frame size.
     * <b>Requires that the image buffer is already prepared via bindNode().</b>
     */
    public void paint(Graphics g, HCDataInterface container, int xOff, int yOff) {
        if (size == null) return;
        // A copied context keeps the clip from leaking into the caller's Graphics, and it is
        // disposed afterwards.
        Graphics gg = g.create();
        // The clip limits drawing to the current frame's size within the larger buffer, offset by
        // the left margin.
        gg.clipRect(xOff + leftMargin, yOff, size.width, size.height);
	gg.drawImage(image, xOff + leftMargin, yOff, null);
        gg.dispose();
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
    
    /** This returns zero because it's not appropriate for use */
    public double getScale() {
        return 0.0;
    }
    
    /**
     * Same width as preferredSize() but without binding a node. It is 0 when no frame is bound.
     */
    public int getFixedWidth(HCDataInterface container) {
        if (size == null) return 0;
        return size.width + leftMargin + rightMargin;
    }
}
