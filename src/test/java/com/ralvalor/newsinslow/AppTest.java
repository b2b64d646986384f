package com.ralvalor.newsinslow;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvalor.newsinslow.application.NisApplication;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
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
