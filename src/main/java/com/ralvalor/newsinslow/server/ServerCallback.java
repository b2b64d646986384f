package com.ralvalor.newsinslow.server;

/**
 * Server.addTask stores code, then calls set(response), then run(), all on the main thread.
 * response is the body of a 2xx answer and null otherwise; code is the HTTP status, or the
 * "code" of a JSON error body, or 0 when the request could not be made.
 */
public abstract class ServerCallback implements Runnable {
    public String response = null;
    public int code = 0;

    public void set(String response) {
        this.response = response;
    }
}
