package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the ads service's analytics upload (the MRAID script, ad selector and ad packages
 * are its data files): it hands out user tokens and takes batches of events, which the request log
 * keeps.
 */
final class AdsService {

    static final String HOST = "appdata.adsvendor.example";

    private AdsService() {
    }

    static void register() {
        StubServer.register(HOST, "/analytics-upload/v1/new-token", (request, exchange) -> {
            if (!request.method.equals("POST")) {
                return false;
            }
            JsonObject token = new JsonObject();
            token.addProperty("token", UUID.randomUUID().toString());
            StubServer.send(exchange, 200, "application/json", token.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        });
        StubServer.register(HOST, "/analytics-upload/v2/events", (request, exchange) -> {
            if (!request.method.equals("POST")) {
                return false;
            }
            boolean valid;
            try {
                valid = JsonParser.parseString(request.body).getAsJsonObject().get("events").isJsonArray();
            } catch (RuntimeException e) {
                valid = false;
            }
            StubServer.send(exchange, valid ? 200 : 400, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return true;
        });
    }
}
