/*
 * These tests cover sign-in, a failed connection and log-out on LoginActivity against the stub
 * server. Each test builds the activity with setup() and signs in through the inherited signIn
 * helper. It then polls with waitFor until the reply shows in the message view or the activity
 * finishes. Last, it checks the next started activity, the app mode and the "credentials"
 * preferences. signIn runs its steps in a fixed order: the password saved by its successful
 * sign-in is what lets the later LoginActivity instances move on without input.
 */
package com.ralvalor.newsinslow.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.ralvalor.newsinslow.AppTest;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisApplication.Mode;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends AppTest {

    /**
     * The cast assumes the id belongs to a TextView; the text is copied to a String so it can be
     * compared and measured.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A started LoginActivity that goes on by itself: the screen it opened. */
    private static Intent next(LoginActivity a) {
        // The next started activity is read only after isFinishing turns true, so the caller gets
        // the opened screen rather than an empty result while the reply is still pending.
        waitFor(a::isFinishing);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void signIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A password of a single space keeps the login button enabled, so the screen does not sit
        // waiting on a request.
        signIn(login, "alice", " ");
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        signIn(login, "alice", "nope");
        waitFor(() -> text(login, R.id.login_message).length() > 0);
        // Had the empty field been sent, the stub's "Please enter..." would have come first.
        assertEquals("Wrong username or password", text(login, R.id.login_message));
        assertFalse(login.isFinishing());

        signIn(login, "alice", "alice123");
        assertEquals(EpisodeListActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals(Mode.Normal, app().getMode());
        // Mode 0 is Context.MODE_PRIVATE; the file must hold the password of the sign-in that just
        // succeeded.
        SharedPreferences saved = app().getSharedPreferences("credentials", 0);
        assertEquals("alice123", saved.getString("password", null));

        // Saved credentials: signed in at start, or Offline mode without a network.
        app().setMode(Mode.Trial);
        assertNotNull(next(Robolectric.buildActivity(LoginActivity.class).setup().get()));
        assertEquals(Mode.Normal, app().getMode());
        // A null active network makes the device look offline to the next LoginActivity.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // There is no waitFor here: without a network the activity must already be finishing when
        // setup() returns.
        assertTrue(offline.isFinishing());
        assertEquals(EpisodeListActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Mode.Offline, app().getMode());
    }

    @Test
    public void signInConnectionError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The stub is stopped for this test alone, and the finally block restarts it even when the
        // wait fails, so later tests still reach a server.
        StubServer.stop();
        try {
            signIn(login, "alice", "alice123");
            waitFor(() -> text(login, R.id.login_message).length() > 0);
        } finally {
            StubServer.start();
        }
        assertEquals(login.getString(R.string.no_connection), text(login, R.id.login_message));
        assertFalse(login.isFinishing());
    }

    @Test
    public void logOut() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "bob", "bob123");
        EpisodeListActivity list = Robolectric.buildActivity(EpisodeListActivity.class, next(login)).setup().get();
        // cmVersion must be set before logging out, so the later wait for null proves the logout
        // cleared it and that it was not simply never set.
        waitFor(() -> app().cmVersion != null);

        shadowOf(list).clickMenuItem(R.id.itemLogout);
        waitFor(() -> app().cmVersion == null);
        assertTrue(list.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app().user.isLoggedIn());
        // The default of "" makes a removed key and a blanked username compare alike.
        assertEquals("", app().getSharedPreferences("credentials", 0).getString("username", ""));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the credentials cleared, a new LoginActivity stays open with an empty username
        // field.
        assertFalse(again.isFinishing());
        assertEquals("", text(again, R.id.username));
    }
}
