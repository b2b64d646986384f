// Stand-in for the app's backend, written for local runs and tests: signed studio tokens and the
// HMAC that Pusher channel authorisation uses.
package stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Tokens {
    private static final String HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

    private Tokens() {
    }

    /**
     * "<header>.<payload>.<signature>". The payload is plain Base64 (what the app's Cm.getUsername
     * decodes with Base64.DEFAULT) of {"username":...,"source":...,"iat":...}.
     */
    static String issue(String secret, String username, String source) {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("source", source);
        payload.addProperty("iat", System.currentTimeMillis() / 1000);
        String head = Base64.getUrlEncoder().withoutPadding().encodeToString(HEADER.getBytes(StandardCharsets.UTF_8));
        String body = Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + sign(secret, head + "." + body);
    }

    /** The payload of a token this stub signed, or null. */
    static JsonObject verify(String secret, String token) {
        if (token == null) return null;
        // A '+' of the Base64 payload arrives as a space when a client did not URL-encode it.
        String[] parts = token.trim().replace(' ', '+').split("\\.");
        if (parts.length != 3) return null;
        byte[] expected = sign(secret, parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, parts[2].getBytes(StandardCharsets.US_ASCII))) return null;
        try {
            String json = new String(Base64.getMimeDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JsonObject payload = new JsonParser().parse(json).getAsJsonObject();
            if (!payload.has("username") || !payload.has("source")) return null;
            return payload;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String hmacHex(String secret, String data) {
        byte[] mac = hmac(secret, data);
        StringBuilder hex = new StringBuilder();
        for (byte b : mac) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String sign(String secret, String data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(secret, data));
    }

    private static byte[] hmac(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
