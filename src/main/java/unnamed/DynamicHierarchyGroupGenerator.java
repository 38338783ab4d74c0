/*
 * Builds treemap grouping hierarchies from applet parameters: "tm.group.<name>" holds one group
 * definition and "tm.hierarchy.<name>" holds a chain of group names joined by '^'. loadInto and
 * parseHierarchy turn definitions into GroupTemplate objects cached in definitions. parseHierarchy
 * also rewrites the shared levels list, which createGroup then turns into a GroupNode tree.
 * loadHierarchyDefinition calls parseHierarchy too, so it replaces levels as a side effect;
 * createGroup therefore parses its own hierarchy right before it reads levels. GROUP_SOURCE groups
 * gather DataNodes through addNode during a nested load and turn each node into one child entry.
 */
package unnamed;

import java.awt.Color;
import java.awt.Image;
import java.text.SimpleDateFormat;

public class DynamicHierarchyGroupGenerator implements GroupSourceLoader
{
	final static String GROUP_TYPE = "GROUP";

	int depth;
	/**
	 * Ordered templates of the hierarchy parsed last, with index 0 as the top level; every
	 * parseHierarchy call rewrites it.
	 */
	FastVector levels;
	/**
	 * Template cache keyed by group name, or by name plus "`" plus options for hierarchy entries,
	 * so one group used with different options gets separate templates.
	 */
	FastHashtable definitions;
	/**
	 * Set by loadInto and applied to each tm.group text before it is split; when null, the text is
	 * used as is.
	 */
	TextReplacer filter;

	public DynamicHierarchyGroupGenerator()
	{
		levels = new FastVector(5, 5);
		definitions = new FastHashtable(51);
	}

	/**
	 * Each '|'-separated name is trimmed and loaded, and the first failure aborts the loop with
	 * that name in the message. The filled cache is then stored in the view's properties under
	 * Statics.CODE_334.
	 */
	public void loadInto(String fields, FieldApplet treemapView, TextReplacer filter) throws Exception
	{
		FastStringTokenizer toker = new FastStringTokenizer(fields, "|");

		this.filter = filter;

		String str = null;

		while (toker.hasMoreTokens())
		{
			try
			{
				str = toker.nextToken().trim();
				definitions.put(str, loadHierarchyDefinition(str, null, treemapView, null));
			}
			catch (Exception e)
			{
				throw new Exception("problem in group definition for '" + str + "': " + e.getMessage());
			}
		}
		treemapView.properties.put(Statics.CODE_334, definitions);
	}

	public GroupNode createGroup(String groupName, FieldApplet treemapView) throws Exception
	{
		FastHashtable settings = treemapView.properties;

		// A "tm.hierarchy.<groupName>" parameter takes precedence; otherwise groupName itself is
		// parsed as the hierarchy string, e.g. "region^product".
		if (treemapView.getParameter("tm.hierarchy." + groupName) != null)
		{
			parseHierarchy(treemapView.getParameter("tm.hierarchy." + groupName), treemapView);
		}
		else
		{
			parseHierarchy(groupName, treemapView);
		}

		GroupNode rootNode;
		GroupTemplate gt;
		FastHashtable ht = new FastHashtable(23);
		FastHashtable ht2 = new FastHashtable(3);

		// With no levels, the root is titled "No Grouping" and styled from the defaults in
		// properties; otherwise it takes its look from level 0 and buildNodes fills the levels
		// from index 1 down.
		if (levels.size() == 0)
		{
			System.err.println("WARNING: no group value");

			ht2.put("TITLE", "No Grouping");

			rootNode = new GroupNode(treemapView.dataSet, ht2, (String)settings.get(Statics.CODE_338),
				null, null, (Color)settings.get(Statics.CODE_327), ((Integer)settings.get(Statics.CODE_325)).intValue(),
				((Integer)settings.get(Statics.CODE_326)).intValue(), (Color)settings.get(Statics.CODE_328),
				(Color)settings.get(Statics.CODE_314), ((Integer)settings.get(Statics.CODE_315)).intValue(),
				((Integer)settings.get(Statics.CODE_320)).intValue(), null, 0, (Color)settings.get(Statics.CODE_368),
				(Color)settings.get(Statics.CODE_369));
		}
		else
		{
			gt = (GroupTemplate)levels.elementAt(0);
			ht2.put("TITLE", gt.name);

			rootNode = new GroupNode(treemapView.dataSet, ht2, gt.labelText, null,
				null, gt.color, gt.size, gt.alignment, gt.labelColor, gt.highlightColor, gt.labelWidth, gt.depth, gt.title,
				gt.sortIndex, gt.backgroundColor, gt.dividerColor);
			// recursively create the 'rest' of the group
			rootNode.valueNames2 = gt.buildNodes(rootNode, ht, levels, 1);
		}
		return rootNode;
	}

	//collects the data nodes that a GROUP_SOURCE group builds its entries from
	public void addNode(String group, DataNode node)
	{
		GroupTemplate temp = (GroupTemplate)definitions.get(group);
		if (temp.prototypes == null)
		{
			temp.prototypes = new FastVector(20, -1);
		}

		temp.prototypes.addElement(node);
	}

	public String[] getGroupValueNames(GroupNode group)
	{
		return group.valueNames2;
	}

	public boolean isInRange(double[] check, GroupNode group)
	{
		// An empty check array matches every group; otherwise GroupTemplate.matches decides.
		if (check.length == 0)
		{
			return true;
		}
		return GroupTemplate.matches(check, group);
	}

	public String[] getFieldNames(String fields)
	{
		// Null input returns null; entries that are empty or the literal "NULL" become null slots.
		if (fields == null)
		{
			return null;
		}

		String[] fieldSet = Statics.parseStrings(fields, "|");
		for (int i = 0; i < fieldSet.length; i++)
		{
			fieldSet[i] = (fieldSet[i].length() == 0 || fieldSet[i].equals("NULL") ? null : fieldSet[i]);
		}
		return fieldSet;
	}

	public Object[] readValues(String value, FieldApplet treemapView) throws Exception
	{
		String[] values = null;
		Image icon = null;
		Color[] colors = null;
		try
		{
			// Each '|' token is "text", "text`i<image>" or "text`c<hex>[,<hex>]". Example:
			// "Sales`cFF0000,0000FF" gives values[0] = "Sales", colors[0] = Color(0xFF0000) and
			// colors[1] = Color(0x0000FF). icon and colors are held once per call, so a later
			// token's suffix replaces an earlier one.
			FastStringTokenizer toker = new FastStringTokenizer(value.trim(), "|");
			values = new String[toker.countTokens()];
			colors = new Color[2];

			for (int i = 0; i < values.length; i++)
			{
				String str = toker.nextToken();
				int idx = str.indexOf("`");
				if (idx < 0)
				{
					values[i] = str.trim();
				}
				else
				{
					values[i] = str.substring(0, idx).trim();
					String temp = str.substring(idx + 1);
					if (temp.charAt(0) == 'i')
					{
						icon = treemapView.loadImage(temp.substring(1));
					}
					else if (temp.charAt(0) == 'c')
					{
						FastStringTokenizer toker2 = new FastStringTokenizer(temp.substring(1), ",");
						colors[0] = new Color(Integer.parseInt(toker2.nextToken().trim(), 16));
						if (toker2.hasMoreTokens())
						{
							colors[1] = new Color(Integer.parseInt(toker2.nextToken().trim(), 16));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including an empty suffix after '`' where charAt(0) throws, is reported
			// as one exception naming the whole input.
			throw new Exception("bad menu_item definition in: " + value);
		}

		// Layout of the result: [0] String[] of values, [1] the icon or null, [2] a two-slot Color
		// array.
		Object[] result = new Object[3];
		result[0] = values;
		result[1] = icon;
		result[2] = colors;
		return result;
	}

	private GroupTemplate loadHierarchyDefinition(String groupName, String options, FieldApplet treemapView, GroupTemplate parent) throws Exception
	{
		String hierarchy = treemapView.getParameter("tm.hierarchy." + groupName);
		// A name without a hierarchy parameter is treated as a single group definition.
		if (hierarchy == null)
		{
			return loadGroupDefinition(groupName, options, treemapView, parent);
		}
		else
		{
			GroupTemplate result = null, temp;

			parseHierarchy(hierarchy, treemapView);

			// An empty hierarchy yields null rather than a template.
			if (levels.size() == 0)
			{
				return null;
			}

			// Clones are chained so that each clone's parent and every child slot point to the
			// next level's clone. For "A^B^C" the result is A → B → C, with the head renamed to
			// groupName.
			result = temp = (GroupTemplate)((GroupTemplate)levels.elementAt(0)).clone();
			result.name = groupName;

			for (int i = 1; i < levels.size(); i++)
			{
				GroupTemplate gt = (GroupTemplate)((GroupTemplate)levels.elementAt(i)).clone();
				temp.parent = gt;
				for (int k = 0; k < temp.children.length; k++)
				{
					temp.children[k] = gt;
				}
				temp = gt;
			}

			return result;
		}
	}

	/**
	 * Replaces the children with one EQ entry per enumeration value plus a final ELSE catch-all,
	 * each wrapped in altTitle and altDescription. Example: enums {"X","Y"} with altTitle "Type "
	 * and an empty altDescription gives "Type X;;EQ;X", "Type Y;;EQ;Y" and, at index 2, "Type
	 * other;;ELSE". Each child uses treeRoot.parent as its sub-template.
	 */
	private void expandEnumerations(GroupTemplate treeRoot, FieldApplet treemapView) throws Exception
	{
		//load in the field
		DataTypeInterface field = treemapView.getDataType(treeRoot.dataNames[0]);
		String[] enums = field.getEnumerations();
		if (enums == null)
		{
			throw new Exception(field.getName() + " is not an enumeration");
		}
		String next;

		treeRoot.allocate(enums.length + 1);

		int i;
		for (i = 0; i < enums.length; i++)
		{
			next = treeRoot.altTitle + enums[i] + treeRoot.altDescription + ";;EQ;" + enums[i];
			treeRoot.parseChild(i, treeRoot.parent, next, treemapView);
		}

		next = treeRoot.altTitle + "other" + treeRoot.altDescription + ";;ELSE";
		treeRoot.parseChild(i, treeRoot.parent, next, treemapView);
	}

	/**
	 * The definition text has the form "index[;options]|entry|entry...". temp[0] names the data
	 * field(s), and each later part describes one child.
	 */
	private GroupTemplate loadGroupDefinition(String groupName, String options, FieldApplet treemapView, GroupTemplate parent) throws Exception
	{
		String buf = treemapView.getParameter("tm.group." + groupName);
		if (buf == null)
		{
			throw new Exception("No group definition for '" + groupName + "'");
		}
		if (filter != null)
		{
			buf = filter.replaceAll(buf);
		}
		String[] temp = Statics.parseStrings(buf, "|");
		int fields = temp.length - 1;

		String index = null, next = null;
		String dataSource = null, titleSource = null, bgSource = null;

		try
		{
			// fields becomes -1 for a lone {AUTO_ENUM_LIST} entry or a GROUP_SOURCE entry, because
			// their child count is only known later.
			if ((fields == 1 && temp[1].indexOf("{AUTO_ENUM_LIST}") != -1) || temp[1].startsWith("GROUP_SOURCE"))
			{
				fields = -1;
			}
			GroupTemplate root = new GroupTemplate(groupName, fields);
			GroupTemplate temp2 = null;
			int idx;

			root.loadFromTable(treemapView.properties);

			int fType = -1;

			// A second ';' in the index part is rejected, since only one options section is
			// allowed.
			if ((idx = temp[0].indexOf(';')) > 0)
			{
				if (temp[0].indexOf(';', idx + 1) > 0)
				{
					throw new Exception("parse error in '" + temp[0] + "' - invalid formatting in group definition");
				}
				root.parseOptions(temp[0].substring(idx + 1), treemapView, this);
				root.parseDataNames(temp[0].substring(0, idx), treemapView);
				index = temp[0].substring(0, idx);
			}
			else
			{
				root.parseDataNames(temp[0], treemapView);
				index = temp[0];
			}

			// Unless the index is NONE or the children come from elsewhere (-1), the first data
			// name must resolve to a known data type, and its type code is kept for the DATE check
			// below.
			if (!index.equalsIgnoreCase("NONE") && fields != -1)
			{
				DataTypeInterface field = treemapView.getDataType(root.dataNames[0]);
				if (field != null)
				{
					fType = field.getType();
				}
				else
				{
					throw new Exception("Invalid group definition \"" + groupName + "\": unknown attribute \"" + index + "\"");
				}
			}

			// Options passed in from a hierarchy entry are parsed after the definition's own
			// options.
			if (options != null)
			{
				root.parseOptions(options, treemapView, this);
			}

			// Example: "GROUP_SOURCE;Title;Value;Bg;rest" gives titleSource "Title", dataSource
			// "Value" and bgSource "Bg", and idx4 points just past the fourth ';', so "rest" goes
			// to loadGroup.
			if (fields == -1 && temp[1].startsWith("GROUP_SOURCE"))
			{
				root.terminal = false;
				String[] tempdata = Statics.parseStrings(temp[1], ";");
				titleSource = tempdata[1];
				dataSource = tempdata[2];
				bgSource = tempdata[3];
				int idx1 = temp[1].indexOf(';') + 1;
				int idx2 = temp[1].indexOf(';', idx1) + 1;
				int idx3 = temp[1].indexOf(';', idx2) + 1;
				int idx4 = temp[1].indexOf(';', idx3) + 1;
				// The template is registered under groupName before the nested load, so a lookup
				// such as addNode's finds it; the number of collected prototypes then sets the
				// child count.
				definitions.put(groupName, root);
				treemapView.loader.loadGroup(treemapView, treemapView.dataSet, false, groupName, temp[1].substring(idx4));
				fields = root.prototypes.size();
				root.allocate(fields);
			}

			if (root.terminal)
			{
				if (fields != -1)
				{
					throw new Exception("no entries allowed after {AUTO_ENUM_LIST}");
				}

				// The text before and after the 16-character marker becomes the prefix and suffix.
				// They may not contain ';' because expandEnumerations splices them into
				// ';'-separated child specs.
				idx = temp[1].indexOf("{AUTO_ENUM_LIST}");
				root.altTitle = temp[1].substring(0, idx);
				root.altDescription = temp[1].substring(idx + 16);

				if (root.altTitle.indexOf(';') >= 0 || root.altDescription.indexOf(';') >= 0)
				{
					throw new Exception("';' cannot be used in the prefix or suffix with AUTO_ENUM_LIST");
				}
			}
			else if (temp[1].startsWith("GROUP_SOURCE"))
			{
				;
			}
			else if (fType == 1)
			{
				//DATE typed attribute: acquire the SimpleDateFormat string for this attribute
				String dateFmt =
					treemapView.getParameter("tm.group.dateformat." + index);
				if (dateFmt != null && dateFmt.trim().length() > 0)
				{
					try
					{
						root.setDateFormat(new SimpleDateFormat(dateFmt));
					}
					catch (Exception e)
					{
						throw new
							Exception(
								"Error in group definition for "
									+ groupName
									+ ": Must include a valid date format string for groups using DATE typed attributes. The param \"tm.group.dateformat."
									+ index
									+ "\" is not a valid date format string.");
					}
				}
				else
				{
					throw new
						Exception(
							"Error in group definition for "
								+ groupName
								+ ": Must include a date format string for groups using DATE typed attributes. Param needed: <param name=\"tm.group.dateformat."
								+ index
								+ "\" value=\"{date_format_string}\">");
				}
			}

			// Definition entries start at temp[1], while prototype entries index the node list
			// from 0.
			int begin = 1, end = temp.length;
			if (root.prototypes != null)
			{
				begin = 0;
				end = root.prototypes.size();
			}

			String name = null, value;
			int idx2;
			DataNode node;

			for (int i = begin; i < end && !root.terminal; i++)
			{
				if (root.prototypes != null)
				{
					node = (DataNode)root.prototypes.elementAt(i - begin);
					value = "";

					// Each prototype becomes "title;;data;bg;". A null field leaves its slot
					// empty, e.g. "East;;42;;" when there is no background.
					name = (String)node.getData(titleSource);
					value = value + (name == null ? ";;" : name + ";;");
					name = (String)node.getData(dataSource);
					value = value + (name == null ? ";" : name + ';');
					name = (String)node.getData(bgSource);
					value = value + (name == null ? ";" : name + ';');

					root.parseChild(i - begin, null, value, treemapView);
				}
				else
				{
					next = temp[i];

					// A leading ';' (idx2 == 0) or the name NONE means the entry has no sub-group;
					// an entry with no ';' at all is an error.
					if ((idx2 = next.indexOf(';')) > 0)
					{
						name = next.substring(0, idx2);
					}
					else if (idx2 < 0)
					{
						throw new Exception("illegal group definition: " + next);
					}

					if (idx2 != 0 && !"NONE".equals(name))
					{
						// Sub-groups are loaded once and cached by name; terminal ones get their
						// enumeration children before use.
						if ((temp2 = (GroupTemplate)definitions.get(name)) == null)
						{
							temp2 = loadHierarchyDefinition(name, null, treemapView, root);
							definitions.put(name, temp2);
						}
						if (temp2.terminal)
						{
							expandEnumerations(temp2, treemapView);
						}
					}
					else
					{
						temp2 = null;
					}
					root.parseChild(i - begin, temp2, next.substring(idx2 + 1), treemapView);
				}
			}
			return root;
		}
		catch (Exception e)
		{
			// Every inner failure is rewrapped with the group name and raw definition, so nested
			// errors accumulate prefixes.
			throw new Exception("parse error in group '" + groupName + "': '" + buf + "': " + e);
		}
	}

	private void parseHierarchy(String hierarchy, FieldApplet treemapView) throws Exception
	{
		// Tokens are "group", "group`opt" or "group`optA`optB", where one of the two option slots
		// may be "atLevel=X".
		FastStringTokenizer toker = new FastStringTokenizer(hierarchy, "^");
		int num = 0, idx, kdx;
		String groupName, groupOptions, relative, str, str2;
		GroupTemplate temp = null;

		while (toker.hasMoreTokens())
		{
			String next = toker.nextToken();
			groupName = next;
			relative = null;
			groupOptions = null;
			str = null;
			str2 = null;
			if ((idx = next.indexOf('`')) > 0)
			{
				groupName = next.substring(0, idx++).trim();
				if ((kdx = next.indexOf('`', idx)) > 0)
				{
					str2 = next.substring(idx, kdx++).trim();
					str = next.substring(kdx).trim();
				}
				else
				{
					str2 = next.substring(idx).trim();
				}
			}

			// The atLevel part is dropped from the cache key, so the key is groupName plus "`"
			// plus the remaining options.
			if (str2 != null && str2.startsWith("atLevel="))
			{
				relative = str2.substring("atLevel=".length());
				groupOptions = str;
				next = groupName + "`" + groupOptions;
			}
			else if (str != null && str.startsWith("atLevel="))
			{
				relative = str.substring("atLevel=".length());
				groupOptions = str2;
				next = groupName + "`" + groupOptions;
			}
			else if (str2 != null)
			{
				groupOptions = str2;
				next = groupName + "`" + str2;
			}

			// Only the first token's atLevel decides how much of the existing hierarchy is kept;
			// later tokens always append.
			if (num == 0)
			{
				if (relative != null)
				{
					if (relative.equals("TOP"))
					{
						levels.removeAllElements();
					}
					else if (relative.equals("CURRENT"))
					{
						// The level whose dataNames array is the same object as the current node's
						// valueNames2 is found by identity. If no level matches, idx equals the
						// size and nothing is removed.
						GroupNode current = treemapView.treemapView.currentNode;
						//find out where in the hierarchy
						for (idx = 0; idx < levels.size(); idx++)
						{
							//check for equivalence--
							//really checking whether or not both levels are
							//based on the same data
							if (current.valueNames2
								== ((GroupTemplate)levels.elementAt(idx)).dataNames)
							{
								break;
							}
						}

						while (levels.size() > idx)
						{
							levels.removeElementAt(idx);
						}
					}
					else
					{
						// "atLevel=3" gives idx 2, keeping levels 0 and 1 and dropping the rest.
						idx = Integer.parseInt(relative)-1;
						while (levels.size() > idx)
						{
							levels.removeElementAt(idx);
						}
					}
				}
				else
				{
					levels.removeAllElements();
				}
			}

			// The cache is checked by the option-qualified key, and a miss loads and stores a new
			// template under it.
			temp = (GroupTemplate)definitions.get(next);
			if (temp == null)
			{
				temp = loadGroupDefinition(groupName, groupOptions, treemapView, null);
				definitions.put(next, temp);
			}

			if (temp.terminal)
			{
				expandEnumerations(temp, treemapView);
			}
			levels.addElement(temp);
			num++;
		}
	}
}
