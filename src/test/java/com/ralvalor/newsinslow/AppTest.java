package com.ralvalor.newsinslow;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.ralvalor.newsinslow.activities.LoginActivity;

import com.ralvalor.newsinslow.application.NisApplication;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;

import stub.server.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: the stub backend runs in-process on loopback, reset before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    /**
     * Also resets the static state earlier tests leave behind: LocalBroadcastManager's singleton (their
     * screens' receivers) and ButterKnife's click debouncing (off until a posted runnable that may never run).
     */
    @Before
    public void resetBackend() throws ReflectiveOperationException {
        StubServer.reset();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    public static NisApplication app() {
        return (NisApplication) RuntimeEnvironment.getApplication();
    }

    /** Types the credentials on the sign-in screen and taps Sign in. */
    public static void signIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Signs in on the launcher as the user (password: the name + "123"); the intent of the list it opens. */
    public static Intent signIn(String username) {
        app().user.logout(); // else the launcher signs in again with the saved credentials
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, username, username + "123");
        waitFor(login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds: server callbacks arrive from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting");
    }
}
