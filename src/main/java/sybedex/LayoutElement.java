package sybedex;

import java.awt.Dimension;
import java.awt.Graphics;

import unnamed.HCDataInterface;
import unnamed.NodeInterface;

/** In order to be used in mouse over windows, display components must implement
 *  this interface, which is sort of a hybrid of Swing component and layout manager.
 */
public interface LayoutElement {
   	
	/* Sets format string for use formating values */
    public void setValueFormat(String aValueFormat);
	    
	/** Binds a node to the element */
    public void bindNode(NodeInterface ni, HCDataInterface hcdi);
	
    /** Initializes fields which can be initialized before a node is bound.
	 */
    public void init(String params, String textIn, String aSubtype);

	/**
	 * parseMarkup calls this after init and setValueFormat, only when the tag name has text after
	 * its first '.'. For example, "float.pct" passes "pct".
	 */
	public void setSubtype(String aSubtype);

	/** Returns the minimum required size of the component for the given node. */
	 public Dimension preferredSize(Graphics g, HCDataInterface hcdi, int maxWidth, NodeInterface ni);
	
	/** Returns the minimum required size of the component.  maxWidth is
	 *  a hint as to the minimum required size.
	 */
	 public Dimension preferredSize(Graphics g, HCDataInterface hcdi, int maxWidth);

	 /** Paints the component with the upper left corner at (x,y) */
	 public void paint(Graphics g, HCDataInterface hcdi, int x, int y);

	/** Returns the minimum height of the component assuming line 
	 *  breaking has already been performed.
	 */
	 public int getHeight2();

	/** Returns the minimum width of the element */
	 public int getWidth();
	 
	/** Returns the component's alignment relative to remaining text:
	 *  -1 left, 0 centered, anything else right.
	 */
	public int getAlignment();

	/** The (0, 1] fraction of the remaining width that the element would take up if it could. */
	public double getScale();

	/** The fixed width from the left which the element needs.
	 *  Scalable elements should always return 0.
	 */
	public int getFixedWidth(HCDataInterface hcdi);
}
