package com.ralvalor.newsinslow;

/**
 * Receives media button commands from RemoteControlReceiver. The screen that owns the player sets
 * itself as RemoteControlReceiver.remoteInterface while it lives.
 */
public interface RemoteInterface {
    boolean isPlaying();

    void play();

    void pause();

    void next();

    void prev();
}
