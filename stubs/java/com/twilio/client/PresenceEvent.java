// Stand-in for the Twilio Client Android SDK (com.twilio:client-android), written for this project:
// no registry serves the artifact. A plain stand-in for a voice service: no audio, only the
// connection life cycle. Only the members the app calls are declared.
package com.twilio.client;

/**
 * A change in another client's availability. This stand-in has no presence source, so Devices
 * never report one; the type exists for DeviceListener.onPresenceChanged.
 */
public final class PresenceEvent {
    private PresenceEvent() {
    }
}
