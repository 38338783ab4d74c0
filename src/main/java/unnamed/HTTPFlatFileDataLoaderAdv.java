package unnamed;

import java.awt.Color;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public class HTTPFlatFileDataLoaderAdv implements DataLoader {
  public static final String NODATA = "NULL";

  boolean verbose;
  private boolean logRealtime = true; // for debugging

  int errorCount;

  // character used to separate fields
  // default is comma
  char separator = (char) ',';

  private Character placeholderChar = new Character((char) 0x7f);
  private String placeholderName = placeholderChar.toString();

  private int headerColumnCount, dataTypeCount, totalColumnCount, valueColumnCount;

  /**
   * Must run before setupDataTypes, because headerColumnCount and totalColumnCount size its index
   * arrays and its field buffer.
   */
  private void setupDataTypeCounts(String[] headerArray, String[] csv_datatypes) {
    if (headerArray == null) {
      headerColumnCount = 0;
    } else {
      headerColumnCount = headerArray.length;
    }

    if (csv_datatypes == null) {
      dataTypeCount = 0;
    } else {
      dataTypeCount = csv_datatypes.length;
    }

    System.out.println("setupDataTypeCounts: Num data types (from CSV_DataTypes) = " + dataTypeCount);

    // a data type whose name is also a csv header is counted only once
    if (csv_datatypes != null) {
      String[] fields = new String[headerColumnCount];
      int optionalAllowedCount = 0;
      for (int i = 0; i < headerArray.length; i++) {
        int pipeIx = headerArray[i].indexOf('|');
        if (pipeIx != -1) {
          fields[i] = headerArray[i].substring(0, pipeIx);
        } else {
          fields[i] = headerArray[i];
        }

        for (int j = 0; j < csv_datatypes.length; j++) {
          // Every CSV_DataTypes entry must contain '|', otherwise substring(0, -1) throws.
          String fieldname = csv_datatypes[j].substring(0, csv_datatypes[j].indexOf('|'));
          if (fieldname.equals(fields[i])) {
            optionalAllowedCount++;
            break;
          }
        }
      }

      // Header columns plus data types, with a name present in both counted once. Example: header
      // a, b|NUMBER, c and data types b|NUMBER, d|TEXT give 3 + 2 - 1 = 4 columns, with d appended
      // as a missing column.
      totalColumnCount = optionalAllowedCount + (headerColumnCount - optionalAllowedCount) + (dataTypeCount - optionalAllowedCount);
    } else {
      totalColumnCount = headerColumnCount;
    }

    valueColumnCount = totalColumnCount;
  }

  public int loadGroup(FieldApplet applet, TreeMapGenerator generator, boolean verbose, String group_name, String info) {
    // parse group info: url;groupby;zipped
    String[] array = Statics.parseStrings(info, ";");
    // info must split into at least three parts. These reads sit outside the try, so a short
    // string throws to the caller. A third part of "t", in any case, means the stream is gzip
    // compressed.
    String csv_url = array[0];
    String groupby = array[1];
    boolean is_zipped = array[2].toLowerCase().equals("t");

    int loadedCount = 0;
    BufferedReader bufferedReader = null;

    try {
      bufferedReader = openReader(applet, csv_url, is_zipped);

      String tmp = applet.getParameter("CSV_separator");
      // The separator changes only for a one-character parameter. Otherwise the current value
      // stays, which is the default comma or whatever an earlier call set.
      if (tmp == null) {
      } else if (tmp.length() != 1) {
      } else {
        separator = tmp.charAt(0);
      }

      tmp = applet.getParameter("CSV_DataTypes." + group_name);
      String[] csv_datatypes = (tmp == null ? null : Statics.parseStrings(tmp, ','));

      // Header names here are not passed through parseHeaderName, unlike in load.
      String[] headerArray = Statics.parseStrings(bufferedReader.readLine(), separator);

      // Note: do this before calling setupDataTypes
      setupDataTypeCounts(headerArray, csv_datatypes);

      int[] value_indices = new int[totalColumnCount];
      int[] valueTypeIndices = new int[totalColumnCount];

      int valueIndex = setupDataTypes(null, null, value_indices, headerArray, generator, group_name, valueTypeIndices, csv_datatypes);

      generator.renumberAttributes(group_name);

      loadedCount = loadRecords(applet, generator, null, new FastVector(), verbose, value_indices, valueIndex, headerArray, null, null, bufferedReader, group_name, groupby, valueTypeIndices);
    } catch (Exception e) {
      System.err.println("DataLoader: error getting group data from '" + csv_url + "'");
      e.printStackTrace();
    } finally {
      try {
        if (bufferedReader != null)
          bufferedReader.close();
      } catch (Exception e) {
        System.out.println("DataLoader: unable to close csv stream.");
      }
    }

    if (loadedCount == 0) {
      System.out.println("There is no Honeycomb data to load.");
    }

    return loadedCount;
  }

  public int load(FieldApplet applet, TreeMapGenerator generator, TextReplacer matchString, int verbose_stride,
                  int max_filesize, FastVector value_array, boolean verbose) {

    this.verbose = verbose;

    int loadedCount = 0;
    boolean isZipped = false;

    String csv_url = applet.getParameter("CSV_URL");
    String tmp = applet.getParameter("CSV_GZIP_URL");
    // CSV_GZIP_URL, when present, overrides CSV_URL and turns on gzip decoding.
    if (tmp != null) {
      csv_url = tmp;
      isZipped = true;
    }

    String value_names_str = applet.getParameter("tm.value_names");
    String[] value_names = Statics.parseStrings(value_names_str, "|");

    String optional_attributes_str = applet.getParameter("tm.optional_names");
    String[] optional_attributes = Statics.parseStrings(optional_attributes_str, "|");
    String[] optional_substrings = Statics.parseStrings(applet.getParameter("tm.optional_values"), String.valueOf('|'));

    BufferedReader bufferedReader = null;

    try {
      bufferedReader = openReader(applet, csv_url, isZipped);

      String tmp1 = applet.getParameter("CSV_separator");
      if (tmp1 == null) {
      } else if (tmp1.length() != 1) {
      } else {
        separator = tmp1.charAt(0);
      }

      String csv_datatypes_str = applet.getParameter("CSV_DataTypes.cells");
      String[] csv_datatypes = (csv_datatypes_str == null ? null : Statics.parseStrings(csv_datatypes_str, ','));

      String[] headerArray = Statics.parseStrings(bufferedReader.readLine(), separator);

      // strip quotes and surrounding whitespace from the header names
      for (int i = 0; i < headerArray.length; i++) {
        String tmp2 = parseHeaderName(headerArray[i]);
        // A blank header column is renamed to placeholderName, and setupDataTypes then defines it
        // as a screened NODATA attribute.
        if (tmp2 == null) {
          // screen all data to and from this column
          headerArray[i] = placeholderName;
          System.out.println("Warning: empty column header, column " + i + " will be screened");
        } else {
          headerArray[i] = tmp2;
        }
      }

      // Note: do this before calling setupDataTypes
      setupDataTypeCounts(headerArray, csv_datatypes);

      boolean[] value_flags = new boolean[value_names.length];
      int[] value_indices = new int[totalColumnCount];
      int[] valueTypeIndices = new int[totalColumnCount];

      int valueIndex = setupDataTypes(value_names, value_flags, value_indices, headerArray, generator, null, valueTypeIndices, csv_datatypes);

      for (int i = 0; i < optional_attributes.length; i++) {
        // optional attributes are TEXT
        generator.defineAttribute(optional_attributes[i] + "|TEXT", null);
      }

      generator.renumberAttributes(null);

      loadedCount = loadRecords(applet, generator, matchString, value_array, verbose, value_indices, valueIndex, headerArray, optional_attributes, optional_substrings, bufferedReader, null, null, valueTypeIndices);
    } catch (Exception e) {
      String csv_fail_url = csv_url;
      if (tmp != null) {
        csv_fail_url = tmp;
      }
      System.err.println("DataLoader: error getting data from '" + csv_fail_url + "'");
      e.printStackTrace();
    } finally {
      try {
        if (bufferedReader != null)
          bufferedReader.close();
      } catch (Exception e) {
        System.out.println("DataLoader: unable to close csv stream.");
      }
    }

    if (loadedCount == 0) {
      System.out.println("There is no Honeycomb data to load.");
    }

    return loadedCount;
  }

  private long serverTime; // server time read from the realtime file

  public long getCurrentServerTime() {
    return this.serverTime;
  }

  // realtime update state
  String nodeIdAttribute;
  FastHashtable nodeTable = new FastHashtable();
  private int fillIndex;
  private int nextIndex;
  Integer currentKey;
  private double expiryDays = 10000;
  private String expiryAttribute;
  private long lastUpdateTime = System.currentTimeMillis();

  // Class::RealTimeNodes
  // Object to hold and manage the nodes created from realtime update file after it is parsed.
  // The 'filler' method parses the file and fills this object's content
  // The 'consumer' method later acts on it to update the "live" TreeMap.
  // The 'releaser' method at some later point clears/releases this object's content to the GC
  // Multiple objects of this class may be created and cause a backlog of unconsumed updates
  class RealTimeNodes {
    private final HTTPFlatFileDataLoaderAdv owner;
    public int counter;
    /**
     * States move from filling to filled to active to released. getNextNodeBuffer hands out only
     * filled buffers, and clear sets the state back to 0.
     */
    public final int stateFilling = 1;
    public final int stateFilled = 2;
    public final int stateActive = 4;
    public final int stateReleased = 8;

    public FastVector deleteKeys;
    public FastVector addedNodes;
    public FastVector trackedNodes; // for simple each node tracking
    public long timestamp; // time for this set of updates
    public int state; // current fill/load state

    public RealTimeNodes(long timestamp) {
      owner = HTTPFlatFileDataLoaderAdv.this;
      this.timestamp = timestamp;
      this.state = 0;
      deleteKeys = new FastVector();
      addedNodes = new FastVector();
      trackedNodes = new FastVector();
    }

    // release parts of the object for GC
    public void clear() {
      // After clear the vectors are null, so the buffer must not be read again.
      deleteKeys = null;
      addedNodes = null;
      trackedNodes = null;
      this.state = 0; // reset just for safety
    }

  }
  //END CLASS::RealTimeNodes

  // RETURNS: null if the next buffer is missing or not completely filled
  // RETURNS: RealTimeNodes object for parsed set of keys to delete and added nodes, if available
  public synchronized RealTimeNodes getNextNodeBuffer() {
    // Get next object in line for update
    currentKey = new Integer(nextIndex);
    // Buffers are consumed strictly in fill order. nextIndex advances only when the buffer at that
    // index exists and is filled, so a missing or unfinished one is asked for again on the next
    // call.
    RealTimeNodes nodes = (RealTimeNodes) nodeTable.get(currentKey);
    if (nodes == null) {
      System.out.println("Warning: RealTimeNodes[" + nextIndex + "] not in RTNodeTable");
      return nodes;
    } else if (nodes.state != nodes.stateFilled) {
      System.out.println("Warning: RealTimeNodes[" + nextIndex + "] not done with Fill");
      return null;
    }
    if (logRealtime) {
      System.out.println("RT Load Index: " + nextIndex);
    }
    nextIndex++;
    nodes.state = nodes.stateActive;
    return nodes;
  }

  // called at end of each update, throws away nodes object for GC
  public synchronized void releaseNodeBuffer(RealTimeNodes nodes) {
    // set state of buffer to released, release its FastVectors and remove the buffer record
    nodes.state = nodes.stateReleased;
    if (logRealtime) {
      System.out.println("RT Load Done.");
    }
    nodes.clear(); // tell it to release its FastVectors
    // Removes the entry under currentKey, which getNextNodeBuffer set. Each buffer must be
    // released before the next one is fetched, or the wrong entry is removed.
    nodeTable.remove(currentKey); // this should ensure GC will get the object
  }

  /**
   * Consumes one filled buffer: ages leaves and drops expired ones, applies deletes, then adds,
   * then tracking marks, then releases the buffer. Returns true when the display needs a redraw,
   * and false when no filled buffer is ready.
   */
  public boolean loadRealtimeData(FieldApplet applet, TreeMapGenerator generator) {

    boolean treeMapHasChanged = false, leavesRemoved = false;
    RealTimeNodes nodes = getNextNodeBuffer();
    if (nodes == null) {
      // no filled buffer is ready yet
      return false;
    }

    // Aging runs only when expiryDays is positive and an expiry attribute is named.
    if (this.expiryDays > 0 && this.expiryAttribute != null && this.expiryAttribute.length() > 0) {
      // age every leaf by the elapsed time in days; expired tracked leaves are untracked
      int ageAttr = generator.getAttribute(expiryAttribute, null).getValueStoreIndex();
      NodeInterface[] leafArray = applet.getLeafArray();
      long nowTime = System.currentTimeMillis();
      long diffTimeMs = nowTime - lastUpdateTime;
      // Converts milliseconds to days: 3,600,000 ms gives 1/24, about 0.0417 days.
      double elapsedInterval = ((((diffTimeMs / 1000.0) / 60.0) / 60.0) / 24.0);
      for (int i = 0; i < leafArray.length; i++) {
        double daysValue = leafArray[i].getValue(ageAttr);
        // NEGATIVE_INFINITY marks a leaf with no age value. It is left unchanged and never expires
        // in this loop.
        if (daysValue == Double.NEGATIVE_INFINITY) {
          continue;
        } else {
          daysValue += elapsedInterval;
          leafArray[i].setValue(ageAttr, daysValue);

          if (daysValue > expiryDays) {
            if (leafArray[i].getData("_TRACK_IMG") != null || leafArray[i].getData("_TRACK_COL") != null) {
              // Tracked leaves past the expiry are untracked before removeLeavesByCompare drops
              // them.
              applet.removeTrackedCell((DataNode) leafArray[i]);
            }
          }
        }
      }
      // Elapsed time is measured from the last aging pass, so lastUpdateTime moves only when aging
      // runs.
      lastUpdateTime = nowTime;
      treeMapHasChanged = true;
      // remove leaves whose age is beyond the expiry
      int removedCount = generator.removeLeavesByCompare(ageAttr, expiryDays, 1);
      Object label = null;
      leavesRemoved = (removedCount > 0);
    }

    ////////////////// BEGIN: delete existing records
    // uses the node id value (as double) to look up the node
    FastVector delItemList = nodes.deleteKeys;
    // Deletes are applied before adds, so the delete key queued by an UPDATE removes the old node
    // and not the replacement that carries the same id.
    if (delItemList.size() > 0) {
      int ix = generator.getAttribute(nodeIdAttribute, null).getValueStoreIndex();
      for (int i = 0; i < delItemList.size(); i++) {
        // Delete keys are Double id values, looked up through the node id attribute's value store
        // index.
        applet.removeTrackedCell(generator.pollLeaf(ix, (Double) delItemList.elementAt(i)));
      }
      System.out.println("Removed " + nodes.deleteKeys.size() + " nodes");
      nodes.deleteKeys.removeAllElements();
      leavesRemoved = true;
    }

    if (leavesRemoved) {
      // trimLeaves runs only after expiry removals or deletes.
      generator.trimLeaves();
    }

    /////////////////// END: delete existing records

    ////////////////// BEGIN: ADD fresh records
    if (nodes.addedNodes.size() > 0) {
      for (int i = 0; i < nodes.addedNodes.size(); i++) {
        generator.addNode((DataNode) nodes.addedNodes.elementAt(i), null);
      }
      System.out.println("Added " + nodes.addedNodes.size() + " nodes");
      // release parser temporary node objects
      nodes.addedNodes.removeAllElements();
      generator.commitPending();
      treeMapHasChanged = true;
    }

    ////////////////// END: ADD fresh records

    ////////////////// BEGIN: mark nodes that are being tracked on each update
    if (nodes.trackedNodes.size() > 0) {

      for (int i = 0; i < nodes.trackedNodes.size(); i++) {
        applet.addTrackedCell((DataNode) nodes.trackedNodes.elementAt(i));
      }
      System.out.println("Tracked " + nodes.trackedNodes.size() + " nodes");
      // release parser temporary node objects
      nodes.trackedNodes.removeAllElements();
    }

    ///////////////// END: mark nodes that are being tracked

    releaseNodeBuffer(nodes);

    // return true if the display needs redraw
    if (treeMapHasChanged || leavesRemoved) {
      return true;
    }
    return false;
  }

  // Parses a realtime update file into a RealTimeNodes buffer and registers it
  public boolean getRealtimeData(FieldApplet applet, TreeMapGenerator generator, FastVector fieldNames, int matchIndex,
                                 String nodeIdAttr, double nodeResetHrsFinal, String expiryAttrFinal, String rtnCsvUrl,
                                 boolean isRtnCsvZipped, char separatorArg, boolean verbose) {
    // Set ivars that may be used later on
    this.nodeIdAttribute = nodeIdAttr;
    this.expiryDays = nodeResetHrsFinal;
    this.expiryAttribute = expiryAttrFinal;
    this.lastUpdateTime = lastUpdateTime;

    // The result is true whenever expiry handling is configured, even if the file adds or deletes
    // nothing.
    boolean expireHandled = (nodeResetHrsFinal > 0 && expiryAttrFinal.length() > 0);
    boolean deletesExist = false, addsExist = false;
    this.verbose = verbose;

    BufferedReader bufferedReader = null;
    try {
      // The file holds a line with the server time in milliseconds since the epoch, then an
      // optional line "Delete,id,id,...", then a header "OP,name,name,...", then ADD or UPDATE
      // records up to the first blank line or end of stream.
      bufferedReader = openReader(applet, rtnCsvUrl, isRtnCsvZipped);
      // The argument replaces the instance separator, which later load calls also use.
      separator = separatorArg;

      // first line: server time
      String line1 = bufferedReader.readLine();
      line1 = (line1 == null ? null : line1.trim());

      if (line1 == null || line1.length() == 0) {
        return expireHandled || deletesExist;
      } else {
        // Expected one field: server time since Epoch (in millis)
        try {
          serverTime = Long.valueOf(line1);
        } catch (Exception e) {
          throw new IOException("getRealtimeData: Expected server time got: " + line1);
        }
      }

      // The fill index is taken before the body is parsed, and nodeTable keys the buffer by it. It
      // advances only when the buffer is registered, so a bad answer leaves no gap.
      Integer fillIndexInt = new Integer(fillIndex);
      if (logRealtime) {
        System.out.println("RT Fill Index: " + fillIndex);
      }
      RealTimeNodes nodes = new RealTimeNodes(serverTime);
      nodes.state = nodes.stateFilling;

      // Read the next line: optional delete list or csv header
      String line2 = bufferedReader.readLine();
      line2 = (line2 == null ? null : line2.trim());

      if (line2 != null && line2.length() > 0) {
        // Format "Delete,keyid,keyid,..."
        String[] delFields = Statics.parseStrings(line2, String.valueOf(separator), true, true);
        if (delFields[0].equalsIgnoreCase("delete")) {
          for (int i = 1; i < delFields.length; i++) {
            // A non-numeric delete key throws, and the outer catch then drops the whole update.
            nodes.deleteKeys.addElement(Double.valueOf(delFields[i]));
          }
          // Force the next line read as the header
          line2 = bufferedReader.readLine();
          line2 = (line2 == null ? null : line2.trim());
        }
      }

      // Expected a csv header line (op,<attribute names>)
      if (line2 == null || line2.length() == 0) {
        // delete data is possible; the buffer is registered as a full answer's is
        nodes.state = nodes.stateFilled;
        nodeTable.put(fillIndexInt, nodes);
        fillIndex++;
        return expireHandled || nodes.deleteKeys.size() > 0;
      } else {
        String[] headerFields = Statics.parseStrings(line2, String.valueOf(separator), true, true);

        //  Format is "OP,field,field,..."
        if (!headerFields[0].equalsIgnoreCase("OP")) {
          throw new IOException("getRealtimeData: Expected a csv header got: " + line2);
        }

        int idFieldIx = -1; // index of the node id column, if present
        DataType[] colDataTypes = new DataType[headerFields.length - 1];
        String missingAttrNames = "";
        int placeholderIx = 0;
        FastHashtable colNames = new FastHashtable(); // Set
        Integer ONE = new Integer(0);

        // Step 1: for each provided column name, make sure it is in the definitions
        for (int i = 1; i < headerFields.length; i++) {
          String fieldName = parseHeaderName(headerFields[i]);
          if (fieldName == null) {
            // screen all data to and from this column
            placeholderIx++;
            headerFields[i] = placeholderName + Integer.toString(placeholderIx);
            System.out.println("Warning: empty column header, column " + i + " will be screened");
          } else {
            headerFields[i] = fieldName;
          }

          DataType dt = generator.getAttribute(headerFields[i], null);
          colDataTypes[i - 1] = dt;
          if (dt == null) {
            missingAttrNames += (" " + headerFields[i]);
          } else {
            boolean screenedFlag = dt.getColScreenedFlag();
            // The node id column is matched without regard to case, and one must be present.
            if (nodeIdAttribute.equalsIgnoreCase(headerFields[i])) {
              idFieldIx = (i - 1);
            }
            if (!screenedFlag) {
              // Only unscreened columns count toward the required-name check below.
              colNames.put(dt.getName(), ONE);
            }
          }
        }

        if (missingAttrNames.length() != 0) {
          throw new IOException("getRealtimeData: Unknown csv column name(s): " + missingAttrNames);
        }

        if (idFieldIx == -1) {
          throw new IOException(
            "getRealtimeData: No node identifier attribute name found in the csv header.  Expected to find: " +
            nodeIdAttribute);
        }

        // Step 2: Now make sure all required column names are provided
        String[] attrNames = generator.getAttributeNames(null);
        for (int j = 0; j < attrNames.length; j++) {
          if (!colNames.containsKey(attrNames[j])) {
            missingAttrNames += (" " + attrNames[j]);
          }
        }

        if (missingAttrNames.length() != 0) {
          throw new IOException("getRealtimeData: Missing csv column name(s): " + missingAttrNames);
        }

        FastHashtable value_table = new FastHashtable(33);

        int rows = 0;
        NodeInterface[] trackedNodes = applet.getTrackedLeaves();

        String line3;
        while ((line3 = bufferedReader.readLine()) != null) {

          String lineTrimmed = line3.trim();
          if (lineTrimmed.length() == 0) {
            break; // stop at first blank line
          }

          // Slot 0 holds the operation, and header column k lands in slot k.
          String[] fields = new String[colDataTypes.length + 1];

          int fieldCount = parseCsvFields(lineTrimmed, bufferedReader, fields, (colDataTypes.length + 1), separator);

          for (int i = fieldCount; i < fields.length; i++) {
            fields[i] = null;
          }

          rows++;
          boolean insert = fields[0].equalsIgnoreCase("ADD"), update = fields[0].equalsIgnoreCase("UPDATE");

          if (!(insert || update)) {
            System.out.println("getRealtimeData: Skipping csv line.  Unexpected operation for csv record # " + rows + ". Expected ADD or UPDATE and got " + fields[0] + " instead.");
            continue; // while loop line reader
          }
          DataNode newNode;
          Object label1 = null;
          try {
            newNode = parseRecord(applet, generator, value_table, fieldNames, matchIndex, fields, colDataTypes, nodes.trackedNodes, verbose);
          } catch (Exception e) {
            // Error details print only for records 1 to 10. The suppression note prints only if
            // record 11 itself fails.
            if (rows <= 10) {
              System.err.println("getRealtimeData: error in record # " + rows + " " + e.getMessage());
              e.printStackTrace();
            } else if (rows == 11) {
              System.err.println(
                "getRealtimeData: There are more than 10 lines with errors. Further error messages will be supressed.");
            }
            continue;
          }
          if (insert) {
            nodes.addedNodes.addElement(newNode);

          } else {
            // an update deletes the old node by id and adds the new one
            double value = newNode.getValue(colDataTypes[idFieldIx].getValueStoreIndex());
            // An UPDATE becomes a delete of the old node by its id value plus an add of the newly
            // parsed node, and loadRealtimeData applies them in that order.
            nodes.deleteKeys.addElement(new Double(value));
            nodes.addedNodes.addElement(newNode);
            // keep tracking on the new node if the old node with the same id was tracked
            boolean isTracked = true;
            try {
              isTracked = (nodes.trackedNodes.indexOf(newNode) == -1 ? false : true);
            } catch (Exception e) {
              System.out.println("getRealtimeData: tracked nodes search failed! Skipping tracking deterction for this csv record # " + rows);
            }
            if (!isTracked) {
              // Ids are compared as exact double values.
              double nodeId = newNode.getValue(nodeIdAttribute);
              for (int i3 = 0; i3 < trackedNodes.length; i3++) {
                if (nodeId == trackedNodes[i3].getValue(nodeIdAttribute)) {
                  if (trackedNodes[i3].getData("_TRACK_IMG") != null) {
                    // The replacement inherits the old node's tracking marker, with the image
                    // taking precedence over the colour.
                    newNode.putData("_TRACK_IMG", (Image) applet.properties.get(Statics.TRACK_IMAGE_KEY));
                    isTracked = true;
                  } else if (trackedNodes[i3].getData("_TRACK_COL") != null) {
                    // The tracking colour falls back to entry 0 of the colour array when entry 1
                    // is null.
                    Color color = ((Color[]) applet.properties.get(Statics.TRACK_COLORS_KEY))[1];
                    if (color == null) {
                      color = ((Color[]) applet.properties.get(Statics.TRACK_COLORS_KEY))[0];
                    }
                    newNode.putData("_TRACK_COL", color);
                    isTracked = true;
                  }
                  if (isTracked) {
                    nodes.trackedNodes.addElement(newNode);
                  }
                }
              }
            }

          }
        }

        deletesExist = (nodes.deleteKeys.size() > 0);
        addsExist = (nodes.addedNodes.size() > 0);
        nodes.state = nodes.stateFilled;
        if (logRealtime) {
          System.out.println("RT Fill Done.");
        }

        // Register nodes with cache table
        nodeTable.put(fillIndexInt, nodes);
        fillIndex++;

      }
    } catch (Exception e) {
      System.err.println("getRealtimeData: error getting data from '" + rtnCsvUrl + "'");
      e.printStackTrace();
    } finally {
      try {
        if (bufferedReader != null) {
          bufferedReader.close();
        }
      } catch (Exception e) {
        System.out.println("getRealtimeData: unable to close csv stream.");
      }
    }

    return (expireHandled || deletesExist || addsExist);
  }
  /////////////////////// END getRealtimeData

  private BufferedReader openReader(FieldApplet applet, String url, boolean gzipped) throws Exception {

    // if set, the encoding parameter must match the encoding of the text
    String encoding_param = applet.getParameter("CSV_ENCODING");
    if (verbose) {
      System.out.println("CSV_ENCODING = " + encoding_param);
    }

    // Open connection to return stream
    URLConnection conn = new URL(applet.getDocumentBase(), url).openConnection();
    // Discourage usage of stale cache entries
    conn.setUseCaches(false);

    InputStream is = conn.getInputStream();
    InputStreamReader in = null;
    try {
      if (gzipped) {
        is = new GZIPInputStream(is);
      }

      // Without CSV_ENCODING the platform default charset is used. An unknown charset name throws
      // from the InputStreamReader constructor.
      if (encoding_param == null) {
        in = new InputStreamReader(is);
      } else {
        in = new InputStreamReader(is, encoding_param);
      }
    } catch (Exception e) {
      is.close();
      throw e;
    }

    if (verbose) {
      System.out.println("ENCODING USED = " + in.getEncoding());
    }

    return new BufferedReader(in);
  }

  /**
   * Builds one node from a realtime record. fields[i + 1] belongs to valueTypes[i] because
   * fields[0] is the operation. Nodes marked for tracking are also appended to tracked.
   */
  private DataNode parseRecord(FieldApplet applet, TreeMapGenerator generator, FastHashtable value_table, FastVector value_array,
                               int matchIndex, String[] fields, DataType[] valueTypes, FastVector tracked, boolean verbose) throws Exception {

    // count the numeric columns (type 0)
    int text_count = 0;
    // Counts type 0 (numeric) columns. Their value store indices must fall within 0 to that count
    // minus one, or the store below throws.
    for (int i = 0; i < valueTypes.length; i++) {
      if (valueTypes[i].getType() == 0) {
        text_count++;
      }
    }
    double[] value_array2 = new double[text_count];

    FastHashtable attrArray = new FastHashtable(19);
    Object ignored = null;
    boolean userTrack = false;
    for (int i = 0; i < valueTypes.length; i++) {
      String field = Statics.doCharSubstitution(fields[i + 1]);
      DataType dt = valueTypes[i];

      if (dt.getType() == 0) {
        value_array2[valueTypes[i].getValueStoreIndex()] = parseNumber(field);
      } else if (dt.getType() == 3 || dt.getType() == 1 || dt.getType() == 2) {
        attrArray.put(dt.getName(), field);
      } else if (dt.getType() == 4) {
        // Type 4 values are replaced by integer codes shared through value_table.
        attrArray.put(dt.getName(), resolveValue(dt.getName(), field, value_table, value_array, matchIndex, true));
      } else if (dt.getType() == 5) {
        // tracking image column
        if (field != null && field.length() > 0) {
          attrArray.put("_TRACK_IMG", (Image) applet.properties.get(Statics.TRACK_IMAGE_KEY));
          userTrack = true;
        }
      } else if (dt.getType() == 6) {
        // tracking color column
        if (field != null && field.length() > 0) {
          Color color = ((Color[]) applet.properties.get(Statics.TRACK_COLORS_KEY))[1];
          if (color == null) {
            color = ((Color[]) applet.properties.get(Statics.TRACK_COLORS_KEY))[0];
          }
          attrArray.put("_TRACK_COL", color);
          userTrack = true;
        }
      }
    }
    DataNode newNode = generator.createNode(attrArray, value_array2, null, null);
    if (userTrack) {
      tracked.addElement(newNode);
    }

    return newNode;
  } // END parseRecord

  /**
   * Reads records until end of stream or the first blank line. Returns the number of lines read,
   * including lines that failed. Lines skipped by the group filter are not counted.
   */
  private int loadRecords(FieldApplet applet, TreeMapGenerator generator, TextReplacer matchString, FastVector value_array, boolean verbose, int[] value_indices,
                          int valueIndex1, String[] attributeNames, String[] optional_attributes, String[] optional_substrings, BufferedReader bufferedReader,
                          String group_name, String groupby, int[] valueTypeCodes) throws Exception {
    // note, value_indices contains index into the value array for each numeric column
    int rows = 0;
    FastHashtable value_table = new FastHashtable(33);

    // read lines until we get a blank one
    String[] fields = new String[valueColumnCount];

    String line; // input line or null for EOF
    while ((line = bufferedReader.readLine()) != null) {
      // break while loop if we reach a blank line
      String lineTrimmed = line.trim();
      if (lineTrimmed.length() == 0) {
        break;
      }

      boolean userTrack = false;

      try {
        if (matchString != null) {
          // Text substitution runs on the whole line before it is split into fields.
          lineTrimmed = matchString.replaceAll(lineTrimmed);
        }

        // Only header columns are parsed, so appended missing columns stay null.
        int fieldIndex = parseCsvFields(lineTrimmed, bufferedReader, fields, headerColumnCount, separator);

        // make sure every remaining field is set to something
        for (int i = fieldIndex; i < valueColumnCount; i++) {
          fields[i] = null;
        }

        double[] newEntryValues = new double[valueIndex1];

        FastHashtable attributes = new FastHashtable(19);
        String attrval = null;

        for (int i = 0; i < headerColumnCount; i++) {
          String name2 = attributeNames[i];
          DataType dt = null;

          dt = generator.getAttribute(name2, group_name);
          String field2 = fields[i];
          if (!dt.getColScreenedFlag()) {

            String attrField = Statics.doCharSubstitution(field2);

            // value_indices holds the numeric slot for a column, or -1 for a non-numeric column.
            if (value_indices[i] != -1) {
              if (dt.type != 0) {
                System.out.println("Warning: handleDataLoad: MISMATCH in type data");
              }
              newEntryValues[value_indices[i]] = parseNumber(attrField);

            } else if (attrField != null) {
              if ("_TRACK_IMG".equalsIgnoreCase(attributeNames[i]) && attrField.trim().length() > 0) {
                attributes.put("_TRACK_IMG", (Image) applet.properties.get(Statics.TRACK_IMAGE_KEY));
                userTrack = true;
              } else if ("_TRACK_COL".equalsIgnoreCase(attributeNames[i]) && attrField.trim().length() > 0) {
                Color color = ((Color[]) applet.properties.get(Statics.TRACK_COLORS_KEY))[1];
                if (color == null) {
                  color = ((Color[]) applet.properties.get(Statics.TRACK_COLORS_KEY))[0];
                }
                attributes.put("_TRACK_COL", color);
                userTrack = true;
              } else {
                attributes.put(attributeNames[i], resolveValue(attributeNames[i], attrField, value_table, value_array, 0, valueTypeCodes[i] == 4));
              }
            }
          }
        }

        // when loading a group, skip records that belong to another group
        if (group_name != null && !group_name.equals((String) attributes.get(groupby))) {
          // Jumps past rows++, so records of other groups are left out of the returned total.
          continue;
        }

        DataNode entry = generator.addNode(attributes, newEntryValues, null, group_name);

        // optional attributes are filled in from templates using the new node
        if (optional_attributes != null) {
          for (int i = 0; i < optional_attributes.length; i++) {
            // Templates are filled from the node just added, so this must follow addNode.
            attrval = Statics.fillData(optional_substrings[i], applet, entry);

            if ("_TRACK_IMG".equalsIgnoreCase(optional_attributes[i]) && attrval != null && attrval.trim().length() > 0) {
              attributes.put("_TRACK_IMG", (Image) applet.properties.get(Statics.TRACK_IMAGE_KEY));
              userTrack = true;
            } else if ("_TRACK_COL".equalsIgnoreCase(optional_attributes[i]) && attrval != null && attrval.trim().length() > 0) {
              Color color = ((Color[]) applet.properties.get(Statics.TRACK_COLORS_KEY))[1];
              if (color == null) {
                color = ((Color[]) applet.properties.get(Statics.TRACK_COLORS_KEY))[0];
              }
              attributes.put("_TRACK_COL", color);
              userTrack = true;
            } else {
              attributes.put(optional_attributes[i], resolveValue(optional_attributes[i], attrval, value_table, value_array, 0, false));
            }

          }
        }
        if (userTrack) {
          applet.addTrackedCell(entry);
        }
        if (verbose) {
          System.out.println("DataLoader: record " + rows + " done");
        }
      } catch (Exception e) {
        // errorCount is an instance field and is never reset, so the limit of ten printed errors
        // covers all loads on this loader. The eleventh error prints the suppression note.
        if (errorCount++ < 10) {
          System.err.println("DataLoader: error in record " + (rows + 1) + ": '" + lineTrimmed + "'" + " " + e);
          e.printStackTrace();
        } else if (errorCount == 11) {
          System.err.println("DataLoader: There are more than 10 lines with errors; suppressing further error messages");
        }
      }
      rows++;
    }
    System.out.println("DataLoader: read " + rows + " entries; there were " + errorCount + " lines with errors");

    return rows;
  }

  // utility routine to parse fields from a comma delimited csv stream
  // exported such that subclasses can use it
  protected int parseCsvFields(String line, BufferedReader in, String[] fields, int numfields, char separator) throws Exception {

    int field = 0;
    int pos = 0;
    int len = line.length();
    for (; field < numfields; field++) {
      // We should be at the start of a field
      StringBuffer fieldBuffer = new StringBuffer();
      // true after we have started reading field content
      boolean started = false;
      // true after initial quote is read and before final quote
      boolean quoted = false;
      // true until quotes are applied to field content
      boolean trimable = true;
      while (pos < len || quoted) {
        if (pos >= len) {
          // we need to read another line to continue the field
          line = in.readLine();
          if (line == null) {
            throw new Exception("EOF before closing quote in record");
          }
          pos = 0;

          // because the reader strips line terminators we restore ours
          fieldBuffer.append("\n");
          len = line.length();
          continue;
        }

        char ch = line.charAt(pos);

        if (!quoted && ch == separator) {
          break;
        }
        // The pos != len - 1 check keeps charAt(pos + 1) in range when a quote ends the line.
        if (quoted && ch == '"' && (pos != len - 1) && line.charAt(pos + 1) == '"') {
          // a doubled quote inside quoted text stands for one quote
          fieldBuffer.append("\"");
          pos++;
        } else if (quoted && ch == '"') {
          // We've reached the end of this field; skip over remaining text (if any)
          do {
            // Text between the closing quote and the next separator is dropped, so "ab"x,c yields
            // ab and c.
            pos++;
          } while (pos < len && line.charAt(pos) != separator);
          break;
        } else if (!quoted && ch == '"') {
          started = true;
          quoted = true;
          trimable = false;
          // do not put quote in field content
        } else if (!started && !quoted && Character.isWhitespace(ch)) {
          // we always ignore leading whitespace that is outside of quotes.
          started = false;
        } else {
          started = true;
          fieldBuffer.append(ch);
        }
        pos++;
      }

      fields[field] = (fieldBuffer.toString());
      // Only unquoted fields are trimmed, so whitespace inside quotes is kept.
      if (trimable) {
        fields[field] = fields[field].trim();
      }
      if (fields[field].length() == 0) {
        fields[field] = null;
      }
      // Steps over the separator that ended the field.
      pos++;
    }

    return field;
  }

  /**
   * Returns NEGATIVE_INFINITY for null, empty or unparsable text, and the expiry aging loop treats
   * that value as "no value". A leading 'h' means hexadecimal: "hff" gives 255.
   */
  protected double parseNumber(String s) {
    double result;
    try {
      if (s.charAt(0) == 'h') {
        // hexadecimal value prefixed with 'h'
        result = Integer.parseInt(s.substring(1), 16);

      } else {
        result = Double.valueOf(Statics.stripNonNumeric(s));
      }
    } catch (Exception e) {
      result = Double.NEGATIVE_INFINITY;
    }
    return result;
  }

  protected int setupDataTypes(String[] value_names, boolean[] value_flags, int[] value_indices, String[] attributeNames,
                               TreeMapGenerator generator, String group_name, int[] valueTypeCodes, String[] csv_datatypes) {

    int valueIndex = 0;
    if (verbose) {
      System.out.println("setupDataTypes: start data type parsing:");
    }

    boolean[] datatypes_flags = (csv_datatypes == null ? null : new boolean[csv_datatypes.length]);
    if (csv_datatypes != null) {
      for (int i = 0; i < csv_datatypes.length; i++) {
        datatypes_flags[i] = false;
      }
    }
    String[] fields = new String[headerColumnCount];
    int metaword_count = 0;
    try {
      int column;
      for (column = 0; column < attributeNames.length; column++) {
        // default value for no value in this column
        value_indices[column] = -1;
        boolean removed_value = false;
        boolean found_data_types = false;

        int substringIndex = 0;
        int pipeIx = attributeNames[column].indexOf('|');
        if (pipeIx != -1) {
          fields[column] = attributeNames[column].substring(0, pipeIx);
        } else {
          fields[column] = attributeNames[column];
        }

        // Screened placeholder columns are numbered (placeholder name + 1, + 2, ...), so several
        // empty headers define distinct attributes.
        if (placeholderName.equals(fields[column])) {
          // screened placeholder column gets a numbered name
          metaword_count++;
          fields[column] += Integer.toString(metaword_count);
          generator.defineAttribute(fields[column] + "|NODATA", group_name);
          generator.getAttribute(fields[column], group_name).setColScreenedFlag(true);
        } else if (csv_datatypes != null) {
          for (substringIndex = 0; substringIndex < csv_datatypes.length; substringIndex++) {
            int substringPipeIx = csv_datatypes[substringIndex].indexOf('|');
            String substringNoType = csv_datatypes[substringIndex].substring(0, substringPipeIx);

            if (substringNoType.equals(fields[column])) {
              // When defineAttribute returns true the column gets the next numeric value slot.
              // valueIndex ends as the number of such slots, which sizes each record's value
              // array.
              if (generator.defineAttribute(csv_datatypes[substringIndex], group_name)) {
                value_indices[column] = valueIndex++;
              }
              datatypes_flags[substringIndex] = true;
              found_data_types = true;
              break;
            }
          }

          if (!found_data_types) { // no data type given: screened TEXT column
            generator.defineAttribute(fields[column] + "|TEXT", group_name);
            generator.getAttribute(fields[column], group_name).setColScreenedFlag(true);
          }
        } else {
          if (attributeNames[column].indexOf('|') == -1) {
            int m = indexOfName(attributeNames[column], value_names, 0);
            // make sure this value hasn't already been seen (second instance of same value)
            if (m >= 0 && !value_flags[m]) {
              value_indices[column] = valueIndex++;
              value_flags[m] = true;
              generator.defineAttribute(attributeNames[column] + "|NUMBER", null);

              if (verbose) {
                System.out.print(attributeNames[column] + ": " + value_indices[column] + ", ");
              }
            } else if (m == -1) {
              boolean optional = "_TRACK_IMG".equalsIgnoreCase(attributeNames[column]);
              if (optional) {
                generator.defineAttribute(attributeNames[column] + "|TRACKING_IMAGE", null);
              } else {
                optional = "_TRACK_COL".equalsIgnoreCase(attributeNames[column]);
                if (optional) {
                  generator.defineAttribute(attributeNames[column] + "|TRACKING_COLOR", null);
                } else {
                  generator.defineAttribute(attributeNames[column] + "|TEXT", null);
                }
              }
              if (verbose) {
                System.out.print(attributeNames[column] + ": optional" + ", ");
              }
            } else {
              System.out.println("Warning: csv header contains duplicate csv column name = " + attributeNames[column]);
            }
          } else {
            if (generator.defineAttribute(attributeNames[column], group_name)) {
              value_indices[column] = valueIndex++;
            }
          }
        }
        // attributeNames is rewritten in place to the bare name with any "|TYPE" suffix removed.
        // loadRecords later looks attributes up by these names.
        valueTypeCodes[column] = generator.getAttribute(fields[column], group_name).type;
        attributeNames[column] = fields[column];
      }

      // data types without a csv column are appended as missing columns
      for (int i = 0; csv_datatypes != null && i < csv_datatypes.length; i++) {

        if (!datatypes_flags[i]) {
          // column carries on past the last header column, so appended types fill value_indices
          // from headerColumnCount up to totalColumnCount.
          value_indices[column] = -1;
          String fieldname = (csv_datatypes[i].substring(0, csv_datatypes[i].indexOf('|')));
          if (generator.defineAttribute(csv_datatypes[i], group_name)) {
            value_indices[column] = valueIndex++;
          }
          valueTypeCodes[column] = generator.getAttribute(fieldname, group_name).type;
          generator.getAttribute(fieldname, group_name).setColMissingFlag(true);
          column++;
          datatypes_flags[i] = true;
        }
      }
      // From here on, valueColumnCount counts header columns plus appended columns. loadRecords
      // uses it to null out the unparsed tail of each record.
      valueColumnCount = column;

      if (verbose) {
        for (int i = 0; i < value_indices.length; i++) {
          System.out.println("setupDataTypes: value_indices[" + i + "] = " + value_indices[i]);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      if (group_name != null) {
        System.out.println("ERROR: loading group data for group '" + group_name + "': " + e);
      } else {
        System.out.println("ERROR: loading data: " + e);
      }
    }
    if (verbose) {
      System.out.println("");
    }
    // If an exception was caught above, the count of slots assigned so far is still returned.
    return valueIndex;
  }

  /**
   * For classification columns, and for attributes whose name starts with "img", replaces the text
   * with an integer code, the same code for the same text. Codes start at value_array.size() +
   * matchIndex: with an empty value_array and matchIndex 0, "red", "blue", "red" give 0, 1, 0. All
   * other values are returned unchanged.
   */
  protected Object resolveValue(String attribute, String value, FastHashtable value_table, FastVector value_array, int matchIndex, boolean isClassification) {
    Object result = value;
    if (isClassification || attribute.startsWith("img")) {
      Integer i = (Integer) value_table.get(value);
      if (i == null) {
        i = new Integer(value_array.size() + matchIndex);
        value_table.put(value, i);
        value_array.addElement(value);
      }
      result = i;
    }
    return result;
  }

  // case sensitive compare
  protected int indexOfName(String name, String[] names, int offset) {
    // Returns -1 when names is null or holds no match at or after offset.
    int result = -1;
    if (names != null) {
      for (int i = offset; i < names.length; i++) {
        if (name.equals(names[i])) {
          result = i;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Strips leading whitespace and surrounding quotes from one header name. Returns null for null,
   * empty or all-blank unquoted text. A quoted empty name ("") returns an empty string, not null.
   * An unclosed quote throws. Example: ' "a b" ' gives a b.
   */
  private String parseHeaderName(String str) throws Exception {
    if (str == null) {
      return null;
    }
    if (str.length() == 0) {
      return null;
    }
    int len = str.length();
    StringBuffer fieldBuffer = new StringBuffer();
    // true after we have started reading field content
    boolean started = false;
    // true after initial quote is read and before final quote
    boolean quoted = false;
    // true until quotes are applied to field content
    boolean trimable = true;
    int pos = 0;

    while (pos < len) {
      char ch = str.charAt(pos);

      if (quoted && ch == '"' && (pos != len - 1) && str.charAt(pos + 1) == '"') {
        // a doubled quote inside quoted text stands for one quote
        fieldBuffer.append("\"");
        pos++;
      } else if (quoted && ch == '"') {
        // We've reached the end of this field; skip over remaining text (if any)
        do {
          pos++;
        } while (pos < len && str.charAt(pos) != separator);
        // closing quote found
        quoted = false;
        break;
      } else if (!quoted && ch == '"') {
        started = true;
        quoted = true;
        trimable = false;
        // do not put quote in field content
      } else if (!started && !quoted && Character.isWhitespace(ch)) {
        // we always ignore leading whitespace that is outside of quotes.
        started = false;
      } else {
        started = true;
        fieldBuffer.append(ch);
      }
      pos++;
    }

    if (quoted) {
      throw new Exception("End of string before closing quote");
    }

    String result = fieldBuffer.toString();
    if (trimable) {
      result = result.trim();
      if (result.length() == 0) {
        return null;
      }
    }
    return result;
  }
}
