/*
 * Finds the node under a point by searching outward from the node hit last instead of starting at
 * the root. createNode works out how deep the search may go and climbs from last until an ancestor
 * contains the point. searchChildren then scans that ancestor's children outward from last's
 * index, recursing into groups while the depth budget allows. AutoGroupNode children are entered
 * at most once per scan, and a miss on one sends the search back to its parent.
 */
package unnamed;

import java.awt.Point;

public class ExpandingSearch implements NodeFactory
{
	public DataNode createNode(int x, int y, DataNode last, GroupNode parent, int parentDepth)
	{
		if (parent == null)
		{
			return null;
		}

		// With no previous hit, the depth budget is parent.parentIndex when it is set, otherwise
		// parentDepth, minus one.
		if (last == null)
		{
			return searchChildren(parent, null, x, y, 0, (parent.parentIndex != -1 ? parent.parentIndex : parentDepth) - 1, false, true, true);
		}
		else
		{
			int absDepth = TreeMapGenerator.getNodeOffset(last, parent, parentDepth);

			// A negative offset means last lies too deep for this budget, so the search restarts
			// from last's parent.
			if (absDepth < 0)
			{
				return createNode(x, y, last.parent, parent, absDepth);
			}
			else if (!last.shape.inside(x, y))
			{
				GroupNode lastParent;
				boolean sLeft, sRight;

				//go up past parent, because we will look for it later...
				while (last.parent != null && last != parent)
				{
					if (last instanceof GroupNode && ((GroupNode)last).layout != null)
					{
						lastParent = ((GroupNode)last).layout;
					}
					else
					{
						lastParent = last.parent;
						++absDepth;
						if (lastParent.parentIndex != -1)
						{
							absDepth = 1;
						}
					}

					boolean parentAuto = (lastParent instanceof AutoGroupNode);

					//look up parent node until we hit last node again-- parent will
					//always be above last node...
					if (lastParent.shape.inside(x, y)  && absDepth >= 0
							&& (!parentAuto || (parentAuto && !TreeMapGenerator.isOutsideGroup(lastParent, parent))))
					{
						//when we find it, reset down from that position
						int panelPos = 0;
						Point tl = new Point(last.shape.x, last.shape.y),
								br = new Point(last.shape.x + last.shape.width,
										last.shape.y + last.shape.height);

						int idx = indexOfElement(last, lastParent.children);

						// The point's position against last's corners picks a direction: below and
						// right of the top-left corner searches forward only, above and left of
						// the bottom-right corner searches backward only.
						sLeft = true;
						sRight = true;

						if (x >= tl.x && y >= tl.y)
						{
							sLeft = false;
						}
						else if (x <= br.x && y <= br.y)
						{
							sRight = false;
						}
						else
						{
							// In the mixed case, a neighbour sharing last's top and bottom marks a
							// row layout. The search then goes backward when the point is above,
							// or when the point is left in a non-row layout.
							if (idx > 0)
							{
								DataNode temp2 = lastParent.children[idx - 1];
								if (temp2.shape.y == last.shape.y &&
										temp2.shape.y + temp2.shape.height == br.y)
								{
									panelPos = 1;
								}
							}
							if (panelPos == 0 && idx < lastParent.children.length - 1)
							{
								DataNode temp2 = lastParent.children[idx + 1];
								if (temp2.shape.y == tl.y &&
										temp2.shape.y + temp2.shape.height == br.y)
								{
									panelPos = 1;
								}
							}

							if ((panelPos != 0 && y < tl.y)
									|| (panelPos == 0 && x < tl.x))
							{
								sRight = false;
							}
						}
						return searchChildren(lastParent, last, x, y, idx, absDepth, sLeft, sRight, !parentAuto);
					}
					last = lastParent;
				}

				return null;
			}
			else
			{
				//the last one we were in still works; descend into it if it is a group
				if (absDepth != 0 && last instanceof GroupNode)
				{
					return searchChildren((GroupNode)last, null, x, y, 0, absDepth, false, true, !TreeMapGenerator.isOutsideGroup(last, parent));
				}
				return last;
			}
		}
	}

	private int indexOfElement(Object needle, Object[] haystack)
	{
		for (int i = 0; i < haystack.length; i++)
		{
			if (haystack[i] == needle)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Children are probed alternately outward from start: with start 3 the order is 3, 2, 4, 1, 5,
	 * 0. When no child contains the point, the group itself is returned.
	 */
	private DataNode searchChildren(GroupNode group, DataNode exclude, int x, int y, int start, int absDepth, boolean seekBackward, boolean seekForward, boolean allowExpansion)
	{
		DataNode[] nodeSet = group.children;
		for (int i = 0; i < nodeSet.length; i++)
		{
			if (seekForward && start + i < nodeSet.length)
			{
				DataNode current = nodeSet[start+i];
				boolean auto = (current instanceof AutoGroupNode);
				// After one AutoGroupNode is entered, allowExpansion stays false for the rest of
				// this scan.
				if (!auto || allowExpansion)
				{
					if (auto)
					{
						allowExpansion = false;
					}

					if (current != exclude && current.shape.inside(x, y))
					{
						DataNode subElem;

						// A group's own parentIndex overrides the inherited depth budget; entering
						// an auto group does not use up a level.
						if (current instanceof GroupNode && ((GroupNode)current).parentIndex != -1)
						{
							absDepth = ((GroupNode)current).parentIndex;
						}

						if (current instanceof GroupNode && absDepth > 1)
						{
							if ((subElem = searchChildren((GroupNode)current, null, x, y, 0, (auto ? absDepth : absDepth - 1), seekBackward, seekForward, allowExpansion)) != null)
							{
								return subElem;
							}
						}
						return current;
					}
					else if (auto)
					{
						//if we missed the group above must backup a level...
						return group;
					}
				}
			}

			if (seekBackward && start - i - 1 >= 0)
			{
				DataNode current = nodeSet[start - i - 1];
				boolean auto = (current instanceof AutoGroupNode);
				if (!auto || allowExpansion)
				{
					if (auto)
					{
						allowExpansion = false;
					}

					if (current.shape.inside(x, y))
					{
						DataNode subElem;

						if (current instanceof GroupNode && ((GroupNode)current).parentIndex != -1)
						{
							absDepth = ((GroupNode)current).parentIndex;
						}

						if (current instanceof GroupNode && absDepth > 1)
						{
							// Recursion from the backward side always scans the nested group
							// forward from index 0.
							if ((subElem = searchChildren((GroupNode)current, null, x, y, 0, (auto ? absDepth : absDepth - 1), false, true, allowExpansion)) != null)
							{
								return subElem;
							}
						}
						return current;
					}
					else if (auto)
					{
						//if we missed the group above must backup a level...
						return group;
					}
				}
			}
		}
		return group;
	}
}
