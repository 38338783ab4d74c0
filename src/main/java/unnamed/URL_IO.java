package unnamed;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * One HTTP POST round trip to a URL from a page parameter, resolved against the applet's document
 * base. The caller writes the whole request through getWriter and closes it, then reads the reply
 * through getReader. A null encoding means the platform default.
 */
public class URL_IO {
    URLConnection connection;

    public URL_IO(String url, Applet applet) throws Exception {
	connection = new URL(applet.getDocumentBase(), url).openConnection();
	connection.setDoOutput(true);
	connection.setUseCaches(false);
    }

    public void setContentType(String contentType) {
	connection.setRequestProperty("Content-Type", contentType);
    }

    public PrintWriter getWriter(String encoding) throws Exception {
	if (encoding == null)
	    return new PrintWriter(new OutputStreamWriter(connection.getOutputStream()));
	return new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), encoding));
    }

    public BufferedReader getReader() throws Exception {
	return getReader(null);
    }

    public BufferedReader getReader(String encoding) throws Exception {
	if (encoding == null)
	    return new BufferedReader(new InputStreamReader(connection.getInputStream()));
	return new BufferedReader(new InputStreamReader(connection.getInputStream(), encoding));
    }

    /**
     * Escapes &amp; &lt; &gt; and &quot; so the text can stand in an XML attribute value or
     * element text; QDParser decodes them.
     */
    public static String xmlEncode(String text) {
	text = Statics.findReplace(text, "&", "&amp;");
	text = Statics.findReplace(text, "<", "&lt;");
	text = Statics.findReplace(text, ">", "&gt;");
	return Statics.findReplace(text, "\"", "&quot;");
    }
}
