/*
 * Callbacks for a streaming markup parser: document start and end, element start with attributes,
 * element end, and text.
 */
package unnamed;

public interface DocHandler {

    void startElement(String name, FastHashtable attributes) throws Exception;

    void endElement(String name) throws Exception;

    void startDocument() throws Exception;

    void endDocument() throws Exception;

    void text(String str) throws Exception;

}
