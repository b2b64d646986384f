package com.ralvalor.newsinslow.cm;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.newsinslow.AppTest;
import com.ralvalor.newsinslow.activities.EpisodeJobsTest;
import com.ralvalor.newsinslow.application.NisApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.ralvalor.newsinslow.AppTest.app;
import static com.ralvalor.newsinslow.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the studio job tests: connect the studio as the app does, act as another user over HTTP. */
public final class StudioTestSupport {
    private static final Gson GSON = new Gson();
    private static ServiceController<CmService> service;

    private StudioTestSupport() {
    }

    /**
     * Signs in on the launcher and opens the list, which starts the studio (EpisodeList.onResume);
     * waits until it is connected with offers, schedule and setup loaded.
     */
    public static Cm connect(String username) {
        stopService();
        EpisodeJobsTest.list(AppTest.signIn(username));
        runStartedService();
        awaitLoaded();
        return app().cm;
    }

    /** Robolectric only records startService: build the CmService the app asked for (null if none). */
    public static ServiceController<CmService> runStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) return null;
        if (service != null) service.destroy();
        service = Robolectric.buildService(CmService.class, intent).create().startCommand(0, 1);
        return service;
    }

    /** Stops the studio as the app does, then destroys the CmService built here (pusher disconnected). Call it in @After. */
    public static void disconnect() {
        stopService();
    }

    private static void stopService() {
        if (service == null) return;
        ((NisApplication) service.get().getApplication()).stopCm();
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        service = null;
    }

    public static void awaitLoaded() {
        waitFor(() -> {
            Cm cm = app().cm;
            return cm != null && cm.connectionState == Cm.State.Connected && cm.setup.isLoaded()
                    && cm.schedule.hasSession() && cm.pusher != null && offersBound(cm);
        });
    }

    private static boolean offersBound(Cm cm) {
        try {
            java.lang.reflect.Field bound = Offers.class.getDeclaredField("bound");
            bound.setAccessible(true);
            return bound.getBoolean(cm.offers);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Agreements and a profile on the server for the user, and the microphone permission: Setup.isComplete. */
    public static void completeSetup(String token) {
        agreeAll(token);
        call("POST", "cm/profile", token, "{\"props\":{\"nativeLanguage\":\"Spanish\",\"listeningScore\":3,"
                + "\"readingScore\":3,\"speakingScore\":3}}");
    }

    /** Every agreement on the server for the user, and the microphone permission: all of setup but the profile. */
    public static void agreeAll(String token) {
        call("POST", "cm/agreement", token, "{\"props\":[{\"type\":30,\"agree\":true},{\"type\":40,\"agree\":true},"
                + "{\"type\":20,\"agree\":true},{\"type\":10,\"agree\":true,\"dateValue\":\"1990-01-01T00:00:00.000Z\"}]}");
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** A studio token for another user, as /app/token/main gives it. */
    public static String token(String username, String password) {
        return call("POST", "app/token/main?username=" + username + "&password=" + password, null, null)
                .get("token").getAsString();
    }

    /** That user's offer of a dialog (role "1"/"2" = conversation). */
    public static JsonObject offer(String token, int number, String section, String role, String partnerRole) {
        JsonObject dialog = new JsonObject();
        dialog.addProperty("number", number);
        dialog.addProperty("section", section);
        dialog.addProperty("role", role);
        dialog.addProperty("partnerRole", partnerRole);
        JsonObject props = new JsonObject();
        props.add("dialog", dialog);
        JsonObject body = new JsonObject();
        body.add("props", props);
        return call("POST", "cm/offer", token, GSON.toJson(body));
    }

    /** A request to the stub (path after the server address), JSON body or none; the reply's JSON object. */
    public static JsonObject call(String method, String path, String token, String json) {
        try {
            String url = app().constants.SERVER + path;
            if (token != null) url += (url.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, "UTF-8");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            if (code >= 300) throw new AssertionError(method + " " + path + " -> " + code + " " + text);
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
