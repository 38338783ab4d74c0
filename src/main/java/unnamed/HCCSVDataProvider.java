package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

/**
 * Reads CSV from a URL: the header line in init, then one record per loadCellData call.
 */
public class HCCSVDataProvider implements DataProviderInterface
{
    private BufferedReader reader;
    private String[] csvColumnHeaders;
    private boolean debugEnabled;
    
    private char separator = ','; // default separator value for CSV fields
    private Character emptyHeaderMarkerChar = new Character((char) 127);
    private String emptyHeaderMarker = emptyHeaderMarkerChar.toString();
    
    private int csvColumnCount;
    private int attributeCount;
    
    /**
     * Returns 0 once the header has been read, or -1 if opening or parsing fails. This must run
     * before the other methods, which use reader and csvColumnCount.
     */
    public int init(URL codeBase, URL documentBase, String info) {
        String dataUrlString = null;
        boolean gzipUrlOption = false;
        
        System.out.println("HCCSVDataProvider.init: passed info string = "+info);
        
        String CSV_URL;
        // An info string starting with "applet" is taken as the CSV path. Anything else, including
        // null, uses the sample path.
        if( info!=null && info.startsWith("applet") ) {
        	CSV_URL = info;
        } else {
        	CSV_URL = "applet/data/sample.csv";
        }
        System.out.println("HCCSVDataProvider.init: using CSV_URL = "+CSV_URL);
        
        // optional dataUrlString overrides CSV_URL if it is present;
        // its data is read as gzip
        if( dataUrlString != null ) {
            CSV_URL = dataUrlString;
            gzipUrlOption = true;
        }
        
        // optional separatorString changes the separator character
        // between fields (default separator is comma)
        String separatorString = null;
        if( separatorString != null && separatorString.length()==1 ) {
            separator = separatorString.charAt(0);
        }
        
        
        try {
            reader = openReader(codeBase, CSV_URL, gzipUrlOption);
            
            // read the column headers
            String headerLine = reader.readLine();
            csvColumnHeaders = Statics.parseStrings(headerLine, separator);
            csvColumnCount = csvColumnHeaders.length;
            System.out.println("HCCSVDataProvider.init: read CSV header, setting csvColumnCount = "+csvColumnCount);
            
            for( int i=0; i<csvColumnCount; i++ ) {
                String headerStr = parseHeaderField(csvColumnHeaders[i]);
                
                // Empty headers get emptyHeaderMarker, so later name comparisons never see null.
                if( headerStr==null ) {
                    // replace empty header element with a marker char
                    csvColumnHeaders[i] = emptyHeaderMarker;
                    System.out.println("Warning: empty column header, column "+i+" will be screened");
                } else {
                    // Everything from the first '|' on is dropped, so "price|usd" becomes "price".
                    int temp = headerStr.indexOf('|');
                    if( temp!=-1 ) { 
                        csvColumnHeaders[i] = headerStr.substring(0, temp);
                    } else {
                        csvColumnHeaders[i] = headerStr;
                    }
                }
                
                System.out.println("HCCSVDataProvider.init: csvColumnHeaders["+i+"] = "+csvColumnHeaders[i]);
            }
            
        } catch( Exception e ) {
            String dataUrl = dataUrlString != null
            ? dataUrlString
            : CSV_URL;
            System.err.println("HCCSVDataProvider: error getting data from '" + dataUrl + "'");
            e.printStackTrace();
            return -1;
        }
        
        return 0;
    }
    
    /**
     * Mismatches in count or name (names compared ignoring case) are only logged, and 0 is always
     * returned.
     */
    public int publishCellAttributes(String[] dpiDataTypes) {
        
        attributeCount = dpiDataTypes.length;
        System.out.println("publishCellAttributes: number of attributes = " + attributeCount);
        
        // verify that dpiDataTypeCount == csvColumnCount
        if( attributeCount != csvColumnCount ) {
            System.out.println("Warning: dpiDataTypeCount is different than csvColumnCount");
        }
        // verify that attribute names match corresponding CSV column header names
        for( int i=0; i<attributeCount && i<csvColumnCount; i++ ) {
            if( dpiDataTypes[i].equalsIgnoreCase(csvColumnHeaders[i]) ) {
                System.out.println("publishCellAttributes: attribute name matches csv column header: "+dpiDataTypes[i]);
            } else {
                System.out.println("Warning: attribute name MISMATCH: "+dpiDataTypes[i]);
            }
        }

        return 0;
    }
    
    /**
     * Returns csvColumnCount after reading a record, or -1 at end of input, on a blank line, or on
     * a read or parse error. ddsFields must hold at least csvColumnCount entries.
     */
    public int loadCellData(String[] ddsFields)
    {
        String[] record = new String[csvColumnCount];
        int count = -1;
        
        try {
            String rowString;
            if( (rowString = reader.readLine()) != null ) {
                // Trimmed before parsing, so a line of only whitespace counts as blank.
                rowString = rowString.trim();
                if( rowString.length() == 0 ) {
                    return -1;
                }
                
                // A quoted field may pull further lines from reader, so one call can consume
                // several lines.
                count = parseRecord(rowString, reader, record, csvColumnCount, separator);
                for( int i=0; i<count; i++ ) {
                    ddsFields[i] = record[i];
                }
            }
            
        } catch( IOException e1 ) {
            System.out.println("catch: IOException while reading CSV datasource");
            e1.printStackTrace();
            count = -1;
        }catch (Exception e2){
            System.out.println("catch: other Exception while reading CSV datasource");
            e2.printStackTrace();
            count = -1;
        }
        
        return count;
    }

    public void close()
    {
        try {
            // Does nothing if no reader was opened. Errors on close are only logged.
            if( reader == null ) {
                return;
            }
            reader.close();
        } catch( Exception e ) {
            System.out.println("HCCSVDataProvider: unable to close csv stream.");
        }
    }
    
    private BufferedReader openReader(URL codeBase, String urlString, boolean isGzipUrl) throws Exception
    {
        // With CSV_ENCODING null, the platform default charset decodes the stream.
        final String CSV_ENCODING = null;
        
        if( debugEnabled ) {
            System.out.println("CSV_ENCODING = " + CSV_ENCODING);
        }
        
        // Relative paths resolve against codeBase, and an absolute URL is used as given.
        URL url = new URL(codeBase, urlString);
        URLConnection connection = url.openConnection();
        InputStream in = connection.getInputStream();
        
        // Decompression wraps the raw stream before characters are decoded.
        if( isGzipUrl ) {
            in = new GZIPInputStream(in);
        }
        
        InputStreamReader inputStreamReader = null;
        
        if( CSV_ENCODING == null ) {
            // use system default encoding
            inputStreamReader = new InputStreamReader(in);
        } else {
            // use the specified encoding
            inputStreamReader = new InputStreamReader(in, CSV_ENCODING);
        }
        
        if( debugEnabled ) {
            System.out.println("ENCODING USED = " + inputStreamReader.getEncoding());
        }
        
        return new BufferedReader(inputStreamReader);
    }
    
    /**
     * Parses a CSV data record. The procedure is as follows:
     * 
     * Leading whitespace of a field is skipped. A quote character in a field
     * is marked as the beginning of a quoted data string. If a field is not
     * quoted, all characters up the next delimiter will be assigned to this
     * field and the field is trimmed. If a field is quoted, the next quote
     * marker is expected to the be the end of the string data, which may
     * span several lines. Characters following a closing quote but before a
     * delimiter are skipped.
     * 
     * @param lineRef
     *            first line of the CSV record
     * @param reader
     *            source of further lines for quoted fields
     * @param csvFieldArray
     *            output field array, as a string
     * @param maxFields
     *            the max number of fields to expect
     * @param separatorChar
     *            the CSV field separator
     * @return the number of fields parsed
     */
    private int parseRecord( String lineRef, BufferedReader reader, String[] csvFieldArray, int maxFields, char separatorChar)
    throws Exception
    {
        int curField;
        int index = 0;
        String line = lineRef;
        int length = line.length();
        char ch;
        
        // Always fills exactly maxFields entries. A short line leaves the remaining entries null,
        // and extra fields on the line are ignored, so the result equals maxFields unless an
        // exception is thrown.
        for( curField=0; curField<maxFields; curField++ ) {
            StringBuffer data = new StringBuffer();
            boolean currentlyIsValidData = false;
            boolean inQuotedString = false;
            // Stays true unless the field opens a quote. Only such fields are trimmed and turned
            // to null when empty, so a quoted "" gives an empty string while an empty unquoted
            // field gives null.
            boolean stringContainsOnlyNumbers = true;
            
            while( true ) {
                if( index>=length ) {
                    if( !inQuotedString ) {
                        // end of line
                        break;
                    }
                    line = reader.readLine();
                    if( line == null ) {
                        // A record cut off inside a quote fails, and loadCellData then returns -1.
                        throw new Exception("EOF before closing quote in record");
                    }
                    length = line.length();
                    index = 0;
                    // readLine drops the line terminator, so every embedded break becomes "\n".
                    data.append("\n"); // embedded line break
                    continue;
                }
                
                ch = line.charAt(index);
                
                if( inQuotedString == false && ch == separatorChar ) {
                    // end of data
                    break;
                } else if( inQuotedString == true && ch == '"' && index != length-1 && line.charAt(index+1) == '"' ) {
                    // a doubled quote inside a quoted string is a literal quote
                    data.append("\"");
                    // Skips the second quote of the pair, so "a""b" yields a"b. The index !=
                    // length-1 test keeps charAt(index+1) within the line when a quote ends it.
                    index++;
                } else if( inQuotedString == true && ch == '"' ) {
                    // closing quote: skip to the next separator
                    int offsetToSep = 0;
                    // Leaves index on the separator or past the end, and the index++ after the
                    // loop steps over it.
                    while( ++index < length && line.charAt(index) != separatorChar ) {
                        // chars after a closing quote are ignored, i.e "foo"bad_stuff,
                    }
                    break;
                } else if( inQuotedString == false && ch == '"' ) {
                    // A quote starts quoted mode even after unquoted text, so ab"c,d" yields abc,d
                    // as one field.
                    currentlyIsValidData = true;
                    inQuotedString = true;
                    stringContainsOnlyNumbers = false;
                } else if( currentlyIsValidData || inQuotedString || !Character.isWhitespace(ch) ) {
                    currentlyIsValidData = true;
                    data.append(ch);
                }
                index++;
            } // while(true)
            
            csvFieldArray[curField] = data.toString();
            
            // unquoted fields are trimmed, and empty ones become null
            if( stringContainsOnlyNumbers ) {
                csvFieldArray[curField] = csvFieldArray[curField].trim();
                if( csvFieldArray[curField].length() == 0 ) {
                    csvFieldArray[curField] = null;
                }
            }
            
            // step past the separator
            index++;
        }
        
        return curField;
    }
    
    /**
     * parse a string that is either a) quoted, or b) held in a continuous string
     * with no quotes
     */
    private String parseHeaderField(String s) throws Exception
    {
        // Same rules as parseRecord, for one header that is already split, except that an unclosed
        // quote throws instead of reading more lines. Null, empty, or blank unquoted input gives
        // null.
        int index = 0;
        boolean inQuotedString = false;
        char ch;

        if (s == null) {
            return null;
        }
        if( s.length()==0 ) {
            return null;
        }
        
        int length = s.length();
        StringBuffer data = new StringBuffer();
        boolean currentlyIsValidData = false;
        boolean stringContainsOnlyNumbers = true;

        while (true) {
            if (index >= length) {
                if (!inQuotedString) {
                    // end of line
                    break;
                } else {
                    throw new Exception("End of string before closing quote");
                }
            }

            ch = s.charAt(index);

            if (inQuotedString == true && ch == '"'
                    && index != length - 1 && s.charAt(index + 1) == '"') {
                // a doubled quote inside a quoted string is a literal quote
                data.append("\"");
                index++;
            } else if (inQuotedString == true && ch == '"') {
                int offsetToSep = 0;
                while (++index < length && s.charAt(index) != separator) {
                    // chars after a closing quote are ignored, i.e "foo"bad_stuff,
                }
                
                break;
            } else if (inQuotedString == false && ch == '"') {
                currentlyIsValidData = true;
                inQuotedString = true;
                stringContainsOnlyNumbers = false;
            } else if (currentlyIsValidData || inQuotedString
                    || !Character.isWhitespace(ch)) {
                currentlyIsValidData = true;
                data.append(ch);
            }
            index++;
        }

        String output = null;
        output = data.toString();

        // unquoted fields are trimmed, and empty ones become null
        if( stringContainsOnlyNumbers ) {
            output = output.trim();
            if( output.length() == 0 ) {
                output = null;
            }
        }

        return output;
    }
}
