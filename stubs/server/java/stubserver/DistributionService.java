package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the distribution service: the app config ("who am I") of each app by its bundle
 * identifier (data/distribution.magg.io/apps/), the HTTP analytics endpoint and the push
 * registration and acknowledgement endpoints (which keep what they get in the request log), and
 * the content server demo.magg.io: the issues feed built from the
 * sample issues on disk (data/demo.magg.io/issues/, products in products.json), and their
 * metadata and archives, encrypted with each issue's key. The keys come only with the issues the
 * reader may read: free issues, and the issues of the products a signed-in user subscribes to
 * (users.json).
 */
final class DistributionService {

    static final String HOST = "distribution.magg.io";
    static final String CONTENT_HOST = "demo.magg.io";

    private static final byte[] SECRET = "stand-in distribution service".getBytes(StandardCharsets.UTF_8);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Map<String, byte[]> ENCRYPTED = new ConcurrentHashMap<>();
    /** The products that each app install (by its token) has bought, from the receipts it sent. */
    private static final Map<String, Set<String>> PURCHASES = new ConcurrentHashMap<>();
    private static final Gson GSON = new Gson();

    private DistributionService() {
    }

    static void register() {
        StubServer.register(HOST, "/", (request, exchange) -> {
            String bundle = queryParameter(request.query, "bundle_identifier");
            File config = new File(StubServer.DATA, HOST + "/apps/" + bundle + ".json");
            if (bundle == null || !config.isFile()) {
                StubServer.send(exchange, 404, "text/plain", "Unknown app".getBytes(StandardCharsets.UTF_8));
                return true;
            }
            StubServer.serveFile(request, exchange, config);
            return true;
        });
        StubServer.register(HOST, "/analytics/events", (request, exchange) -> {
            StubServer.send(exchange, 204, null, new byte[0]);
            return true;
        });
        // Push registrations and acknowledgements: the request log keeps what they carry.
        for (String push : new String[] {"/push/register", "/push/acknowledge"}) {
            StubServer.register(HOST, push, (request, exchange) -> {
                JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
                boolean valid = body.has("app_id") && body.has("firebase_registration_id");
                StubServer.send(exchange, valid ? 200 : 400, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return true;
            });
        }
        StubServer.register(CONTENT_HOST, "/issues.json", DistributionService::issues);
        StubServer.register(CONTENT_HOST, "/issues/", (request, exchange) -> {
            String[] parts = request.path.split("/");
            if (parts.length != 4 || !(parts[3].equals("archive.tar") || parts[3].equals("metadata.xml"))) {
                return false;
            }
            File file = new File(issuesDirectory(), parts[2] + "/" + parts[3]);
            if (!file.isFile()) {
                return false;
            }
            StubServer.serveBytes(request, exchange, encrypted(file, parts[2]), file.lastModified(), "application/octet-stream");
            return true;
        });
    }

    private static boolean issues(StubServer.Request request, HttpExchange exchange) throws IOException {
        JsonObject feed = new JsonObject();
        String token = request.header("X-MAGGIO-TOKEN");
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        feed.addProperty("token", token);
        Set<String> purchases = PURCHASES.computeIfAbsent(token, key -> ConcurrentHashMap.newKeySet());
        if ("POST".equals(request.method) && !addPurchases(request.body, purchases)) {
            StubServer.send(exchange, 400, "application/json", "{\"error\":\"invalid_receipt\"}".getBytes(StandardCharsets.UTF_8));
            return true;
        }

        JsonObject user = null;
        String authorization = request.header("Authorization");
        if ("can_auth=true".equals(request.query) && authorization != null) {
            user = Users.signedIn(authorization);
            feed.addProperty("authorized", user != null);
            if (user == null) {
                feed.add("maggio_bearer_token", null);
            } else {
                feed.addProperty("maggio_bearer_token", Users.bearerToken(user));
                JsonObject attributes = new JsonObject();
                attributes.addProperty("Publisher.ExternalUserId", user.get("username").getAsString());
                feed.add("analytics_global_attributes", attributes);
            }
        }

        JsonArray issues = new JsonArray();
        File[] directories = issuesDirectory().listFiles(File::isDirectory);
        Arrays.sort(directories);
        for (File directory : directories) {
            issues.add(issue(directory, user, purchases));
        }
        feed.add("issues", issues);

        byte[] body = feed.toString().getBytes(StandardCharsets.UTF_8);
        String etag = StubServer.etag(body);
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(request.header("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            StubServer.send(exchange, 200, "application/json", body);
        }
        return true;
    }

    /**
     * Takes the purchases of a receipt ("googleplayreceipt=" and the URL-encoded JSON array of
     * each purchase's data and signature), if the billing stand-in signed every one.
     */
    private static boolean addPurchases(String body, Set<String> purchases) {
        if (!body.startsWith("googleplayreceipt=")) {
            return false;
        }
        try {
            String receipt = URLDecoder.decode(body.substring("googleplayreceipt=".length()), "UTF-8");
            Set<String> bought = new HashSet<>();
            for (JsonElement element : JsonParser.parseString(receipt).getAsJsonArray()) {
                String data = element.getAsJsonObject().get("purchase_data").getAsString();
                if (!PlayBilling.isSigned(data, element.getAsJsonObject().get("signature").getAsString())) {
                    return false;
                }
                bought.add(JsonParser.parseString(data).getAsJsonObject().get("productId").getAsString());
            }
            purchases.addAll(bought);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonObject issue(File directory, JsonObject user, Set<String> purchases) throws IOException {
        String id = directory.getName();
        File metadataFile = new File(directory, "metadata.xml");
        File archiveFile = new File(directory, "archive.tar");
        String metadataXml = new String(Files.readAllBytes(metadataFile.toPath()), StandardCharsets.UTF_8);
        Map<String, String> metadata = issueAttributes(metadataXml);
        JsonObject product = product(metadata.get("productName"));
        String base = "https://" + CONTENT_HOST + "/issues/" + id + "/";

        JsonObject issue = new JsonObject();
        issue.addProperty("id", id);
        issue.addProperty("guid", metadata.get("guid"));
        issue.addProperty("name", metadata.get("title"));
        issue.addProperty("description", metadata.get("title") + ", " + product.get("product_name").getAsString());
        issue.addProperty("published", metadata.get("publishDate"));
        issue.addProperty("published_at", publishedAt(metadata.get("publishDate")));
        issue.addProperty("product_tag", product.get("product_tag").getAsString());
        issue.addProperty("product_name", product.get("product_name").getAsString());
        issue.addProperty("metadata_url", base + "metadata.xml");
        issue.addProperty("metadata_size", metadataFile.length());
        issue.addProperty("metadata_version", Integer.parseInt(metadata.get("metadataVersion")));

        JsonObject variant = new JsonObject();
        variant.addProperty("name", "default");
        variant.addProperty("archive_url", base + "archive.tar");
        variant.addProperty("archive_size", encrypted(archiveFile, id).length);
        variant.addProperty("package_version", Integer.parseInt(metadata.get("packageVersion")));
        JsonArray variants = new JsonArray();
        variants.add(variant);
        issue.add("variants", variants);

        JsonArray covers = new JsonArray();
        for (File cover : directory.listFiles((dir, name) -> name.matches("cover-\\d+x\\d+\\.jpg"))) {
            String[] size = cover.getName().replaceAll("[^\\dx]", "").split("x");
            JsonObject coverObject = new JsonObject();
            coverObject.addProperty("url", base + cover.getName());
            coverObject.addProperty("width", Integer.parseInt(size[0]));
            coverObject.addProperty("height", Integer.parseInt(size[1]));
            covers.add(coverObject);
        }
        issue.add("covers", covers);

        issue.addProperty("single_product_id", id);
        for (String key : new String[] {"bundle_product", "purchases_description", "subscription_product_ids"}) {
            if (product.has(key)) {
                issue.add(key, product.get(key));
            }
        }

        boolean free = product.getAsJsonArray("free_issues").contains(GSON.toJsonTree(id));
        boolean subscribed = user != null && user.getAsJsonArray("subscriptions").contains(product.get("product_tag"));
        boolean bought = purchases.contains(id) || (product.has("bundle_product") && purchases.contains(product.get("bundle_product").getAsString()));
        for (JsonElement subscription : product.getAsJsonArray("subscription_product_ids")) {
            bought |= purchases.contains(subscription.getAsString());
        }
        if (free || subscribed || bought) {
            issue.addProperty("encryption_key", hex(Keys.of(id, "key")));
            issue.addProperty("encryption_iv", hex(Keys.of(id, "iv")));
            issue.addProperty("encryption_source_iv", hex(Keys.of(id, "source-iv")));
        }
        byte[] archive = Files.readAllBytes(archiveFile.toPath());
        issue.addProperty("source_size", archive.length);
        issue.addProperty("source_hash", hex(sha256(archive)));
        return issue;
    }

    /**
     * The archive is encrypted with the issue's IV, its metadata with its source IV.
     */
    private static byte[] encrypted(File file, String issueId) throws IOException {
        return ENCRYPTED.computeIfAbsent(file.getPath(), path -> {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] iv = Keys.of(issueId, file.getName().equals("archive.tar") ? "iv" : "source-iv");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Keys.of(issueId, "key"), "AES"), new IvParameterSpec(iv));
                return cipher.doFinal(Files.readAllBytes(file.toPath()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static Map<String, String> issueAttributes(String xml) {
        Map<String, String> attributes = new ConcurrentHashMap<>();
        Matcher issueElement = Pattern.compile("<issue\\s([^>]*)>").matcher(xml);
        if (issueElement.find()) {
            Matcher attribute = ATTRIBUTE.matcher(issueElement.group(1));
            while (attribute.find()) {
                attributes.put(attribute.group(1), attribute.group(2));
            }
        }
        return attributes;
    }

    private static JsonObject product(String productName) throws IOException {
        for (JsonElement product : readJson(new File(StubServer.DATA, CONTENT_HOST + "/products.json")).getAsJsonArray()) {
            if (product.getAsJsonObject().get("product_name").getAsString().equals(productName)) {
                return product.getAsJsonObject();
            }
        }
        throw new IOException("No product " + productName);
    }

    private static long publishedAt(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static File issuesDirectory() {
        return new File(StubServer.DATA, CONTENT_HOST + "/issues");
    }

    static JsonElement readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static String queryParameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue[0].equals(name) && keyValue.length == 2) {
                    try {
                        return URLDecoder.decode(keyValue[1], "UTF-8");
                    } catch (Exception e) {
                        return keyValue[1];
                    }
                }
            }
        }
        return null;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * An issue's key and IVs, derived from the service's secret.
     */
    static final class Keys {
        private Keys() {
        }

        static byte[] of(String issueId, String purpose) {
            return Arrays.copyOf(hmac(purpose + ":" + issueId), 16);
        }
    }

    static byte[] hmac(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The content server's users (users.json, and those registered since the server started):
     * Basic credentials, or the bearer token that a sign-in gave.
     */
    static final class Users {
        private static final Map<String, JsonObject> REGISTERED = new ConcurrentHashMap<>();

        private Users() {
        }

        static JsonObject signedIn(String authorization) throws IOException {
            for (JsonObject user : all()) {
                if (authorization.equals(basic(user)) || authorization.equals("MaggioBearer " + bearerToken(user))) {
                    return user;
                }
            }
            return null;
        }

        static JsonObject find(String username) throws IOException {
            for (JsonObject user : all()) {
                if (user.get("username").getAsString().equalsIgnoreCase(username)) {
                    return user;
                }
            }
            return null;
        }

        static void add(String username, String password) {
            JsonObject user = new JsonObject();
            user.addProperty("username", username);
            user.addProperty("password", password);
            user.addProperty("name", username);
            user.add("subscriptions", new JsonArray());
            REGISTERED.put(username, user);
        }

        private static List<JsonObject> all() throws IOException {
            List<JsonObject> users = new ArrayList<>(REGISTERED.values());
            for (JsonElement element : readJson(new File(StubServer.DATA, CONTENT_HOST + "/users.json")).getAsJsonArray()) {
                users.add(element.getAsJsonObject());
            }
            return users;
        }

        static String basic(JsonObject user) {
            return "Basic " + Base64.getEncoder().encodeToString((user.get("username").getAsString() + ":"
                    + user.get("password").getAsString()).getBytes(StandardCharsets.UTF_8));
        }

        static String bearerToken(JsonObject user) {
            return hex(Arrays.copyOf(hmac("bearer:" + user.get("username").getAsString()), 16));
        }
    }
}
