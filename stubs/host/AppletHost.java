/*
 * AppletHost stands in for a web browser's applet support (the Java Plug-in), which no browser
 * offers any more. It reads the <applet> tags of an HTML page, runs every applet of the page in
 * one JVM and one class loader, each in its own Frame, and plays the browser's AppletStub and
 * AppletContext for them.
 *
 * Run: java -cp target/classes host.AppletHost path/to/page.html[?query]
 * A query is kept in the page's URL (getDocumentBase), as a browser keeps it.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.*;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser stand-in for the applets of one HTML page.
 * Use {@link #open(String)} to load a page and start its applets, and {@link #close()} to stop
 * and destroy them; {@link #main(String[])} does both, closing when any window is closed.
 */
@SuppressWarnings({"removal", "deprecation"})
public class AppletHost implements AppletContext {

    /** An applet or param tag, with its attributes; quoted values may hold '>'. */
    private static final Pattern TAG = Pattern.compile(
        "<(/?)(applet|param)\\b((?:\"[^\"]*\"|'[^']*'|[^'\">])*)>", Pattern.CASE_INSENSITIVE);
    /** One attribute: name, then a double-quoted, single-quoted or bare value. */
    private static final Pattern ATTR = Pattern.compile(
        "([\\w.:-]+)\\s*(?:=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    /** The page's applets, in page order. */
    public final Applet[] applets;
    /** The frame of each applet, same order as {@link #applets}. */
    public final Frame[] frames;
    /** The name attribute of each applet (null when none), same order as {@link #applets}. */
    public final String[] names;
    /** The URL of every showDocument call, in order (the target is only printed). */
    public final List<String> shownDocuments = Collections.synchronizedList(new ArrayList<>());

    private final URL documentBase;
    private final URL codeBase;
    private final boolean[] active;
    private final Map<String, InputStream> streams = Collections.synchronizedMap(new HashMap<>());
    private boolean closed;

    /**
     * Loads the page at path, makes each applet's frame displayable, then calls init() on
     * every applet and start() on every applet, as a browser does.
     * @param path the HTML page, with an optional ?query for its URL
     * @return the host, with its applets started
     * @throws Exception when the page cannot be read or an applet class cannot be made
     */
    public static AppletHost open(String path) throws Exception {
        int q = path.indexOf('?');
        AppletHost host = new AppletHost(new File(q < 0 ? path : path.substring(0, q)), q < 0 ? "" : path.substring(q));
        for (Applet a : host.applets) run(a, "init", a::init);
        for (int i = 0; i < host.applets.length; i++) {
            host.active[i] = true;
            run(host.applets[i], "start", host.applets[i]::start);
        }
        return host;
    }

    private AppletHost(File page, String query) throws Exception {
        File abs = page.getAbsoluteFile();
        documentBase = new URL(abs.toURI().toURL() + query);
        codeBase = abs.getParentFile().toURI().toURL();
        String html = Files.readString(abs.toPath()).replaceAll("(?s)<!--.*?-->", "");
        List<Map<String, String>> tags = new ArrayList<>();
        Map<String, String> current = null;
        for (Matcher m = TAG.matcher(html); m.find(); ) {
            boolean isApplet = m.group(2).equalsIgnoreCase("applet");
            if (!m.group(1).isEmpty()) {
                if (isApplet) current = null;
            } else if (isApplet) {
                current = attributes(m.group(3));
                tags.add(current);
            } else if (current != null) {
                Map<String, String> p = attributes(m.group(3));
                if (p.get("name") != null) current.put(p.get("name"), p.getOrDefault("value", ""));
            }
        }
        int n = tags.size();
        applets = new Applet[n];
        frames = new Frame[n];
        names = new String[n];
        active = new boolean[n];
        int top = 0;  // the frames stand one below the other, as the applets of a page do
        for (int i = 0; i < n; i++) {
            Map<String, String> params = tags.get(i);
            names[i] = params.get("name");
            applets[i] = (Applet) loadClass(params.get("code")).getDeclaredConstructor().newInstance();
            applets[i].setStub(new Stub(this, i, params));
            int w = Integer.parseInt(params.getOrDefault("width", "100").trim());
            int h = Integer.parseInt(params.getOrDefault("height", "100").trim());
            Frame f = new Frame(names[i] != null ? names[i] : params.get("code"));
            f.setLayout(new BorderLayout());
            applets[i].setBounds(0, 0, w, h);
            f.add(applets[i], BorderLayout.CENTER);
            f.addNotify();
            Insets in = f.getInsets();
            f.setBounds(0, top, w + in.left + in.right, h + in.top + in.bottom);
            top += f.getHeight();
            f.validate();
            f.setVisible(true);
            frames[i] = f;
        }
    }

    /** Reads a tag's attributes; names are case-insensitive, as applet parameters are. */
    private static Map<String, String> attributes(String s) {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Matcher m = ATTR.matcher(s); m.find(); ) {
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            map.put(m.group(1), v == null ? "" : unescape(v));
        }
        return map;
    }

    /** Decodes the named HTML character references an attribute value may hold. */
    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** Finds the code class through the program's own lookup of bare names, any ".class" dropped. */
    private static Class<?> loadClass(String code) throws ClassNotFoundException {
        if (code == null) throw new ClassNotFoundException("applet tag without code");
        String name = code.trim().replace('/', '.');
        if (name.endsWith(".class")) name = name.substring(0, name.length() - 6);
        return unnamed.Statics.forName(name);
    }

    /** Runs one life-cycle method; like a browser, reports a failure and goes on. */
    private static void run(Applet a, String step, Runnable method) {
        try {
            method.run();
        } catch (Throwable t) {
            System.err.println("AppletHost: " + a.getClass().getName() + "." + step + "() failed");
            t.printStackTrace();
        }
    }

    /**
     * Stops and destroys the applets, those that are not unnamed.FieldApplet first (the
     * treemap applet's stop() waits for the group's other subscribers), then disposes the frames.
     */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        for (boolean fieldApplets : new boolean[] {false, true}) {
            for (int i = 0; i < applets.length; i++) {
                if (applets[i].getClass().getName().equals("unnamed.FieldApplet") != fieldApplets) continue;
                active[i] = false;
                run(applets[i], "stop", applets[i]::stop);
                run(applets[i], "destroy", applets[i]::destroy);
            }
        }
        for (Frame f : frames) f.dispose();
    }

    /** The first applet whose name attribute is name (case ignored), or null. */
    public Applet getApplet(String name) {
        for (int i = 0; i < applets.length; i++)
            if (names[i] != null && names[i].equalsIgnoreCase(name)) return applets[i];
        return null;
    }

    public Enumeration<Applet> getApplets() { return Collections.enumeration(List.of(applets)); }

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public AudioClip getAudioClip(URL url) { return null; }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showStatus(String status) { System.out.println("STATUS: " + status); }

    public void showDocument(URL url, String target) {
        shownDocuments.add(String.valueOf(url));
        System.out.println("SHOW DOCUMENT: " + url + " " + target);
    }

    public void setStream(String key, InputStream stream) {
        if (stream == null) streams.remove(key); else streams.put(key, stream);
    }
    public InputStream getStream(String key) { return streams.get(key); }
    public Iterator<String> getStreamKeys() { return new ArrayList<>(streams.keySet()).iterator(); }

    /** The browser's side of one applet: its tag's attributes and params, and its frame. */
    private record Stub(AppletHost host, int index, Map<String, String> params) implements AppletStub {
        public boolean isActive() { return host.active[index]; }
        public URL getDocumentBase() { return host.documentBase; }
        public URL getCodeBase() { return host.codeBase; }
        public String getParameter(String name) { return name == null ? null : params.get(name); }
        public AppletContext getAppletContext() { return host; }

        public void appletResize(int width, int height) {
            Frame f = host.frames[index];
            if (f == null) return;
            Insets in = f.getInsets();
            f.setSize(width + in.left + in.right, height + in.top + in.bottom);
            f.validate();
        }
    }

    /**
     * Opens the page given as the only argument; closing any of its windows stops and
     * destroys the applets and exits.
     * @param args the path of the HTML page
     * @throws Exception when the page cannot be read or an applet cannot be made
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) throw new IllegalArgumentException("usage: java host.AppletHost page.html");
        AppletHost host = open(args[0]);
        WindowAdapter closer = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Off the event thread: an applet's stop() may wait for work done on it.
                new Thread(() -> { host.close(); System.exit(0); }, "AppletHost close").start();
            }
        };
        for (Frame f : host.frames) f.addWindowListener(closer);
    }
}
