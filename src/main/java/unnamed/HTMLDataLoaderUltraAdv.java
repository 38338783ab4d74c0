package unnamed;

import java.awt.Color;
import java.awt.Image;

/** 
  * HTMLDataLoaderUltraAdv is a DataLoader that reads CSV data from the
  * applet parameters: <CODE>D0</CODE> holds the header line and
  * <CODE>D1</CODE>, <CODE>D2</CODE>, ... hold the records.  It supports:
  *<UL>
  *<LI>Datatype information in the header of the CSV data, in the format
  *          "<I>DataName</I><CODE>|</CODE><I>DataType</I>", or given
  *          separately in the <CODE>CSV_DataTypes.cells</CODE> parameter.</LI>
  *<LI>A one-character separator given in the <CODE>CSV_separator</CODE>
  *          parameter (the default is a comma).</LI>
  *<LI>The numeric columns named in the <CODE>tm.value_names</CODE>
  *          parameter.</LI>
  *<LI>Reserved column names that add the node to the tracked cells:
  *   <UL>
  *   <LI><CODE>_TRACK_IMG</CODE> a non-empty value stores the tracking image.</LI>
  *   <LI><CODE>_TRACK_COL</CODE> a non-empty value stores the tracking color.</LI>
  *   </UL></LI>
  *</UL>
  *
  * <P>Optionally extra attributes can be filled for each record:
  * <PRE>
  *   tm.optional_names=value1|value2|value3|...
  *   tm.optional_values=expr1|expr2|expr3|...</PRE>
  * The names are registered as TEXT attributes, and the expressions are
  * used to fill in each value at load time.
  */

public class HTMLDataLoaderUltraAdv implements DataLoader
{
  public static final String NULL_STRING = "NULL";

  boolean verbose;

  private boolean enabled = true;

  /** Error counter **/
  int number_of_errors;
  /** The separator char used by this CSV file **/
  char csv_separator = ',';

  /**
   * Marker for empty header names. A header that is exactly this character is treated as empty as
   * well.
   */
  private Character placeholder_char = new Character((char)127);
  private String placeholder_string = placeholder_char.toString();

  // number of names in the header line
  private int value_names_count;
  private int data_types_count;

  // the total number of columns: header columns plus data types that
  // do not appear in the header.
  private int total_num_columns;

  // number of columns that each record holds
  private int number_of_columns;

  // number of the last D<n> parameter that parse_CSV_record continued a quoted cell on
  private int last_entry_num;

  /**
    * This DataLoader does not support group definition files.
    */
  public int loadGroup(FieldApplet fieldApplet,
      TreeMapGenerator treeMapGenerator, boolean disableGroups,
      String totalGroup, String groupFile) {
    // indicate an error and return
    System.err.println("ERROR: loading group definitions from a file not supported by HTMLDataLoaderUltraAdv");
    return 0;
  }

  /**
    * Load the data into the treemap tree.
    * This routine will extract the relevant data from the HTML parameters.
    */
  public int load(FieldApplet fieldApplet, TreeMapGenerator treeMapGenerator,
      TextReplacer replacer, int reload_data, int num_values,
      FastVector loadValueNames, boolean verbose)
  {
    String value_names;
    boolean num_exp[];
    int yi[];
    int ci[];
    int num_numerics = 0;
    int valueCount = 0;

    /** Load the value names */
    value_names = fieldApplet.getParameter("tm.value_names");
    String value_series[], tm_optional_names[], tm_optional_values[];

    value_series   = Statics.parseStrings(value_names, "|");
    tm_optional_names  = Statics.parseStrings(fieldApplet.getParameter("tm.optional_names"), "|");
    tm_optional_values = Statics.parseStrings(fieldApplet.getParameter("tm.optional_values"), "|");

    try {
      String data_type_line;

      String separator_line = fieldApplet.getParameter("CSV_separator");
      // if separator definition is present and is one character long, use it as the separator char
      if (separator_line != null && separator_line.length() == 1) {
        // Any other length keeps the current separator. Since csv_separator is a field, a value
        // set by an earlier call stays.
        csv_separator = separator_line.charAt(0);
      }

      String data_types = null;
      data_type_line = fieldApplet.getParameter("CSV_DataTypes.cells");

      if (data_type_line != null)
      {
        data_types = data_type_line;
      }

      String data_types_parsed[] = null;
      // stays null if the parameter is not present
      if (data_types != null)
      {
        // The data types are always split on commas, whatever CSV_separator holds.
        data_types_parsed = Statics.parseStrings(data_types, ',');
      }

      // the header line
      String dataline = fieldApplet.getParameter("D0");
      if (dataline == null)
      {
        System.out.println("Missing header data param (D0); unable to load data.");
        return 0;
      }
      String value[] = Statics.parseStrings(dataline,csv_separator);

      // Replace empty field names by the placeholder.
      System.out.println("Header: " + dataline);
      for (int ii=0; ii<value.length; ii++)
      {
        // Use a csv-aware parser in case field names contain CSV formatting.
        String parsed_value = parse_CSV_cell(value[ii]);
        if (parsed_value == null)
        {
          // Null or blank names get the placeholder, so setupDataTypes2 can define them as
          // numbered screened columns.
          value[ii] =  placeholder_string; // will be processed in setupDataTypes
          System.out.println("Warning: empty column header, column " + ii + " will be screened");
        }
        else
        {
          value[ii] = parsed_value;
        }
      }

      // Must run first, because it sets value_names_count and total_num_columns, which size the
      // arrays below.
      setupDataTypeCounts(value, data_types_parsed);

      num_exp = new boolean[value_series.length];

      yi = new int[total_num_columns];

      ci = new int[total_num_columns];

      num_numerics = setupDataTypes2(value_series,num_exp,yi,value,treeMapGenerator,null, ci, data_types_parsed);
      System.out.println("setupDataTypes() returned num_numerics = " + num_numerics);

      // optional names are registered as TEXT
      for (int kk=0; kk<tm_optional_names.length; kk++)
      {
        treeMapGenerator.defineAttribute(tm_optional_names[kk] + "|TEXT", null);
      }
      // Runs after every attribute, including the optional ones, is defined and before any record
      // is added.
      treeMapGenerator.renumberAttributes(null);

      // pass any optional values to the loader.
      valueCount = readRecords(fieldApplet, treeMapGenerator, replacer, loadValueNames,
          verbose, yi, num_numerics, value, tm_optional_names, tm_optional_values, null, null, ci);

    }
    catch (Exception e1)
    {
    System.err.println("DataLoader: Error getting data.");
    e1.printStackTrace();
    }

    // Also reached after an exception, because valueCount is then still 0.
    if (valueCount == 0)
    {
    System.out.println("There is no Honeycomb data to load.");
    }

    return (valueCount);
  }


  /**
    * Reads the records from the applet parameters D1, D2, ... until a
    * parameter is missing or empty, and adds a node for each record.
    * @param fieldApplet (FieldApplet) calling Applet
    * @param treeMapGenerator (TreeMapGenerator) the TreeMapGenerator to load the nodes into
    * @param load_values (FastVector) receives the values encoded as indices
    * @param yi (int[]) index into the numeric values for each column, or -1
    * @param verbose (boolean) print a line for each record
    * @exception Exception In the case something goes wrong
    */
  private int readRecords(FieldApplet fieldApplet, TreeMapGenerator treeMapGenerator, TextReplacer replacer,
      FastVector load_values, boolean verbose,
      int yi[], int num_numerics,
      String value[], String[] optional_names,  String[] tm_optional_values,
      String display_group_name, String display_group_column,  int[] column_types)
  throws Exception
  {
    int total_values_loaded = 0;

    // A single table for the whole load, so equal text values across records share one load_values
    // entry.
    FastHashtable table = new FastHashtable(33);
    String values[] = new String[number_of_columns];

    int number_of_entries = 1;  // number of the next D<n> parameter
    last_entry_num = 0;
    String line;

    // Records must be numbered D1, D2, ... without gaps. The first missing or blank parameter ends
    // the data.
    while ((line = fieldApplet.getParameter("D" + number_of_entries)) != null)
    {
      String data_record = line.trim();

      if (data_record.length() == 0)
      {
        break; // end of data
      }

      boolean changed_tracking = false;
      try
      {
        if (replacer != null)
          data_record = replacer.replaceAll(data_record);

        // handle any missing trailing columns
        for (int idx2 = parse_CSV_record(fieldApplet, data_record, number_of_entries, values,
            value_names_count, csv_separator); idx2 < number_of_columns; idx2++)
        {
          // parse_CSV_record fills exactly value_names_count cells. The slots for data types
          // without a header column are cleared here because values is reused for every record and
          // would otherwise keep the previous record's contents.
          values[idx2] = null;
        }

        double num_values[] = new double[num_numerics];
        FastHashtable values_hash = new FastHashtable(19);

        // Only header columns are read. Columns added for data types without a header stay null
        // and are never read here.
        for (int dd=0; dd<value_names_count; dd++)
        {
          DataType value_hold = treeMapGenerator.getAttribute(value[dd], display_group_name);
          String value_hold4 = values[dd];
          // Screened columns are skipped. These are empty headers and, when CSV_DataTypes is
          // given, columns without a data type.
          if (value_hold.getColScreenedFlag())
          {
            continue;
          }
          // value should be cleaned of marker characters
          value_hold4 = Statics.doCharSubstitution(value_hold4);
          // The code expects numeric columns to have attribute type 0. On a mismatch it warns but
          // still parses a number.
          if (yi[dd] != -1)
          {
            // value is a number.
            if (value_hold.type != 0)
            {
              System.out.println("Warning: handleDataLoad: MISMATCH in type data");
            }
            // parseNumber turns null, an empty string or unparsable text into NEGATIVE_INFINITY.
            num_values[yi[dd]] = parseNumber(value_hold4);
          }
          else if (value_hold4 != null)
          {
            // Only whether the cell is non-blank matters. The cell text is not stored; the
            // applet's tracking image is stored instead.
            if ("_TRACK_IMG".equalsIgnoreCase(value[dd]) && value_hold4.trim().length() > 0) {
              values_hash.put("_TRACK_IMG", (Image)fieldApplet.properties.get(Statics.CODE_336));
              changed_tracking = true;
            } else if ("_TRACK_COL".equalsIgnoreCase(value[dd]) && value_hold4.trim().length() > 0) {
              // The second color is preferred, and the first is used when it is null.
              Color tracking_color = ((Color [])fieldApplet.properties.get(Statics.CODE_337))[1];
              if (tracking_color == null)
                tracking_color = ((Color [])fieldApplet.properties.get(Statics.CODE_337))[0];
              values_hash.put("_TRACK_COL", tracking_color);
              changed_tracking = true;
            }
            else
              values_hash.put(value[dd], encodeValue
                  (value[dd],
                  value_hold4, table, load_values, 0,
                    column_types[dd] == 4) );
          }
        }   // end for all known expected names in header

        // readRecords is only called with a null display_group_name, so this filter does not apply
        // in this loader.
        if (display_group_name != null &&
            !display_group_name.equals((String)values_hash.get(display_group_column)))
        {
          continue;
        }

        // Accept this record: numerics are separate, all values go in the hash
        DataNode node = treeMapGenerator.addNode(values_hash, num_values, null, display_group_name);

        // fill in the optional values
        if (tm_optional_values != null)
        {
          // optional_names must have at least as many entries as tm_optional_values. Otherwise the
          // index fails and the record is reported as an error.
          for (int ii=0; ii < tm_optional_values.length; ii++)
          {
            // Statics.fillData receives the node, so the optional values can only be filled after
            // addNode.
            String value_hold4 = Statics.fillData(tm_optional_values[ii], fieldApplet, node);
            if ("_TRACK_IMG".equalsIgnoreCase(optional_names[ii]) &&
                value_hold4 != null && value_hold4.trim().length() > 0)
            {
              values_hash.put("_TRACK_IMG", (Image)fieldApplet.properties.get(Statics.CODE_336));
              changed_tracking = true;
            }
            else if ("_TRACK_COL".equalsIgnoreCase(optional_names[ii]) &&
                value_hold4 != null && value_hold4.trim().length() > 0)
            {
              Color tracking_color = ((Color [])fieldApplet.properties.get(Statics.CODE_337))[1];
              if (tracking_color == null)
                tracking_color = ((Color [])fieldApplet.properties.get(Statics.CODE_337))[0];
              values_hash.put("_TRACK_COL", tracking_color);
              changed_tracking = true;
            }
            else
              values_hash.put(optional_names[ii], encodeValue(optional_names[ii],
                  value_hold4, table, load_values, 0, false) );
          }
        }
        // add this node to the tracking list if tracking img or color
        if (changed_tracking)
          fieldApplet.addTrackedCell(node);

        if (verbose)
        {
          System.out.println("DataLoader: record " + total_values_loaded +
              " done");
        }
      }
      catch (Exception e)
      {
        // number_of_errors is a field, so it keeps counting across calls. The post-increment
        // compares the old count: errors 1 to 10 are printed, and the 11th prints the suppression
        // notice instead.
        if (number_of_errors++ < 10) {
          System.err.println("DataLoader: error in record "+
                 (total_values_loaded+1) + ": '" + data_record + "'" + " " + e);
          e.printStackTrace();
        }
        else if (number_of_errors == 11)
        {
          System.err.println("DataLoader: There are more than 10 lines "+
                     "with errors; suppressing further error messages");
        }
      }
      // Records that threw are still counted, so the returned total includes failed records.
      // Parameters that continued a quoted cell are skipped.
      number_of_entries = Math.max(number_of_entries, last_entry_num) + 1;
      total_values_loaded++;
    }
    // end of while
    System.out.println("DataLoader: read " + total_values_loaded + " entries; there were " +
                       number_of_errors + " lines with errors");
    return total_values_loaded;
  }

    protected void printDoubles(double[] values) {
    for (int ii=0; ii<values.length; ii++)
      System.out.print(values[ii]+", ");
    System.out.println("");
  }

    protected void printStrings(String[] values) {
    for (int ii=0; ii<values.length; ii++)
      System.out.println(values[ii]+", ");
  }


  // Returns null if number_required > 0 and incorrect features found.
  protected double[] parseDoubles(String s, int number_required) {
    // the values are separated by ';'
    String features[] = Statics.parseStrings(s, ";");
    // With number_required 2, "1;2;3" returns null. With 0, any non-zero count is accepted.
    if (features.length == 0 ||
    (number_required > 0 && features.length != number_required))
    return null;

    double parameters[] = new double[features.length];

    // handle each parameter
    for (int ii=0; ii<parameters.length; ii++) {
      String feature = features[ii];
      try {
    // Same rules as parseNumber: "hff" gives 255, and a feature that fails, including an empty
    // one, gives NEGATIVE_INFINITY.
    parameters[ii] = (feature.charAt (0) == 'h')
    ? Integer.parseInt(feature.substring(1), 16)
    : Double.valueOf (Statics.stripNonNumeric(feature)).doubleValue();
      } catch (Exception e) {
    parameters[ii]= Double.NEGATIVE_INFINITY;
      }
    }
    return parameters;
  }


  /** HTMLDataLoaderUltraAdv does not support realtime data loading.
    */
  public boolean getRealtimeData(FieldApplet fieldApplet,
      TreeMapGenerator treeMapGenerator, FastVector load_values,
      int dFormat, String data_server, double sampleInterval, String ident,
      String etime, boolean autoscale, char fdelim, boolean verbose) {
    System.out.println("Realtime data loading is not supported using " +
                       "HTMLDataLoaderAdv.");
    return false;
  }

  /** HTMLDataLoaderUltraAdv does not support realtime data loading.
    */
  public boolean loadRealtimeData(FieldApplet fieldApplet,
      TreeMapGenerator treeMapGenerator) {
    System.out.println("Realtime data loading is not supported using " +
                       "HTMLDataLoaderAdv.");
    return false;
  }

  /** HTMLDataLoaderUltraAdv does not support realtime data loading.
    * @return (long) always 0
    */
  public long getCurrentServerTime() {
    System.out.println("Realtime data loading is not supported using " +
                       "HTMLDataLoaderAdv.");
    return 0;
  }


  // get number of names in the header and number of data types
  // to see if we will deal with additional columns in the header when
  // loading data records.
  private void setupDataTypeCounts(String[] value_names,
      String[] data_types) {

    if (value_names == null) {
      value_names_count = 0;
    } else
      value_names_count = value_names.length;

    if (data_types == null) {
      data_types_count = 0;
    } else
      data_types_count = data_types.length;

    System.out.println("setupDataTypeCounts: Num data types " +
                       "(from CSV_DataTypes) = " + data_types_count);

    if (data_types != null ) {
      // some data_types are present
      String names[]   = new String[value_names_count];
      // determine how many header fields have an assigned data type.
      int total_columns_with_types = 0;

      for (int ii=0; ii<value_names.length; ii++)  {
      int pos = value_names[ii].indexOf('|');

      names[ii] = (pos != -1) ?
        value_names[ii].substring(0, pos) : value_names[ii];

      for (int jj=0; jj<data_types.length; jj++) {

        String dtype_string = data_types[jj];
        pos = dtype_string.indexOf('|');
        // Every CSV_DataTypes entry must contain '|'. Without one, substring(0, -1) throws, and
        // load returns 0 with nothing loaded.
        String dtype_column_name = dtype_string.substring(0, pos);

        if (dtype_column_name.equals(names[ii] ) )  {
          total_columns_with_types++;
          break;
        }
      }

      }   // end for this item in header
      // Columns are the header names plus the data types that match no header name. With 5 header
      // names, 4 data types and 3 of those matching, this gives 3 + 2 + 1 = 6. That value sizes yi
      // and ci in load.
      total_num_columns =
      total_columns_with_types +
          (value_names_count - total_columns_with_types) +
          (data_types_count - total_columns_with_types);
    } else {
      total_num_columns = value_names_count;
    }

    // updated later by setupDataTypes2
    number_of_columns = total_num_columns;

  } // end of setupDataTypeCounts


  /**
    * Parse a single CSV cell: surrounding quotes are removed, doubled
    * quotes are unescaped and unquoted values are trimmed.
    * Returns null for a null or empty cell.
    */
  private String parse_CSV_cell(String line) throws Exception
  {
    if (line == null)
    {
      return null;
    }

    if (line.length() == 0)
    {
      return null;
    }

    int line_len = line.length();

    StringBuffer cell_so_far = new StringBuffer();

    boolean cell_started = false;
    boolean is_outside_quote = true;

    boolean has_trailing_ws = true;

    // loop for every character in line
    for (int ii=0; ii < line_len; ii++)
    {
      char cur_char = line.charAt(ii);

      // handle escaped double quotes
      if (!is_outside_quote && cur_char == '"' && ii != line_len - 1 &&
          line.charAt(ii + 1) == '"')
      {
        cell_so_far.append("\"");
        ii++;
        continue;
      }

      // closing quote: ignore the rest up to the next separator
      if (!is_outside_quote && cur_char == '"')
      {
        // Text between the closing quote and the next separator is dropped, so "ab"cd gives ab.
        while (++ii < line_len && line.charAt(ii) != csv_separator)
        {
        }
        is_outside_quote = true;
        break;
      }

      if (is_outside_quote && cur_char == '"')
      {
        // beginning a quoted field
        cell_started = true;
        is_outside_quote = false;
        has_trailing_ws = false;
      }
      // ignore leading unquoted whitespace
      else if (cell_started || !is_outside_quote || !Character.isWhitespace(cur_char))
      {
        cell_started = true;
        cell_so_far.append(cur_char);
      }
    } // for each char on the current line

    // An unterminated quote in the header aborts the whole load through load's catch.
    if (!is_outside_quote)
    {
      throw new Exception("End of string before closing quote");
    }

    String string_in_cell = cell_so_far.toString();
    // Only unquoted cells are trimmed: unquoted "  a b  " gives "a b", while a quoted cell keeps
    // its spaces. A quoted empty header "" stays an empty string rather than null, so it is not
    // screened.
    if (has_trailing_ws)
    {
      string_in_cell = string_in_cell.trim();
      if (string_in_cell.length() == 0)
      {
        string_in_cell = null;
      }
    }
    return string_in_cell;
  } // end of parse_CSV_cell


  /**
    * Parse num_values_to_parse cells of a record into values.
    * Quoted cells may contain the separator, and a quoted cell that is
    * not closed on the line is continued on the following record
    * parameters. Empty cells are stored as null.
    * @return the number of cells parsed
    */
  protected int parse_CSV_record(FieldApplet fieldApplet,
      String line, int cur_entry_num, String values[], int num_values_to_parse, char fdelim)
  throws Exception
  {
    int idx = 0;
    int len = line.length();
    int canonical_idx;

    for (canonical_idx = 0; canonical_idx < num_values_to_parse; canonical_idx++)
    {
      StringBuffer cell_so_far = new StringBuffer();
      boolean cell_started = false;
      boolean is_outside_quote = true;

      boolean has_trailing_ws = true;

      // loop for each character of the cell, gathering multiple lines if required
      while (true)
      {
        // Reaching the end of the line outside quotes ends the cell. idx then stays past len, so
        // every remaining cell of a short record becomes null.
        if (idx >= len)
        {
          if (is_outside_quote)
          {
            break;
          }
          last_entry_num = ++cur_entry_num;
          line = fieldApplet.getParameter("D" + cur_entry_num);
          if (line == null)
          {
            throw new Exception("EOF before closing quote in record");
          }
          len = line.length();
          idx = 0;
          // A quoted cell continued on another parameter keeps the line break as "\n".
          cell_so_far.append("\n");
        }
        char cur_char = line.charAt(idx);

        // separator outside quotes ends the cell
        if (is_outside_quote && cur_char == fdelim)
        {
          break;
        }

        // handle escaped double quotes
        if (!is_outside_quote && cur_char == '"' && idx != len - 1 &&
            line.charAt(idx + 1) == '"')
        {
          cell_so_far.append("\"");
          idx++;
        }
        else
        {
          // closing quote: ignore the rest up to the next separator
          if (!is_outside_quote && cur_char == '"')
          {
            // Skips to the next separator and leaves idx on it. The idx++ after the loop then
            // steps over it.
            while (++idx < len && line.charAt(idx) != fdelim)
            {
            }
            break;
          }
          if (is_outside_quote && cur_char == '"')
          {
            // beginning a quoted field
            cell_started = true;
            is_outside_quote = false;
            has_trailing_ws = false;
          }
          // ignore leading unquoted whitespace
          else if (cell_started || !is_outside_quote || !Character.isWhitespace(cur_char))
          {
            cell_started = true;
            cell_so_far.append(cur_char);
          }
        }
        idx++;
      }

      values[canonical_idx] = cell_so_far.toString();
      if (has_trailing_ws)
      {
        values[canonical_idx] = values[canonical_idx].trim();
      }
      // Unlike parse_CSV_cell, a quoted empty cell "" also becomes null here.
      if (values[canonical_idx].length() == 0)
      {
        values[canonical_idx] = null;
      }
      // skip the separator
      idx++;
    }   // end of for each expected header

    return canonical_idx;
  } // end of parse_CSV_record

    /**
      * Parses a number; a leading 'h' marks a hexadecimal integer.
      * @param s (String) the text to parse
      * @return double The value, or NEGATIVE_INFINITY if it cannot be parsed
      */
     protected double parseNumber(String s) {
     double loadedVal = 0;
     try {
       // A leading 'h' reads the rest as hex, so "h1F" gives 31. "h", "h80000000" (past
       // Integer.MAX_VALUE), an empty string and null all throw and give NEGATIVE_INFINITY.
       loadedVal =
         (s.charAt (0) == 'h')
         ? Integer.parseInt(s.substring(1), 16)
         : Double.valueOf (Statics.stripNonNumeric(s)).doubleValue();
     } catch (Exception e)   {
       loadedVal = Double.NEGATIVE_INFINITY;
     }
     return loadedVal;
   } // end of parseNumber


 // Text and image-valued fields ("img..." names) are stored as an index
 // into load_values; the table maps each distinct value to its index.
 // Other values are stored as themselves.
 protected Object encodeValue(String name, String value,
         FastHashtable table, FastVector load_values, int inx,
                              boolean field_is_text)
{

    if (field_is_text || name.startsWith("img"))
    {
        // The new index is the value's position in load_values plus inx. A value seen earlier in
        // the same load reuses its index because one table serves all records.
        Integer vp;
        // look up table to find index.
        if ((vp = (Integer)table.get(value)) == null)
        {
            // add it to string table
            vp = new Integer(load_values.size() + inx);
            table.put(value, vp);
            load_values.addElement(value);
        }
        return vp; // represent value by its index.
    }
    return value;
}


 // Simple search starting at startindex; returns -1 if not found.
 protected int indexOfName(String value, String[] value_names, int startindex)
 {
   if (value_names == null)
     return -1;

   for (int ii=startindex; ii< value_names.length; ii++)
   {
     if (value.equals(value_names[ii]))
     {
       return ii;
     }
   }
   return -1;
 }


 /**
    * Defines the attributes for the header columns and for data types
    * that do not appear in the header.
    * @param value_names_1 names of the numeric values
    * @param num_exp marks the numeric names already used
    * @param numericarray receives the numeric index of each column, or -1
    * @param value the header names; the data type suffixes are removed
    * @param treeMapGenerator receives the attribute definitions
    * @param main_application the group name, or null
    * @param ci receives the attribute type of each column
    * @param CSV_data_types the data type definitions, or null
    * @return int the number of numeric columns
    */
   protected int setupDataTypes2(String[] value_names_1,
      boolean [] num_exp,
      int [] numericarray, String [] value,
                                                      TreeMapGenerator
                                                      treeMapGenerator,
                                                      String
                                                      main_application, int [] ci,
                                                      String [] CSV_data_types)
   {
     if (verbose) {
       System.out.println("setupDataTypes: start data type parsing:");
     }

     boolean  processed_datatype[] = CSV_data_types == null ? null : new boolean[CSV_data_types.length];
     if (CSV_data_types != null) {
       for (int kk=0; kk<CSV_data_types.length; kk++) {
         processed_datatype[kk] = false;
       }
     }

     String temp_vn[] =  new String[value_names_count];
     int m = 0;
     int next_numeric_idx = 0;

     try
     {
       int ii;
       for (ii =0; ii < value.length; ii++)
       {
         numericarray[ii] = -1;
         boolean processed_this_value = false;

         int pos = value[ii].indexOf('|');
         if (pos != -1)
         {
           temp_vn[ii] = value[ii].substring(0,pos);
         }
         else {
           temp_vn[ii] = value[ii];
         }

         // This is checked before the data types, so empty headers are screened even when
         // CSV_DataTypes is given.
         if (placeholder_string.equals(temp_vn[ii]))
         {
           // empty header: a numbered screened column
           m++;
           // Successive empty headers become the placeholder followed by 1, 2, ..., which keeps
           // their attribute names distinct.
           temp_vn[ii] = temp_vn[ii] + Integer.toString(m);
           treeMapGenerator.defineAttribute(temp_vn[ii]+"|NODATA", main_application);
           treeMapGenerator.getAttribute(temp_vn[ii], main_application).setColScreenedFlag(true);
         }
         else if (CSV_data_types != null)
         {
           // When CSV_DataTypes is given, a "|type" suffix in the header is only used for matching
           // by name. The type comes from the CSV_DataTypes entry.
           for (int jj=0; jj < CSV_data_types.length; jj++)
           {
             String column_name = CSV_data_types[jj].substring(0, CSV_data_types[jj].indexOf('|'));
             if (!column_name.equals(temp_vn[ii]))
             {
               continue;
             }

             // A true result from defineAttribute is taken as a numeric column, which gets the
             // next slot in the numeric values.
             if (treeMapGenerator.defineAttribute(CSV_data_types[jj], main_application))
             {
               numericarray[ii] = next_numeric_idx++;
             }
             processed_datatype[jj] = true;
             processed_this_value = true;
             break;
           }
           // columns without a data type are screened
           if (!processed_this_value)
           {
             treeMapGenerator.defineAttribute(temp_vn[ii]+"|TEXT", main_application);
             treeMapGenerator.getAttribute(temp_vn[ii], main_application).setColScreenedFlag(true);
           }
         }
         else if (value[ii].indexOf('|') == -1)
         {
           int j = indexOfName(value[ii],value_names_1,0);
           // num_exp marks the tm.value_names entries already given a column. A repeated header
           // name therefore falls through to the duplicate warning and gets no new attribute
           // definition.
           if (j >= 0 && !num_exp[j])
           {
             numericarray[ii] = next_numeric_idx++;
             num_exp[j] = true;
             treeMapGenerator.defineAttribute(value[ii]+"|NUMBER", null);
             if (verbose)
             {
               System.out.print(""+value[ii]+": "+numericarray[ii]+", ");
             }
           }
           // not a numeric value, add it as optional
           else if (j == -1)
           {
             if ("_TRACK_IMG".equalsIgnoreCase(value[ii]))
             {
               treeMapGenerator.defineAttribute(value[ii]+"|TRACKING_IMAGE", null);
             }
             else if ("_TRACK_COL".equalsIgnoreCase(value[ii]))
             {
               treeMapGenerator.defineAttribute(value[ii]+"|TRACKING_COLOR", null);
             }
             else
             {
               treeMapGenerator.defineAttribute(value[ii]+"|TEXT", null);
             }
             if (verbose)
             {
               System.out.print(""+value[ii]+": optional, " );
             }
           }
           else
           {
             System.out.println("Warning: csv header contains duplicate csv column name = "  + value[ii]);
           }
         }
         else if (treeMapGenerator.defineAttribute(value[ii], main_application))
         {
           numericarray[ii] = next_numeric_idx++;
         }

         ci[ii] = treeMapGenerator.getAttribute(temp_vn[ii], main_application).type;
         // readRecords looks attributes up by these bare names, so the suffix is removed in place.
         value[ii] = temp_vn[ii];
       }  // for every column in CSV header

       // data types without a header column are added as missing columns
       if (CSV_data_types !=  null) {
         for (int kk=0; kk<CSV_data_types.length; kk++) {
           if (!processed_datatype[kk]) {
             // ii continues past the header columns, so these missing columns take the slots after
             // them in numericarray and ci.
             numericarray[ii] =  -1;
             String name = CSV_data_types[kk].substring(0, CSV_data_types[kk].indexOf('|'));
             if (treeMapGenerator.defineAttribute(CSV_data_types[kk], main_application)) {
               numericarray[ii] = next_numeric_idx++;
             }
             ci[ii] = treeMapGenerator.getAttribute(name, main_application).type;
             treeMapGenerator.getAttribute(name, main_application).setColMissingFlag(true);
             ii++;
             processed_datatype[kk] = true;
           }
         }
       }
       // readRecords sizes its values array from this count. If an exception stopped the loop, the
       // count from setupDataTypeCounts stays.
       number_of_columns = ii;

       if (verbose)
       {
         for (int kk = 0; kk < numericarray.length; kk++)
         {
           System.out.println("setupDataTypes: value_indices[" +
                              kk + "] = " + numericarray[kk]);
         }
       }
     }
     catch (Exception e)
     {
       e.printStackTrace();
       if (main_application != null)
         System.out.println("ERROR: loading group data for group '" +
            main_application + "': " + e);
       else
         System.out.println("ERROR: loading data: " + e);
     }

     if (verbose)
     {
       System.out.println("");
     }

     // The number of numeric slots handed out. readRecords uses it as the length of num_values for
     // each record.
     return next_numeric_idx;
   }


}
