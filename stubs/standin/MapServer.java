// Stand-in for the map service the MIDlet calls: the SOAP services "Authentication" (getToken)
// and "MapImage" (getMaps) and the map image URLs that getMaps names. A small HTTP server on
// 127.0.0.1; the MIDlet keeps its own service URLs and reaches this server as an HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N), so request lines carry absolute URIs. HTTPS
// (the Authentication call) reaches the same service over TLS through a tunnel that answers an
// HTTPS proxy's CONNECT (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=M), with a certificate for
// the service's host name that the JDK's keytool makes at the start.
// Every answer is worked out from the request: the token from user and password, the map area
// from the requested extent and image size, the image drawn from the extent and data source.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class MapServer {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String NS = "http://www.arcwebservices.com/v2006_1";
    /** Metres per degree of latitude, and of longitude at the equator. */
    private static final double M_PER_DEG_LAT = 110574.0;
    private static final double M_PER_DEG_LON = 111320.0;

    private static final Map<String, AtomicInteger> COUNTS = new ConcurrentHashMap<String, AtomicInteger>();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger SERIAL = new AtomicInteger();

    private MapServer() {
    }

    /** Starts a server on a free port of 127.0.0.1 (daemon threads) and returns the port. */
    public static int start() throws IOException {
        return start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    /**
     * Starts the service over TLS, with a new key and certificate for the service's host name in
     * the PKCS12 file keys, behind a CONNECT tunnel; returns the tunnel's port on 127.0.0.1.
     */
    public static int startTls(File keys, String password) throws Exception {
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", password, "-alias", "service",
                "-keyalg", "RSA", "-dname", "CN=www.arcwebservices.com", "-ext", "SAN=dns:www.arcwebservices.com",
                "-validity", "30").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make " + keys);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        int service = start(server);
        ServerSocket tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = tunnel.accept();
                daemon(() -> connect(client, service));
            }
        });
        return tunnel.getLocalPort();
    }

    /** Answers the proxy's CONNECT request, then passes the bytes both ways to the TLS service. */
    private static void connect(Socket client, int service) throws IOException {
        InputStream in = client.getInputStream();
        // the request line and headers end with an empty line
        for (int c, end = 0; end < 4 && (c = in.read()) != -1; ) {
            end = c == (end % 2 == 0 ? '\r' : '\n') ? end + 1 : c == '\r' ? 1 : 0;
        }
        Socket server = new Socket(InetAddress.getLoopbackAddress(), service);
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        daemon(() -> pipe(server.getInputStream(), client.getOutputStream(), client));
        pipe(in, server.getOutputStream(), server);
    }

    private static void pipe(InputStream from, OutputStream to, Socket closed) throws IOException {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = from.read(buffer)) != -1; ) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } finally {
            closed.close();
        }
    }

    private interface Task {
        void run() throws Exception;
    }

    private static void daemon(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // the connection is gone
            }
        }, "MapServer tunnel");
        t.setDaemon(true);
        t.start();
    }

    private static int start(HttpServer server) {
        server.createContext("/", MapServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MapServer");
            t.setDaemon(true);
            return t;
        }));
        // The server's dispatcher thread takes the daemon state of the thread that starts it.
        Thread starter = new Thread(server::start, "MapServer start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server.getAddress().getPort();
    }

    /** How many requests of a kind ("getToken", "getMaps", "image") this JVM's servers answered. */
    public static int count(String kind) {
        AtomicInteger n = COUNTS.get(kind);
        return n == null ? 0 : n.get();
    }

    private static void counted(String kind, String text) {
        COUNTS.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
        System.out.println("MapServer " + kind + ": " + text);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/Authentication")) {
                reply(ex, 200, "text/xml; charset=utf-8", getToken(parse(ex.getRequestBody()), ex instanceof HttpsExchange));
            } else if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/MapImage")) {
                reply(ex, 200, "text/xml; charset=utf-8", getMaps(ex, parse(ex.getRequestBody())));
            } else if (path.equals("/map.png")) {
                reply(ex, 200, "image/png", image(query(ex.getRequestURI().getRawQuery())));
            } else {
                reply(ex, 404, "text/plain", ("no such service: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    /** Text of the first element of that local name below the node, or null. */
    private static String text(Document doc, Element below, String name) {
        NodeList list = below == null ? doc.getElementsByTagNameNS("*", name) : below.getElementsByTagNameNS("*", name);
        if (list.getLength() == 0) {
            return null;
        }
        Element e = (Element) list.item(0);
        if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        return e.getTextContent().trim();
    }

    private static Element element(Document doc, Element below, String name) {
        NodeList list = below == null ? doc.getElementsByTagNameNS("*", name) : below.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    // ---- getToken ----

    private static byte[] getToken(Document request, boolean tls) throws Exception {
        String user = text(request, null, "username");
        String password = text(request, null, "password");
        counted("getToken", "user=" + user + (tls ? " over TLS" : " in plain text"));
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            // The service names no reason in the fault string for missing credentials.
            return fault("soap:Client", "", user == null || user.isEmpty() ? "username" : "password");
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest((user + ":" + password + ":" + SERIAL.incrementAndGet()).getBytes(StandardCharsets.UTF_8));
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            token.append(String.format("%02x", hash[i] & 0xff));
        }
        TOKENS.add(token.toString());
        return envelope("<getTokenResponse xmlns=\"" + NS + "\"><Result>" + token + "</Result></getTokenResponse>");
    }

    // ---- getMaps ----

    private static byte[] getMaps(HttpExchange ex, Document request) throws Exception {
        String token = text(request, null, "token");
        Element area = element(request, null, "mapAreas");
        Element options = element(request, null, "mapImageOptions");
        Element extent = area == null ? null : element(request, area, "extent");
        String source = options == null ? null : text(request, options, "dataSource");
        if (source == null || source.isEmpty()) {
            source = "ArcWeb:TA.Streets.World";
        }
        int width = size(options == null ? null : text(request, options, "width"), 400);
        int height = size(options == null ? null : text(request, options, "height"), 400);
        counted("getMaps", "source=" + source + " size=" + width + "x" + height + " extent="
                + (extent == null ? null : text(request, extent, "minX") + "," + text(request, extent, "minY")
                + " .. " + text(request, extent, "maxX") + "," + text(request, extent, "maxY")));
        if (token == null || !TOKENS.contains(token)) {
            return fault("soap:Client", "Invalid token", "token");
        }
        // one MapImageInfo for each map area, in the order of the request
        NodeList areas = request.getElementsByTagNameNS("*", "mapAreas");
        StringBuilder infos = new StringBuilder();
        for (int i = 0; i < Math.max(1, areas.getLength()); i++) {
            extent = areas.getLength() == 0 ? null : element(request, (Element) areas.item(i), "extent");
            if (extent == null) {
                return fault("soap:Client", "A map area needs an extent", "mapAreas");
            }
            String info = mapImageInfo(ex, request, extent, source, width, height);
            if (info == null) {
                return fault("soap:Client", "Invalid extent", "extent");
            }
            infos.append(info);
        }
        return envelope("<getMapsResponse xmlns=\"" + NS + "\">" + infos + "</getMapsResponse>");
    }

    /** The map for one extent, widened to the image's shape; null for an extent that is no area. */
    private static String mapImageInfo(HttpExchange ex, Document request, Element extent, String source, int width,
            int height) throws Exception {
        double minX = Double.parseDouble(text(request, extent, "minX"));
        double minY = Double.parseDouble(text(request, extent, "minY"));
        double maxX = Double.parseDouble(text(request, extent, "maxX"));
        double maxY = Double.parseDouble(text(request, extent, "maxY"));
        if (!(minX < maxX && minY < maxY) || minY < -90 || maxY > 90) {
            return null;
        }
        // The extent is widened to the image's shape about its centre, as a map is drawn with
        // square pixels.
        double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        double lonMetres = M_PER_DEG_LON * Math.cos(Math.toRadians(cy));
        double pixel = Math.max((maxX - minX) * lonMetres / width, (maxY - minY) * M_PER_DEG_LAT / height);
        double halfX = pixel * width / lonMetres / 2, halfY = pixel * height / M_PER_DEG_LAT / 2;
        minX = cx - halfX;
        maxX = cx + halfX;
        minY = cy - halfY;
        maxY = cy + halfY;
        // scale 1:N for pixels of 0.28 mm
        long scale = Math.round(pixel / 0.00028);
        InetSocketAddress self = ex.getLocalAddress();
        String url = "http://" + self.getAddress().getHostAddress() + ":" + self.getPort() + "/map.png?w=" + width
                + "&h=" + height + "&minX=" + minX + "&minY=" + minY + "&maxX=" + maxX + "&maxY=" + maxY
                + "&src=" + URLEncoder.encode(source, "UTF-8");
        String mapimage = "http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/";
        String geom = "http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.geom/";
        return "<MapImageInfo xmlns=\"" + mapimage + "\">"
                + "<legendURL xsi:nil=\"true\"/><mapArea><extent xmlns=\"" + geom + "\">"
                + "<maxX>" + maxX + "</maxX><maxY>" + maxY + "</maxY><minX>" + minX + "</minX><minY>" + minY
                + "</minY></extent><scale>" + scale + "</scale></mapArea><mapURL>" + escape(url)
                + "</mapURL></MapImageInfo>";
    }

    private static int size(String text, int otherwise) {
        int n = text == null || text.isEmpty() ? otherwise : Integer.parseInt(text);
        return Math.max(16, Math.min(2048, n));
    }

    // ---- the map image ----

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** Draws the map: grid lines with their coordinates, the extent's corners and the source name. */
    private static byte[] image(Map<String, String> q) throws IOException {
        int w = size(q.get("w"), 400), h = size(q.get("h"), 400);
        double minX = Double.parseDouble(q.get("minX")), minY = Double.parseDouble(q.get("minY"));
        double maxX = Double.parseDouble(q.get("maxX")), maxY = Double.parseDouble(q.get("maxY"));
        String source = q.get("src");
        counted("image", "source=" + source + " size=" + w + "x" + h + " extent=" + minX + "," + minY + " .. " + maxX + "," + maxY);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // a light background tinted after the data source
        int hash = source == null ? 0 : source.hashCode();
        g.setColor(new Color(215 + (hash & 31), 215 + ((hash >> 5) & 31), 215 + ((hash >> 10) & 31)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(90, 110, 160));
        g.setStroke(new BasicStroke(1f));
        // lines at least 48 pixels apart across and 36 down leave room for their labels
        double stepX = step(maxX - minX, w, 48), stepY = step(maxY - minY, h, 36);
        for (double x = Math.ceil(minX / stepX) * stepX; x <= maxX; x += stepX) {
            int px = (int) Math.round((x - minX) * w / (maxX - minX));
            g.drawLine(px, 0, px, h);
        }
        for (double y = Math.ceil(minY / stepY) * stepY; y <= maxY; y += stepY) {
            int py = (int) Math.round((maxY - y) * h / (maxY - minY));
            g.drawLine(0, py, w, py);
        }
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
            FontMetrics fm = g.getFontMetrics();
            for (double x = Math.ceil(minX / stepX) * stepX; x <= maxX; x += stepX) {
                label(g, label(x, stepX), (int) Math.round((x - minX) * w / (maxX - minX)) + 2, 1);
            }
            for (double y = Math.ceil(minY / stepY) * stepY; y <= maxY; y += stepY) {
                label(g, label(y, stepY), 2, (int) Math.round((maxY - y) * h / (maxY - minY)) - fm.getHeight());
            }
            // the extent's corners (latitude, longitude) and the data source
            String corner = String.format(Locale.ROOT, "%.5f, %.5f", maxY, maxX);
            label(g, corner, w - fm.stringWidth(corner) - 3, fm.getHeight() + 2);
            label(g, String.format(Locale.ROOT, "%.5f, %.5f", minY, minX), 2, h - 2 * fm.getHeight() - 2);
            label(g, source == null ? "" : source, 2, h - fm.getHeight() - 1);
        } catch (Throwable fontsMissing) {
            // A machine without fonts still gets the grid.
        }
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /**
     * A round grid step (1, 2 or 5 times a power of ten) giving about four lines over the span,
     * widened until neighbouring lines are at least minPixels apart.
     */
    private static double step(double span, int pixels, int minPixels) {
        double raw = span / 4;
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double mantissa = raw / power;
        double step = (mantissa < 1.5 ? 1 : mantissa < 3.5 ? 2 : mantissa < 7.5 ? 5 : 10) * power;
        while (step * pixels / span < minPixels && step < span) {
            double lead = step / Math.pow(10, Math.floor(Math.log10(step) + 1e-9));
            step = step * (lead < 1.5 ? 2 : lead < 3.5 ? 2.5 : 2);
        }
        return step;
    }

    /** Draws the text on a white box whose top left corner is at x, y. */
    private static void label(Graphics2D g, String text, int x, int y) {
        FontMetrics fm = g.getFontMetrics();
        Color line = g.getColor();
        g.setColor(Color.WHITE);
        g.fillRect(x - 1, y, fm.stringWidth(text) + 2, fm.getHeight());
        g.setColor(Color.BLACK);
        g.drawString(text, x, y + fm.getAscent());
        g.setColor(line);
    }

    private static String label(double value, double step) {
        int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step)));
        return new BigDecimal(value).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    // ---- SOAP envelopes ----

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\" xmlns:xsi=\"" + XSI
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A SOAP 1.1 fault. It goes out with status 200: MicroEmulator's HTTP connection (on
     * java.net.HttpURLConnection) throws on a 500 instead of handing on the body as a phone does.
     */
    private static byte[] fault(String code, String text, String field) {
        return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(text)
                + "</faultstring><detail><field xmlns=\"" + NS + "\">" + field + "</field></detail></soap:Fault>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
