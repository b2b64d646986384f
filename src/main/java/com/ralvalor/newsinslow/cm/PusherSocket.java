/*
 * Keeps a Pusher connection for cm. The constructor sets up an HTTP authorizer that sends cm's
 * token as a query parameter. init subscribes a shared private channel per source and a private
 * channel per source and username, then connects. Incoming events reach onEvent and go to the
 * callback registered for that event name, whatever the channel. Once the personal channel is
 * subscribed, a request to the pusher/occupied endpoint is sent, and its reply triggers
 * cm.onPusherInit; connection changes and errors are forwarded to cm. init must run before bind or
 * unbind, because those dereference both channels.
 */
package com.ralvalor.newsinslow.cm;

import com.ralvalor.newsinslow.application.DynConstants;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;
import com.ralvalor.newsinslow.server.ServerCallbackString;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.util.HashMap;

public class PusherSocket implements PrivateChannelEventListener, ConnectionEventListener {
    private static final String TAG = PusherSocket.class.getName();
    private final Cm cm;
    private final Pusher pusher;
    private PrivateChannel common;
    private PrivateChannel person;
    private PrivateChannel conference;
    /**
     * One callback per trimmed event name; binding the same name again replaces the earlier
     * callback.
     */
    private final HashMap<String, ServerCallbackGson> listeners = new HashMap<>();

    PusherSocket(Cm cm, String apiKey) {
        this.cm = cm;
        // The token is read once here, so the authorizer keeps sending that same value for every
        // later channel authorization.
        final String endPoint = cm.getApplication().constants.getCm("pusher/auth");
        final HttpAuthorizer authorizer = new HttpAuthorizer(endPoint);
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("token", cm.getToken());
        authorizer.setQueryStringParameters(queryParams);
        DynConstants constants = cm.getApplication().constants;
        // One port serves both plain and TLS sockets; PUSHER_TLS decides which of them is used.
        PusherOptions options = new PusherOptions().setHost(constants.PUSHER_HOST).setWsPort(constants.PUSHER_PORT)
                .setWssPort(constants.PUSHER_PORT).setEncrypted(constants.PUSHER_TLS).setAuthorizer(authorizer);
        pusher = new Pusher(apiKey, options);
    }

    void init() {
        String domain = cm.getSource();
        String name = cm.getUsername();
        common = pusher.subscribePrivate("private-" + domain, this);
        person = pusher.subscribePrivate("private-" + domain + "-" + name, this);
        start();
    }

    public void stop() {
        String domain = cm.getSource();
        pusher.unsubscribe ("private-" + domain);
        pusher.unsubscribe ("private-" + domain + "-" + cm.getUsername());
        if (conference != null) {
            unsubscribeConference();
        }
        pusher.disconnect();
    }


    @Override
    public void onAuthenticationFailure(String message, Exception e) {
        // Reported with code "internal"; like any error it is dropped while cm is already
        // disconnected.
        onError(message, "internal", null);
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
        // Only the personal channel's subscription reports the studio ready, not the shared or a
        // conference channel.
        if (!channelName.equals(person.getName())) {
            return;
        }
        // cm.onPusherInit runs only when the server answers this request.
        HttpTaskDesc task = new HttpTaskDesc(cm.getApplication().constants.getCm("pusher/occupied"));
        task.setJson(new Cm.JsonToken(cm.getToken()));
        Server.addTask(task, new ServerCallbackString() {
            @Override
            public void run() {
                cm.onPusherInit();
            }
        });
    }

    @Override
    public void onEvent(String channel, String event, String data) {
        // Events with no registered callback are ignored.
        if (listeners.containsKey(event)) {
            listeners.get(event).setAndRun(data);
        }
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        // Only the two settled states are forwarded; connecting, disconnecting and reconnecting
        // changes leave cm's state as it was.
        if (change.getCurrentState() == ConnectionState.DISCONNECTED) {
            cm.setState(Cm.State.Disconnected);
        } else if (change.getCurrentState() == ConnectionState.CONNECTED) {
            cm.setState(Cm.State.Connected);
        }
    }

    @Override
    public void onError(String message, String code, Exception e) {
        // Errors arriving after a disconnect are not passed on.
        if (cm.connectionState != Cm.State.Disconnected) {
            cm.onError (message);
        }
    }

    public void subscribeConference(String code) {
        // Events bound before this call are not bound on the new channel; only later bind calls
        // reach it.
        conference = pusher.subscribePrivate("private-" + code, this);
    }


    public void unsubscribeConference() {
        // A second call finds conference null and does nothing.
        if (conference != null) {
            pusher.unsubscribe(conference.getName());
            conference = null;
        }
    }

    public void bind(String event, ServerCallbackGson listener) {
        bind(new String[]{event}, listener);
    }

    public void unbind(String event) {
        listeners.remove(event.trim());
        person.unbind(event, this);
        common.unbind (event, this);
        if (conference != null) {
            conference.unbind (event, this);
        }
    }

    void bind(String[] events, ServerCallbackGson listener) {
        for (String event : events) {
            // Each event is bound on every current channel with this socket as listener, so
            // dispatch always goes through onEvent and the listeners map.
            listeners.put(event.trim(), listener);
            person.bind(event, this);
            common.bind(event, this);
            if (conference != null) {
                conference.bind(event, this);
            }
        }
    }

    private void start () {
        pusher.connect(this);
    }
}
