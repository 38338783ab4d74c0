/*
 * RealtimeServer stands in for the server a treemap page polls for realtime updates: the update
 * URL of the control panel's loaddata element (SAE_LoadData), fetched as
 * <url>lastst=<ms>&gzip=<true|false>[&uid=<user>].
 *
 * It keeps its changes as files in one directory: each file is a batch of changes (an optional
 * "Delete,<id>,..." line, an "OP,<attribute>,..." header and ADD/UPDATE rows, in the page's
 * separator), dated by its last-modified time. A request answers with the server's time on the
 * first line, then every batch dated after lastst and up to that time, merged: one Delete line
 * with all their ids, the header, then all their rows. With gzip=true the body is gzip data.
 *
 * Run: java -cp target/classes host.RealtimeServer <port> <directory>
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.GZIPOutputStream;

/** An HTTP server on 127.0.0.1 that answers realtime update requests from a directory of batches. */
public class RealtimeServer {
    private final HttpServer server;
    private final File dir;
    /** The query of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Starts serving the batches in dir.
     * @param port the port on 127.0.0.1, or 0 for any free one
     * @param dir the directory of batch files
     * @throws IOException when the port cannot be had
     */
    public RealtimeServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(query);
            Map<String, String> args = new HashMap<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            byte[] body = answer(Long.parseLong(args.getOrDefault("lastst", "0")))
                .getBytes(StandardCharsets.UTF_8);
            if ("true".equals(args.get("gzip"))) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) { gz.write(body); }
                body = zipped.toByteArray();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The changes after lastst, as of now, in the answer format. */
    String answer(long lastst) throws IOException {
        long now = System.currentTimeMillis();
        File[] files = dir.listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        StringBuilder deletes = new StringBuilder(), rows = new StringBuilder();
        String header = null;
        for (File f : files) {
            if (f.lastModified() <= lastst || f.lastModified() > now) continue;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.isEmpty()) continue;
                if (t.regionMatches(true, 0, "Delete", 0, 6)) {
                    if (t.length() > 7) deletes.append(deletes.length() == 0 ? t : t.substring(6));
                } else if (t.regionMatches(true, 0, "OP", 0, 2) && !Character.isLetterOrDigit(t.charAt(2))) {
                    if (header == null) header = t;
                } else {
                    rows.append(t).append('\n');
                }
            }
        }
        StringBuilder answer = new StringBuilder().append(now).append('\n');
        if (deletes.length() > 0) answer.append(deletes).append('\n');
        if (header != null) answer.append(header).append('\n').append(rows);
        return answer.toString();
    }

    /** Stops serving. */
    public void close() {
        server.stop(0);
    }

    /**
     * Serves the directory given as the second argument on the port given as the first.
     * @param args port and directory
     * @throws IOException when the port cannot be had
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) throw new IllegalArgumentException("usage: java host.RealtimeServer port directory");
        RealtimeServer s = new RealtimeServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("RealtimeServer on 127.0.0.1:" + s.port() + " serving " + args[1]);
    }
}
