// Stand-in for the web services the plug-in calls: the AI providers' chat APIs and Mojang's profile and session services.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers on loopback:
 * POST .../chat/completions (OpenAI style, Bearer key) and POST .../models/{model}:generateContent?key=...
 * (Google style) with a reply made from the last line of the last message; a key that begins with
 * "limited" gets HTTP 429 with Retry-After, a model whose name begins with "broken" gets HTTP 404.
 * GET .../users/profiles/minecraft/{name} gives an id made from the name (HTTP 204 for a name no
 * account could have), GET .../session/minecraft/profile/{id} that profile's signed "textures".
 */
public final class StandInWeb {
    private static final Pattern GOOGLE = Pattern.compile(".*/models/([^/:]+):generateContent");
    private static final Pattern ACCOUNT_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final int RETRY_AFTER_SECONDS = 30;

    private final HttpServer server;

    private StandInWeb(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 at this port (0 picks a free one). */
    public static StandInWeb start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInWeb web = new StandInWeb(server);
        server.createContext("/", web::handle);
        server.start();
        return web;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Matcher google = GOOGLE.matcher(path);
            if (path.endsWith("/chat/completions")) {
                String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                JsonObject body = readJson(exchange);
                chat(exchange, auth.replaceFirst("^Bearer ", ""), body.get("model").getAsString(), lastMessage(body, false));
            } else if (google.matches()) {
                String key = String.valueOf(exchange.getRequestURI().getQuery()).replaceAll(".*(?:^|&)key=([^&]*).*", "$1");
                chat(exchange, key, google.group(1), lastMessage(readJson(exchange), true));
            } else if (path.contains("/users/profiles/minecraft/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                if (!ACCOUNT_NAME.matcher(name).matches()) {
                    send(exchange, 204, null);
                    return;
                }
                JsonObject profile = new JsonObject();
                // Ids come from a hash of the lowercased name, so every well-formed name gets a
                // profile; Mojang's service answers only for registered accounts.
                profile.addProperty("id", accountId(name));
                profile.addProperty("name", name);
                send(exchange, 200, profile);
            } else if (path.contains("/session/minecraft/profile/")) {
                session(exchange, path.substring(path.lastIndexOf('/') + 1));
            } else {
                send(exchange, 404, error("not found"));
            }
        } catch (RuntimeException ex) {
            send(exchange, 400, error(String.valueOf(ex.getMessage())));
        }
    }

    /**
     * Any key not starting with "limited" is accepted here and the reply is built from the text
     * rather than generated, whereas the real chat APIs reject unknown keys with an error status
     * and add fields such as finish reason and usage, which this stub leaves out.
     */
    private void chat(HttpExchange exchange, String key, String model, String lastMessage) throws IOException {
        if (key.startsWith("limited")) {
            exchange.getResponseHeaders().add("Retry-After", String.valueOf(RETRY_AFTER_SECONDS));
            send(exchange, 429, error("rate limited"));
            return;
        }
        if (model.startsWith("broken")) {
            send(exchange, 404, error("model " + model + " not found"));
            return;
        }
        String reply = reply(lastMessage);
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        JsonObject item = new JsonObject();
        JsonObject content = new JsonObject();
        if (exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
            content.addProperty("role", "assistant");
            content.addProperty("content", reply);
            item.add("message", content);
            out.add("choices", list);
        } else {
            JsonArray parts = new JsonArray();
            JsonObject part = new JsonObject();
            part.addProperty("text", reply);
            parts.add(part);
            content.add("parts", parts);
            item.add("content", content);
            out.add("candidates", list);
        }
        list.add(item);
        send(exchange, 200, out);
    }

    /**
     * "got it, " and the last three words of what the last line quotes: the text after its last
     * colon, up to the first full stop.
     */
    static String reply(String message) {
        List<String> lines = message.lines().filter(line -> !line.isBlank()).toList();
        String line = lines.isEmpty() ? "" : lines.get(lines.size() - 1);
        String quoted = line.substring(line.lastIndexOf(':') + 1).split("\\. ")[0];
        if (quoted.isBlank()) {
            quoted = line;
        }
        String[] words = quoted.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").trim().split(" +");
        return "got it, " + String.join(" ", Arrays.copyOfRange(words, Math.max(0, words.length - 3), words.length));
    }

    private void session(HttpExchange exchange, String id) throws IOException {
        if (!id.matches("[0-9a-f]{32}")) {
            send(exchange, 204, null);
            return;
        }
        JsonObject textures = new JsonObject();
        textures.addProperty("profileId", id);
        textures.addProperty("skinUrl", "/texture/" + sha256(id));
        String value = Base64.getEncoder().encodeToString(textures.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", value);
        if ("unsigned=false".equals(exchange.getRequestURI().getQuery())) {
            // This signature is only a Base64 SHA-256 digest of the value, so it cannot be checked
            // against Mojang's public key as the real session server's RSA signature can.
            property.addProperty("signature", sha256(value));
        }
        JsonArray properties = new JsonArray();
        properties.add(property);
        // Unlike Mojang's session server, this profile has no "name" field.
        JsonObject profile = new JsonObject();
        profile.addProperty("id", id);
        profile.add("properties", properties);
        send(exchange, 200, profile);
    }

    private static String accountId(String name) {
        return UUID.nameUUIDFromBytes(("account:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String lastMessage(JsonObject body, boolean google) {
        JsonArray turns = body.getAsJsonArray(google ? "contents" : "messages");
        JsonObject last = turns.get(turns.size() - 1).getAsJsonObject();
        return google ? last.getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString()
                : last.get("content").getAsString();
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Errors here carry a plain string under "error"; the OpenAI and Google APIs put an object
     * with a message field there instead.
     */
    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
