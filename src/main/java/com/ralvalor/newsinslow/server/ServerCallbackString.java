package com.ralvalor.newsinslow.server;

/**
 * A callback that reads the raw response text.
 */
public abstract class ServerCallbackString extends ServerCallback {
}
