// Stand-in for the Twilio Client Android SDK (com.twilio:client-android), written for this project:
// no registry serves the artifact. A plain stand-in for a voice service: no audio, only the
// connection life cycle. Only the members the app calls are declared.
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * One call of a Device. An outgoing call connects on its own; an incoming one waits in PENDING
 * until accept(). Listener callbacks for connecting and connected run on the main looper;
 * onDisconnected runs inside the call that ends the connection.
 */
public class Connection implements Parcelable {
    public enum State {
        PENDING,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    private static final SparseArray<Connection> LIVE = new SparseArray<>();
    private static int nextId = 1;

    private final int id;
    private final Device device;
    private final ConnectionListener listener;
    private State state;
    private boolean muted = false;

    Connection(Device device, ConnectionListener listener, boolean incoming) {
        this.device = device;
        this.listener = listener;
        state = incoming ? State.PENDING : State.CONNECTING;
        synchronized (LIVE) {
            id = nextId++;
            LIVE.put(id, this);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public State getState() {
        return state;
    }

    /**
     * Answers an incoming call. Anything but a pending call is left as it is.
     */
    public void accept() {
        if (state != State.PENDING) {
            return;
        }
        state = State.CONNECTING;
        start();
    }

    /**
     * Posts onConnecting and then the move to CONNECTED with onConnected; a connection ended in
     * between reports neither.
     */
    void start() {
        device.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (state == State.CONNECTING && listener != null) {
                    listener.onConnecting(Connection.this);
                }
            }
        });
        device.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (state != State.CONNECTING) {
                    return;
                }
                state = State.CONNECTED;
                if (listener != null) {
                    listener.onConnected(Connection.this);
                }
            }
        });
    }

    void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.DISCONNECTED;
        device.onConnectionEnded(this);
        synchronized (LIVE) {
            LIVE.remove(id);
        }
        if (listener != null) {
            listener.onDisconnected(this);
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

    public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel source) {
            int id = source.readInt();
            synchronized (LIVE) {
                return LIVE.get(id);
            }
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
}
