/*
 * Streams a tree of data nodes to a server as XML and then opens the URL the server sends back.
 * ExportDataDialog builds an ExportData from the user's choices and runs it on its own thread. run
 * opens a URL_IO connection and writes a header with attribute declarations, then one CELL element
 * per selected leaf, and then reads the server's reply. buildCellXml, writeCells and writeNodes
 * share the writer, the hidden-name table and the name map that init sets. Progress goes to an
 * optional ProgressDialog, which run closes in its finally block.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

class ExportData implements Runnable {
    /**
     * Scope codes parsed from exportOption in run; each maps to a label for the header and to one
     * case of the cell-writing switch.
     */
    public static final int SCOPE_ALL = 1;
    public static final int SCOPE_ALL_VIS = 2;
    public static final int SCOPE_TRACK = 3;
    public static final int SCOPE_TRACK_VIS = 4;
    public static final int SCOPE_GROUP = 5;
    public static final boolean DEBUG_MODE = false;
    String exportOption;
    String exportFormat;
    String mailTo;
    String optionString;
    int[] hcVersion;
    HCDataInterface dataInterface;
    String serverUrl;
    ProgressDialog progressDialog;
    /**
     * Root for the Group scope. Only the constructor taking subTree sets it, so with the other
     * constructor it is null and Group writes no cells.
     */
    NodeInterface groupRoot;
    URL_IO connection;
    PrintWriter writer;
    /**
     * Optional map from a value name to the attribute name to use. It may be null, in which case
     * names are sanitized instead.
     */
    Hashtable nameMap;
    /**
     * Names to leave out of both the attribute list and every cell; any non-null entry hides the
     * name. It must not be null, since run and buildCellXml call get on it directly.
     */
    Hashtable hiddenNames;
    SupportApplet applet;
    /**
     * Passed to URL_IO.getWriter when the request is opened.
     */
    String responseKey;
    String contentType;
    /**
     * Same text as the opening literal in buildCellXml.
     */
    static final String CELL_TAG = "<CELL ";

    public ExportData(String exportOption, String exportFormat, String mailTo, String optionString, int[] hcVersion, HCDataInterface dataInterface, String serverUrl, ProgressDialog progressDialog, Hashtable nameMap, Hashtable hiddenNames, SupportApplet applet, String key, String contentType) {
        this.init(exportOption, exportFormat, mailTo, optionString, hcVersion, dataInterface, serverUrl, progressDialog, null, nameMap, hiddenNames, applet, key, contentType);
    }

    public ExportData(String exportOption, String exportFormat, String mailTo, String optionString, int[] hcVersion, HCDataInterface dataInterface, String serverUrl, ProgressDialog progressDialog, NodeInterface subTree, Hashtable nameMap, Hashtable hiddenNames, SupportApplet applet, String key, String contentType) {
        this.init(exportOption, exportFormat, mailTo, optionString, hcVersion, dataInterface, serverUrl, progressDialog, subTree, nameMap, hiddenNames, applet, key, contentType);
    }

    /**
     * Copies every argument into a field. run reads them all and replaces exportOption, a number,
     * with a label in place.
     */
    public void init(String exportOption, String exportFormat, String mailTo, String optionString, int[] hcVersion, HCDataInterface dataInterface, String serverUrl, ProgressDialog progressDialog, NodeInterface subTree, Hashtable nameMap, Hashtable hiddenNames, SupportApplet applet, String key, String contentType) {
        this.exportOption = exportOption;
        this.exportFormat = exportFormat;
        this.mailTo = mailTo;
        this.optionString = optionString;
        this.hcVersion = hcVersion;
        this.dataInterface = dataInterface;
        this.serverUrl = serverUrl;
        this.progressDialog = progressDialog;
        this.groupRoot = subTree;
        this.nameMap = nameMap;
        this.hiddenNames = hiddenNames;
        this.applet = applet;
        this.responseKey = key;
        this.contentType = contentType;
    }

    /**
     * Both progress helpers do nothing when no dialog was given, so the export can run without
     * one.
     */
    private void updateProgress(String message, double fraction) {
        if (this.progressDialog != null) {
            this.progressDialog.updateStatus(message, fraction);
        }

    }

    private void closeProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.close();
        }

    }

    // Turns a name into a valid XML attribute name: must start with a letter, other characters become '_'.
    private String sanitizeName(String name) {
        StringBuffer buffer = new StringBuffer(name);
        // The name must be non-empty, because charAt(0) throws on an empty string. Example: "2nd
        // value" gets an x in front, then its space becomes '_', giving "x2nd_value".
        if (!Character.isLetter(buffer.charAt(0))) {
            buffer.insert(0, 'x');
        }

        for(int i = 0; i < buffer.length(); ++i) {
            if (!Character.isLetterOrDigit(buffer.charAt(i))) {
                buffer.setCharAt(i, '_');
            }
        }

        return buffer.toString();
    }

    /**
     * A name mapped in nameMap wins and is used as is; otherwise the sanitized form is used. The
     * prefix is "" for value names and "x" for optional names, so an unmapped optional "Color"
     * becomes "xColor".
     */
    private String prefixedAttrName(String name, String prefix) {
        String attrName;
        if (this.nameMap != null && this.nameMap.get(name) != null) {
            attrName = (String)this.nameMap.get(name);
        } else {
            attrName = this.sanitizeName(name);
        }

        return prefix + attrName;
    }

    public void run() {
        BufferedReader reader = null;

        try {
            // The connection is kept in a field so that the writer and, later, the reader come
            // from the same request.
            this.connection = new URL_IO(this.serverUrl, this.applet);
            if (this.contentType != null) {
                this.connection.setContentType(this.contentType);
            }

            this.writer = this.connection.getWriter(this.responseKey);
            String[] valueNames = this.dataInterface.getValueNames();
            String[] optionalNames = this.dataInterface.getOptionalNames();
            // Only visible optional names get an entry. Entries for hidden names stay null, and
            // buildCellXml skips the same names, so those nulls are never read.
            String[] optionalTypes = new String[optionalNames.length];
            String attribXml = "";
            int attribCount = 0;

            int nameIndex;
            // Every visible value name is declared as a double attribute; attribCount counts only
            // the declarations actually written.
            for(nameIndex = 0; nameIndex < valueNames.length; ++nameIndex) {
                if (this.hiddenNames.get(valueNames[nameIndex]) == null) {
                    attribXml = attribXml + "\n<ATTRIB name=\"" + URL_IO.xmlEncode(this.prefixedAttrName(valueNames[nameIndex], "")) + "\" type=\"double\"/>";
                    ++attribCount;
                }
            }

            for(nameIndex = 0; nameIndex < optionalNames.length; ++nameIndex) {
                if (this.hiddenNames.get(optionalNames[nameIndex]) == null) {
                    // Names that start with "img" are declared as url, and their integer data is
                    // later replaced by an image path; all other optional names are strings.
                    optionalTypes[nameIndex] = optionalNames[nameIndex].indexOf("img") == 0 ? "url" : "string";
                    attribXml = attribXml + "\n<ATTRIB name=\"" + URL_IO.xmlEncode(this.prefixedAttrName(optionalNames[nameIndex], "x")) + "\" type=\"" + optionalTypes[nameIndex] + "\"/>";
                    ++attribCount;
                }
            }

            // A non-numeric option throws NumberFormatException, which is caught below. Codes
            // outside 1 to 5 keep their numeric text and write no cells, since the switch has no
            // default. The label must be set here, before headerXml reads it.
            int scope = Integer.parseInt(this.exportOption);
            if (scope == 1) {
                this.exportOption = "All";
            } else if (scope == 2) {
                this.exportOption = "AllVis";
            } else if (scope == 3) {
                this.exportOption = "Track";
            } else if (scope == 4) {
                this.exportOption = "TrackVis";
            } else if (scope == 5) {
                this.exportOption = "Group";
            }

            // ATTRIB_INFO follows the opening DATA tag emitted by headerXml, so the declarations
            // sit inside DATA ahead of the cells.
            String header = this.headerXml() + "\n<ATTRIB_INFO count=\"" + attribCount + "\">" + attribXml + "</ATTRIB_INFO>";
            this.writer.println(header);
            // Index lookups are done once per name here rather than once per cell. Hidden names
            // are looked up too, but their indexes are never read.
            int[] valueIndexes = new int[valueNames.length];
            for(int i = 0; i < valueIndexes.length; ++i) {
                valueIndexes[i] = this.dataInterface.getValueIndex(valueNames[i]);
            }

            int cellCount;
            switch(scope) {
            case 1:
                NodeInterface[] leaves = this.dataInterface.getLeafArray();
                this.writeCells(leaves, valueNames, valueIndexes, optionalNames, optionalTypes);
                break;
            case 2:
                // The leaf total lets writeNodes report progress as a fraction. It counts every
                // leaf, because writeNodes also counts skipped leaves in its running number.
                cellCount = countCells(this.dataInterface.getDisplayRoot(), false);
                this.writeNodes(this.dataInterface.getDisplayRoot(), valueNames, valueIndexes, optionalNames, optionalTypes, cellCount, 0, false);
                break;
            case 3:
                NodeInterface[] trackedLeaves = this.dataInterface.getTrackedLeaves();
                this.writeCells(trackedLeaves, valueNames, valueIndexes, optionalNames, optionalTypes);
                break;
            case 4:
                cellCount = countCells(this.dataInterface.getDisplayRoot(), false);
                // TrackVis walks the same visible tree but passes trackedOnly, so untracked leaves
                // are skipped.
                this.writeNodes(this.dataInterface.getDisplayRoot(), valueNames, valueIndexes, optionalNames, optionalTypes, cellCount, 0, true);
                break;
            case 5:
                cellCount = countCells(this.groupRoot, false);
                this.writeNodes(this.groupRoot, valueNames, valueIndexes, optionalNames, optionalTypes, cellCount, 0, false);
            }

            // Closes the DATA and HC_EXPORT elements opened by the header. Sending covered
            // progress 0 to 0.5, and the wait for the reply is shown at 0.5.
            this.writer.println("</DATA></HC_EXPORT>");
            this.writer.flush();
            this.writer.close();
            this.updateProgress("Waiting for server to process data...", 0.5D);
            StringBuffer result = new StringBuffer();
            char[] chunk = new char[1024];
            int count = 0;

            try {
                // A server that refuses (HTTP error status) throws here, and is reported below.
                reader = this.connection.getReader();
                // read returns -1 at end of stream, which ends the loop; a return of 0 adds
                // nothing and reads again.
                while(count >= 0) {
                    count = reader.read(chunk, 0, chunk.length);
                    if (count > 0) {
                        result.append(chunk, 0, count);
                    }
                }
            } catch (Exception e) {
                System.out.println("Export error: " + e.getMessage());
                this.updateProgress("IO Error while reading result url from server", 1.0D);
                // The pause keeps the error message visible before the finally block closes the
                // progress dialog. The rethrow then skips the result handling.
                Thread.sleep(4000L);
                throw e;
            }

            // The reply body is taken to be a single URL, so an empty reply is treated as an
            // error.
            if (result.length() <= 0) {
                System.out.println("Export error: No server result url returned");
                this.updateProgress("IO Error: no result URL returned by server", 1.0D);
                Thread.sleep(4000L);
                throw new Exception("Export error: No server result url returned");
            }

            this.updateProgress("Processing complete.  Displaying result.", 1.0D);
            Thread.sleep(500L);
            // The trimmed reply is opened in a new browser window. A malformed URL throws
            // MalformedURLException, which the generic handler catches.
            this.applet.getAppletContext().showDocument(new URL(result.toString().trim()), "_blank");
        } catch (InterruptedException e) {
            e.printStackTrace(System.out);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            // Runs on success and failure alike. The writer may already be closed here, and each
            // close error is ignored so that the next resource still gets closed.
            this.closeProgress();

            try {
                if (this.writer != null) {
                    this.writer.close();
                }
            } catch (Exception e) {
                ;
            }

            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                ;
            }

        }

    }

    private String buildCellXml(NodeInterface node, String[] valueNames, int[] valueIndexes, String[] optionalNames, String[] optionalTypes) {
        // Builds one self-closing element: visible value attributes first, then visible optional
        // ones, with names and optional text XML-encoded. Example with no mapping: value Height
        // 1.5 and optional Color red give <CELL Height="1.5" xColor="red" />.
        String cell = "<CELL ";

        for(int i = 0; i < valueNames.length; ++i) {
            if (this.hiddenNames.get(valueNames[i]) == null) {
                double value = node.getValue(valueIndexes[i]);
                // missing values are written as empty attributes
                if (value == Double.NEGATIVE_INFINITY) {
                    cell = cell + URL_IO.xmlEncode(this.prefixedAttrName(valueNames[i], "")) + "=\"\" ";
                } else {
                    cell = cell + URL_IO.xmlEncode(this.prefixedAttrName(valueNames[i], "")) + "=\"" + value + "\" ";
                }
            }
        }

        for(int i = 0; i < optionalNames.length; ++i) {
            if (this.hiddenNames.get(optionalNames[i]) == null) {
                Object data = node.getData(optionalNames[i]);
                if (data != null) {
                    // For url-typed names the stored data must be an Integer, which
                    // getNodeImagePath turns into a path; any other type throws
                    // ClassCastException.
                    if (optionalTypes[i].charAt(0) == 'u') {
                        data = this.dataInterface.getNodeImagePath((Integer)data);
                    } else if (!(data instanceof String) && data.toString() == null) {
                        data = "";
                    }
                } else {
                    data = "";
                }

                cell = cell + URL_IO.xmlEncode(this.prefixedAttrName(optionalNames[i], "x")) + "=\"" + URL_IO.xmlEncode(data.toString()) + "\" ";
            }
        }

        cell = cell + "/>";
        return cell;
    }

    private void writeCells(NodeInterface[] nodes, String[] valueNames, int[] valueIndexes, String[] optionalNames, String[] optionalTypes) {
        for(int i = 0; i < nodes.length; ++i) {
            // Sending fills the first half of the bar: with 10 nodes, node 4 reports 4/10/2 = 0.2.
            double fraction = (double)i / (double)nodes.length / 2.0D;
            String cell = this.buildCellXml(nodes[i], valueNames, valueIndexes, optionalNames, optionalTypes);
            this.updateProgress("Sending cell " + i + " to the server", fraction);
            this.writer.println(cell);
        }

    }

    // Writes the leaves under node depth-first; returns the running count of leaves visited.
    private int writeNodes(NodeInterface node, String[] valueNames, int[] valueIndexes, String[] optionalNames, String[] optionalTypes, int total, int done, boolean trackedOnly) {
        if (node == null) {
            return 0;
        } else if (!node.isGroup() && !node.isAutoGroup()) {
            ++done;
            // done also counts skipped leaves, so with a total of 8 the fifth leaf reports 5/8/2 =
            // 0.3125 whether it is sent or skipped.
            double fraction = (double)done / (double)total / 2.0D;
            if (trackedOnly && !node.isTracked()) {
                this.updateProgress("Skipping not visible cell " + done, fraction);
            } else {
                String cell = this.buildCellXml(node, valueNames, valueIndexes, optionalNames, optionalTypes);
                this.updateProgress("Sending cell " + done + " to the server", fraction);
                this.writer.println(cell);
            }

            return done;
        } else {
            // Groups and auto-groups write nothing themselves. done is passed through the children
            // so that numbering continues across subtrees.
            NodeInterface[] children = node.getChildren();

            for(int i = 0; i < children.length; ++i) {
                done = this.writeNodes(children[i], valueNames, valueIndexes, optionalNames, optionalTypes, total, done, trackedOnly);
            }

            return done;
        }
    }

    /**
     * Only leaves count; groups and auto-groups just sum their children. With trackedOnly, a leaf
     * counts only if it is tracked: a group of three leaves with one tracked gives 3 without the
     * filter and 1 with it.
     */
    public static int countCells(NodeInterface node, boolean trackedOnly) {
        if (node == null) {
            return 0;
        } else if (!node.isGroup() && !node.isAutoGroup()) {
            return !trackedOnly || trackedOnly && node.isTracked() ? 1 : 0;
        } else {
            NodeInterface[] children = node.getChildren();
            int count = 0;

            for(int i = 0; i < children.length; ++i) {
                count += countCells(children[i], trackedOnly);
            }

            return count;
        }
    }

    private String headerXml() {
        // The date uses Date.toString. The mail and option elements appear only when non-null, and
        // their values are XML-encoded. The DATA element is left open for the cells and is closed
        // at the end of run.
        String header = "<HC_EXPORT> <DATE value=\"" + new Date() + "\"/>" + "<HC_VERSION value=\"" + ParserRegistry.toString(this.hcVersion) + "\"/>" + "<HANDLING_INSTRUCTIONS>" + "<EXPORT_OPT value=\"" + this.exportOption + "\"/>" + "<EXPORT_FMT value=\"" + this.exportFormat + "\"/>" + (this.mailTo != null ? "<MAIL_TO value=\"" + URL_IO.xmlEncode(this.mailTo) + "\"/>" : "") + (this.optionString != null ? "<OPT_STR value=\"" + URL_IO.xmlEncode(this.optionString) + "\"/>" : "") + "</HANDLING_INSTRUCTIONS>" + "<DATA>";
        return header;
    }
}
