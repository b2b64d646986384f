// Stand-in for the Twilio Client Android SDK (com.twilio:client-android), written for this project:
// no registry serves the artifact. A plain stand-in for a voice service: no audio, only the
// connection life cycle. Only the members the app calls are declared.
package com.twilio.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Map;

/**
 * A client endpoint made from a capability token. It places calls with connect(). When its token
 * grants incoming calls (the token's middle, base64 JSON part names the scope
 * "client:incoming") and an incoming intent is set, a device that has not placed a call by the
 * time the main looper gets to it receives one: the stand-in plays the partner who calls. The
 * call arrives through the PendingIntent with this Device and the new Connection as extras, and
 * connects once accepted.
 *
 * <p>Device and Connection parcel as an id into a registry of live objects, so they come back as
 * the same instances from an Intent in the same process.
 */
public class Device implements Parcelable {
    public static final String EXTRA_DEVICE = "com.twilio.client.Device";
    public static final String EXTRA_CONNECTION = "com.twilio.client.Connection";
    private static final String INCOMING_SCOPE = "client:incoming";

    private static final SparseArray<Device> LIVE = new SparseArray<>();
    private static int nextId = 1;

    private final int id;
    private final Context context;
    private final DeviceListener listener;
    private final boolean incomingAllowed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<Connection> connections = new ArrayList<>();
    private PendingIntent incomingIntent = null;
    private boolean released = false;

    Device(Context context, String capabilityToken, DeviceListener listener) {
        this.context = context;
        this.listener = listener;
        incomingAllowed = allowsIncoming(capabilityToken);
        synchronized (LIVE) {
            id = nextId++;
            LIVE.put(id, this);
        }
        if (incomingAllowed && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        Device.this.listener.onStartListening(Device.this);
                    }
                }
            });
        }
    }

    /**
     * Places a call; the listener hears onConnecting and then onConnected on the main looper.
     * Null once the device is released.
     */
    public Connection connect(Map<String, String> parameters, ConnectionListener listener) {
        if (released) {
            return null;
        }
        Connection connection = new Connection(this, listener, false);
        connections.add(connection);
        connection.start();
        return connection;
    }

    public void setIncomingIntent(PendingIntent intent) {
        incomingIntent = intent;
        if (intent != null && incomingAllowed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ring();
                }
            });
        }
    }

    /**
     * Each live connection ends and reports onDisconnected.
     */
    public void disconnectAll() {
        for (Connection connection : new ArrayList<>(connections)) {
            connection.disconnect();
        }
    }

    /**
     * Ends every call and stops listening; the device can no longer call or be called.
     */
    public void release() {
        if (released) {
            return;
        }
        disconnectAll();
        released = true;
        incomingIntent = null;
        synchronized (LIVE) {
            LIVE.remove(id);
        }
        if (incomingAllowed && listener != null) {
            listener.onStopListening(this);
        }
    }

    Handler getHandler() {
        return handler;
    }

    void onConnectionEnded(Connection connection) {
        connections.remove(connection);
    }

    /**
     * The partner's call, delivered only to a device that is still idle and still listening. An
     * incoming connection reports to the device's listener when that listener also listens to
     * connections.
     */
    private void ring() {
        if (released || incomingIntent == null || !connections.isEmpty()) {
            return;
        }
        ConnectionListener connectionListener = listener instanceof ConnectionListener
                ? (ConnectionListener) listener : null;
        Connection connection = new Connection(this, connectionListener, true);
        connections.add(connection);

        Intent fillIn = new Intent();
        fillIn.putExtra(EXTRA_DEVICE, this);
        fillIn.putExtra(EXTRA_CONNECTION, connection);
        try {
            incomingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            connection.disconnect();
        }
    }

    private static boolean allowsIncoming(String token) {
        if (token == null) {
            return false;
        }
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return false;
        }
        try {
            String payload = parts[1].replace('-', '+').replace('_', '/');
            String json = new String(Base64.decode(payload, Base64.DEFAULT), "UTF-8");
            return json.contains(INCOMING_SCOPE);
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            int id = source.readInt();
            synchronized (LIVE) {
                return LIVE.get(id);
            }
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
