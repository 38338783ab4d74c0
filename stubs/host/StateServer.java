/*
 * StateServer stands in for the saved-views ("save state") servlet that SAE_SaveState posts to at
 * its save_state.servletURL parameter. It listens on 127.0.0.1 at the port of the system property
 * state.port (default 8091) and answers every POST, whatever its path, as the applet reads the
 * answers:
 *   <save><HC_state [id="ID"] name=... >...</HC_state></save>  stores the HC_state element under
 *       ID (a new id "stateN" when none is given) and answers <status result="OK" id="ID"/>;
 *   <load><HC_state id="ID"/></load>  answers the stored HC_state element;
 *   <delete><HC_state id="ID"/></delete>  removes it and answers <status result="OK" id="ID"/>;
 *   anything else, or an id it does not hold, answers <status result="FAIL" error="..."/>.
 * A save with a non-empty mailto attribute would be mailed by the real server; this one only prints it.
 * Views are kept in memory, and also in the file of the system property state.file if given
 * (a properties file, read at start and written after each change).
 * Ids are kept as they are written in the XML (entity-encoded); bodies are read and answered as
 * ISO-8859-1, so the applet's bytes come back as they were, whatever save_state.encoding is.
 *
 * Run: java -Dstate.port=8091 [-Dstate.file=states.properties] -cp target/classes host.StateServer
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The saved-views server: {@link #start(int, File)} runs one; {@link #states} holds its views. */
public class StateServer {

    private static final Pattern REQUEST = Pattern.compile("^\\s*<(save|load|delete)\\b");
    private static final Pattern HC_STATE = Pattern.compile(
        "<HC_state\\b[^>]*?/>|<HC_state\\b.*?</HC_state>", Pattern.DOTALL);
    private static final Pattern ID = Pattern.compile("^<HC_state\\b[^>]*?\\sid=\"([^\"]*)\"");

    /** The stored HC_state elements by id, as sent. */
    public final Properties states = new Properties();
    private final File file;
    private final HttpServer server;
    private int next = 1;

    /**
     * Starts a server.
     * @param port the port on 127.0.0.1
     * @param file where views are kept between runs, or null to keep them in memory only
     * @return the running server
     * @throws Exception when the port cannot be bound or the file cannot be read
     */
    public static StateServer start(int port, File file) throws Exception {
        return new StateServer(port, file);
    }

    private StateServer(int port, File file) throws Exception {
        this.file = file;
        if (file != null && file.exists()) {
            try (FileReader in = new FileReader(file, StandardCharsets.ISO_8859_1)) { states.load(in); }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("StateServer: listening on http://127.0.0.1:" + port + "/");
    }

    /** Stops the server. */
    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String reply;
        try {
            reply = answer(body);
        } catch (Exception e) {
            reply = fail(e.toString());
        }
        System.out.println("StateServer: " + body.trim() + "\n  -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private synchronized String answer(String body) throws Exception {
        Matcher request = REQUEST.matcher(body);
        Matcher state = HC_STATE.matcher(body);
        if (!request.find() || !state.find()) return fail("not a save, load or delete request");
        String element = state.group();
        Matcher idMatcher = ID.matcher(element);
        String id = idMatcher.find() ? idMatcher.group(1) : null;
        switch (request.group(1)) {
            case "save":
                if (id == null) {
                    while (states.containsKey("state" + next)) next++;
                    id = "state" + next;
                    element = "<HC_state id=\"" + id + "\"" + element.substring("<HC_state".length());
                }
                Matcher mailto = Pattern.compile("\\smailto=\"([^\"]*)\"").matcher(element.substring(0, element.indexOf('>')));
                if (mailto.find() && !mailto.group(1).isEmpty()) System.out.println("StateServer: view " + id + " to be mailed to " + mailto.group(1));
                states.setProperty(id, element);
                break;
            case "load":
                if (id == null || !states.containsKey(id)) return fail("no view " + id);
                return states.getProperty(id);
            default:
                if (id == null || states.remove(id) == null) return fail("no view " + id);
        }
        if (file != null) {
            try (FileWriter out = new FileWriter(file, StandardCharsets.ISO_8859_1)) { states.store(out, "StateServer views"); }
        }
        // id is as it was written in the request, so already encoded
        return "<status result=\"OK\" id=\"" + id + "\"/>";
    }

    private static String fail(String error) {
        return "<status result=\"FAIL\" error=\"" + error.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;") + "\"/>";
    }

    /**
     * Runs a server at the port of the system property state.port (default 8091), keeping views
     * in the file of state.file if given, until the process is ended.
     * @param args not used
     * @throws Exception when the server cannot start
     */
    public static void main(String[] args) throws Exception {
        String file = System.getProperty("state.file");
        start(Integer.getInteger("state.port", 8091), file == null ? null : new File(file));
    }
}
