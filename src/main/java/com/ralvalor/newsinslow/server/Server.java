/*
 * Runs each HttpTaskDesc on a shared pool of worker threads and reports back on the main thread. A
 * worker builds the URL, writes a JSON or form body for any method but GET, and reads the answer.
 * A 2xx body becomes the response. For other statuses the response stays null, and the numeric
 * "code" of a JSON error body replaces the status when there is one. Any IOException leaves
 * response null and code 0. The result is posted to the main looper, where the callback gets code,
 * then set, then run.
 */
package com.ralvalor.newsinslow.server;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on a small thread pool and hands each answer to its callback on the main thread.
 */
public class Server {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int THREADS = 4;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Shared by every task: at most four requests are in flight, and later ones queue in
     * submission order.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(THREADS);

    public static void addTask(final HttpTaskDesc task, final ServerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String response = null;
                int code = 0;
                HttpURLConnection connection = null;
                try {
                    // buildUrl's UnsupportedEncodingException is an IOException, so an encoding
                    // failure is reported like a network failure, with code 0.
                    connection = (HttpURLConnection) new URL(buildUrl(task)).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    connection.setRequestMethod(task.method);
                    connection.setRequestProperty("Accept", "application/json");

                    byte[] body = buildBody(task);
                    if (body != null) {
                        // A non-GET request without JSON always has a body, possibly empty, so it
                        // goes form-encoded even with no parameters.
                        connection.setRequestProperty("Content-Type", task.hasJson()
                                ? "application/json; charset=utf-8"
                                : "application/x-www-form-urlencoded; charset=utf-8");
                        connection.setDoOutput(true);
                        // The length is the byte count of the UTF-8 body, not its character count,
                        // as Content-Length requires.
                        connection.setFixedLengthStreamingMode(body.length);
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                    }

                    code = connection.getResponseCode();
                    if (code >= 200 && code < 300) {
                        response = read(connection.getInputStream());
                    } else {
                        String error = null;
                        try {
                            // A failure reading the error body is ignored so that the status can
                            // still be reported.
                            error = read(connection.getErrorStream());
                        } catch (IOException ignored) {
                        }
                        code = errorCode(error, code);
                    }
                } catch (IOException e) {
                    // This also covers timeouts (15 s connect, 30 s read) and a 2xx body that
                    // fails mid-read: a status already read is dropped and code becomes 0.
                    response = null;
                    code = 0;
                } finally {
                    if (connection != null) connection.disconnect();
                }

                final String finalResponse = response;
                final int finalCode = code;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // code is stored before set, so a subclass overriding set can already read
                        // it.
                        callback.code = finalCode;
                        callback.set(finalResponse);
                        callback.run();
                    }
                });
            }
        });
    }

    /**
     * The token comes first, then the parameters in insertion order; e.g. a GET of "list?page=2"
     * with token "t" and a=b gives "list?page=2&token=t&a=b".
     */
    private static String buildUrl(HttpTaskDesc task) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (task.token != null) {
            append(query, "token", task.token);
        }
        if (task.isGet() || task.hasJson()) {
            for (Map.Entry<String, String> entry : task.getParameters().entrySet()) {
                append(query, entry.getKey(), entry.getValue());
            }
        }
        if (query.length() == 0) return task.url;
        return task.url + (task.url.contains("?") ? "&" : "?") + query;
    }

    /**
     * GET sends no body. Otherwise the JSON, or else the form-encoded parameters (possibly empty).
     */
    private static byte[] buildBody(HttpTaskDesc task) throws UnsupportedEncodingException {
        if (task.isGet()) return null;
        if (task.hasJson()) return task.json.getBytes(UTF8);

        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : task.getParameters().entrySet()) {
            append(form, entry.getKey(), entry.getValue());
        }
        return form.toString().getBytes(UTF8);
    }

    private static void append(StringBuilder builder, String key, String value) throws UnsupportedEncodingException {
        // The '&' goes only between pairs. A null value is sent as an empty one, e.g. key q gives
        // "q=", and URLEncoder turns spaces into '+'.
        if (builder.length() > 0) builder.append('&');
        builder.append(URLEncoder.encode(key, "UTF-8")).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    /**
     * The "code" of an error body such as {"code":1000,"message":"..."}, else the HTTP status.
     */
    private static int errorCode(String body, int status) {
        if (body == null) return status;
        try {
            // Malformed JSON, a non-numeric code or a JSON null code throw RuntimeExceptions,
            // which fall back to the status; e.g. 403 with {"code":1000} gives 1000, and 500 with
            // an HTML page gives 500.
            JsonElement root = new JsonParser().parse(body);
            if (root.isJsonObject() && root.getAsJsonObject().has("code")) {
                return root.getAsJsonObject().get("code").getAsInt();
            }
        } catch (RuntimeException ignored) {
        }
        return status;
    }

    private static String read(InputStream stream) throws IOException {
        // A connection without an error stream yields null here, which errorCode treats as no
        // body.
        if (stream == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            stream.close();
        }
        // The stream is closed even on failure, and the bytes are decoded as UTF-8 whatever
        // charset the server declares.
        return new String(out.toByteArray(), UTF8);
    }
}
