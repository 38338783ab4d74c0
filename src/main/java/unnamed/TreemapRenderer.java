/*
 * Computes a treemap layout for a node tree and paints it into an offscreen image. layoutRoot runs
 * a fixed sequence: it reserves label space (computeLabelSpace), turns leaf sizes into pixel areas
 * (clearSizes, assignSizes), adds group padding (computeSizes), then calls squarify, which packs
 * rows through worstAspect, layoutRow and setCellRect and corrects shapes with applyFixes,
 * growPrevious and layoutChildGroup. These steps communicate through the nodes' shape, flags, rank
 * and level fields, so layout must finish before paint reads the shapes. paint clears the image
 * and colours groups and cells through paintGroup, adding cell images, indicators and labels
 * (drawLabels), then filter callouts (drawFilterLabels). updateSize must have created the image
 * and its Graphics first.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import sybedex.MarkupParser;

import postoffice.SetIndicatorMessage;

/**
 * Keeps the image, the last laid-out root and per-pass label lists as instance state. Both
 * layoutRoot and paint write this state.
 */
public class TreemapRenderer {
	
	/**
	 * Values of the style property read in paint. Flat cells are filled plainly and raised cells
	 * with fill3DRect.
	 */
	public static final int STYLE_FLAT = 0;
	public static final int STYLE_RAISED = 1;
	
	/**
	 * setModel sets this flag. When it is set, layout and paint steps print trace lines to
	 * standard output.
	 */
	boolean debug = false;
	
	/**
	 * Every drawing method writes through offscreenGraphics, so updateSize or recreateGraphics
	 * must have set it before paint or drawLeaf runs.
	 */
	private Image offscreenImage;
	private Graphics offscreenGraphics;
	/**
	 * Supplies attributes, colour ranges, sorted leaves, level ranges and filters. setModel must
	 * set it before paint or layoutRoot is called.
	 */
	private TreeMapGenerator model;
	/**
	 * Source of the properties and blackboard tables, fonts, font metrics and image creation used
	 * throughout.
	 */
	private FieldApplet applet;
	/**
	 * Set by layoutRoot. layoutRow passes it to TreeMapGenerator.isOutsideGroup, and
	 * layoutChildGroup reads its size as the total to share out.
	 */
	private GroupNode rootNode;
	/**
	 * Current image dimension. findLabelPosition keeps callouts inside it.
	 */
	private Dimension size;
	
	/**
	 * Leaves matched by a label filter during paintGroup, with a small box at each one's centre in
	 * labelRects. paint clears both lists at the start of each pass, and drawFilterLabels consumes
	 * them. drawFilterLabels also appends each placed callout to labelRects so later callouts
	 * avoid it.
	 */
	private FastVector labeledNodes = new FastVector(30, 30);
	private FastVector labelRects = new FastVector(60, 60);
	
	/**
	 * Compared with GroupNode.priority. initGroup gives LEVEL_ONE, and computeLabelSpace reserves
	 * label space only for LEVEL_NONE groups.
	 */
	private static final int LEVEL_NONE = 0;
	private static final int LEVEL_ONE = 1;
	private static final int LEVEL_TWO = 2;
	
	/**
	 * Set by applyFixes when a shape is pushed to a negative x or y. layoutRoot resets it and
	 * returns false when it is set.
	 */
	private boolean layoutOverflow = false;
	
	/**
	 * paint resets this flag, and paintGroup sets it when a nested group at the last painted level
	 * is coloured.
	 */
	boolean colorFromLayout = false;
	
	/**
	 * Nest level of the last group coloured from the model's per-level ranges.
	 */
	int lastDepth;
	
	public TreemapRenderer(FieldApplet caller) {
		applet = caller;
	}

	/**
	 * Whether or not the image is kept, the old Graphics is disposed and a fresh one is taken from
	 * the current image, so each call leaves a new context.
	 */
	public void updateSize(Dimension best, MediaTracker tracker) {
		
		if (best.width <= 0 || best.height <= 0) {
			System.out.println("Warning: invalid width+height for applet "
				+"dimension, skipping updateSize");
			applet.setInitDimOk(false);
			return;
		}
		// The image is rebuilt when there is none or the size changes. A non-positive size keeps the
		// old image and reports failure.
		if (size == null || offscreenImage == null || size.width != best.width
				|| size.height != best.height) {
			size = best;
			if (offscreenImage != null) {
				offscreenImage.flush();
				offscreenImage = null;
			}
			offscreenImage = applet.createImage(best.width, best.height);
			// Waiting on ID 5 blocks only until this image is ready. The image is removed
			// afterward so later waits on the tracker do not include it, and an interrupt only
			// ends the wait early.
			tracker.addImage(offscreenImage, 5);
			try {
				tracker.waitForID(5);
			}
			catch (InterruptedException e) {
				/*ignore*/
			}
			tracker.removeImage(offscreenImage);
		}
		if (offscreenGraphics != null) {
			offscreenGraphics.dispose();
		}
		offscreenGraphics = offscreenImage.getGraphics();
	}

	public void setModel(TreeMapGenerator model, boolean debug) {
		this.model = model;
		this.debug = debug;
	}
	
	/**
	 * Flushes the image and disposes the Graphics but keeps offscreenImage, so recreateGraphics
	 * can take a new Graphics from it later. No drawing may happen in between.
	 */
	public void releaseGraphics() {
		if (offscreenImage != null) {
			offscreenImage.flush();
		}
		if (offscreenGraphics != null) {
			offscreenGraphics.dispose();
		}
		offscreenGraphics = null; /*  ensures garbage collection  */
	}

	/**
	 * Needs offscreenImage; after dispose it is null and this throws NullPointerException.
	 */
	public void recreateGraphics() {
		offscreenGraphics = offscreenImage.getGraphics();
	}
	
	/**
	 * Unlike releaseGraphics, this does not dispose the Graphics object; it only drops the
	 * reference.
	 */
	public void dispose() {
		offscreenGraphics = null; /*  ensures garbage collection  */
		if (offscreenImage != null) {
			offscreenImage.flush();
		}
		offscreenImage = null;
		model = null;
		rootNode = null;
	}

	public Image getImage() {
		return offscreenImage;
	}
	
	/**
	 * Sets up colouring and label state for one pass, clears the image, and hands the subtree to
	 * paintGroup. Filter callouts are drawn after all cells so they overlay them. The number of
	 * parent links from fromNode up to the tree root becomes nestLevel, so a zoomed-in subtree
	 * still gets group colouring. Returns paintGroup's result: for a group whose children are
	 * painted as cells, the child before the index where its loop stopped (the last child when it
	 * runs to the end); otherwise null.
	 */
	public DataNode paint(GroupNode fromNode, int mainIndex, int toLevel,
			NodeColorInterface nci, NodeColorInterface groupNci,
			boolean nest) {
		
		// Cleared here so afterwards it reflects only what this pass's paintGroup calls set.
		colorFromLayout = false;
		
		int style = ((Integer) applet.properties.get(Statics.CODE_378)).intValue();
		
		// Node-local colour ranges. They are used below when local ranges are enabled and are also
		// passed down through paintGroup.
		double[] zeroRanges
			= (double[]) fromNode.getData("_COLOR_RANGE_");
		double[] zeroLogRanges
			= (double[]) fromNode.getData("_COLOR_RANGE_LOG_");
		
		// The leaf attribute named by the CODE_304 property, looked up with no group name. Its
		// enumeration values are handed to nci before any cell is coloured.
		DataTypeInterface leafCat = model.getAttribute(
			(String) applet.properties.get(Statics.CODE_304), null);
		nci.setEnumerationValues(leafCat);
		
		/*  handle color ranges, and localized color ranges when zoomed  */
		if (((Boolean) applet.properties.get(Statics.CODE_390)).booleanValue()
				&& fromNode.children.length > 0) {
			// Local ranges apply only when the option is on and fromNode has children. Otherwise
			// the model's global colour, log and stdev ranges are used.
			nci.setDataRange(zeroRanges, zeroLogRanges, fromNode.ranges);
		}
		else {
			nci.setDataRange(
				model.getColorRange(), model.getColorLogRange(),
				model.getStdevRange());
		}
		
		/*  paint background image or solid color over the whole image  */
		Image im = (Image) applet.properties.get("applet.bg.image");
		// The background image is scaled to the image size, while the solid fill uses the image's
		// own reported width and height.
		if (im != null) {
			offscreenGraphics.drawImage(im, 0, 0, size.width, size.height, null);
		}
		else {
			offscreenGraphics.setColor(nci.getBackground());
			offscreenGraphics.fillRect(0, 0, offscreenImage.getWidth(applet),
				offscreenImage.getHeight(applet));
		}
		
		// An empty node receives initGroup's defaults, including the autoGroup flag and the
		// background colour, so it paints as a plain box.
		if (fromNode.children.length == 0) {
			initGroup(fromNode, nci);
		}
		
		// This colour survives only when fromNode is the tree root, because paintGroup recolours
		// every group whose nestLevel is above 0.
		if (fromNode.isAutoGroup()) {
			fromNode.color = nci.getBackground();
		}
		
		labeledNodes.removeAllElements();
		labelRects.removeAllElements();
		
		FastVector labelFilters
			= (FastVector) applet.properties.get(Statics.CODE_395);
		// An empty filter list becomes null, so paintGroup skips label matching and no callout
		// pass runs.
		if (labelFilters.size() == 0) {
			labelFilters = null;
		}
		boolean drawAutoGroups
			= ((Boolean) applet.properties.get(Statics.CODE_399)).booleanValue();
		boolean wrapText
			= ((Boolean) applet.properties.get(Statics.CODE_400)).booleanValue();
		FastHashtable filterHash = (FastHashtable)
			applet.properties.get(Statics.CODE_307);
		// Keys of the filter hashtable, or null when none is set, go to model.buildFilters.
		// paintGroup draws indicators only when the result is non-null.
		Object[] keys = (filterHash == null) ? null
			: filterHash.getElementArray();
		FilterData[][] filterInfo = model.buildFilters(keys, applet);
		
		// Counts parent links to the tree root: the root gives 0 and a grandchild gives 2.
		int nestLevel = 0;
		DataNode iTest = fromNode;
		while (iTest.parent != null) {
			nestLevel++;
			iTest = iTest.parent;
		}
		
		DataNode result = paintGroup(fromNode, mainIndex, toLevel, style, nci,
			groupNci, nest, wrapText, labelFilters, drawAutoGroups, filterInfo,
			zeroRanges, zeroLogRanges, nestLevel);
		
		if (labelFilters != null) {
			drawFilterLabels(labelFilters);
		}
		
		return result;
	}

	/**
	 * Draws the strip image whose code is stored on the node under key, only when both sides of
	 * the cell are at least applyWidth pixels. A missing code draws nothing. E.g. with applyWidth
	 * 20, a 30x15 cell is skipped.
	 */
	private void paintCellImage(DataNode node, String key, ImageStrip strip,
			int applyWidth, boolean highlightAll) {
		if (node.shape.width < applyWidth || node.shape.height < applyWidth) {
			return;
		}
		Integer imageCode = (Integer) node.getData(key);
		if (imageCode != null) {
			strip.paintImage(offscreenGraphics, imageCode.intValue(), node.shape,
				highlightAll);
		}
	}
		
	/**
	 * Colours and fills one group, then either paints its children as cells or draws only its
	 * title, depending on toLevel. toLevel counts levels still to descend and is decremented once
	 * here. With toLevel 2, child groups recurse with 1 and leaf children are painted as cells.
	 * With toLevel 1, only the group box and its title are drawn. Return values of the recursive
	 * calls are discarded.
	 */
	private DataNode paintGroup(GroupNode group, int valueIndex, int toLevel,
			int style, NodeColorInterface nci, NodeColorInterface groupNci,
			boolean allowNested, boolean wrapText,
			FastVector labelFilters, boolean drawAutoGroups,
			FilterData[][] filterInfo, double[] zeroRanges,
			double[] zeroLogRanges,
			int nestLevel) {
		
		DataNode[] children = group.children;
		
		// A group's own parentIndex replaces the inherited depth rather than limiting it.
		if (group.parentIndex != -1) {
			toLevel = group.parentIndex;
		}
		
		// Groups at depth 0 keep their colour. Deeper groups take the first match in this order:
		// tracked colour, the level-range colour at the last level with aggregation, a category
		// colour, the last-level colour without aggregation, or the general group colour.
		if (nestLevel > 0) {
			String catName = (String)
				applet.properties.get(Statics.CODE_405);
			Color colorTrack = (Color) group.getData("_TRACK_COL");
			DataTypeInterface cat = null;
			
			if (colorTrack != null) {
				group.color = colorTrack;
			}
			else if (toLevel == 1
					&& model.aggregationMode != 0) {
				lastDepth = nestLevel;
				
				// groupNci is loaded with this depth's level ranges only to colour the group. It
				// is then reset to local or global ranges for whatever it colours next.
				groupNci.setDataRange(
					(double[]) model.levelRanges.elementAt(nestLevel),
					(double[]) model.levelLogRanges.elementAt(nestLevel), null);
				group.color = groupNci.getNodeColor(
					group.clusterDistance, group.offset);
				
				if (((Boolean) applet.properties.get(Statics.CODE_390)).booleanValue()) {
					groupNci.setDataRange(
						(double[]) group.getData("_COLOR_RANGE_"),
						(double[]) group.getData("_COLOR_RANGE_LOG_"),
						group.ranges);
				}
				else {
					groupNci.setDataRange(
						model.getColorRange(), model.getColorLogRange(),
						model.getStdevRange());
				}
			}
			else if (catName != null
					&& (cat = model.getAttribute(catName, group.groupDefName))
						!= null) {
				groupNci.setEnumerationValues(cat);
				groupNci.setDataRange(
					model.getGroupValueRange(), model.getGroupValueLogRange(),
					null);
				// A category with a non-negative value store index colours by the group's offset.
				// Otherwise negative infinity is passed in place of a value.
				if (cat.getValueStoreIndex() >= 0) {
					group.color = groupNci.getNodeColor(
						group.clusterDistance, group.offset);
				}
				else {
					group.color = groupNci.getNodeColor(group.clusterDistance,
						Double.NEGATIVE_INFINITY);
				}
			}
			else if (toLevel == 1
					&& model.aggregationMode == 0) {
				group.color = groupNci.getGroupColor(
						Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
						group.leafCount, group.fillColor,
						toLevel == 1);
			}
			else {
				group.color = groupNci.getGroupColor(
					group.clusterDistance, group.offset, group.leafCount,
					group.fillColor,
					toLevel == 1);
			}
			
			if (toLevel == 1) {
				colorFromLayout = true;
			}
		}
		
		offscreenGraphics.setColor(group.color);
		// Auto-groups are drawn as a tab: a body rectangle starting count/2 below the top, two
		// quarter pies of diameter count at the top corners, and a strip joining them. E.g. count
		// 20 and width 100 give pies at x and x+80 and a strip from x+10 that is 81 wide and 10
		// tall. A group narrower than count uses its width as the pie diameter instead.
		if (drawAutoGroups && group.autoGroup) {
			int smallCount = group.count / 2;
			offscreenGraphics.fillRect(group.shape.x,
				group.shape.y+smallCount,
				group.shape.width,
				group.shape.height - (smallCount));
			if (group.shape.width >= group.count) {
				offscreenGraphics.fillArc(group.shape.x, group.shape.y,
					group.count, group.count, 180, -90);
				offscreenGraphics.fillArc(
					group.shape.x + group.shape.width - group.count,
					group.shape.y, group.count, group.count + 2,
						0, 90);
				offscreenGraphics.fillRect(
					group.shape.x + smallCount,
					group.shape.y,
					group.shape.width - group.count + 1,
					smallCount);
			}
			else {
				offscreenGraphics.fillArc(group.shape.x, group.shape.y,
					group.shape.width, group.shape.width, 180, -90);
				offscreenGraphics.fillArc(group.shape.x, group.shape.y,
					group.shape.width, group.shape.width, 0, 90);
				offscreenGraphics.fillRect(group.shape.x,
					group.shape.y + (group.shape.width / 2),
					group.shape.width,
					smallCount - group.shape.width / 2);
			}
		}
		else {
			offscreenGraphics.fillRect(
				group.shape.x, group.shape.y,
				group.shape.width, group.shape.height);
		}
		if (debug) {
			System.out.println("color "+group.getData("TITLE") + " (" + group.color
					+ ") " + group.shape);
		}
		
		// An empty group gets no label list, so it draws no labels at all.
		FastVector drawLabels = (FastVector)
			applet.properties.get(Statics.CODE_346);
		if (children.length == 0) {
			drawLabels = null;
		}
		
		// CELL_IMAGE names the data key holding per-cell image codes; null turns cell images off.
		// The next two blackboard entries are unboxed without a null check, so they must be
		// present.
		String cellImageField = (String)
			applet.blackboard.get("CELL_IMAGE");
		int applyWidth = ((Integer)
			applet.blackboard.get(Statics.CODE_403)).intValue();
		boolean highlightLabeledCells =  ((Boolean)
			applet.blackboard.get(Statics.CODE_404)).booleanValue();
		
		ImageStrip imageStrip
			= (ImageStrip) applet.properties.get(Statics.MO_IMG_STRIP);
		
		int i;
		// Scratch array that drawLabels fills with HSL values, allocated once per group rather
		// than per cell.
		float[] hsl = new float[3];
		if (--toLevel > 0) {
			for (i = 0; i < children.length; i++) {
				if (children[i].isGroup()) {
					// With nesting allowed, an auto-group child is painted with the original depth
					// restored and nesting turned off, and it ends the loop, so later siblings are
					// not painted here. With nesting off, auto-group children are skipped.
					if (allowNested && children[i].isAutoGroup()) {
						paintGroup((GroupNode) children[i], valueIndex,
							toLevel + 1, style,  nci, groupNci,
							false, wrapText,
							labelFilters, drawAutoGroups, filterInfo,
							zeroRanges, zeroLogRanges,nestLevel + 1);
						break;
					}
					else if (!children[i].isAutoGroup()) {
						paintGroup((GroupNode) children[i], valueIndex, toLevel,
							style, nci, groupNci,
							allowNested, wrapText,
							labelFilters, drawAutoGroups, filterInfo,
							zeroRanges, zeroLogRanges, nestLevel + 1);
					}
					continue;
				}
				
				// A matching cell is recorded together with a box of at most 15x15 centred in it,
				// which findLabelPosition treats as occupied. E.g. a 40x10 cell at x 100 gives a
				// box at x 112 that is 15 wide and 10 tall.
				if (labelFilters != null) {
					if (matchesAnyFilter(children[i], labelFilters)) {
						labeledNodes.addElement(children[i]);
						Rectangle labelRect = new Rectangle(children[i].shape);
						if (labelRect.width > 15) {
							labelRect.width = 15;
							labelRect.x += (children[i].shape.width - 15) / 2;
						}
						if (labelRect.height > 15) {
							labelRect.height = 15;
							labelRect.y += (children[i].shape.height - 15) / 2;
						}
						labelRects.addElement(labelRect);
					}
				}
				
				// A tracked colour wins. Otherwise the value at valueIndex is used, and a negative
				// index passes negative infinity instead.
				Color colorTrack = (Color) children[i].getData("_TRACK_COL");
				if (colorTrack != null) {
					children[i].color = colorTrack;
				}
				else if (valueIndex >= 0) {
					children[i].color = nci.getNodeColor(
						children[i].clusterDistance,
						children[i].getValue(valueIndex));
				}
				else {
					children[i].color = nci.getNodeColor(
						children[i].clusterDistance, Double.NEGATIVE_INFINITY);
				}
				
				offscreenGraphics.setColor(children[i].color);
				// A style value of 2 also fills flat. Any value other than 0, 1 or 2 leaves the
				// cell unfilled.
				switch (style){
				case STYLE_FLAT:
				case LEVEL_TWO:
					offscreenGraphics.fillRect(
						children[i].shape.x, children[i].shape.y,
						children[i].shape.width, children[i].shape.height);
					break;
					
				case STYLE_RAISED:
					offscreenGraphics.fill3DRect(
						children[i].shape.x, children[i].shape.y,
						children[i].shape.width, children[i].shape.height,
						true);
					break;
				}
				
				if (cellImageField != null) {
					paintCellImage(children[i], cellImageField, imageStrip,
						applyWidth, highlightLabeledCells);
				}
				
				if (filterInfo != null) {
					drawIndicators(children[i], filterInfo);
				}
				
				// Leaf labels need both sides above 10 pixels. drawLabels may still draw nothing
				// when fewer than three characters fit.
				if (drawLabels != null
						&& children[i].shape.height > 10
						&& children[i].shape.width > 10) {
					
					drawLabels(children[i], offscreenGraphics,
						drawLabels, hsl, null, false,
						false, wrapText, null);
				}
			}
			// When the loop runs to the end, i equals children.length, so this is the last child.
			return (children.length > 0 ? children[i - 1] : null);
		}
		else {
			// At the last level the group's title replaces leaf labels. The first entry of the
			// CODE_382 list gets the group's TITLE filled in, Statics.pullFont splits off its font
			// name, and its metrics are set before drawLabels draws it. An unknown font falls back
			// to text.font.normal after an error message.
			if (drawLabels != null) {
				FastVector labels = (FastVector) applet.properties.get(Statics.CODE_382);
				ChoiceModel labelModel = (ChoiceModel) labels.elementAt(0);
				StringBuffer searchString = new StringBuffer();
				searchString.append('{');
				searchString.append("TITLE");
				searchString.append('}');
				labelModel.searchText = Statics.fillData(searchString.toString(),
					applet, group, "--");
				String[] parts = Statics.pullFont(
					(String) applet.properties.get(Statics.CODE_383), labelModel.searchText);
				labelModel.font = (Font) applet.properties.get(parts[0]);
				labelModel.searchText = parts[1];
				if (labelModel.font == null) {
					System.err.println("ERROR: unknown font: "+applet.properties.get(Statics.CODE_383));
					labelModel.font = (Font) applet.properties.get("text.font.normal");
				}
				labelModel.metrics = applet.getFontMetrics(labelModel.font);
				// drawLabels uses left as the line advance, scrollY as the baseline offset within
				// a line, and top as the width reserved for a trailing ellipsis.
				labelModel.left = labelModel.metrics.getHeight();
				labelModel.scrollY = labelModel.metrics.getAscent();
				labelModel.top = labelModel.metrics.stringWidth("..."); /*  "..."  */
				drawLabels(group, offscreenGraphics, labels,
					hsl, null, false, false, wrapText, null);
			}
		}
		return null;
	}
	
	/**
	 * Places a callout for each recorded node and each filter that accepts it, walking both lists
	 * backward. Every box and pointer is drawn in the first loop and all text in the second, so no
	 * box covers text. Each placed box is added to labelRects so the next placement avoids it. The
	 * font is looked up under the first part Statics.pullFont returns for the configured font
	 * string.
	 */
	private void drawFilterLabels(FastVector labelFilters) {
		int width = ((Integer) applet.properties.get(Statics.CODE_393)).intValue();
		int height = ((Integer) applet.properties.get(Statics.CODE_392)).intValue();
		int gap = ((Integer) applet.properties.get(Statics.CODE_394)).intValue();
		Color borderColor = (Color) applet.properties.get(Statics.CODE_391);
		Color textColor = (Color) applet.properties.get(Statics.CODE_397);
		Font font = (Font) applet.properties.get(Statics.pullFont(
			(String) applet.properties.get(Statics.CODE_398), null)[0]);
		
		DataNode node;
		FastVector rects = new FastVector(60, 60);
		FastVector labels = new FastVector(60, 60);
		FastVector usedSpace = new FastVector(60, 60);
		Rectangle bound;
		
		for (int  i = labeledNodes.size() - 1; i >= 0; i--) {
			node = (DataNode) labeledNodes.elementAt(i);
			for (int j = labelFilters.size() - 1; j >= 0; j--) {
				FilterEntry filterEntry = (FilterEntry)
					labelFilters.elementAt(j);
				if (filterEntry.filter.applyFilter(node, filterEntry.indices)) {
					StringBuffer result = new StringBuffer(Statics.fillData(
						filterEntry.description, applet, node, "--"));
					bound = findLabelPosition(node, result.toString(), width,
						height, gap, labelRects, usedSpace);
					labelRects.addElement(bound);
					rects.addElement(bound);
					labels.addElement(result.toString());
					drawCallout(bound, node, borderColor);
				}
			}
		}
		
		for (int  i = labels.size() - 1; i >= 0; i--) {
			drawWrappedText((String) labels.elementAt(i),
				(Rectangle) rects.elementAt(i), textColor, font);
		}
	}
	
	/**
	 * Chooses a width x height box for a callout. Horizontally it sits gap pixels left of the cell
	 * centre, or right of it when that would run off the left edge, and is clamped to the image
	 * width. Vertically it is centred on the cell and clamped to the image. E.g. centre x 50, gap
	 * 10 and width 80 give 50-90 < 0, so x becomes 60. If it overlaps occupied boxes, it is moved
	 * past them vertically.
	 */
	private Rectangle findLabelPosition(DataNode node, String text,
			int width, int height, int gap,
			FastVector labelRects, FastVector usedSpace) {
		
		Rectangle test;
		Rectangle used = null;
		int testPos;
		int centerX = node.shape.x + node.shape.width / 2;
		int centerY = node.shape.y + node.shape.height / 2;
		
		testPos = centerX - (gap + width);
		if (testPos < 0) {
			testPos = centerX + gap;
		}
		if (testPos + width > size.width) {
			testPos = size.width - width;
		}
		
		Rectangle labelRect = new Rectangle(testPos, centerY - height / 2,
				width, height);
		if (labelRect.y < 0) {
			labelRect.y = 0;
		}
		else if (labelRect.y + height > size.height) {
			labelRect.y = size.height - height;
		}
		
		// usedSpace collects every occupied box overlapping this x-range, edges touching included.
		// The search below tests only those, since x stays fixed from here on.
		usedSpace.removeAllElements();
		for (int i = labelRects.size() - 1; i >= 0; i--) {
			test = (Rectangle) labelRects.elementAt(i);
			if (test.x + test.width >= testPos
					&& test.x <= testPos + width) {
				usedSpace.addElement(test);
				if (test.intersects(labelRect)) {
					if (used == null) {
						used = new Rectangle(test);
					}
					else {
						used = used.union(test);
					}
				}
			}
		}
		
		if (used == null) {
			return labelRect;
		}
		
		// The first move goes 2 pixels below the union of overlaps. firstPos, 2 pixels above it,
		// is the fallback when that would cross the bottom edge, and from then on every move is
		// upward.
		boolean above = true;
		int firstPos = used.y - height - 2;
		labelRect.y = used.y + used.height + 2;
		if (labelRect.y + height > size.height) {
			labelRect.y = firstPos;
			above = false;
		}
		
		/*  move the label past overlapping rectangles until the top edge is reached  */
		while (labelRect.y > 0) {
			used = null;
			/*  test all overlaps, including label rectangles  */
			for (int i = usedSpace.size() - 1; i >= 0; i--) {
				test = (Rectangle) usedSpace.elementAt(i);
				if (test.intersects(labelRect)) {
					if (used == null) {
						used = new Rectangle(test);
					}
					else {
						used = used.union(test);
					}
				}
			}
			if (used == null) {
				return labelRect;
			}
			else {
				labelRect.y = (above ? used.y + used.height + 2
					: used.y - height - 2);
				if (labelRect.y + height > size.height) {
					labelRect.y = firstPos;
					above = false;
				}
			}
		}

		// Reached once the box has reached or crossed the top edge. It is placed at y 0 even if it
		// still overlaps others.
		labelRect.y = 0;
		return labelRect;
	}
	
	/**
	 * Fills a box with rounded corners of diameter 8, plus a triangle from the cell centre to the
	 * box's vertical centre line, spanning the middle half of its height. The text is drawn later
	 * by drawWrappedText.
	 */
	private void drawCallout(Rectangle labelRect, DataNode node, Color color) {
		offscreenGraphics.setColor(color);
		offscreenGraphics.fillRoundRect(labelRect.x, labelRect.y,
			labelRect.width, labelRect.height, 8, 8);
		int[] xPos = new int[3];
		int[] yPos = new int[3];
		xPos[0] = node.shape.x + node.shape.width / 2;
		xPos[1] = labelRect.x + labelRect.width / 2;
		xPos[2] = labelRect.x + labelRect.width / 2;
		yPos[0] = node.shape.y + node.shape.height / 2;
		yPos[1] = labelRect.y + labelRect.height / 4;
		yPos[2] = labelRect.y + 3 * labelRect.height / 4;
		offscreenGraphics.fillPolygon(xPos, yPos, 3);
	}
	
	/**
	 * Greedy word wrap inside labelRect with a 2-pixel margin. Words are added to a line until the
	 * next one would reach width-4; the line is then drawn and that word retried on a new line. A
	 * line whose successor would not fit in height-4 gets "..." appended, and drawing stops once y
	 * passes height-5. Each word, including the first on a line, is preceded by a space. The child
	 * Graphics clips to the box and is disposed at the end.
	 */
	private void drawWrappedText(String text, Rectangle labelRect,
			Color color, Font font) {
		Graphics g = offscreenGraphics.create(labelRect.x, labelRect.y,
			labelRect.width, labelRect.height);
		g.setFont(font);
		g.setColor(color);
		
		String[] tokens = Statics.parseStrings(text, " ");
		FontMetrics metrics = g.getFontMetrics();
		int spaceWidth = metrics.stringWidth(" ");
		int len = 0;
		StringBuffer build = new StringBuffer();
		
		int i;
		int y = metrics.getAscent() + 2;
		for (i = 0; i < tokens.length; i++) {
			int tokenWidth = metrics.stringWidth(tokens[i]) + spaceWidth;
			if (len + tokenWidth >= labelRect.width-4 && len != 0) {
				// i-- revisits the word that did not fit. Because the len != 0 test requires
				// something already on the line, a single over-wide word is placed alone and
				// clipped instead of being retried forever.
				i--;
				if (y + metrics.getHeight() > labelRect.height - 4) {
					build.append("...");
				}
				g.drawString(build.toString(), 2, y);
				y += metrics.getHeight();
				if (y > labelRect.height-5) {
					break;
				}
				build = new StringBuffer();
				len = 0;
			}
			else {
				build.append(' ');
				build.append(tokens[i]);
				len += tokenWidth;
			}
		}
		// Only when every token was consumed is a partial line still waiting to be drawn. After a
		// break, the last built line was already drawn.
		if (i == tokens.length) {
			/*  must have reached last token before drawing to screen  */
			g.drawString(build.toString(), 2, y);
		}
		g.dispose();
	}
	
	/**
	 * Registers the area a group's label occupies in subIndex. LEVEL_ONE groups register the given
	 * text box; others register a strip count pixels tall, one pixel below the top of the group's
	 * shape.
	 */
	private void addRegion(RectGridIndex subIndex, GroupNode node,
			int x, int y, int width, int height) {
		if (node.priority == LEVEL_ONE) {
			subIndex.insert(new Rectangle(x, y,
				width, height), node);
		}
		else {
			subIndex.insert(new Rectangle(
				node.shape.x, node.shape.y+1,
				node.shape.width, node.count), node);
		}
	}
	
	/**
	 * Runs in two passes. The pre-scan fits each ChoiceModel's text into lines, storing them in
	 * items and itemWidths and counting them in visibleCount (-1 marks empty text). The draw pass
	 * renders those lines. The text area is the full shape less a 7-pixel margin for groups and
	 * one-line labels, a share of the cell for wrapped leaf text, and the shape less 12 by 9
	 * otherwise. The text colour is chosen against the lightness of the node's colour.
	 */
	public void drawLabels(DataNode group,
			Graphics g, FastVector labels, float[] hsl,
			Color textColor,
			boolean isGroup, boolean oneLabel,
			boolean wrapText, RectGridIndex subIndex) {
		if (labels.size() == 0) {
			return;
		}
		
		int width;
		int height;
		int buffer = 7; /*  margin  */
		int maxWidth = 0;
		boolean shrink = (!isGroup && !oneLabel);
		
		// A one-line label registers its group's region before layout. For a LEVEL_ONE group this
		// is an empty rectangle at 0,0.
		if (oneLabel && subIndex != null) {
			addRegion(subIndex, (GroupNode) group, 0, 0, 0, 0);
		}
		if (!shrink) {
			height = group.shape.height;
			width = group.shape.width - buffer;
		}
		else if (wrapText) {
			// Wrapped leaf text starts from 70% of the height and 65% of the width. It grows
			// linearly to 85% of the height as the cell goes from 100 to 150 pixels tall, and to
			// 85% of the width from 75 to 150 wide. E.g. a height of 125 gives scale 0.5, so 87 +
			// 9 = 96 pixels.
			height = (int) (0.7 * group.shape.height);
			double scale = (group.shape.height - 100.0) / 50.0;
			if (scale > 0) {
				height += (int) (scale > 1 ? 0.15 * group.shape.height
					: 0.15 * scale * group.shape.height);
			}
			width = (int) (0.65 * group.shape.width);
			scale = (group.shape.width - 75.0) / 75.0;
			if (scale > 0) {
				width += (int) (scale > 1 ? 0.20 * group.shape.width
					: 0.20 * scale * group.shape.width);
			}
		}
		else {
			height = group.shape.height - 12;
			width = group.shape.width - 9;
		}
		
		int len = 0; /*  height offset  */
		int labelIndex = 0;
		int currentToken = 0, nextToken = 0;
		int tokenPoint = 0;
		String subToken = null;
		String restToken = null;
		String toDraw = null;
		// This local shadows the model field, so inside drawLabels model means the current
		// ChoiceModel.
		ChoiceModel model = null;
		FastVector currentText = null;
		boolean afterEmpty = false;
		boolean wrapped = false;
		
		/*  pre-scan; calculate amount of space to be used by label  */
		while (labelIndex < labels.size()) {
			if (currentText == null) {
				model = (ChoiceModel) labels.elementAt(labelIndex);
				currentToken = 0;
				model.visibleCount = 0;
			}
			if (len + model.left > height
					|| (oneLabel && (labelIndex > 0 || model.visibleCount > 0))) {
				/*  space has run out, or only one line is allowed  */
				break;
			}
			// len counts the height of lines taken, including the one being filled. It is later
			// used to centre the block vertically.
			len += model.left; /*  increment beginning y position  */
			if (currentText == null) {
				toDraw = Statics.fillData(model.searchText, applet, group, "--");
				currentText = MarkupParser.parseTokens(toDraw, false);
				// Empty text still takes one line of height but stores no items. visibleCount -1
				// makes the draw pass advance one line for it, and afterEmpty suppresses the blank
				// separator before the next label.
				if (currentText.size() == 0) {
					currentText = null;
					model.visibleCount = -1;
					labelIndex++;
					afterEmpty = true;
					continue;
				}
			}
			// subToken may already hold the remainder of a word split on the previous line;
			// otherwise the next token is taken.
			if (subToken == null) {
				subToken = (String) currentText.elementAt(currentToken++);
			}
			int subTokenWidth = model.metrics.stringWidth(subToken);
			// A token is cut character by character when it is too wide to sit beside an ellipsis,
			// unless it is the label's last token and fits the full width. In one-label mode the
			// whole filled text is always cut this way.
			if (oneLabel || (subTokenWidth > width - model.top)
					&& !(currentToken == currentText.size()
						&& subTokenWidth <= width)) {
				/*  cut the token at the last character that fits  */
				if (oneLabel) {
					subToken = toDraw;
				}
				int currentWidth;
				tokenPoint = 0;
				nextToken = subToken.length();
				currentWidth = model.top;
				int charWidth = 0;
				int scrollWidth = 0;
				if (model.open) {
					scrollWidth = width - model.hyphenWidth;
				}
				else {
					scrollWidth = width;
				}
				// Characters are added from the ellipsis width upward until the running width
				// reaches the limit, which is reduced by hyphenWidth when open is set. tokenPoint
				// counts the characters measured.
				while (tokenPoint < nextToken
						&& currentWidth < scrollWidth) {
					charWidth = model.metrics.stringWidth(
						subToken.substring(tokenPoint, tokenPoint+1));
					currentWidth += charWidth;
					tokenPoint++;
				}
				// When the limit was reached, the character that crossed it is dropped from the
				// kept prefix.
				if (currentWidth >= scrollWidth) {
					tokenPoint--;
				}
				
				currentWidth -= charWidth;
				subTokenWidth = currentWidth;
				// If a leaf's first word leaves room for fewer than 3 characters on the first
				// line, nothing at all is drawn, so tiny cells stay unlabelled.
				if (labelIndex == 0
						&& tokenPoint != nextToken
						&& model.visibleCount == 0
						&& shrink
						&& tokenPoint < 3) {
					return;
				}
				// When the model may show more lines and one more fits, the word is split: the
				// prefix stays (hyphenated when open is set) and the rest carries to the next
				// line. A split needs at least 7 kept characters or 10 spare pixels beyond the
				// ellipsis. Otherwise the word is cut with "..." and the rest is dropped.
				if (model.visibleCount != model.maxVisible
						&& len + model.left <= height
						&& !oneLabel
						&& (tokenPoint >= buffer
							|| width - subTokenWidth
							- model.top
								- 10 >= 0)) {
					restToken = (tokenPoint >= nextToken) ? null
						: subToken.substring(tokenPoint);
					subToken = subToken.substring(0, tokenPoint);
					if (model.open) {
						subToken = subToken + '-';
						subTokenWidth += model.hyphenWidth;
					}
				}
				else {
					// When not even one character fits, nothing is stored. Each repeat uses up
					// another line of height until the height check ends the loop.
					if (tokenPoint < 1) {
						restToken = null;
						continue;
					}
					if (tokenPoint < nextToken) {
						subToken = subToken.substring(0, tokenPoint)
							+ "...";
					}
					restToken = null;
				}
			}
			else {
				/*  append following tokens while they fit on the line  */
				while (currentToken < currentText.size()) {
					restToken = (String) currentText.elementAt(currentToken++);
					int nextWidth = model.metrics.stringWidth(restToken)
						+ model.spacing;
					// A following word that would reach the width either starts a new line, under
					// the same conditions as a split, or is dropped, leaving the line ending in
					// "...".
					if (subTokenWidth + nextWidth >= width) {
						if (model.visibleCount != model.maxVisible
								&& len + model.left <= height
								&& !oneLabel
								&& (subToken.length() >= buffer
									|| width - subTokenWidth
									- model.top - 10 >= 0)) {
							break;
						}
						subToken = subToken + "...";
						subTokenWidth += model.top;
						restToken = null;
						break;
					}
					subToken = subToken + ' ' + restToken;
					subTokenWidth += nextWidth;
					restToken = null;
				}
			}
			
			if (wrapText
					&& !afterEmpty
					&& labelIndex > 0
					&& model.visibleCount == 0
					&& (restToken != null || wrapped)) {
				/*  blank line before a label that takes several lines  */
				model.items[0] = "";
				// The blank line is stored as a zero-width item so the draw pass spaces it like
				// text. If it used up the last line of room, the pending line is ended with "..."
				// and its remainder dropped.
				model.itemWidths[0] = 0;
				model.visibleCount++;
				len += model.left;
				if (len + model.left > height
					&& restToken != null) {
					subToken += "...";
					subTokenWidth += model.top;
					restToken = null;
				}
			}
			afterEmpty = false;
			model.items[model.visibleCount] = subToken;
			model.itemWidths[model.visibleCount] = subTokenWidth;
			model.visibleCount++;
			// The widest stored line, used to centre the block horizontally.
			if (subTokenWidth > maxWidth) {
				maxWidth = subTokenWidth;
			}
			
			if (restToken == null) {
				/*  label finished, continue with the next one  */
				subToken = null;
				currentText = null;
				// wrapped stays true after a multi-line label, so the next label also gets a blank
				// line before it. A label that finishes with a single line clears it.
				if (model.visibleCount == 1) {
					wrapped = false;
				}
				labelIndex++;
			}
			else {
				subToken = restToken;
				restToken = null;
				wrapped = true;
			}
		}
		
		rgbToHsl(group.color.getRed(),
			group.color.getGreen(), group.color.getBlue(), hsl);
		// invert is set for dark colours, for mid-dark colours with hue between 0.57 and 0.785,
		// and for greyish colours under 0.55 lightness. E.g. (40, 60, 200) gives lightness 0.47
		// and hue about 0.65, so the second test applies.
		boolean invert = (hsl[2] < 0.4
			|| hsl[2] < 0.7 && hsl[0] > 0.57 && hsl[0] < 0.785
			|| (hsl[1] < 0.3 && hsl[2] < 0.55));
		if (textColor == null) {
			// Requires a parent. invert picks the parent's nullColor, otherwise its logColor.
			textColor = invert ? group.parent.nullColor
				: group.parent.logColor;
		}
		else {
			// A given colour is kept or replaced by its bitwise RGB inverse so that its lightness
			// opposes the cell's: a dark colour is inverted on dark cells and a light one on light
			// cells.
			rgbToHsl(textColor.getRed(), textColor.getGreen(),
				textColor.getBlue(), hsl);
			if (hsl[2] < 0.4) {
				textColor = invert ? new Color(~textColor.getRGB())
					: textColor;
			}
			else {
				textColor = invert ? textColor
					: new Color(~textColor.getRGB());
			}
		}
		// Groups are first drawn in maxColor as shadow layers. The colour switches to textColor
		// only at depth 0.
		if (isGroup) {
			g.setColor(((GroupNode) group).maxColor);
		}
		
		/*  calculate x + y starting position on drawing 
		 *  surface, then draw lines to screen.
		 */
		int x, y;
		// One-label text starts at the shape's top-left plus the margin, and unwrapped leaf text
		// at offsets 5 and 7. Everything else is centred using maxWidth and the total height len.
		if (oneLabel) {
			x = buffer + group.shape.x;
			y = group.shape.y;
		}
		else if (shrink && !wrapText) {
			x = group.shape.x + 5;
			y = group.shape.y + buffer;
		}
		else {
			x = group.shape.x + (group.shape.width - maxWidth) / 2;
			y = group.shape.y
				+ (group.shape.height / 2 - len / 2);
		}
		
		// For groups, GroupNode.width sets the number of shadow layers. Each layer draws every
		// line twice, one pixel apart horizontally, before depth 0 draws the text itself. Leaves
		// draw only depth 0.
		int loopStart = (isGroup ? ((GroupNode) group).width : 0);
		int totalHeight;
		for (int depth = loopStart; depth >= 0; depth--) {
			if (depth == 0) {
				g.setColor(textColor);
			}
			totalHeight = y;
			for (int i = 0; i < labels.size(); i++) {
				model = (ChoiceModel) labels.elementAt(i);
				// An empty label advances one line. A model with no lines ends the pass, because
				// the pre-scan stopped there.
				if (model.visibleCount == -1) {
					totalHeight += model.left;
				}
				else if (model.visibleCount == 0) {
					break;
				}
				for (int j = 0; j < model.visibleCount; j++) {
					// posY is the baseline. totalHeight then moves to the top of the next line,
					// exactly one line height down.
					int posY = totalHeight + model.scrollY;
					g.setFont(model.font);
					if (depth > 0) {
						g.drawString(model.items[j], x + depth - 1,
							posY + depth);
					}
					else if (isGroup && subIndex != null) {
						addRegion(subIndex, (GroupNode) group,
							x, posY - model.scrollY,
							model.itemWidths[j],
							model.left);
					}
					g.drawString(model.items[j], x + depth, posY + depth);
					totalHeight = posY + model.left - model.scrollY;
				}
			}
		}
	}
	
	/**
	 * Lays out the whole tree inside bounds and returns false when any shape was pushed above or
	 * left of the origin. In order, it optionally insets a framed root, reserves label space,
	 * zeroes and assigns leaf pixel areas, adds group padding, and squarifies the root. The flags,
	 * rank and level fields written by the earlier steps are what squarify reads.
	 */
	public boolean layoutRoot(GroupNode root,
			int startLevel, int labelLimit, int cellPadding,
			Rectangle bounds, boolean drawAutoGroups) {

		layoutOverflow = false;
		
		double layoutRatio = (double) bounds.width / (double) bounds.height;
		rootNode = root;
		rootNode.shape = bounds;
		// The assignment inside the test sets the root's autoGroup flag. shape is the caller's
		// Rectangle itself, so this inset changes bounds too. E.g. sortOrder 3 moves x and y in by
		// 3 and takes 6 off both width and height.
		if (rootNode.autoGroup = (drawAutoGroups && labelLimit > 0
				&& rootNode.tracker != null)) {
			/*  resize */
			int newWidth = (int) (layoutRatio * rootNode.shape.height);
			rootNode.shape.x += ((rootNode.shape.width - newWidth) / 2);
			rootNode.shape.width = newWidth;
			rootNode.shape.x += rootNode.sortOrder;
			rootNode.shape.y += rootNode.sortOrder;
			rootNode.shape.width -= rootNode.sortOrder * 2;
			rootNode.shape.height -= rootNode.sortOrder * 2;
		}
		Rectangle size = new Rectangle(rootNode.shape);
		// isAutoGroup() is tested apart from the field just set. A framed root that does not pass
		// isAutoGroup() loses count pixels at the top of its layout area. This local size shadows
		// the image size field.
		if (!rootNode.isAutoGroup() && rootNode.autoGroup) {
			size.height -= rootNode.count;
			size.y += rootNode.count;
		}
		
		// Per-node overrides: parentIndex replaces the starting depth and depthIndex the label
		// depth, as in paintGroup and layoutChildGroup.
		if (root.parentIndex != -1) {
			startLevel = root.parentIndex;
		}
		if (root.depthIndex != -1) {
			labelLimit = root.depthIndex;
		}
		
		// freeSpace is the pixel area reserved for group labels. With force true, every child
		// group's autoGroup is cleared first, and the recursion descends regardless of depth.
		int totalSpace = size.width * size.height;
		int freeSpace = computeLabelSpace(
			rootNode.children, labelLimit - 1,
			totalSpace, rootNode.size, true, true);
		
		// The smallest side length in pixels that assignSizes and applyFixes allow a cell.
		int minArea =
			(Integer) applet.properties.get(Statics.CODE_318);
		int percentLeft;
		
		// Leaf sums in the lowest groups' flags are zeroed before assignSizes accumulates into
		// them. For a root whose children are leaves, only the root's own sum is reset.
		if (rootNode.children.length > 0
				&& rootNode.children[0].isGroup()) {
			clearSizes(rootNode.children);
		}
		else {
			rootNode.flags = 0;
		}
		
		// percentLeft is first the area left after labels, then the total leaf area assignSizes
		// handed out. computeSizes uses that total as the base for group shares.
		percentLeft = size.width * size.height - freeSpace;
		if (rootNode.children.length == 0) {
			percentLeft = 0;
		}
		else {
			percentLeft = assignSizes(rootNode,
				model.sortedLeaves, percentLeft,
				minArea,
				cellPadding, rootNode.size);
		}
		
		// Group totals receive their rank padding here, and the root's flags become the sum over
		// its child groups.
		if (rootNode.children.length > 0
				&& rootNode.children[0].isGroup()) {
			rootNode.flags = computeSizes(
				rootNode.children, size.width * size.height - freeSpace,
				percentLeft,
				false, false);
		}
		
		// The area to distribute is the root's flags less its rank. labelLimit-1 travels in
		// squarify's cellPad slot as the label depth, and cellPadding in its padding slot as the
		// cell inset.
		squarify(
			((Boolean) applet.properties.get(Statics.CODE_387)).booleanValue(),
			true, true, rootNode,
			0, size,
			freeSpace,
			startLevel - 1, labelLimit - 1, cellPadding,
			rootNode.flags - rootNode.rank,
			minArea,
			totalSpace);
		
		if (layoutOverflow) {
			System.err.println("ERROR!!  Can't fit all cells on screen!");
		}
		
		if (layoutOverflow) {
			return false;
		}
		return true;
	}

	public void drawLeaf(DataNode bubble) {
		if (bubble == null || bubble.isGroup()) {
			return;
		}
		drawBorder(bubble, offscreenGraphics);
	}
	
	/**
	 * Turns each leaf's size into a pixel area in flags, proportional to what is still unassigned,
	 * with a floor of (minDisplay + gutterWidth) squared. Since the pool shrinks after each leaf,
	 * area a floor adds to one leaf is taken from later ones, so leaf order matters. E.g. 10000
	 * pixels and sizes 3 then 1 give 7500 then 2500; min 10 and gutter 2 give a floor of 144. Each
	 * area is added to the parent's flags, and the sum is returned.
	 */
	private int assignSizes(GroupNode root, FastVector leaves,
			int totalSquare, int minDisplay, int gutterWidth, double spaceLeft) {
		int  i;
		int padding = (int) Math.ceil((minDisplay + gutterWidth)
			* (minDisplay + gutterWidth));
		double totalSizeLeft = spaceLeft;
		int totalSpace = totalSquare;
		int topLevel = (root.parent != null ? LEVEL_NONE : LEVEL_ONE);
		int result = 0;
			
		int topIndex = leaves.size();
		DataNode iSq;
		GroupNode parent3;
		for (i = 0; i < topIndex; i++) {
			iSq = (DataNode) leaves.elementAt(i);
			/*  below the top level only leaves under root are sized  */
			boolean miss = false;
			if (topLevel == LEVEL_NONE) {
				miss = true;
				parent3 = iSq.parent;
				// The ancestor walk follows layout links before parent links, so a leaf under an
				// auto-group counts as inside root when the auto-group is.
				while (parent3 != null) {
					if (parent3 == root) {
						miss = false;
						break;
					}
					if (parent3.layout != null) {
						parent3 = parent3.layout;
					}
					else {
						parent3 = parent3.parent;
					}
				}
			}
			if (miss) {
				continue;
			}
			iSq.flags = (int) (((iSq.size / totalSizeLeft)) * totalSpace);
			if (iSq.flags <  padding) {
				iSq.flags = padding;
			}
			totalSpace -= iSq.flags;
			totalSizeLeft -= iSq.size;
			iSq.parent.flags += iSq.flags;
			result += iSq.flags;
		}
		return result;
	}
	
	/**
	 * Recursively zeroes flags of the lowest groups, those whose first child is a leaf. Higher
	 * groups are left alone because computeSizes overwrites their flags. Every group must have at
	 * least one child, since children[0] is read.
	 */
	private void clearSizes(DataNode[] toChange) {
		for (int i = 0; i < toChange.length; i++) {
			if (((GroupNode) toChange[i]).children[0].isGroup()) {
				clearSizes(((GroupNode) toChange[i]).children);
				continue;
			}
			toChange[i].flags = 0;
		}
	}
	
	/**
	 * Adds padding to each group's area and returns the sum. Nested groups are summed first, so a
	 * parent's rank builds on its children's padded totals. An auto-group ends its sibling loop,
	 * leaving later siblings without padding.
	 */
	private int computeSizes(DataNode[] children,
			int totalSpace, double leftSpace, boolean last, boolean autoGroup) {
		
		GroupNode child;
		int result = 0;
		for (int i = 0; i < children.length; i++) {
			child = (GroupNode) children[i];
			if (child.children[0].isGroup()) {
				child.flags = computeSizes(child.children,
					totalSpace, leftSpace, i + 1 == children.length,
						autoGroup || child.isAutoGroup());
			}
			
			double ratio = (child.flags / leftSpace);
			double padding = 0;
			if (ratio < 0.005) {
				padding = 3;
			}
			if (last) {
				padding = 4;
			}
			// rank is sqrt(share of leftSpace x totalSpace) times a factor: 3 below a 0.5% share,
			// 4 for all children of a last sibling, else 0, times 1.25 x sortOrder outside
			// auto-groups. E.g. share 0.004, totalSpace 10000 and sortOrder 2 give sqrt(40) x 3 x
			// 2.5 = 47.
			child.rank = (int) (Math.sqrt(ratio * totalSpace) * padding
				* (autoGroup ? 1 : (child.sortOrder * 1.25)));
			child.flags += child.rank;
			result += child.flags;
			if (child.isAutoGroup()) {
				break;
			}
		}
		return result;
	}
	
	/**
	 * Gives an empty node group defaults from the applet properties: LEVEL_ONE priority, name,
	 * minColor, userData and font. It also sets zero shadow layers, the autoGroup flag and the
	 * background colour.
	 */
	private void initGroup(GroupNode group, NodeColorInterface nci) {
		group.priority = LEVEL_ONE;
		group.setName((String) applet.properties.get(Statics.CODE_309));
		group.minColor = (Color) applet.properties.get(Statics.CODE_340);
		group.userData = (String) applet.properties.get(Statics.CODE_384);
		TreeMapGenerator.initGroupFont(group, applet);
		group.width = 0;
		group.autoGroup = true;
		group.color = nci.getBackground();
	}
	
	/**
	 * Sums level over the row's groups, skipping auto-groups unless drawAuto is set; an included
	 * auto-group is the last one counted. A row of leaves yields 0.
	 */
	private int sumLabelSpace(DoublyLinkedList row, boolean drawAuto) {
		int freeSpace = 0;
		int pref = 0;
		DataNode first = (DataNode) row.getHead().value;
		if (!first.isGroup()) {
			return 0;
		}
		boolean testAuto;
		ListNode now = row.getHead();
		while (now != null) {
			testAuto = ((DataNode)now.value).isAutoGroup();
			if (!testAuto || (drawAuto && testAuto)) {
				freeSpace += ((GroupNode) now.value).level;
				if (testAuto) {
					return freeSpace;
				}
			}
			now = now.next;
		}
		return freeSpace;
	}
	
	/**
	 * Form with force false, used by layoutChildGroup.
	 */
	private int computeLabelSpace(DataNode[] children,
			int toDepth, int totalSpace, double spaceLeft, boolean drawAuto) {
		return computeLabelSpace(children,
			toDepth, totalSpace, spaceLeft, drawAuto, false);
	}
	
	/**
	 * Returns the pixel area reserved for group labels in this subtree and stores each group's
	 * share, descendants included, in level. A LEVEL_NONE group within toDepth gets count x
	 * sqrt(its share of totalSpace), i.e. count rows across one side of a square of its area. E.g.
	 * totalSpace 40000, share 0.25 and count 12 give a side of 100, so 1200.
	 */
	private int computeLabelSpace(DataNode[] children, int toDepth,
			int totalSpace, double spaceLeft, boolean drawAuto,
			boolean force) {
		
		int i;
		int theRatio = 0;
		int pad = 0;
		GroupNode child;
		double ratio;
		int result = 0;
		boolean autoCheck;
		
		if (children.length == 0 || !children[0].isGroup()) {
			return 0;
		}
		int h = 0;
		
		for (i = 0; i < children.length; i++) {
			if (force) {
				((GroupNode) children[i]).autoGroup = false;
			}
			autoCheck = children[i].isAutoGroup();
			// Auto-groups are skipped unless drawAuto is set. An included one ends the scan, and
			// its level is added to the result.
			if (autoCheck && (!drawAuto || !autoCheck)) {
				continue;
			}
			child = (GroupNode) children[i];
			ratio = Math.sqrt(
				totalSpace * (child.size / spaceLeft));
			/*  room for labels?  */
			child.level = (child.priority == LEVEL_NONE && toDepth > 0
				? (int) (child.count * ratio) : 0);
			if (autoCheck) {
				return result + child.level;
			}
			
			int inDepth = toDepth;
			// Recursion continues while the depth, possibly overridden by depthIndex, is above 1,
			// or at any depth when forced.
			if (((GroupNode) children[i]).depthIndex != -1) {
				inDepth = ((GroupNode) children[i]).depthIndex;
			}
			
			h = 0;
			if (inDepth > 1 || force) {
				h = computeLabelSpace(child.children, inDepth - 1, totalSpace,
					spaceLeft, drawAuto, force);
			}
			child.level += h;
			
			result +=  (child.level);
		}
		return result;
	}
	
	/**
	 * Squarified layout of root's children from index start into bound. Children join a row along
	 * the shorter side while the row's worst aspect ratio does not grow. The row is laid out as a
	 * strip, bound shrinks past it, and the remaining children recurse. Afterwards the row's nodes
	 * are corrected by applyFixes (when allFix is set) and child groups are laid out. Returns the
	 * growth this level passes back so the caller can widen its cells.
	 */
	private Dimension squarify(boolean allFix, boolean finish, boolean allGroup,
			GroupNode root, int start, Rectangle bound, int listSum, int toDepth,
			int cellPad, int padding, double body, int minDisplay,
			int totalSpace) {
			
		DataNode[] children = root.children;
		boolean isAuto = root.isAutoGroup();
		boolean hitAuto = false;
		if (debug) {
			System.out.println("squarify from node "
					+ start + " of " + children.length
					+ " into " + (bound.width*bound.height)
					+ " (-" + listSum + " label space)"
					+ " for size left to layout " + body);
		}
		
		if (children == null || children.length == 0) {
			return new Dimension();
		}
		
		double xWorst = 0;
		double nWorst = 0;
		double totalSize = 0;
		Dimension ret;
		
		DoublyLinkedList thisRow = new DoublyLinkedList();

		// minSide falls back to the non-zero side when one side is 0. horiz is true when rows span
		// the width and stack downward.
		int minSide = Math.min(bound.width, bound.height);
		if (minSide <= 0) {
			if (bound.width > 0) {
				minSide = bound.width;
			}
			else if (bound.height > 0) {
				minSide = bound.height;
			}
		}
		boolean horiz = (minSide == bound.width);
		// freeArea excludes the label space listSum. When it is not positive, worstAspect is not
		// called and xWorst keeps its previous value.
		int freeArea = bound.width * bound.height  - listSum;
		int rowWidth = 0;
		
		boolean depFix = false;
		if (allGroup && children[0].isGroup()) {
			depFix = true;
		}
		boolean firstLabeled = children[0].isGroup()
			&& ((GroupNode) children[0]).priority == LEVEL_NONE;
		
		for (; start < children.length; start++) {
			// Children of an auto-group record it as their layout, which assignSizes follows when
			// walking ancestors.
			if (isAuto) {
				((GroupNode) children[start]).layout = (AutoGroupNode) root;
			}
			
			if (children[start].isAutoGroup()) {
				hitAuto = true;
			}
			
			// With finish false, auto-group children are not added to any row. An auto-group that
			// does join a row closes it, and finish is cleared for this call.
			if (finish || !hitAuto) {
				thisRow.addLast(children[start]);
				rowWidth++;
				// minSide / rowWidth is the side each cell would get if the row split minSide
				// evenly; worstAspect uses it in its label correction.
				if (freeArea > 0) {
					xWorst = worstAspect(thisRow, minSide,
						freeArea, body, minSide / rowWidth,
						depFix,
						depFix && firstLabeled);
				}
				// A child that makes the worst aspect worse closes the row without it. The first
				// child always stays.
				if (thisRow.getSize() > 1 && xWorst > nWorst) {
					thisRow.removeLast();
					if (hitAuto) {
						hitAuto = false;
					}
					break;
				}
				nWorst = xWorst;
				totalSize += children[start].flags;
				if (hitAuto) {
					/*  the auto-group closes this row  */
					finish = false;
					break;
				}
			}
			hitAuto = false;
		}
		
		Rectangle bounds;
		if (thisRow.getSize() > 0) {
			int rowMinus = 0;
			// The row's label space is taken out of listSum for the recursion, so the remaining
			// area and the remaining label space stay matched.
			if (allGroup && ((DataNode) thisRow.getHead().value).isGroup()) {
				rowMinus = sumLabelSpace(thisRow, hitAuto);
			}
			// The row is the final strip when no children remain or an auto-group closed it;
			// layoutRow then gives it the whole remaining depth. The row's share is its summed
			// flags over the remaining body.
			bounds = layoutRow(thisRow, bound, freeArea,
				(children.length == start || hitAuto),
				padding, rowMinus,
				totalSize / body, totalSize, horiz);
			// bound is shrunk in place, so the recursion and the caller see only the unused part.
			if (horiz) {
				bound.height -= bounds.height;
				bound.y += bounds.height;
			}
			else {
				bound.width -= bounds.width;
				bound.x += bounds.width;
			}
			
			ret = null;
			// The rest is laid out first, so its returned growth can be spread across this row's
			// nodes from the tail.
			if (start < children.length && !hitAuto) {
				ret = squarify(allFix, finish, allGroup, root, start, bound,
					(allGroup ? listSum - rowMinus : listSum),
					toDepth, cellPad,
					padding, body - totalSize, minDisplay,
					totalSpace);
			}
			
			DataNode node;
			Dimension gaugeToAdd = null;
			int rowW = thisRow.getSize();
			int widthControl = 0;
			// The growth is split evenly, and the head takes the remainder. E.g. ret.width 10
			// across 3 nodes gives 3 to the tail and the middle, and 10 - 2x3 = 4 to the head.
			if (ret != null) {
				if (horiz) {
					widthControl = ret.width / rowW;
				}
				else {
					widthControl = ret.height / rowW;
				}
			}
			int rowTotalControl = 0; /*  add up tails of rows  */
			/*  add amount over ideal which was allocated to other cells in
			 *  the row as a group.
			 */
			ListNode node2 = thisRow.getTail();
			while (node2 != null) {
				node = (DataNode) node2.value;
				if (ret != null) {
					rowTotalControl += widthControl;
					if (node2 == thisRow.getHead()) {
						if (horiz) {
							widthControl = ret.width - ((rowW - 1) * widthControl);
							rowTotalControl = ret.width;
						}
						else {
							widthControl = ret.height - ((rowW - 1) * widthControl);
							rowTotalControl = ret.height;
						}
					}
				}
				// applyFixes chains along the row: each call receives the previous node's result,
				// so a node grown to the minimum size shifts the next one.
				if (allFix) {
					gaugeToAdd = applyFixes(node, gaugeToAdd, horiz, ret, widthControl,
						rowTotalControl, minDisplay);
				}
				// Child groups are laid out only while depth remains, with parentIndex overriding
				// and auto-groups getting one more level. Otherwise their autoGroup frame flag is
				// cleared.
				if (node.isGroup()) {
					int childLevel;
					if (((GroupNode) node).parentIndex != -1) {
						childLevel = ((GroupNode) node).parentIndex;
					}
					else {
						childLevel = toDepth;
					}
					if (node.isAutoGroup()) {
						childLevel++;
					}
					if (childLevel > 1) {
						layoutChildGroup(allFix, finish, allGroup, (GroupNode) node,
							childLevel,
							cellPad, minDisplay, padding, gaugeToAdd, totalSpace);
					}
					else {
						((GroupNode) node).autoGroup = false;
					}
				}
				node2 = node2.previous;
			}
			if (ret == null) {
				ret = new Dimension();
			}
			// The head's accumulated growth becomes part of this level's result. For leaf
			// children, cells from index start on that line up with the grown head are widened
			// back by growPrevious.
			if (allFix) {
				if (horiz) {
					ret.height = gaugeToAdd.height;
					/*  end of segment, grow previous cells to correct shape  */
					if (gaugeToAdd.width > 0 && !children[0].isGroup()) {
						if (debug) {
							System.out.println("    grow prev: width ("
								+ children[0].getData("TITLE") + ")");
						}
						growPrevious(gaugeToAdd.width,
							children, (DataNode) thisRow.getHead().value, start,
							horiz);
					}
					ret.width += gaugeToAdd.width;
				}
				else {
					ret.width = gaugeToAdd.width;
					if (gaugeToAdd.height > 0 && !children[0].isGroup()) {
						if (debug) {
							System.out.println("    grow prev: height ("
								+ children[0].getData("TITLE") + ")");
						}
						growPrevious(gaugeToAdd.height,
							children, (DataNode) thisRow.getHead().value, start,
							horiz);
					}
					ret.height += gaugeToAdd.height;
				}
			}
			// children[start-1] is the last child this call handled.
			if (debug && ret != null) {
				System.out.println("    group_pass back err from " +
					children[start-1].getData("TITLE") + ": "
					+ ret.width + "," + ret.height);
			}
			return ret;
		}
		return new Dimension();
	}

	/**
	 * True when any label filter accepts the node. Filters are tested last to first.
	 */
	private boolean matchesAnyFilter(DataNode node, FastVector labelFilters) {
		FilterEntry filterEntry;
		for (int i = labelFilters.size() - 1; i >= 0; i--) {
			filterEntry = (FilterEntry) labelFilters.elementAt(i);
			if (filterEntry.filter.applyFilter(node, filterEntry.indices)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lays out one group's children inside the shape squarify gave it. The first three parameters
	 * receive squarify's allFix, finish and allGroup in that order and are passed back in the same
	 * positions; the second also serves as drawAuto for computeLabelSpace. When label depth
	 * remains, count pixels at the top are reserved. The group then grows by the reported amount,
	 * which is added to add.
	 */
	private void layoutChildGroup(boolean seedAutoGroup, boolean allFix, boolean allGroup,
				GroupNode group, int toDepth, int cellPad, int minDisplay, int padding, Dimension add,
				int totalSpace) {
		if (group.depthIndex != -1) {
			cellPad = group.depthIndex;
		}
		if (debug) {
			System.out.println("    bound group " + group.getData("TITLE") + " depth:" + toDepth
				+ " labeldepth:" + cellPad + " from:" + group.depthIndex);
		}
		
		int freeSpace = 0;
		boolean testFix = allGroup;
		if (group.isAutoGroup()) { 
			testFix = false;
		}
		else if (allGroup && group.children != null && group.children[0].isGroup()) {
			freeSpace = computeLabelSpace(group.children,
				cellPad - 1, totalSpace, rootNode.size, allFix);
		}
		
		Rectangle parent = new Rectangle(group.shape);
		// The assignment sets the group's own autoGroup flag.
		if (group.autoGroup = (allGroup && cellPad > 0)) {
			parent.height -= group.count;
			parent.y += group.count;
		}
		Dimension gauge = squarify(seedAutoGroup, allFix, testFix,
			group, 0, parent, freeSpace, toDepth - 1, cellPad - 1, padding,
			group.flags - group.rank, minDisplay, totalSpace);
		
		// Only a non-zero growth moves the group. growNode extends it up and left, and add is the
		// row's running gaugeToAdd, changed in place.
		if (gauge != null && gauge.width + gauge.height > 0) {
			growNode(group, gauge);
			add.width += gauge.width;
			add.height += gauge.height;
		}
	}
	
	/**
	 * Places a row as one strip of parent. Its thickness comes from countUnits as area over
	 * length, or is the whole remaining depth when last. Nodes are then placed from tail to head
	 * along the strip, each taking its share of the length still left. E.g. length 100 with head
	 * flags 30 and tail 20: the tail gets 40 at offset 60, and the head the remaining 60 at 0.
	 * Returns the strip so squarify can shrink its bound.
	 */
	private Rectangle layoutRow(DoublyLinkedList row, Rectangle parent,
			int freeSpace, boolean last, int cellPad, int listSum, double body,
			double totalSize, boolean horizontal) {
		if (debug && horizontal) {
			System.out.println("layoutrow horiz into " + parent);
		}
		else if (debug){
			System.out.println("layoutrow vert into "+parent);
		}
		int nextGroupStart = 0;
		Rectangle result = new Rectangle(parent);
		// The strip's pixel area: its share body of freeSpace plus the label space listSum.
		int area = (int) (freeSpace * body) + listSum;
		
		int length;
		int positionX = 0;
		int horizStretch;
		ListNode node2;

		int tempJump;
		
		if (horizontal) {
			length = parent.width;

			// E.g. area 5000 along a length of 100 gives a strip 50 deep.
			positionX = countUnits(parent, length, area, freeSpace);
			if (last) {
				positionX = parent.height;
			}
			result.height = positionX;
		}
		else {
			length = parent.height;

			positionX = countUnits(parent, length, area, freeSpace);
			if (last) {
				positionX = parent.width;
			}
			result.width = positionX;
		}
		if (debug && (length <= 0 || area <= 0)) {
			System.out.print("Rect of size 0 "
				+ "(" + (body * 100) + "% of " + parent + ") in ");
		}
		if (debug) {
			System.out.println("layout " + row.getSize() + " nodes in " + result
					+ " (" + area + "=" + (body * 100) + "% of " + freeSpace + ")");
		}
		
		int spaceForArea = (length * positionX);
		int spaceToUse = spaceForArea - listSum;
		int startingLength = (horizontal? parent.width : parent.height);
		
		horizStretch = cellPad;

		node2 = row.getTail();
		DataNode currentBubble = null;
		while (node2 != null) {
			currentBubble = (DataNode) node2.value;
			double currentAspect = currentBubble.flags / totalSize;
			// With label space, the share is recomputed so the node's level pixels are added on
			// top of its proportional part of the unreserved area.
			if (listSum != 0) {
				GroupNode prev = (GroupNode) currentBubble;
				currentAspect = (currentAspect * spaceToUse + prev.level)
					/ spaceForArea;
			}
			totalSize -= currentBubble.flags;
			tempJump = (int) (length * currentAspect);
			length  -= tempJump;
			
			// Groups use their sortOrder as inset, or 1 when TreeMapGenerator.isOutsideGroup
			// reports them outside the root. Leaves use the inset passed in, and leaves after a
			// group keep that group's value.
			if (currentBubble.isGroup()) {
				horizStretch = ((GroupNode) currentBubble).sortOrder;
				if (!currentBubble.isAutoGroup()
						&& TreeMapGenerator.isOutsideGroup(
							currentBubble, rootNode)) {
					horizStretch = 1;
				}
			}
			
			
			// The head takes all remaining length at offset 0, which absorbs rounding loss from
			// the int casts. The tail is placed at the far end.
			if (node2 == row.getHead()) {
				tempJump = startingLength;
				startingLength = 0;
			}
			else if (node2 == row.getTail()) {
				if (horizontal) {
					startingLength = parent.width - tempJump;
				}
				else {
					startingLength = parent.height - tempJump;
				}
			}
			else {
				startingLength -= tempJump;
			}
			setCellRect(currentBubble, parent,
				startingLength,
				tempJump, positionX,
				horizontal, horizStretch);
			if (debug) {
				System.out.print(currentBubble.shape + "\n");
			}
			node2 = node2.previous;
		}
		return result;
	}
	
	/**
	 * Grows the shape by amount while keeping its bottom-right corner fixed, extending it up and
	 * left.
	 */
	private void growNode(GroupNode child, Dimension amount) {
		child.shape.width += amount.width;
		child.shape.height += amount.height;
		child.shape.x -= amount.width;
		child.shape.y -= amount.height;
	}
	
	/**
	 * Adjusts one row node after the recursion. It absorbs its share tailLength of the growth
	 * passed back (thisGroup), shifted by fullWidth, and the offset left by the previously fixed
	 * node (prevGroup). It is then grown to minDisplay on each side. The returned Dimension
	 * carries the growth on to the next node in the row, and finally to the caller.
	 */
	private Dimension applyFixes(DataNode below, Dimension prevGroup,
			boolean horizontal, Dimension thisGroup, int tailLength,
			int fullWidth, int minDisplay) {
		Dimension result;
		int w = 0;
		int h = 0;
		int x = 0;
		int y = 0;
		if (horizontal) {
			if  (thisGroup != null) {
				h -= thisGroup.height;
				w += tailLength;
				x -= fullWidth;
				if (debug) {
					System.out.println("    prev_fix for "
						+ below.getData("TITLE") + " " + w + "," + h);
				}
			}
			if (prevGroup != null) {
				result = new Dimension(0, prevGroup.height);
				w -=prevGroup.width;
				h += result.height;
				y -= result.height;
				if (debug) {
					System.out.println("    prev+curr_fix for "
						+ below.getData("TITLE") + " " + w + "," + h);
				}
			}
			else {
				result = new Dimension();
			}
		}
		else { /*  vert alignment  */
			if (thisGroup != null) {
				w -= thisGroup.width;
				h += tailLength;
				y -= fullWidth;
				if (debug) {
					System.out.println("    prev_fix for " + below.getData("TITLE") + " "
						+ w + "," + h);
				}
			}
			if (prevGroup != null) {
				result = new Dimension(prevGroup.width, 0);
				h -= prevGroup.height;
				w += result.width;
				x -= result.width;
				if (debug) {
					System.out.println("    prev+curr_fix for " + below.getData("TITLE")
						+ " " + w + "," + h);
				}
			}
			else {
				result = new Dimension();
			}
		}
		below.shape.width += w;
		below.shape.height += h;
		
		// E.g. a cell 8 wide with minDisplay 12 gains 4, moves 4 left, and reports 4 in
		// result.width.
		if (below.shape.width < minDisplay) {
			w = minDisplay - below.shape.width;
			result.width += w;
			below.shape.width += w;
			x -= w;
		}
		if (below.shape.height < minDisplay) {
			h = minDisplay - below.shape.height;
			result.height += h;
			below.shape.height += h;
			y -= h;
		}
		
		if (debug) {
			System.out.println("    out fix from " + below.getData("TITLE") + " "
				+ w + "," + h);
		}
		below.shape.x += x;
		below.shape.y += y;
		// A shape pushed above or left of the origin marks the layout as not fitting.
		if (below.shape.x < 0 || below.shape.y < 0) {
			layoutOverflow = true;
		}
		return result;
	}
	
	/**
	 * Extends back by increment every cell from toIndex on whose x (or y) equals compare's plus
	 * increment. Cells not on that edge are left as they are.
	 */
	private void growPrevious(int increment, DataNode[] rectArray,
			DataNode compare, int toIndex, boolean horizontal) {
		if (horizontal) {
			int testX = compare.shape.x + increment;
			for (int i = toIndex; i < rectArray.length; i++) {
				if (rectArray[i].shape.x == testX) {
					rectArray[i].shape.x -= increment;
					rectArray[i].shape.width += increment;
				}
			}
		}
		else {
			int testY = compare.shape.y + increment;
			for (int i = toIndex; i < rectArray.length; i++) {
				if (rectArray[i].shape.y == testY) {
					rectArray[i].shape.y -= increment;
					rectArray[i].shape.height += increment;
				}
			}
		}
	}
	
	/**
	 * positionX is the offset along the strip, positionY the length along it, and posW the strip's
	 * thickness. The cell is inset by horizStretch at top and left and shrunk by it, and once more
	 * on a side that meets parent's right or bottom edge. E.g. parent 100x50 at 0,0, horizontal,
	 * offset 60, length 40, thickness 50, inset 2: x 62, y 2, width 38 becomes 36 since 62+38 =
	 * 100, height 48 becomes 46.
	 */
	private void setCellRect(DataNode bubble, Rectangle parent,
			int positionX, int positionY, int posW, boolean horizontal,
			int horizStretch) {
	
		int w = 0;
		int h = 0;
		int offsetX = 0;
		int offsetY = 0;
		if (horizontal) {
			offsetX = positionX;
			offsetY = 0;
			w = positionY - horizStretch;
			h = posW - horizStretch;
		}
		else {
			offsetX = 0;
			offsetY = positionX;
			w = posW - horizStretch;
			h = positionY - horizStretch;
		}
		int x = parent.x + offsetX + horizStretch;
		int y = parent.y + offsetY + horizStretch;
		if  (x + w == parent.x + parent.width) {
			w -= horizStretch;
		}
		if  (y + h == parent.y + parent.height) {
			h -= horizStretch;
		}
		if  (debug) {
			System.out.print("    Set rect for " + bubble.getData("TITLE") + " from offset "
				+ positionX + " (" + positionY + "x" + posW
				+ ") = ");
		}
		bubble.shape = new Rectangle(x, y, w, h);
	}
	
	/**
	 * Counts whole multiples of currentWH up to ALength, i.e. ALength / currentWH rounded down for
	 * positive currentWH, capped at the longer side of bounds. A zero availArea gives 0.
	 */
	private int countUnits(Rectangle bounds, int currentWH, int ALength,
			int availArea) {
		if  (availArea == 0) {
			return 0;
		}
		int count = 0;
		int changeHeight = 0;
		int maxLength = Math.max(bounds.width, bounds.height);
		for (changeHeight = currentWH; 
				changeHeight <= ALength; changeHeight += currentWH) {
			count++;
		}
		
		if (count > maxLength) {
			count = maxLength;
		}
		return count;
	}
	
	/**
	 * Returns the worst aspect ratio of the row for squarify, or 0 when a zero length, total or
	 * smallest area leaves it undefined. Each node's area starts as its share flags/body. With
	 * allFix, the share becomes pixels of freeSpace plus the group's label level. With
	 * seedAutoGroup, that label term is replaced by minDisplay x count, and freeSpace is raised by
	 * the difference when that keeps it positive.
	 */
	private double worstAspect(DoublyLinkedList row, int freeWidth,
			int freeSpace, double body, int minDisplay,
			boolean allFix, boolean seedAutoGroup) {

		ListNode node = row.getHead();
		GroupNode values;
		float fix = 0F;
		/*  correct labels  */
		if (seedAutoGroup) {
			while (node != null) {
				values = (GroupNode) node.value;
				if (values.level > 0) {
					fix -= values.level - (minDisplay * values.count);
				}
				node = node.next;
			}
			if (freeSpace - fix > 0) {
				freeSpace -= fix;
			}
			node = row.getHead();
		}
		
		ListNode node2;
		// With allFix every row node must be a GroupNode, since each is cast for its level.
		double ratio = ((DataNode) node.value).flags / body;
		if (allFix) {
			ratio *= freeSpace;
			values = (GroupNode) node.value;
			if (values.level > 0) {
				ratio += values.level;
				if (seedAutoGroup) {
					ratio -= values.level - (minDisplay * values.count);
				}
			}
		}
		double min = ratio;
		double max = ratio;
		double sum = ratio;
		node2 = node.next;
		double newTest;
		while (node2 != null) {
			newTest = ((DataNode) node2.value).flags / body;
			if (allFix) {
				newTest *= freeSpace;
				values = (GroupNode) node2.value;
				if (values.level > 0) {
					newTest += values.level;
					if (seedAutoGroup) {
						newTest -= values.level - (minDisplay * values.count);
					}
				}
			}
			if (newTest > max) {
				max = newTest;
			}
			if (newTest < min) {
				min = newTest;
			}
			sum += newTest;
			node2 = node2.next;
		}
		double l2 = freeWidth * freeWidth;
		double s2 = (allFix ? sum : (freeSpace * sum));
		double b2 = (allFix ? max : (freeSpace * max));
		double w2 = (allFix ? min : (freeSpace * min));
		double real = 0;
		if (l2 == 0 || s2 == 0 || w2 == 0) {
			if (debug) {
				System.out.println("n/0 in worst: l=" + freeWidth + " A=" + freeSpace);
			}
		}
		else {
			// Worst aspect ratio of the row as in a squarified layout: the larger of l²·max/s² and
			// s²/(l²·min). With allFix the areas are already in pixels, otherwise the shares are
			// made pixels of freeSpace above: l=10, areas 30 and 20 give (100/50)·(30/50)=1.2 and
			// (50/100)·(50/20)=1.25, so 1.25.
			real = Math.max((l2 / s2) * (b2 / s2),
				(s2 / l2) * (s2 / w2));
			if (debug) {
				System.out.println("worst: " + real + " from " + (sum * 100) + "% of space "
					+ "(min:" + min + " < max:" + max + ")");
			}
		}
		return real;
	}
	
	/**
	 * Draws indicator images on a leaf: its tracking image if it has one, then, for each filter
	 * group, the image of the first filter that accepts the node. When the CODE_319 setting is
	 * positive, the inset iC is the smaller side / 20 capped at 10; otherwise the setting itself
	 * is used. E.g. a 120x80 cell gives 4.
	 */
	private void drawIndicators(DataNode bubble, FilterData[][] filterInfo) {
		int iC = ((Integer)applet.properties.get(Statics.CODE_319)).intValue();
		if (iC > 0) {
			iC = Math.min(bubble.shape.width, bubble.shape.height) / 20;
			if (iC > 10) {
				iC = 10;
			}
		}

		Image img = (Image) bubble.getData("_TRACK_IMG");
			if (img != null) {
				drawIndicator(bubble, iC,
					((Integer) applet.properties.get(Statics.CODE_308)).intValue(), img);
			}
		

		SetIndicatorMessage message;
		boolean test;
		int i;
		for (int j = 0; j < filterInfo.length; j++) {
			if (filterInfo[j] == null) {
				continue;
			}
			test = false;
			// i stays at the accepting filter, so the message below belongs to that filter.
			for (i = 0; i < filterInfo[j].length; i++) {
				if (((FilterInterface) filterInfo[j][i].message.filterObject)
						.applyFilter(
						bubble, filterInfo[j][i].indices)) {
					test = true;
					break;
				}
			}
			if (test) {
				message = (SetIndicatorMessage) filterInfo[j][i].message;
				if (message.image != null) {
					drawIndicator(bubble, iC,
						message.location, message.image);
				}
			}
		}
	}
	
	/**
	 * Places the image iC pixels in from the chosen corner. Any location other than 2 to 5 keeps
	 * the top-left default.
	 */
	private void drawIndicator(DataNode node, int iC,
			int location, Image image) {
		int iX = node.shape.x + iC;
		int iY = node.shape.y + iC;
		int iW = image.getWidth(null);
		int iH = image.getHeight(null);
		
		switch (location) {
		case 2: /*  NE */
			iX  = node.shape.x + node.shape.width - iC - iW;
			break;
		case 3: /*  center */
			iX = node.shape.x + node.shape.width / 2 - iW / 2;
			iY = node.shape.y + node.shape.height / 2 - iH / 2;
			break;
		case 4: /*  SW */
			iY = node.shape.y + node.shape.height - iC - iH;
			break;
		case 5: /*  SE */
			iX = node.shape.x + node.shape.width - iC - iW;
			iY = node.shape.y + node.shape.height - iC - iH;
			break;
		default:
				break;
		}
		offscreenGraphics.drawImage(image, iX, iY, null);
	}
	
	/**
	 * Fills hsl with lightness (max+min)/510 in 0..1. Hue is computed only when blue is the
	 * largest channel; other cases get 0. Saturation is 0.2 for a channel spread under 30 and 1
	 * otherwise. E.g. (40, 60, 200) gives lightness 0.47, hue (4 - 20/160)/6 ≈ 0.65 and saturation
	 * 1.
	 */
	private void rgbToHsl(int r, int g, int b, float[] hsl) {
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		hsl[2] = (max + min) / 510F;
		if (max == min) { /*  greyscale  */
			hsl[0] = 0;
			hsl[1] = 0;
			return;
		}
		
		if (b == max) {
			hsl[0] = 4 + ((r - g) / (max - min));
			hsl[0] /= 6F;
		}
		else {
			hsl[0] = 0;
		}
		
		if ((max - min) < 30) {
			hsl[1] = 0.2F;
		}
		else {
			hsl[1] = 1F;
		}
	}

	/**
	 * Outlines a leaf in the CODE_409 colour. A cell 1 pixel thick gets a single line. Others get
	 * rectangles inset 0, 1 and 2 pixels, an extra one when a side is 3, and thickness-1 more
	 * further in.
	 */
	private void drawBorder(DataNode bubble, Graphics g) {

		if (bubble.isGroup()) {
			return;
		}
		
		Color boxColor = (Color) applet.properties.get(Statics.CODE_409);
		int thickness = ((Integer) applet.properties.get(Statics.CODE_410)).intValue();
		g.setColor(boxColor);
		
		Rectangle bounds = bubble.shape;
		if (bounds.width == 1) { /*  single line  */
			g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
			return;
		}
		else if (bounds.height == 1) { /*  single line  */
			g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
			return;
		}
		
		/*  secondary cell outlines  */
		g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);	
		if (bounds.width == 3 || bounds.height == 3) {
			g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2);
		}	
		g.drawRect(bounds.x + 1, bounds.y + 1,
			bounds.width - 3, bounds.height - 3);	
		g.drawRect(bounds.x + 2, bounds.y + 2,
			bounds.width - 5, bounds.height - 5);
		
		// Each extra ring is inset one more pixel. E.g. thickness 3 on a 40-wide cell adds rings
		// 32 and 30 wide at insets 3 and 4.
		if (thickness > 1) {
			for (int i = 1; i < thickness; i++) {
				g.drawRect(bounds.x + 2 + i, bounds.y + 2 + i,
				bounds.width - (2 * (2 + i)) - 1, bounds.height - (2 * (2 + i)) - 1);
			}
		}
	}

}
