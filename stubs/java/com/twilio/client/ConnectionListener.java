// Stand-in for the Twilio Client Android SDK (com.twilio:client-android), written for this project:
// no registry serves the artifact. A plain stand-in for a voice service: no audio, only the
// connection life cycle. Only the members the app calls are declared.
package com.twilio.client;

public interface ConnectionListener {
    void onConnecting(Connection connection);

    void onConnected(Connection connection);

    void onDisconnected(Connection connection);

    void onDisconnected(Connection connection, int errorCode, String errorMessage);
}
