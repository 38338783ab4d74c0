package unnamed;

import java.awt.Color;
import java.awt.Image;

/**
 * Builds treemap nodes from applet parameters D1, D2, ... rather than from a file, so group and
 * realtime loading are not supported.
 */
public class HTMLDataLoaderAdv implements DataLoader{

    /**
     * A title or description equal to this marker, or blank, is stored as null.
     */
    public static final String NODATA = "NULL";

    public int loadGroup(FieldApplet field, TreeMapGenerator tmg,
        boolean verbose, String groupDefs, String groupLines){

      System.err.println("ERROR: loading group definitions from a file not " +
          "supported by HTMLDataLoaderAdv");
      return 0;
    }

    public int load(FieldApplet parent, TreeMapGenerator treemap,
            TextReplacer replacer, int recoveryMinimum,
                            int datafields, FastVector images, boolean logProgress)
            {
        int imageArrayIndex = 0;
        FastHashtable imageArrayMap = new FastHashtable(33);
        // add all the attribute names to a map, so that we avoid adding
        // duplicates.
        FastHashtable attName = new FastHashtable(23);

        // set up the attributes in the treemap
        try{
            // Each name in tm.value_names becomes a NUMBER attribute before TITLE and DESC. If
            // this fails, an error is printed and record loading still goes ahead.
            String dataTypeString = parent.getParameter("tm.value_names");
            String[] datatypes = Statics.parseStrings(dataTypeString, "|");
            int j;
            for(j=0; j < datatypes.length; j++){
                treemap.defineAttribute(datatypes[j] + "|NUMBER");
            }
            treemap.defineAttribute("TITLE|TEXT");
            treemap.defineAttribute("DESC|TEXT");

        } catch(Exception e){
            System.out.println("error creating data types");
        }

        // loadedRecs is the count returned. noTags counts records that threw, and only limits how
        // many errors are printed.
        int loadedRecs = 0;
        int noTags = 0;
        String currentEntry = null;

        // for each possible entry in the HTML
        for( int current_index = 1; (true); current_index++ ){
            try{
                String currentTag = "D" + current_index;
                currentEntry = parent.getParameter(currentTag);
                if(currentEntry == null){ // if nothing for this value break
                    System.out.println("DataLoader: last data item read: D" +
                        (current_index-1));
                    break;
                }
                // A record is title|desc|values, followed by any number of name`value pairs.
                FastStringTokenizer currentRec = new FastStringTokenizer(currentEntry, "|");

                // if there are no remaining tokens then all values are not defined.
                if(!currentRec.hasMoreTokens()){
                    System.err.println("Bad Data: All data is missing. Entry # is " + current_index);
                    continue;
                }
                String title = currentRec.nextToken().trim();

                if(title.length() == 0 || title.equals(NODATA)){
                    title = null;
                }

                if(replacer!=null)
                    title=replacer.replaceAll(title);

                // if there are no tokens when expecting the desc.
                if(!currentRec.hasMoreTokens()){
                    System.err.println("Bad Data: No description. Entry # is " + current_index);
                    continue;
                }

                String desc = currentRec.nextToken().trim();

                // set the desc description to null if length is invalid
                if(desc.length() == 0 || desc.equals(NODATA)){
                    desc = null;
                }

                if(replacer!=null)
                    desc=replacer.replaceAll(desc);

                // if there are no tokens when expecting the values.
                if(!currentRec.hasMoreTokens()){
                    System.err.println("Bad Data: No values. Entry # is " + current_index);
                    continue;
                }

                String rawValues = currentRec.nextToken().trim();

                // if the values string is empty
                if(rawValues.length() == 0){
                    System.err.println("Bad Data: No values. Entry # is " + current_index);
                    continue;
                }

                // A Hashtable of the extra attribute values
                FastHashtable attVals = new FastHashtable(11);
                // Extra pairs are put after these, so a pair named DESC or TITLE overwrites them.
                attVals.put("DESC",desc);
                attVals.put("TITLE",title);

                // add the extra information into the attribute table passed
                // to the TreeMapNode
                boolean useTracking = false;
                // if extra std values
                while(currentRec.hasMoreTokens()){
                    String rawAttribute = currentRec.nextToken();
                    if(replacer!=null)
                        rawAttribute=replacer.replaceAll(rawAttribute);
                    int tildeLocation =rawAttribute.indexOf('`');
                    // missing or leading separator error condition
                    if(tildeLocation == -1 || tildeLocation == 0){
                        System.err.println("Bad Data: Invalid extra name value pair. Entry # is " + current_index);
                        continue;
                    } else {
                        // The name is trimmed but the value is not. Only characters after the
                        // first backtick go into the value.
                        String attName1 = rawAttribute.substring(0,tildeLocation);
                        attName1 = attName1.trim();
                        String attVal = rawAttribute.substring(tildeLocation + 1);
                        if(attName1.length() == 0){
                            System.err.println("Bad Data: Invalid extra name value pair. Entry # is " + current_index);
                            continue;
                        }
                        attVal=Statics.doCharSubstitution(attVal);
                        // if the attName is not in the collection - add it
                        if(attName.get(attName1) == null){
                            attName.put(attName1, "a");
                            treemap.defineAttribute(attName1 + "|TEXT");
                        }

                        // if the atribute specifies an image.
                        if(attName1.startsWith("img")){
                            // get the index of the particular URL
                            Integer urlIndex = (Integer)imageArrayMap.get(attVal);
                            // if the index is not in the vector.
                            if(urlIndex == null){
                                // add the new URL string into the vector
                                images.addElement(attVal);
                                // add the url and the index into the hash table
                                imageArrayMap.put(attVal,new Integer(imageArrayIndex));
                                // set the integer index
                                urlIndex = new Integer(imageArrayIndex);
                                // increment the index counter
                                imageArrayIndex++;
                            }
                            // add the image index into the table of attributes
                            attVals.put(attName1, urlIndex);
                        } else if("_TRACK_IMG".equalsIgnoreCase(attName1) && attVal!=null &&
                                attVal.trim().length()>0){
                            // Any non-blank value turns tracking on. The value itself is ignored
                            // and replaced by the shared tracking image.
                            attVals.put("_TRACK_IMG",(Image)parent.properties.get(Statics.TRACKING_IMAGE_KEY));
                            useTracking = true;
                        } else if("_TRACK_COL".equalsIgnoreCase(attName1) && attVal!=null &&
                                attVal.trim().length()>0){
                            // Uses tracking colour 1, or colour 0 if entry 1 is null.
                            Color c = ((Color[])parent.properties.get(Statics.TRACKING_COLOURS_KEY))[1];
                            if(c==null)
                                c=((Color[])parent.properties.get(Statics.TRACKING_COLOURS_KEY))[0];
                            attVals.put("_TRACK_COL",c);
                            useTracking = true;
                        } else {
                            attVals.put(attName1,attVal);
                        }
                    }
                }
                double values[] = parseValues(rawValues, recoveryMinimum);
                // A record with invalid values is not counted, but its extra attribute names stay
                // defined.
                if(values == null){
                    System.err.println("Bad Data: Invalid values. Entry # is " + current_index);
                } else{
                    if(logProgress){
                        System.out.println("DataLoader: entry #" + current_index + ": '" + title + "' done (" + values.length + " values)");
                    }
                    DataNode node =
                            treemap.addNode(attVals,values,null);
                    if(useTracking){
                        parent.addTrackedCell(node);
                    }
                    loadedRecs++;
                }
            } catch (Exception e){
                // Prints the first 10 failing records, prints a suppression notice at the 11th,
                // and prints nothing after that.
                if(noTags++<10){
                    //noinspection UseOfSystemOutOrSystemErr
                    System.err.println("DataLoader: error in record " + current_index + ": '" + currentEntry + "' "+e);
                } else if(noTags == 11){
                    System.err.println("DataLoader: There are more than 10 " +
                            "lines with errors; suppressing further error messages");

                }
            }
        }
        if(loadedRecs == 0){
            System.out.println("There is no Honeycomb data to load.");
        }
        return loadedRecs;
    }


    protected void printValues(double[] values){
        for( int i = 0; i < values.length; i++ ){
            System.out.print(values[i] + ", ");
        }
        System.out.println("");
    }

    protected void printStrings(String[] values){
        for( int i = 0; i < values.length; i++ ){
            System.out.println(values[i] + ", ");
        }
    }

    /**
     * Splits on ';' and returns null for an empty list. When recovery is positive, it also returns
     * null unless exactly that many values are present.
     */
    protected double[] parseValues(String rawValues, int recovery){
        String[] values = Statics.parseStrings(rawValues, ";");
        if(values.length == 0){
            return null;
        }
        // if the number of values doesn't match the expected count
        if(recovery > 0 && values.length != recovery){
            return null;
        }
        double values2[] = new double[values.length];
        int j;
        String value;
        for( j = 0; j < values2.length; j++){
            value = values[j];
            try{
                // if it is a hex number denote it by h at the begining of the value
                if(value.charAt(0) == 'h'){
                    values2[j] = (double)Integer.parseInt(value.substring(1),16);
                } else {
                    double temp = Double.valueOf(Statics.stripNonNumeric(value)).doubleValue();
                    values2[j] = temp;
                }
            } catch (Exception e){
                // An unparseable value, or an empty one where charAt(0) throws, becomes negative
                // infinity instead of rejecting the record.
                values2[j] = Double.NEGATIVE_INFINITY;
            }
        }
        return values2;
    }

    /**
     * Does nothing.
     *
     *
     * @param parent
     * @param treemap
     * @param images
     * @param datafields
     * @param group
     * @param loadProgress
     * @param url_realtime
     * @param file_realtime
     * @param logProgress
     * @param seperator Ignored
     * @param use_GUID Ignored
     * @return false
     */
    public boolean getRealtimeData(FieldApplet parent, TreeMapGenerator treemap,
            FastVector images, int datafields, String group, double loadProgress,
            String url_realtime, String file_realtime, boolean logProgress, char seperator, boolean use_GUID){
        System.out.println("Realtime data loading is not supported using HTMLDataLoaderAdv.");
        return false;
    }
    /**
     * Does nothing.
     * @param parent
     * @param treemap
     * @return false
     */
    public boolean loadRealtimeData(FieldApplet parent, TreeMapGenerator treemap){
        System.out.println("Realtime data loading is not supported using HTMLDataLoaderAdv.");
        return false;
    }
    /**
     * As this is not supported the time is always 0.
     * @return 0
     */
    public long getCurrentServerTime(){
        System.out.println("Realtime data loading is not supported using HTMLDataLoaderAdv.");
        return 0;
    }

}
