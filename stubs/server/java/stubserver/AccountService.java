package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the sign-in side of the distribution service: the content server's
 * authenticate/ (Basic credentials of users.json, or of a user registered here, give a bearer
 * token), the registration and forgot-password URLs that the app config's login view names, and
 * the preview service's authenticate/ with each author's accounts (authors.json). Registered users
 * live as long as the server.
 */
final class AccountService {

    static final String PREVIEW_HOST = "preview.distribution.example";

    private AccountService() {
    }

    static void register() {
        StubServer.register(DistributionService.CONTENT_HOST, "/authenticate/", (request, exchange) -> {
            String authorization = request.header("Authorization");
            JsonObject user = authorization == null ? null : DistributionService.Users.signedIn(authorization);
            JsonObject body = new JsonObject();
            if (user == null) {
                body.addProperty("error", "invalid_credentials");
                send(exchange, 401, body);
            } else {
                body.addProperty("authenticated", true);
                body.addProperty("name", user.get("name").getAsString());
                body.addProperty("maggio_bearer_token", DistributionService.Users.bearerToken(user));
                send(exchange, 200, body);
            }
            return true;
        });
        StubServer.register(DistributionService.CONTENT_HOST, "/register", (request, exchange) -> {
            JsonObject fields = JsonParser.parseString(request.body).getAsJsonObject();
            JsonObject body = new JsonObject();
            String email = string(fields, "email");
            String password = string(fields, "password");
            if (email == null || !email.contains("@") || password == null || password.length() < 6) {
                body.addProperty("success", false);
                body.addProperty("error", "Enter an email address and a password of at least 6 characters");
            } else if (DistributionService.Users.find(email) != null) {
                body.addProperty("success", false);
                body.addProperty("error", "An account with this email already exists");
            } else {
                DistributionService.Users.add(email, password);
                body.addProperty("success", true);
                body.addProperty("username", email);
                body.addProperty("password", password);
            }
            send(exchange, 200, body);
            return true;
        });
        StubServer.register(DistributionService.CONTENT_HOST, "/forgot-password", (request, exchange) -> {
            String email = string(JsonParser.parseString(request.body).getAsJsonObject(), "email");
            JsonObject body = new JsonObject();
            body.addProperty("success", email != null && DistributionService.Users.find(email) != null);
            if (!body.get("success").getAsBoolean()) {
                body.addProperty("error", "No account with this email");
            }
            send(exchange, 200, body);
            return true;
        });
        StubServer.register(PREVIEW_HOST, "/authenticate/", (request, exchange) -> {
            JsonObject author = null;
            for (JsonElement element : DistributionService.readJson(new File(StubServer.DATA, PREVIEW_HOST + "/authors.json"))
                    .getAsJsonArray()) {
                if (DistributionService.Users.basic(element.getAsJsonObject()).equals(request.header("Authorization"))) {
                    author = element.getAsJsonObject();
                }
            }
            JsonObject body = new JsonObject();
            body.addProperty("authenticated", author != null);
            if (author != null) {
                body.add("accounts", author.get("accounts"));
            }
            send(exchange, 200, body);
            return true;
        });
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        StubServer.send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
