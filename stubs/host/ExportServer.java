/*
 * ExportServer stands in for the export servlet that SAE_ExportData's ExportData posts its
 * HC_EXPORT XML to (field 6 of the dataexport parameter). It listens on 127.0.0.1 at the port of
 * the system property export.port (default 8092). A POST to any path reads the HC_EXPORT
 * document, writes its cells to a file in the format EXPORT_FMT names, and answers with the
 * file's URL as plain text; a GET of /exports/NAME serves that file. Formats:
 *   CSV (any case): a header row of the ATTRIB names, then one row per CELL with its values in
 *   ATTRIB order (a missing attribute gives an empty field).
 * Any other format, or a body that is not HC_EXPORT, is refused with HTTP 400. MAIL_TO and
 * OPT_STR would be acted on by the real server; this one only prints them.
 * Files go to the folder of the system property export.dir (default: a new temporary folder).
 * Bodies are read and files written as ISO-8859-1, so the file holds the applet's bytes as
 * export_data.encoding wrote them.
 *
 * Run: java -Dexport.port=8092 [-Dexport.dir=exports] -cp target/classes host.ExportServer
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The export server: {@link #start(int, File)} runs one. */
public class ExportServer {

    private static final Pattern VALUE = Pattern.compile("<(EXPORT_FMT|EXPORT_OPT|MAIL_TO|OPT_STR) value=\"([^\"]*)\"");
    private static final Pattern ATTRIB = Pattern.compile("<ATTRIB name=\"([^\"]*)\"");
    private static final Pattern CELL = Pattern.compile("<CELL\\s(.*?)/>", Pattern.DOTALL);
    // A name may hold spaces: export_data.value_name_map names are written as they are given.
    private static final Pattern PAIR = Pattern.compile("\\s*([^\"]+?)=\"([^\"]*)\"");

    private final File dir;
    private final int port;
    private final HttpServer server;
    private int next = 1;

    /**
     * Starts a server.
     * @param port the port on 127.0.0.1
     * @param dir the folder the files go to and are served from, or null for a new temporary one
     * @return the running server
     * @throws Exception when the port cannot be bound or the folder made
     */
    public static ExportServer start(int port, File dir) throws Exception {
        return new ExportServer(port, dir);
    }

    private ExportServer(int port, File dir) throws Exception {
        this.port = port;
        this.dir = dir != null ? dir : Files.createTempDirectory("exports").toFile();
        this.dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("ExportServer: listening on http://127.0.0.1:" + port + "/, files in " + this.dir);
    }

    /** Stops the server. */
    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int code = 200;
        String type = "text/plain";
        byte[] reply;
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                String path = exchange.getRequestURI().getPath();
                File f = new File(dir, path.substring(path.lastIndexOf('/') + 1));
                if (!path.startsWith("/exports/") || !f.isFile()) throw new IllegalArgumentException("no file " + path);
                type = "text/csv";
                reply = Files.readAllBytes(f.toPath());
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                reply = export(body).getBytes(StandardCharsets.ISO_8859_1);
            }
        } catch (Exception e) {
            System.out.println("ExportServer: refused: " + e.getMessage());
            code = 400;
            reply = e.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
    }

    /** Writes the file for one HC_EXPORT document and returns its URL. */
    private synchronized String export(String body) throws Exception {
        if (!body.trim().startsWith("<HC_EXPORT>")) throw new IllegalArgumentException("not an HC_EXPORT document");
        Map<String, String> instructions = new HashMap<>();
        for (Matcher m = VALUE.matcher(body); m.find(); ) instructions.put(m.group(1), decode(m.group(2)));
        System.out.println("ExportServer: " + instructions);
        if (!"CSV".equalsIgnoreCase(instructions.get("EXPORT_FMT")))
            throw new IllegalArgumentException("unknown format " + instructions.get("EXPORT_FMT"));
        List<String> names = new ArrayList<>();
        for (Matcher m = ATTRIB.matcher(body); m.find(); ) names.add(decode(m.group(1)));
        StringBuilder csv = new StringBuilder();
        row(csv, names);
        for (Matcher cell = CELL.matcher(body); cell.find(); ) {
            Map<String, String> values = new HashMap<>();
            for (Matcher m = PAIR.matcher(cell.group(1)); m.find(); ) values.put(decode(m.group(1)), decode(m.group(2)));
            List<String> fields = new ArrayList<>();
            for (String name : names) fields.add(values.getOrDefault(name, ""));
            row(csv, fields);
        }
        String name = "export" + next++ + ".csv";
        Files.write(new File(dir, name).toPath(), csv.toString().getBytes(StandardCharsets.ISO_8859_1));
        return "http://127.0.0.1:" + port + "/exports/" + name;
    }

    /** Appends one CSV row; a field with a comma, quote or line break is quoted. */
    private static void row(StringBuilder csv, List<String> fields) {
        for (int i = 0; i < fields.size(); i++) {
            String f = fields.get(i);
            if (f.matches("(?s).*[,\"\r\n].*")) f = "\"" + f.replace("\"", "\"\"") + "\"";
            csv.append(i > 0 ? "," : "").append(f);
        }
        csv.append("\r\n");
    }

    private static String decode(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /**
     * Runs a server at the port of the system property export.port (default 8092), writing to the
     * folder of export.dir if given, until the process is ended.
     * @param args not used
     * @throws Exception when the server cannot start
     */
    public static void main(String[] args) throws Exception {
        String dir = System.getProperty("export.dir");
        start(Integer.getInteger("export.port", 8092), dir == null ? null : new File(dir));
    }
}
