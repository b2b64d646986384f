// Stand-in for the app's backend, written for local runs and tests: one HTTP request as the app's
// HttpTaskDesc sends it (token and parameters in the query, a form body, or a JSON body) and its
// reply.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Call {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A reply with a non-2xx status and the {code, message} body the app reads. */
    static final class Failure extends RuntimeException {
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Failure(int status, String message) {
            this(status, status, message);
        }
    }

    final HttpExchange exchange;
    final String method;
    final String path;
    private final Map<String, String> query = new HashMap<>();
    private final Map<String, String> form = new HashMap<>();
    private JsonElement json;
    private boolean malformed;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod().toUpperCase();
        path = exchange.getRequestURI().getPath();
        parsePairs(exchange.getRequestURI().getRawQuery(), query);
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.UTF_8).trim();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean jsonType = type != null && type.toLowerCase().contains("json");
        if (!text.isEmpty()) {
            if (jsonType || text.startsWith("{") || text.startsWith("[")) {
                try {
                    json = new JsonParser().parse(text);
                } catch (JsonSyntaxException e) {
                    malformed = true;
                }
            } else {
                parsePairs(text, form);
            }
        }
    }

    /** The body when it is a JSON object, otherwise an empty object. */
    JsonObject body() {
        if (malformed) throw new Failure(400, "Malformed JSON body");
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    /** A parameter from the query, the form body, or a top-level string of the JSON body. */
    String param(String name) {
        if (query.containsKey(name)) return query.get(name);
        if (form.containsKey(name)) return form.get(name);
        JsonElement value = body().get(name);
        if (value != null && value.isJsonPrimitive()) return value.getAsString();
        return null;
    }

    String require(String name) {
        String value = param(name);
        if (value == null || value.trim().isEmpty()) throw new Failure(400, "Missing parameter " + name);
        return value.trim();
    }

    /** An object under a key of the JSON body (e.g. "props", "offer"), or null. */
    JsonObject object(String key) {
        JsonElement value = body().get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    JsonElement element(String key) {
        return body().get(key);
    }

    void reply(JsonElement body) throws IOException {
        reply(200, body);
    }

    void reply(int status, JsonElement body) throws IOException {
        send(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    void fail(Failure failure) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", failure.code);
        body.addProperty("message", failure.getMessage());
        reply(failure.status, body);
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(method);
        if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static void parsePairs(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
