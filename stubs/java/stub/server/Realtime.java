// Stand-in for the app's realtime service (Pusher), written for local runs and tests: the Pusher
// WebSocket protocol as pusher-java-client 1.6.0 speaks it, on ws://127.0.0.1:8098/app/<key>.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

final class Realtime extends WebSocketServer {
    private static final class Connection {
        final String socketId;
        final Set<String> channels = new LinkedHashSet<>();

        Connection(String socketId) {
            this.socketId = socketId;
        }
    }

    private final String key;
    private final String secret;
    private final Map<WebSocket, Connection> connections = new HashMap<>();
    /** socket_id -> username, recorded when the studio API authorises a channel for that socket. */
    private final Map<String, String> socketUsers = new HashMap<>();
    /** p2p conference channels, whose subscribers get update-participants-count. */
    private final Set<String> conferences = new HashSet<>();
    private final Random random = new Random();
    /** Not `this`: WebSocketServer.stop holds this while it waits for the socket thread. */
    private final Object lock = new Object();

    Realtime(InetSocketAddress address, String key, String secret) {
        super(address);
        this.key = key;
        this.secret = secret;
    }

    /** The auth string pusher/auth returns: "<key>:<hex HMAC-SHA256 of socket_id:channel_name>". */
    String auth(String socketId, String channel) {
        return key + ":" + Tokens.hmacHex(secret, socketId + ":" + channel);
    }

    void authorise(String socketId, String username) {
        synchronized (lock) {
            socketUsers.put(socketId, username);
        }
    }

    void addConference(String channel) {
        synchronized (lock) {
            conferences.add(channel);
        }
    }

    boolean occupied(String channel) {
        synchronized (lock) {
            for (Connection c : connections.values()) {
                if (c.channels.contains(channel)) return true;
            }
            return false;
        }
    }

    /**
     * Sends the event to every socket subscribed to the channel. dataFor gets the socket's username
     * (null when unknown) and returns the data object for that socket, or null to skip it.
     */
    void publish(String channel, String event, Function<String, JsonObject> dataFor) {
        synchronized (lock) {
            for (Map.Entry<WebSocket, Connection> entry : connections.entrySet()) {
                if (!entry.getValue().channels.contains(channel)) continue;
                JsonObject data = dataFor.apply(socketUsers.get(entry.getValue().socketId));
                if (data == null) continue;
                JsonObject message = new JsonObject();
                message.addProperty("event", event);
                message.addProperty("channel", channel);
                message.addProperty("data", Call.GSON.toJson(data));
                send(entry.getKey(), message);
            }
        }
    }

    /**
     * Stops the server. WebSocketServer 1.4.1 ends its thread without closing the listening channel,
     * so it is closed here, freeing the port for a later start.
     */
    void shutdown() {
        try {
            // stop() needs the selector, which the server thread opens just after binding
            for (int i = 0; i < 100 && internal("selector") == null; i++) Thread.sleep(20);
            stop(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (String name : new String[]{"server", "selector"}) {
            Object channel = internal(name);
            try {
                if (channel instanceof Closeable) ((Closeable) channel).close();
            } catch (IOException ignored) {
            }
        }
    }

    private Object internal(String name) {
        try {
            Field field = WebSocketServer.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(this);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        synchronized (lock) {
            String resource = handshake.getResourceDescriptor();
            // Only the path is checked; the query string with the protocol version, which Pusher
            // validates and rejects when unsupported, is dropped here.
            String path = resource == null ? "" : resource.split("\\?")[0];
            if (!path.equals("/app/" + key)) {
                sendError(socket, 4001, "App key " + path + " not in this app");
                socket.close(4001, "Unknown app key");
                return;
            }
            String socketId = (100000 + random.nextInt(900000)) + "." + (100000 + random.nextInt(900000));
            connections.put(socket, new Connection(socketId));
            JsonObject data = new JsonObject();
            data.addProperty("socket_id", socketId);
            data.addProperty("activity_timeout", 120);
            JsonObject message = new JsonObject();
            message.addProperty("event", "pusher:connection_established");
            message.addProperty("data", data.toString());
            send(socket, message);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        List<String> left;
        synchronized (lock) {
            Connection connection = connections.remove(socket);
            if (connection == null) return;
            left = new ArrayList<>(connection.channels);
        }
        for (String channel : left) countParticipants(channel);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JsonObject message;
        try {
            message = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            sendError(socket, 4200, "Malformed message");
            return;
        }
        String event = message.has("event") ? message.get("event").getAsString() : "";
        JsonObject data = dataOf(message.get("data"));
        String changed = null;
        synchronized (lock) {
            Connection connection = connections.get(socket);
            if (connection == null) return;
            switch (event) {
                case "pusher:ping": {
                    JsonObject pong = new JsonObject();
                    pong.addProperty("event", "pusher:pong");
                    pong.addProperty("data", "{}");
                    send(socket, pong);
                    break;
                }
                case "pusher:subscribe": {
                    String channel = data.has("channel") ? data.get("channel").getAsString() : null;
                    String auth = data.has("auth") && !data.get("auth").isJsonNull() ? data.get("auth").getAsString() : null;
                    // Pusher signs presence- subscriptions over
                    // socket_id:channel_name:channel_data and checks the channel_data sent with
                    // them, but this stub signs only socket_id:channel_name for both prefixes and
                    // ignores any channel_data.
                    if (channel == null) {
                        sendError(socket, 4200, "Subscribe without a channel");
                    } else if ((channel.startsWith("private-") || channel.startsWith("presence-"))
                            && !auth(connection.socketId, channel).equals(auth)) {
                        sendError(socket, 4009, "Invalid signature for channel " + channel);
                    } else {
                        connection.channels.add(channel);
                        JsonObject succeeded = new JsonObject();
                        // For presence- channels, Pusher puts the member list (ids, hash, count)
                        // in this event's data, but this stub always sends an empty object and
                        // never sends pusher_internal:member_added or member_removed.
                        succeeded.addProperty("event", "pusher_internal:subscription_succeeded");
                        succeeded.addProperty("channel", channel);
                        succeeded.addProperty("data", "{}");
                        send(socket, succeeded);
                        changed = channel;
                    }
                    break;
                }
                case "pusher:unsubscribe": {
                    String channel = data.has("channel") ? data.get("channel").getAsString() : null;
                    if (channel != null && connection.channels.remove(channel)) changed = channel;
                    break;
                }
                // Pusher relays client- events on private and presence channels of apps that
                // enable them, but this stub answers every client- event with an error, whatever
                // the channel.
                default:
                    // client events are not enabled on this app
                    if (event.startsWith("client-")) sendError(socket, 4301, "Client events are not enabled");
            }
        }
        if (changed != null) countParticipants(changed);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket == null) {
            System.err.println("stub realtime: " + e);
        }
    }

    /** A conference's subscribers get {message:{count}}: the distinct users on it. */
    private void countParticipants(String channel) {
        synchronized (lock) {
            if (!conferences.contains(channel)) return;
            Set<String> users = new HashSet<>();
            for (Connection c : connections.values()) {
                if (c.channels.contains(channel)) {
                    String user = socketUsers.get(c.socketId);
                    users.add(user != null ? user.toLowerCase() : c.socketId);
                }
            }
            final int count = users.size();
            publish(channel, "update-participants-count", viewer -> {
                JsonObject inner = new JsonObject();
                inner.addProperty("count", count);
                JsonObject data = new JsonObject();
                data.add("message", inner);
                return data;
            });
        }
    }

    private static JsonObject dataOf(JsonElement data) {
        if (data == null || data.isJsonNull()) return new JsonObject();
        if (data.isJsonObject()) return data.getAsJsonObject();
        try {
            JsonElement parsed = new JsonParser().parse(data.getAsString());
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static void sendError(WebSocket socket, int code, String text) {
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.addProperty("message", text);
        JsonObject message = new JsonObject();
        message.addProperty("event", "pusher:error");
        message.add("data", data);
        send(socket, message);
    }

    private static void send(WebSocket socket, JsonObject message) {
        try {
            socket.send(Call.GSON.toJson(message));
        } catch (RuntimeException ignored) {
            // the socket closed meanwhile
        }
    }
}
