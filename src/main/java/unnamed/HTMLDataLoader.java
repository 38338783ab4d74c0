package unnamed;

import java.awt.Color;
import java.awt.Image;

/**
 * Loads data nodes from the parameters of the HTML page.
 */
public class HTMLDataLoader implements DataLoader {

/** The String used to signify an empty field within the data section of the html page. */
    public static final String NODATA = "NULL"; 

    public int loadGroup(FieldApplet fieldApplet, TreeMapGenerator generator, boolean verboseLoad, String groupName, String stringValue) {

        // Group loading always reports zero groups.
        System.err.println("ERROR: loading group definitions from a file not supported by HTMLDataLoader");
        return 0;
    }

/**
  * Load data from the HTML page. <BR>
  * first, some attributes are defined to the core.
  * Each line of data is parsed and added to the core.
  * @param fieldApplet Calling applet. 
  * @param generator  The core's TreeMapGenerator to be loaded with data.
  * @param replacer Used to resolve variable references.
  * @param valueCount Number of values per data node.
  * @param actionCount Number of actions per data node.
  * @param imagesToLoad List of images to be added to.
  * @param verboseLoad True if data loading operations should be printed.
  * @return Number of datanodes loaded.
  */
    public int load(FieldApplet fieldApplet, 
                    TreeMapGenerator generator, 
                    TextReplacer replacer, 
                    int valueCount, 
                    int actionCount,
                    FastVector imagesToLoad,
                    boolean verboseLoad) {
    
    int loadCount = 0;
    int nextImage = 0;
    FastHashtable imageTable = new FastHashtable(33);
    FastHashtable miscStrings = new FastHashtable(23);
    String d = null;
        
    //Define all of the value fields for the datanodes.
    try {
        // Value fields are defined as NUMBER before TITLE and DESC. Any failure here is only
        // logged, and record loading still runs.
        String fields = fieldApplet.getParameter("tm.value_names");
        String[] fieldnames = Statics.parseStrings(fields, "|");
        for(int i = 0; i<fieldnames.length; i++) {
            generator.defineAttribute(fieldnames[i]+"|NUMBER");
        }
        generator.defineAttribute("TITLE|TEXT");
        generator.defineAttribute("DESC|TEXT");
    }
    catch(Exception e) { System.out.println("error creating data types"); }
        
    int errorCount = 0;
    // Records are read as D1, D2, and so on, and the first missing number ends loading, so a gap
    // drops every later record. Skipped records still advance the number.
    for(int recordcount=1; true; recordcount++) {
        String attr1;
        String attr2;
        String values;
        String actions;
        String misc1;
        String misc2;
        boolean curCellTracked = false;
        try {curCellTracked = false;
            d = fieldApplet.getParameter("D"+recordcount);
            if (d == null) break; //end of data
            
            // A record is title|desc|values|actions followed by any number of name`value extras.
            FastStringTokenizer t = new FastStringTokenizer(d, "|");
            if (!t.hasMoreTokens()) {
                System.err.println("Bad Data: All data is missing. Entry # is "+recordcount);
                continue;
            }

            // data source fills in TITLE
            attr1 = t.nextToken().trim();
            // "NULL" or an empty field stores a null title; DESC below follows the same rule.
            if(attr1.length() == 0 || attr1.equals(HTMLDataLoader.NODATA)) attr1 = null;
            if(replacer != null) attr1 = replacer.replaceAll(attr1);

            if (!t.hasMoreTokens()) {
                System.err.println("Bad Data: No description. Entry # is "+recordcount);
                continue;
            }
            // data source fills in DESC
            attr2 = t.nextToken().trim();
            if(attr2.length() == 0 || attr2.equals(HTMLDataLoader.NODATA)) attr2 = null;
            if(replacer != null) attr2 = replacer.replaceAll(attr2);

            if (!t.hasMoreTokens()) {
                System.err.println("Bad Data: No values. Entry # is "+recordcount);
                continue;
            }
            // data source fills in all values defined for each data node
            values = t.nextToken().trim();
            if(values.length() == 0) {
                System.err.println("Bad Data: No values. Entry # is "+recordcount);
                continue;
            }
            if (!t.hasMoreTokens()) {
                System.err.println("Bad Data: No actions. Entry # is "+recordcount);
                continue;
            }
            // data source fills in all the possible actions for each data node
            actions = t.nextToken();
            if(actions.length() == 0) {
                System.err.println("Bad Data: No actions. Entry # is "+recordcount);
                continue;
            }
            if(replacer != null) actions = replacer.replaceAll(actions);

            FastHashtable tempHashtable = new FastHashtable(5);
            tempHashtable.put("DESC", attr2);
            tempHashtable.put("TITLE", attr1);

            while(t.hasMoreTokens()) {
                misc1 = t.nextToken();
                if(replacer != null) misc1 = replacer.replaceAll(misc1);
                // Extras are name`value pairs. A missing or leading backtick, or a blank name,
                // drops only that pair, not the record.
                int i = misc1.indexOf('`');
                if(i != -1) {
                    if(i == 0) {
                        System.err.println("Bad Data: Invalid extra name value pair. Entry # is "+recordcount);
                        continue;
                    }
                    misc2 = (misc1.substring(0,i)).trim();
                    if(misc2.length() == 0) {
                        System.err.println("Bad Data: Invalid extra name value pair. Entry # is "+recordcount);
                        continue;
                    }
                    // Only the value gets character substitution; the name is only trimmed.
                    misc1 = Statics.doCharSubstitution(misc1.substring(i+1));
                    // Each extra name is defined once as a TEXT attribute, the first time any
                    // record uses it, even if that record is later rejected. The stored "a" only
                    // marks the name as seen.
                    if(miscStrings.get(misc2) == null) {
                        miscStrings.put(misc2, "a");
                        generator.defineAttribute(misc2+"|TEXT"); //all other attributes are text
                    }
                    // Image locations are deduplicated. The ID is the image's index in
                    // imagesToLoad, since nextImage grows in step with addElement.
                    if(misc2.startsWith("img")) {
                        Integer imgID = (Integer) imageTable.get(misc1);
                        if(imgID == null) {
                            imagesToLoad.addElement(misc1);
                            imageTable.put(misc1, new Integer(nextImage));
                            imgID = new Integer(nextImage);
                            nextImage++;
                        }
                        tempHashtable.put(misc2, imgID);
                    } else if("_TRACK_IMG".equalsIgnoreCase(misc2)
                              && misc1 != null && misc1.trim().length() > 0) {
                        // A non-blank _TRACK_IMG or _TRACK_COL value only switches tracking on.
                        // The stored value comes from the applet properties, not from the page.
                        tempHashtable.put("_TRACK_IMG",
                                          (Image)fieldApplet.properties.get(Statics.TRACK_IMAGE));
                        curCellTracked = true;
                    } else if("_TRACK_COL".equalsIgnoreCase(misc2)
                              && misc1 != null && misc1.trim().length() > 0) {
                        final Color [] tCols =
                            (Color [])fieldApplet.properties.get(Statics.TRACK_COLORS);
                        // The second track color is preferred, with the first as fallback.
                        Color tCol = tCols[1];
                        if(tCol == null) tCol = tCols[0];
                        tempHashtable.put("_TRACK_COL", tCol);
                        curCellTracked = true;
                    } else
                        tempHashtable.put(misc2, misc1);
                } else {
                    System.err.println("Bad Data: Invalid extra name value pair. Entry # is "+recordcount);
                }
            }

            double[] valueArray = parseValues(values, valueCount);
            if(valueArray == null) {
                System.err.println("Bad Data: Invalid values. Entry # is "+recordcount);
                continue;
            }

            String[] actionArray = parseActions(actions, actionCount);
            if(actionArray == null) {
                System.err.println("Bad Data: Invalid actions. Entry # is "+recordcount);
                continue;
            }

            if(verboseLoad) System.out.println("DataLoader: entry #"+recordcount+": '"+attr1+"' done ("+valueArray.length+" values, "+actionArray.length+" actions)");

            DataNode dn = generator.addNode(tempHashtable, valueArray, actionArray);
            // Tracking is registered only after the node is added, so rejected records are never
            // tracked.
            if(curCellTracked) fieldApplet.addTrackedCell(dn);
            loadCount++;

        } catch (Exception e) {
            if(errorCount++ < 10) System.err.println("DataLoader: error in record "+recordcount+": '"+d+"' "+e);
            else if(errorCount == 11) System.err.println("DataLoader: There are more than 10 lines with errors; suppressing further error messages");
            // Records that throw are not counted in the returned total. Only the first ten of
            // them are logged.
        }
    }
    if(loadCount == 0) {
        System.out.println("There is no Honeycomb data to load.");
    }

    return loadCount;
    }

  /***
   * Prints out an array of doubles to System.out.
   * @param vals The array of double to be printed on the screen.
   */
    protected void printDoubles(double[] vals) {
        for(int i=0; i<vals.length; i++) {
            System.out.print(vals[i] + ", ");
        }
        System.out.println("");
    }

  /***
   * Prints out an array of String to System.out.
   * @param vals The array of String to be printed on the screen.
   */
    protected void printStrings(String[] vals) {
        for(int i=0; i<vals.length; i++) {
            System.out.println(vals[i] + ", ");
        }
    }

    protected FastVector tokenize(final String inputString, final String token) {
        final FastStringTokenizer t = new FastStringTokenizer(inputString, token);
        final FastVector tokens = new FastVector(20, 10);

        while (t.hasMoreTokens()) {
			// Tokens are trimmed, so individual actions lose surrounding spaces here even though
			// the actions field itself is not trimmed.
			tokens.addElement(t.nextToken().trim());
		}
        return tokens;
    }
    
    protected double[] parseValues(final String val, final int valueCount) {
        final FastVector tokes = tokenize(val, ";");

        // if we found no values, or not the expected number of them, fail.
        if (tokes.size() == 0 || (valueCount > 0 && tokes.size() != valueCount)) {
			return null;
		}

        final double[] x = new double[tokes.size()];

        for (int i = 0; i < x.length; i++) {
            final String tok = (String) tokes.elementAt(i);
            try {
                // A leading 'h' marks a hex integer, so "h1F" gives 31. An empty token throws on
                // charAt and, like any unparseable token, becomes negative infinity instead of
                // rejecting the record.
                if (tok.charAt(0) == 'h') {
                    // hex value
                    x[i] = Integer.parseInt(tok.substring(1), 16);
                } else {
                    x[i] = Double.valueOf(Statics.stripNonNumeric(tok));
                }
            } catch (final Exception e) {
                // unparseable values are stored as negative infinity
                x[i] = Double.NEGATIVE_INFINITY;
            }
        }
        return x;
    }

    protected String[] parseActions(final String act, final int actionCount) {
        final FastVector tokes = tokenize(act, "^");

        // As with values, an actionCount of zero or less accepts any non-empty count.
        if (tokes.size() == 0 || (actionCount > 0 && tokes.size() != actionCount)) {
			return null;
		}

        final String[] x = new String[tokes.size()];

        for (int i = 0; i < x.length; i++) {
            final String tok = (String) tokes.elementAt(i);
            // "NULL" or an empty action becomes a null slot, so every action keeps its index.
            x[i] = (tok.length() == 0 || tok.equals(HTMLDataLoader.NODATA)) ? null : tok;
        }
        return x;
    }

  /**
   * Not supported.
   */
    public boolean getRealtimeData(FieldApplet fieldApplet,
                                   TreeMapGenerator generator,
                                   FastVector nodeToUpdate,
                                   int timeWindow,
                                   String preference,
                                   double auxScale,
                                   String auxUnits,
                                   String auxIP,
                                   boolean verboseLoad,
                                   char standardScale,
                                   boolean plainCGI) {
        System.out.println("Realtime data loading is not supported using HTMLDataLoader.");
        return false;
    }

  /**
   * Not supported.
   */
    public boolean loadRealtimeData(FieldApplet fieldApplet, TreeMapGenerator generator) {
        System.out.println("Realtime data loading is not supported using HTMLDataLoader.");
        return false;
    }
  
  /**
   * Not supported.
   */
    public long getCurrentServerTime() {
        System.out.println("Realtime data loading is not supported using HTMLDataLoader.");
        return 0;
    }
}
