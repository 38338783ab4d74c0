package unnamed;

import java.awt.Color;
import java.awt.Image;
import java.text.SimpleDateFormat;

/**
 * AdvancedGroupGenerator builds group node structures from group
 * definitions given as applet parameters.
 */
public class AdvancedGroupGenerator implements GroupSourceLoader {
  static final String GROUP_TYPE = "GROUP";
  int depth;

  /**
   * Each '|' separated name becomes a top-level group built from its "tm.group.<name>" parameter.
   * A repeated name is built again and replaces the earlier entry.
   */
  public void loadInto (String groupStrings, FieldApplet fa, TextReplacer pf)
    throws Exception {
    FastStringTokenizer st;
    String token = null;
    FastHashtable ht;
    st = new FastStringTokenizer (groupStrings, "|");
    // One table is shared by the whole recursion, so a child group named by several parents is
    // built once and the same definition is reused.
    ht = new FastHashtable (21);
    while (st.hasMoreTokens ()) {
      try {
        // The token is assigned inside the argument list before buildGroup runs, so the catch
        // below reports the name that failed. It stays null if reading the token itself fails.
        ht.put (token = st.nextToken ().trim (),
          buildGroup (token, fa, true, ht, pf, null));
      } catch (Exception e) {
        throw new Exception ("problem in group definition for '" +
          token + "': " + e.getMessage ());
      }
    }
    fa.properties.put (Statics.GROUP_DEFINITIONS, ht);
  }

  public void addNode (String labeledValues, DataNode cds) {
    System.err.println ("ERROR: AdvancedGroupGenerator doesn't support "+
	      "group cells with additional data");
  }

  /**
   * defs[0] holds the data value name with optional ";options", and each later entry is one child
   * as "childName;rest". For "size;opt|a;x|b;y", groupDefs is 2.
   */
  private GroupDefinition buildGroup (String name, FieldApplet fa,
      boolean top, FastHashtable ht, TextReplacer pf, GroupDefinition parent)
    throws Exception {
    String groupDef;
    String [] defs;
    int colon;
    GroupDefinition ng;
    String attName;
    int type;
    String dateFormat;
    // get the group definition as a string, and fill an array with its parts
    groupDef = fa.getParameter ("tm.group." + name);
    if (groupDef == null) {
      throw new Exception ("No group definition for '" +
			   name + "'");
    }
    if (pf != null) {
      groupDef = pf.replaceAll (groupDef);
    }
    defs = Statics.parseStrings (groupDef, "|");	// args separated by '|'
    int groupDefs = defs.length - 1;
    // Exactly one child entry carrying the marker means the children come from the attribute's
    // enumerations in createGroup. A groupDefs of -1 also skips the child loop below.
    if (groupDefs == 1 && defs[1].indexOf ("{AUTO_ENUM_LIST}") != -1) {
      groupDefs = -1; // no group definitions - generate them on the fly
    }
    ng = new GroupDefinition (name, groupDefs);
    // Only top-level definitions load their defaults from the applet properties.
    if (top)
      ng.loadFromTable (fa.properties);

    // what data are they using - there might be options
    attName = null;
    // A ';' at index 0 does not split. More than one ';' is rejected.
    if ((colon = defs[0].indexOf (';')) > 0) {	// extra stuff after data vals
      if (defs[0].indexOf (';', colon + 1) > 0)
	throw new Exception ("parse error in '" +
			     defs[0] + "' - invalid formatting in group definition");
      ng.parseOptions (defs[0].substring (colon + 1), fa, this);
      ng.parseDataValues (defs[0].substring (0, colon), fa);
      attName = defs[0].substring (0, colon);
    }
    else {
      ng.parseDataValues (defs[0], fa);
      attName = defs[0];
    }
    type = -1;
    // Type stays -1 for "NONE" and for enumeration-generated groups, so those need no date format.
    if (!attName.equalsIgnoreCase ("NONE") && groupDefs != -1) {
      DataTypeInterface dti = fa.getDataType (ng.dataValues[0]);
      if (dti == null)
	throw new Exception ("Invalid group definition \"" + name
			     + "\": unknown attribute \"" + attName + "\"");
      type = dti.getType ();
    }

    if (ng.placeholder) {
      int tag = defs[1].indexOf ("{AUTO_ENUM_LIST}");
      ng.groupTitle = defs[1].substring (0, tag);
      // 16 is the length of "{AUTO_ENUM_LIST}". Text before it becomes the title and text after it
      // the description of each generated entry.
      ng.groupDescription = defs[1].substring (tag + 16);
    }
    else if (type == 1) { // DATE typed attribute
      // Type 1 is the DATE type. Its groups need a non-blank "tm.group.dateformat.<attName>"
      // pattern, and SimpleDateFormat rejects a bad pattern with an exception that is rewrapped
      // below.
      dateFormat = fa.getParameter ("tm.group.dateformat." + attName);
      if (dateFormat == null || dateFormat.trim ().length () <= 0) {
        throw new Exception ("Error in group definition for " + name
          + ": Must include a date format string for groups using"
          + " DATE typed attributes. Param needed: "
          + "<param name=\"tm.group." + "dateformat." + attName
          + "\" value=\"{date_format_string}\">");
      }
      try { ng.setDateFormat (new SimpleDateFormat (dateFormat)); }
      catch (Exception e) {
        throw new Exception ("Error in group definition for " + name
          + ": Must include a valid date format string for groups using"
          + " DATE typed attributes. The param \"tm.group." + "dateformat."
          + attName + "\" is not a valid date format string.");
      }
    }

    // parse the definitions for the children
    int start = 1;
    GroupDefinition childDef = null;
    String childName = null;
    String def = null;
    for (int i = start ; i < defs.length && groupDefs > 0; i++) {
      try {
        def = defs[i];
        // With no ';' sep is -1, so substring(sep + 1) below passes the whole entry.
        int sep = def.indexOf (';');
        childName = sep > 0 ? def.substring (0, sep) : null;
        // A leading or missing ';', or the name "NONE", gives an entry with no child group.
        if (childName == null || "NONE".equals (childName))
          childDef = null;
        else {
          childDef = (GroupDefinition) ht.get (childName);
          if (childDef == null) { // generate the child definition
            // Nested definitions are built with top false and this group as their parent.
            childDef = buildGroup (childName, fa, false, ht, pf, ng);
            ht.put (childName, childDef);
          }
        }
        // Entry i of defs goes to slot i - 1, because defs[0] is the data value name.
        ng.setEntry (i - start, childDef, def.substring (sep + 1), fa);
      } catch (Exception e) {
        e.printStackTrace ();
        throw new Exception ("parse error in '" + def + "': " + e);
      }
    }
    return ng;
  }

  /** the group definition needs to build new group structures for any
      attribute with named enumerations - this is done before building
      nodes. */
  public static void addEnumerationEntries (GroupDefinition enumGroup,
				FieldApplet fa)
	throws Exception {
    int i;
    String [] enums = fa.getDataType
      (enumGroup.dataValues[0]).getEnumerations ();

    // One slot per enumeration plus a trailing "other" slot. With three enumerations, slots 0..2
    // match by ";;EQ;" and slot 3 takes the rest by ";;ELSE". The slots are allocated anew on
    // every call.
    enumGroup.allocate (enums.length + 1);

    for (i = 0 ; i < enums.length ; i++)
      enumGroup.setEntry (i, null, enumGroup.groupTitle +
	enums[i] + enumGroup.groupDescription + ";;EQ;" + enums[i], fa);
    enumGroup.setEntry (i, null, enumGroup.groupTitle + "other" +
	enumGroup.groupDescription + ";;ELSE", fa);
  }

  /**
   * Build the group node structure for a dataset, building its group
   * definition first if there is none yet.
   */
  public GroupNode createGroup (String dataset, FieldApplet fa)
  	throws Exception {
    GroupNode root;
    GroupDefinition ng;
    FastHashtable props = fa.properties;
    // loadInto must have run first, because the definitions table is read from the properties
    // without a null check.
    FastHashtable groupTable = (FastHashtable) props.get (Statics.GROUP_DEFINITIONS);
    ng = (GroupDefinition) groupTable.get (dataset);
    if (ng == null) {
      // Definitions built here get no ParameterFilter and are cached under the dataset name.
      ng = buildGroup (dataset, fa, true, groupTable, null, null);
      groupTable.put (dataset, ng);
    }
    // Enumeration entries are rebuilt from the current data model on every call.
    if (ng.placeholder)
      // get the enumerations from the data model and generate subgroups
      addEnumerationEntries (ng, fa);
    FastHashtable nodeTable = new FastHashtable (23);
    FastHashtable rootProps = new FastHashtable (3);
    if (ng == null) {
      System.err.println ("WARNING: no group value");
      rootProps.put ("TITLE", "No Grouping");
      root = new GroupNode (fa.dataSet, rootProps,
	  (String)props.get (Statics.LABEL_FONT), null, null,
	  (Color)props.get (Statics.GROUP_COLOR),
	  ((Integer)props.get (Statics.GROUP_GAP)).intValue (),
	  ((Integer)props.get (Statics.LABEL_ALIGN)).intValue (),
	  (Color)props.get (Statics.LABEL_COLOR), (Color)props.get (Statics.LABEL_SHADOW_COLOR),
	  ((Integer)props.get (Statics.LABEL_DECIMALS)).intValue (),
	  ((Integer)props.get (Statics.DECIMALS)).intValue (),
	  null, 0, (Color)props.get (Statics.BORDER_COLOR),
	  (Color)props.get (Statics.DIVIDER_COLOR));
    } else {
      rootProps.put ("TITLE", ng.name);
      root = new GroupNode (fa.dataSet, rootProps, ng.labelFont, null, null,
			    ng.color, ng.gap, ng.labelAlign, ng.labelColor,
			    ng.labelShadowColor, ng.labelDecimals,
			    ng.decimals, ng.annotation, ng.annotationDepth,
			    ng.borderColor, ng.dividerColor);
      // This result is what getGroupValueNames returns later.
      root.valueNames2 = ng.createNodes (root, fa, nodeTable);
    }
    return root;
  }


  /**
   * Return the value names stored at the root group node.
   */
  public String [] getGroupValueNames (GroupNode root) {
    return root.valueNames2;
  }

 /**
  * Returns true for an empty array, otherwise checks the values
  * against the template node.
  */
  public boolean isInRange (double[] vals, GroupNode template) {
    if (vals.length == 0)
      return true;
    return GroupDefinition.matches (vals, template);
  }

  /**
   * Split a '|' separated list of names; empty and "NULL" entries
   * become null (returns null for a null list).
   */
  public String [] getFieldNames (String fieldDef) {
    String [] strings;
    if (fieldDef == null)
      return null;
    strings = Statics.parseStrings (fieldDef, "|");
    for (int i = 0 ; i < strings.length ; i++)
      strings [i] = strings [i].length () == 0 || strings [i].equals ("NULL") ?
		    null : strings [i];
    return strings;
  }

  /**
   * Parse a '|' separated menu item definition into its values, an
   * optional image and optional colors, returned as an array of objects.
   */
  public Object [] readValues (String valuesString, FieldApplet fa)
    throws Exception {
    Image img0 = null;
    Color [] cs;
    FastStringTokenizer st1;
    String [] vals;
    try {
      // Each item is "value", optionally followed by "`i<image>" or "`c<hex>[,<hex>]". For
      // example, "Big`cff0000,000000" gives the value "Big" with colors red and black.
      st1 = new FastStringTokenizer (valuesString.trim (), "|");
      vals = new String [st1.countTokens ()];
      cs = new Color [2];
      for (int i = 0 ; i < vals.length ; i++) {
	String s = st1.nextToken ();
	int offset = s.indexOf ("`");
	if (offset < 0)
	  vals [i] = s.trim ();
	else {
	  vals [i] = s.substring (0, offset).trim ();
	  s = s.substring (offset + 1);
	  // One image and one color pair serve the whole list, and a later item overrides an earlier
	  // one. Empty text after the backtick fails here and is reported as a bad definition.
	  if (s.charAt (0) == 'i')
            img0 = fa.loadImage (s.substring (1));
	  else if (s.charAt (0) == 'c') {
	    FastStringTokenizer st2 = new FastStringTokenizer
		(s.substring (1), ",");
	    cs [0] = new Color (Integer.parseInt
		(st2.nextToken ().trim (), 16));
            if (st2.hasMoreTokens ())
	      cs [1] = new Color (Integer.parseInt
	      	(st2.nextToken ().trim (), 16));
	  }
	}
      }
      // Result layout: [0] is the String[] of values, [1] the Image or null, and [2] a Color[2]
      // whose slots stay null when not given.
      Object [] oa = new Object [3];
      oa [0] = vals;
      oa [1] = img0;
      oa [2] = cs;
      return oa;
    } catch (Exception e) {throw new Exception ("bad menu_item definition in: " + valuesString);}
  }
}
