package unnamed;

import java.io.Reader;

/**
 * Quick and dirty XML parser: reads a document from a Reader and reports it to a DocHandler.
 * A self-closing element gives startElement then endElement; attributes arrive as a FastHashtable
 * of Strings. Attribute values and text have the entities that URL_IO.xmlEncode writes decoded.
 * Text that is only white space is not reported; &lt;?...?&gt; and &lt;!...&gt; are skipped.
 * There is no validation.
 */
public class QDParser {

    public static void parse(DocHandler doc, Reader reader) throws Exception {
	StringBuffer text = new StringBuffer();
	int c;
	doc.startDocument();
	while ((c = reader.read()) != -1) {
	    if (c != '<') {
		text.append((char) c);
		continue;
	    }
	    if (text.toString().trim().length() > 0)
		doc.text(decode(text.toString()));
	    text.setLength(0);
	    // The tag runs to the first '>' outside a quoted value.
	    StringBuffer tag = new StringBuffer();
	    char quote = 0;
	    while ((c = reader.read()) != -1 && (quote != 0 || c != '>')) {
		if (quote == 0 && (c == '"' || c == '\''))
		    quote = (char) c;
		else if (c == quote)
		    quote = 0;
		tag.append((char) c);
	    }
	    String s = tag.toString().trim();
	    if (s.startsWith("?") || s.startsWith("!"))
		continue;
	    if (s.startsWith("/")) {
		doc.endElement(s.substring(1).trim());
		continue;
	    }
	    boolean empty = s.endsWith("/");
	    if (empty)
		s = s.substring(0, s.length() - 1);
	    int i = 0;
	    while (i < s.length() && !Character.isWhitespace(s.charAt(i)))
		i++;
	    String name = s.substring(0, i);
	    // name="value" pairs, single or double quoted
	    FastHashtable attributes = new FastHashtable(7);
	    int equals;
	    while ((equals = s.indexOf('=', i)) != -1) {
		int start = equals + 1;
		while (Character.isWhitespace(s.charAt(start)))
		    start++;
		int end = s.indexOf(s.charAt(start), start + 1);
		attributes.put(s.substring(i, equals).trim(), decode(s.substring(start + 1, end)));
		i = end + 1;
	    }
	    doc.startElement(name, attributes);
	    if (empty)
		doc.endElement(name);
	}
	doc.endDocument();
    }

    // Undoes URL_IO.xmlEncode; "&amp;" goes last, so "&amp;lt;" gives "&lt;" and not "<".
    static String decode(String text) {
	text = Statics.findReplace(text, "&lt;", "<");
	text = Statics.findReplace(text, "&gt;", ">");
	text = Statics.findReplace(text, "&quot;", "\"");
	return Statics.findReplace(text, "&amp;", "&");
    }
}
