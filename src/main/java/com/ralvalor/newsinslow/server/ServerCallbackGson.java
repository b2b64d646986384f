package com.ralvalor.newsinslow.server;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ralvalor.newsinslow.common.Utilities;

import java.lang.reflect.Type;

/**
 * A callback that reads the response as JSON. Every getter returns null when there is no response,
 * the text is not valid JSON, or the key is missing.
 */
public abstract class ServerCallbackGson extends ServerCallback {

    public <T> T getGson(Class<T> cls) {
        return getGson((Type) cls);
    }

    public <T> T getGson(Class<T> cls, String key) {
        return getGson((Type) cls, key);
    }

    public <T> T getGson(Type type) {
        if (response == null) return null;
        try {
            return getGsonParser().fromJson(response, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Reads the member key of the top-level object, e.g. key "message" of {"message": {...}}.
     */
    public <T> T getGson(Type type, String key) {
        if (response == null) return null;
        try {
            JsonElement root = new JsonParser().parse(response);
            if (!root.isJsonObject()) return null;
            JsonElement element = root.getAsJsonObject().get(key);
            if (element == null || element.isJsonNull()) return null;
            return getGsonParser().fromJson(element, type);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * Sets the response and runs the callback on the main thread. Called on the main thread it
     * runs at once, so the caller can rely on its effects right after; from another thread (the
     * Pusher socket) it is posted, each call with its own response.
     */
    public void setAndRun(final String response) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            set(response);
            run();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    set(response);
                    ServerCallbackGson.this.run();
                }
            });
        }
    }

    private static Gson getGsonParser() {
        return Utilities.getGsonBuilder().create();
    }
}
