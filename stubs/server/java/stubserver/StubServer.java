package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * Stand-in for the servers the app talks to: one HTTPS server on port 443 (and plain HTTP on port
 * 80) for all their host names, which stubs/server/hosts maps to this machine. It serves the files
 * under stubs/server/data/&lt;host&gt;/ with ETag, If-None-Match, If-Modified-Since and Range
 * requests, and the endpoints that the services register. Every request is recorded in
 * target/stub-server/requests.log, so that a test in any class loader or process can read what
 * arrived.
 */
public final class StubServer {

    /** A computed reply; returns false to leave the request to the data files. */
    interface Endpoint {
        boolean handle(Request request, HttpExchange exchange) throws IOException;
    }

    /** A request as it arrived, body un-gzipped. */
    public static final class Request {
        public String method;
        public String host;
        public String path;
        public String query;
        public Map<String, String> headers;
        public String body;

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }
    }

    private static final String PASSWORD = "stubpass";
    private static final Gson GSON = new Gson();
    private static final Map<String, Endpoint> ENDPOINTS = new TreeMap<>();

    static final File ROOT = new File(System.getProperty("stubs.dir", "stubs"), "server");
    static final File DATA = new File(ROOT, "data");
    static final File RECORDS = new File("target/stub-server");
    private static final File REQUESTS = new File(RECORDS, "requests.log");

    private StubServer() {
    }

    /**
     * Starts the servers once per JVM; a later call, from any class loader, does nothing.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("stubserver.running") != null) {
            return;
        }
        RECORDS.mkdirs();
        REQUESTS.delete();
        AdsService.register();
        DistributionService.register();
        AccountService.register();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(ROOT, "stubs.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        // Robolectric makes Conscrypt the first security provider, and the JDK's own TLS fails
        // on it, so the server takes Conscrypt's TLS too.
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        System.setProperty("stubserver.running", "true");
    }

    /** Every request that arrived since the servers started, oldest first. */
    public static List<Request> requests() throws IOException {
        List<Request> requests = new ArrayList<>();
        if (REQUESTS.exists()) {
            for (String line : Files.readAllLines(REQUESTS.toPath(), StandardCharsets.UTF_8)) {
                requests.add(GSON.fromJson(line, Request.class));
            }
        }
        return requests;
    }

    /** The requests whose path starts with the given one, oldest first. */
    public static List<Request> requests(String host, String path) throws IOException {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (request.host.equals(host) && request.path.startsWith(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * A path that ends in "/" takes the paths below it too, unless a longer one is registered.
     */
    static void register(String host, String path, Endpoint endpoint) {
        ENDPOINTS.put(host + path, endpoint);
    }

    private static Endpoint endpointFor(String hostAndPath) {
        Endpoint found = null;
        int foundLength = -1;
        for (Map.Entry<String, Endpoint> entry : ENDPOINTS.entrySet()) {
            String key = entry.getKey();
            boolean matches = key.equals(hostAndPath) || (key.endsWith("/") && hostAndPath.startsWith(key));
            if (matches && key.length() > foundLength) {
                found = entry.getValue();
                foundLength = key.length();
            }
        }
        return found;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = read(exchange);
            record(request);
            Endpoint endpoint = endpointFor(request.host + request.path);
            if (endpoint == null || !endpoint.handle(request, exchange)) {
                serveFile(request, exchange, new File(new File(DATA, request.host), request.path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host");
        request.host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
        request.path = exchange.getRequestURI().getPath();
        request.query = exchange.getRequestURI().getRawQuery();
        request.headers = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(Locale.US), String.join(", ", header.getValue()));
        }
        byte[] body = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(request.header("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        request.body = new String(body, StandardCharsets.UTF_8);
        return request;
    }

    private static synchronized void record(Request request) throws IOException {
        try (Writer writer = Files.newBufferedWriter(REQUESTS.toPath(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            writer.write(GSON.toJson(request) + "\n");
        }
    }

    /**
     * Serves a data file, or only part of it for a Range request; 304 when the client's copy is
     * current.
     */
    static void serveFile(Request request, HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        serveBytes(request, exchange, Files.readAllBytes(file.toPath()), file.lastModified(),
                URLConnection.guessContentTypeFromName(file.getName()));
    }

    static void serveBytes(Request request, HttpExchange exchange, byte[] content, long lastModified, String contentType) throws IOException {
        String etag = etag(content);
        long modified = lastModified / 1000 * 1000;
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", httpDate(modified));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String since = request.header("If-Modified-Since");
        // Only an exact single tag in If-None-Match counts as a match here; a list of tags or "*",
        // which an HTTP server treats as matching when any listed tag or any current file fits,
        // falls through to a full reply.
        if (etag.equals(request.header("If-None-Match"))
                || (since != null && request.header("If-None-Match") == null && parseHttpDate(since) >= modified)) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        String range = request.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only one range of the form "first-last" or "first-" is understood. A suffix range
            // such as "bytes=-500" makes parseInt("") throw, and a list such as "bytes=0-1,5-6"
            // leaves "1,5" in bounds[1] and throws the same way, so both end in a 500 reply. An
            // HTTP server would instead serve the last 500 bytes or the listed parts, or ignore
            // the header and send the whole file.
            String[] bounds = range.substring(6).split("-", -1);
            int first = Integer.parseInt(bounds[0]);
            int last = bounds[1].isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(bounds[1]), content.length - 1);
            if (first >= content.length || first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
            byte[] part = new byte[last - first + 1];
            System.arraycopy(content, first, part, 0, part.length);
            send(exchange, 206, contentType, part);
            return;
        }
        send(exchange, 200, contentType, content);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String etag(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String httpDate(long millis) {
        return httpDateFormat().format(new Date(millis));
    }

    private static long parseHttpDate(String date) {
        try {
            return httpDateFormat().parse(date).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
