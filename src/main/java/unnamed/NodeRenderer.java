package unnamed;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Interface for UI components that draw a DataNode's data.
 */
public interface NodeRenderer {
	/**
	 * Interface fields are implicitly public static final, so implementers and callers share these
	 * two style values.
	 */
	int STYLE_NORMAL = 0;
	int STYLE_SELECTED = 1;
	
	/**
	 * Renders the given node.
	 * @param node - the DataNode whose data is rendered.
	 * @param isAutoGroupLeaf - whether the given node is an autogroup leaf node
	 * @param color - the color to render in.
	 * @param g - the graphics to render into.
	 */
	void render(DataNode node, boolean isAutoGroupLeaf,
				Color color, Graphics g, int depth, boolean isVisible, GroupNode parentNode);
}
