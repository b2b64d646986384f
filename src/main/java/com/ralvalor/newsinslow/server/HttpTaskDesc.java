package com.ralvalor.newsinslow.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvalor.newsinslow.common.Utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes one request for Server.addTask. The method is POST unless setMethod says otherwise.
 * The token always travels in the query string. Parameters go to the query string for GET or when
 * a JSON body is set; otherwise they are sent as a form body.
 */
public class HttpTaskDesc {
    final String url;
    String method = "POST";
    String token = null;
    String json = null;
    final LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

    public HttpTaskDesc(String url) {
        this.url = url;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The object is serialised right away, so later changes to it are not sent.
     */
    public void setJson(Object object) {
        json = Utilities.getGsonBuilder().create().toJson(object);
    }

    /**
     * Sends {"key": object}.
     */
    public void setJson(Object object, String key) {
        Gson gson = Utilities.getGsonBuilder().create();
        JsonObject wrapper = new JsonObject();
        wrapper.add(key, gson.toJsonTree(object));
        json = gson.toJson(wrapper);
    }

    boolean hasJson() {
        return json != null;
    }

    boolean isGet() {
        return "GET".equals(method);
    }

    Map<String, String> getParameters() {
        return parameters;
    }
}
