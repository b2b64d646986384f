/*
 * Wraps a Twilio Client device for one call. init loads the SDK if needed, then creates a device
 * from the channel token and registers an incoming-call intent that opens PerformActivity. It
 * places an outgoing call when the channel asks for one. As listener for both the device and the
 * connection, it tracks the current connection and forwards connection state changes to a
 * SimpleConnectionListener on the main thread. onEvent accepts an incoming connection delivered in
 * intent extras, and destroy hangs up and releases the device.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvalor.newsinslow.cm.Cm;
import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import java.util.HashMap;

public class TwilioService implements DeviceListener, ConnectionListener {
  private static final String TAG = TwilioService.class.getName();

  /**
   * True from the start of init until an initialisation error clears it; package-private so
   * callers can check it.
   */
  boolean initialised = false;
  SimpleConnectionListener listener;
  private Connection connection;
  private Device device;
  private final Cm cm;

  public TwilioService(Cm cm) {
    this.cm = cm;
  }

  @Override
  public void onConnecting(Connection connection) {
    if (listener != null) {
      // Posting to the main looper runs the listener on the main thread, whichever thread the
      // callback arrived on.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          listener.onConnecting();
        }
      });
    }
  }

  @Override
  public void onConnected(Connection connection) {
    // Kept so getConnection returns the live call; every disconnect callback clears it.
    this.connection = connection;

    if (listener != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          listener.onConnected();
        }
      });
    }
  }

  @Override
  public void onDisconnected(Connection connection) {
    this.connection = null;

    if (listener != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          listener.onDisconnected();
        }
      });
    }
  }

  @Override
  public void onDisconnected(Connection connection, int i, String s) {
    this.connection = null;

    if (listener != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // Checked again because the listener may be cleared between posting and running.
          if (listener != null) {
            listener.onDisconnected();
          }
        }
      });
    }
  }

  public Connection getConnection() {
    return connection;
  }

  void init(final Channel channel) {
    // Set before Twilio is ready. onError clears it again when initialisation fails.
    initialised = true;

    // The SDK is initialised asynchronously the first time; after that the device is created
    // straight away.
    if (!Twilio.isInitialized()) {
      Twilio.initialize(cm.getApplication(), new Twilio.InitListener() {
        @Override
        public void onInitialized() {
          initDevice(channel);
        }

        @Override
        public void onError(Exception e) {
          // No device is created, so no call follows: the listener is told the call is down.
          initialised = false;
          onDisconnected(null, 0, e.getMessage());
        }
      });
    } else {
      initDevice(channel);
    }
  }

  public void destroy() {
    Log.d(TAG, "Destroying Twilio");

    // Does nothing before a device exists or after an earlier destroy; active calls are ended
    // before the device is released.
    if (device != null) {
      device.disconnectAll();
      device.release();
      device = null;
    }
  }

  void onEvent(Intent intent) {
    Device d = intent.getParcelableExtra("com.twilio.client.Device");
    Connection c = intent.getParcelableExtra("com.twilio.client.Connection");

    // Accepts only when both extras are present. Removing them means the same intent, handled
    // again, does not accept the call a second time.
    if (c != null && d != null) {
      intent.removeExtra("com.twilio.client.Device");
      intent.removeExtra("com.twilio.client.Connection");
      c.accept();
    }
  }

  /**
   * Needs device to be set; it is called only from initDevice right after the device is created.
   * direct is sent as the string "true" or "false".
   */
  private void call(Channel channel) {
    HashMap<String, String> parameters = new HashMap<>();
    parameters.put("target", channel.target);
    parameters.put("direct", String.valueOf(channel.direct));
    device.connect(parameters, this);
  }

  private void initDevice(Channel channel) {
    device = Twilio.createDevice(channel.token, this);
    Intent intent = new Intent(cm.getApplication(), PerformActivity.class);
    // FLAG_UPDATE_CURRENT reuses any existing pending intent with request code 0 for
    // PerformActivity instead of creating another.
    PendingIntent pi = PendingIntent.getActivity(cm.getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    device.setIncomingIntent(pi);

    if (channel.initiateCall) {
      call(channel);
    }
  }

  /**
   * Listening callbacks are not used.
   */
  @Override
  public void onStartListening(Device device) {
  }

  @Override
  public void onStopListening(Device device) {
  }

  @Override
  public void onStopListening(Device device, int i, String s) {
  }

  @Override
  public boolean receivePresenceEvents(Device device) {
    // Returning false asks the device not to deliver presence events.
    return false;
  }

  @Override
  public void onPresenceChanged(Device device, PresenceEvent presenceEvent) {
  }

  /**
   * Callbacks free of Twilio types; this class invokes them only through main-thread posts.
   */
  interface SimpleConnectionListener {
    void onConnecting();
    void onConnected();
    void onDisconnected();
  }
}
