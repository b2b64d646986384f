// Stand-in for the Twilio Client Android SDK (com.twilio:client-android), written for this project:
// no registry serves the artifact. A plain stand-in for a voice service: no audio, only the
// connection life cycle. Only the members the app calls are declared.
package com.twilio.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Entry point: initialise once with a Context, then create Devices from capability tokens.
 */
public final class Twilio {
    private static boolean initialized = false;
    private static Context context = null;

    private Twilio() {
    }

    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Reports on the main looper: onInitialized, or onError when no Context is given.
     */
    public static void initialize(final Context ctx, final InitListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (ctx == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new IllegalArgumentException("Twilio needs a Context"));
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context app = ctx.getApplicationContext();
                context = app != null ? app : ctx;
                initialized = true;
                listener.onInitialized();
            }
        });
    }

    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        if (!initialized) {
            throw new IllegalStateException("Twilio is not initialized");
        }
        return new Device(context, capabilityToken, listener);
    }
}
