package unnamed;

import java.awt.Color;
import java.awt.Image;
import java.net.URL;

/**
 * This class manages the loading of cell data from a honeycomb's <em>Data Provider Interface</em> (DPI),
 * which is implemented by a class of type <code>DataProviderInterface</code>.
 */
public class DataManager {
	/**
	 * The data provider which implements the honeycomb-specific data access.
	 */
	DataProviderInterface dataProvider;

	/** Debug outputs toggle */
	private boolean debug;

	/** Count of nodes/documents/records with processing errors */
	private int errorCount;

	private int spareCount;
	
	/** Count of data types */
	private int dataTypeCount;

	/**
	 * Create a data provider of the specified class using that class's default constructor.
	 */
	public DataProviderInterface init(String dpiClass, boolean debugFlag) {
		debug = debugFlag;

		DataProviderInterface it = null;		
		try {
			// This first lookup only supplies the name for the debug message.
			String cname = Statics.forName(dpiClass).getName();
			if (debug) {
				System.out.println("DataManager.init: forName found Class " + cname);
			}
			// The class needs a public no-argument constructor. On any failure null is returned
			// and the existing dataProvider is left unchanged.
			it = (DataProviderInterface) Statics.forName(dpiClass).newInstance();
			if (debug)
				System.out.println("DataManager.init: created instance of "
					+ "DataProviderInterface " + dpiClass);
			dataProvider = it;
			return it;
		} catch (ClassNotFoundException e) {
			System.out.println("DataManager.init: could not find requested class: " + dpiClass);
			return null;
		} catch (Exception e) {
			System.out.println("DataManager.init: problems instantiating requested class: " + dpiClass);
			return null;			
		}
	}

	/**
	 * Load the cell records from the data provider into the honeycomb.
	 *
	 * @param fieldApplet parent FieldApplet
	 * @param dataLoader generated tree and nodefield to receive the data. 
	 * @param textReplacer to substitute HTML and other textual codes
	 * @param channelIndex unused
	 * @param version unused
	 * @param strings collects unique values that are stored by index
	 * @param loadFlag to enable debugging messages
	 * @return the number of records loaded
	 */
	public int load(FieldApplet fieldApplet, TreeMapGenerator dataLoader,
		TextReplacer textReplacer, int channelIndex, int version,
		FastVector strings, boolean loadFlag) {

		// directly retrieve some parameters specific to data loading
		debug = loadFlag;
		String [] valueNames = Statics.parseStrings(fieldApplet.getParameter("tm.value_names"), "|");
		String [] optionalNames = Statics.parseStrings(fieldApplet.getParameter("tm.optional_names"), "|");
		String [] optionalValues = Statics.parseStrings(fieldApplet.getParameter("tm.optional_values"), "|");

		// fill in the columns information and generate the attribute-based node list hierarcy
		int numRecordsLoaded = 0;
		try {	
			// figure out how many data types.
			String datatype_str = fieldApplet.getParameter("tm.data_provider.data_types.cells");
			// The parameter is a comma-separated list with one entry per column, each written as
			// "name|...". If it is missing, the count becomes 0.
			String [] dataTypeValues = (datatype_str == null) ? (null) : (Statics.parseStrings(datatype_str, ','));
			setupDataTypeCounts (dataTypeValues);

			// create node types based on value names
			boolean [] columnUseFlag = new boolean[valueNames.length];
			// These arrays are sized by dataTypeCount, so setupDataTypeCounts must run first.
			int [] valueIndices = new int[dataTypeCount];
			int [] dataTypeTypes = new int[dataTypeCount];
			String [] columnNames = new String[dataTypeCount];
			int numNumerics = setupDataTypes(valueNames, 
				columnUseFlag, valueIndices, columnNames, dataLoader, null, dataTypeTypes, dataTypeValues);
			if (debug)
				System.out.println("setupDataTypes: returned num_numerics = " + numNumerics);

			// create auxiliary attribute names
			for (int i=0; i<optionalNames.length; i++)
				dataLoader.defineAttribute(optionalNames[i] + "|TEXT", null);
			// Renumbering runs after both the column attributes and the optional text attributes
			// are defined.
			dataLoader.renumberAttributes(null);

			// init connection to the dpi data provider
			URL	 url			= fieldApplet.getDocumentBase();
			URL	 codeBase		= fieldApplet.getCodeBase();
			String	 initArg		= fieldApplet.getParameter("tm.data_provider.info");
			// The provider must be initialised before column names are published and before rows
			// are read. It takes the code base first and fails with -1.
			if (dataProvider.init(codeBase, url, initArg) < 0)
				throw new Exception("data provider init failed");
			
			// publish the cell column names to the data provider
			dataProvider.publishCellAttributes(columnNames);
			
			// The count returned is zero when nothing was loaded, or the number of records read
			// before any failure.
			numRecordsLoaded = loadCellRecords (fieldApplet, dataLoader, textReplacer, strings,
				loadFlag, valueIndices, numNumerics, columnNames,
				optionalNames, optionalValues, null, null, 
				dataTypeTypes);
				
			// done with the data provider
			dataProvider.close();
			
		} catch (Exception e) {
			System.out.println("catch: error connecting or reading from DPI datasource: " + e);
			e.printStackTrace();
		}

		if (numRecordsLoaded == 0)
			System.out.println("There is no Honeycomb data to load.");
		return numRecordsLoaded;
	}


	/**
	 * Reads rows until loadCellData returns -1. Each row fills rowStrings in columnNames order.
	 * The try wraps the whole loop, so the first exception ends reading for this load.
	 */
	private int loadCellRecords (FieldApplet fieldApplet,
		TreeMapGenerator dataLoader, 
		TextReplacer textReplacer, FastVector strings, boolean debugFlag,
		int[] valueIndices, int numNumerics, String[] columnNames,
		String[] optionalNames, String[] optionalValues, String distKey, 
		String distTree, int[] dataTypeTypes) 
	throws Exception {		
	
		// state variables needed for dialing with lines in file
		FastHashtable strToIndexTable = new FastHashtable(33);
		int numRecordsLoaded = 0;
		String str = null;

		// One row buffer is reused, and the provider overwrites it for each record.
		String [] rowStrings = new String[dataTypeCount];
		int numrecs = -1;
		try {
		while((numrecs = dataProvider.loadCellData (rowStrings)) != -1) {

			// Values and attributes are fresh for every record, because each record becomes its
			// own node.
			double [] values = new double[numNumerics];
			FastHashtable ht = new FastHashtable(19);
			numRecordsLoaded++;

			int has_track = 0;
			for (int i=0; i<dataTypeCount; i++) {
				DataType attr = dataLoader.getAttribute (columnNames[i], distKey);

				// skip screened columns
				if (attr.getColScreenedFlag()) {
					if (debugFlag)
						System.out.println("Found SCREENED data, skipping column #" + i
							+ " name: " + columnNames[i] + " string: " + str);
					continue;
				}

				// clean up text only if it will be used
				if (valueIndices[i] != -1 && attr.type==0) {
					// If this is a numeric data field, parse a value from the
					// text; don't bother to do anything else to the text.
					if (valueIndices[i] != -1)
						values[valueIndices[i]] = parseNumericValue (rowStrings[i]);
					else 
						System.out.println("Error: value_indices array does not have valid index");
				} else {
					// otherwise if it's a text field, do char replacement
					str = Statics.doCharSubstitution(rowStrings[i]);					
					if (str!=null) {
					if ("_TRACK_IMG".equalsIgnoreCase(columnNames[i])
						&& str.trim().length() > 0) {
						// A non-blank track column marks the node as tracked and stores the shared
						// track image instead of the text.
						ht.put("_TRACK_IMG", (Image) fieldApplet.properties.get(Statics.CODE_336));
						has_track = 1;
					} else if ("_TRACK_COL".equalsIgnoreCase(columnNames[i])
						&& str.trim().length() > 0) {
						// The color at index 1 is preferred, and index 0 is used when it is null.
						Color color = ((Color[]) fieldApplet.properties.get(Statics.CODE_337))[1];
						if (color == null)
							color = ((Color[]) fieldApplet.properties.get(Statics.CODE_337))[0];
						ht.put("_TRACK_COL", color);
						has_track = 1;
					} else {
						// Columns of type 4, like names starting with "img", are stored as
						// string-table indices.
						ht.put(columnNames[i], 	
							resolveCellValue (columnNames[i], str, strToIndexTable, strings, 0,
							dataTypeTypes[i] == 4));
					}
					}
				}

				if (debugFlag) {
					System.out.println("handleDataLoad: ht.get("
						+ columnNames[i] + ") = " + ht.get(columnNames[i]));
					if (valueIndices[i] != -1)
						System.out.print("f[" + i + "] " + values[valueIndices[i]] + ",");
					System.out.println("line" + numRecordsLoaded + ": " + i + " = " + str);
				}
			
			} // end of loop over columns

			// process group info, if data is distributed
			DataNode node = null;
			// load always passes a null distKey, so every record becomes a node.
			if (distKey == null || distKey.equals((String) ht.get(distTree))) {
				node = dataLoader.addNode (ht, values, null, distKey);

				// compute optional columns
				if (optionalValues != null) {
					for (int i=0; i<optionalValues.length; i++) {
						// Optional values are computed from the node after it is added. Track
						// entries follow the same rules as for columns.
						str = Statics.fillData ((String) optionalValues[i], fieldApplet, node);

						// deal with tracking info
						if ("_TRACK_IMG".equalsIgnoreCase(optionalNames[i])
								&& str != null && str.trim().length() > 0) {
							ht.put("_TRACK_IMG", (Image) fieldApplet.properties.get(Statics.CODE_336));
							has_track = 1;
						} else if ("_TRACK_COL".equalsIgnoreCase(optionalNames[i]) 
							&& str != null && str.trim().length() > 0) {
							Color color = ((Color[]) fieldApplet.properties.get(Statics.CODE_337))[1];
							if (color == null)
								color = ((Color[]) fieldApplet.properties.get(Statics.CODE_337))[0];
							ht.put("_TRACK_COL", color);								
							has_track = 1;
						} else
							ht.put (optionalNames[i], resolveCellValue 
							(optionalNames[i], str, strToIndexTable, strings, 0, false));
					}
				}

				// be sure to add to field of currently tracked cells if it should be
				if (has_track != 0)
					fieldApplet.addTrackedCell (node);

				if (debugFlag)
					System.out.println("DataManager: record " + numRecordsLoaded + " done");
			}
		}
		}catch (Exception e) {
			// errorCount is a field, so it accumulates across loads on this instance. Stack traces
			// print only while it is below 10.
			if (errorCount++ < 10) {
				System.err.println("DataManager: error in record " +
					numRecordsLoaded + ": " + e);
				e.printStackTrace();
			} else if (errorCount == 11) {
				System.err.println("DataManager: There are more than 10 lines " +
							"with errors; suppressing further error messages");
			}		
		}
		System.out.println("DataManager: read " + numRecordsLoaded + " records (cells); there were " + errorCount +" records with errors");
		return numRecordsLoaded;
	}
	
	
	/**
	 * Set the number of data types from the data provider's type list.
	 */
	protected void setupDataTypeCounts(String [] dpiDataTypeValues) {
		// A null list means zero columns.
		if (dpiDataTypeValues == null) {
			dataTypeCount=0;
			System.out.println ("Warning: No data types defined for DataProviderInterface");
			return;
		} else
			dataTypeCount = dpiDataTypeValues.length;
		if (debug)
			System.out.println ("setupDataTypeCounts: num data types = " + dataTypeCount);
	}
	/**
	 * Define an attribute for each data type of the data provider and
	 * return the number of numeric types, or -1 if there are no data types.
	 */
	protected int setupDataTypes(
		String [] valueNames,
		boolean [] columnUseFlag, int [] valueIndices, String [] columnNames,
		TreeMapGenerator dataLoader, String dpiDataTypeName,
		int [] columnTypes, String [] dpiDataTypeValues) 
	{
	    	if (debug)
		    	System.out.println ("setupDataTypes: start data type parsing:");

		// parse the data types from data provider
		boolean usedDataTypes [] = (dpiDataTypeValues == null) ? (null) : (new boolean [dataTypeCount]);
		if (dpiDataTypeValues != null)
			for (int i=0; i<dataTypeCount; i++) usedDataTypes[i] = false;
		// With no data types, -1 is returned instead of a numeric count.
		if (dpiDataTypeValues == null)
			return -1;

		// load set of data after parsing the types
		int numnum = 0;  // track actual numeric indices
		try {

			// first load the column_type definitions that are in the DPI
			if (debug)
				System.out.println ("setupDataTypes: starting load of types, dpiDataTypeCount = "
					+ dataTypeCount);						
			for (int i=0; i<dataTypeCount; i++) {

				// create a new data type and add it to the list
				valueIndices[i] = -1;
				// Each entry must contain '|', and the column name is the text before it. For
				// example, "a|b" gives "a". An entry without '|' throws, and the catch below
				// leaves the later columns unset.
				columnNames[i] = dpiDataTypeValues[i].substring(0, dpiDataTypeValues[i].indexOf('|'));

				if (debug)
					System.out.println ("setupDataTypes: creating new data type for column_names[" 
						+ i + "] = " + columnNames[i]);	
				// True means the attribute is numeric, and it gets the next slot in the values
				// array. Types numeric, text, numeric give indices 0, -1, 1 and a return of 2.
				if (dataLoader.defineAttribute(dpiDataTypeValues[i], null)) {
					if (debug)
						System.out.println ("setupDataTypes: newDataType returned numeric type, value_indices["
							+ i + "] = " + numnum);
					valueIndices[i] = numnum++;
				}
				usedDataTypes[i] = true;		
				columnTypes[i] = dataLoader.getAttribute(columnNames[i], null).type;
				if (debug)
					System.out.println ("setupDataTypes: setting dataTypeTypes[" + i + "] = " 
						+ columnTypes[i]);
			}

			// print the resulting value indices
			if (debug) {
				for (int i=0; i<valueIndices.length; i++)
					System.out.println ("setupDataTypes: value_indices["+i+"] = "+valueIndices[i]);
			}

		} catch (Exception e) {
		    	// Errors are only logged. The count of numeric columns set up before the failure
		    	// is still returned.
		    	e.printStackTrace();
			if (dpiDataTypeName != null)
				System.out.println("ERROR: loading group data for group '"
					+ dpiDataTypeName + "': " + e);
			else
				System.out.println("ERROR: loading data: " + e);
		}
        
        if (debug)
            System.out.println("");
		return numnum;
	}

	/**
	 * Convert a hex value (prefixed with 'h') or a decimal number and
	 * toss out any other fluff from the string.
	 */
	protected double parseNumericValue (String str) {
		double val;
		try {
			// A leading 'h' means hexadecimal, so "hff" gives 255. Empty, null or unparsable text
			// gives negative infinity.
			if (str.charAt(0) == 'h')
				val = (double) Integer.parseInt(str.substring(1), 16);
			else
				val = Double.valueOf(Statics.stripNonNumeric(str)).doubleValue();
		} catch (Exception e) {
			val = Double.NEGATIVE_INFINITY;
		}
		return val;		
	}

	/** Translates a textual value into a reference to the text or index of where it is stored. */
	protected Object resolveCellValue (String name, String str, FastHashtable ht, FastVector strings, int offset, boolean obscolor) {
		// Each distinct string is stored once in strings, and its index is its position plus
		// offset. "a", "b", "a" with offset 0 give 0, 1, 0. If strings already holds entries, new
		// indices continue from its size.
		if (obscolor || name.startsWith("img")) {
			Integer index = (Integer) ht.get(str);

			// not found -> create new index
			if (index == null) {
				index = new Integer(strings.size() + offset);
				ht.put(str, index);
				strings.addElement (str);
			}
			return index;
		} else
			return str;
	}

	/**
	 * Return the index of name in the "names" list, searching from offset.
	 * Return -1 if name not in the "names" list, or if the "names" list is null.
	 */
	protected int indexOfName(String name, String [] names, int offset) {
		if (names == null)  return -1;
		for (int j=offset; j<names.length; j++) {
			if (name.equals(names[j]))
				return j;
		}
		return -1;
	}	
}
