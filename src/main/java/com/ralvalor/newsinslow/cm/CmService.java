/*
 * Runs a foreground service that owns the application's Cm instance and mirrors its connection and
 * offer state in an ongoing notification. onCreate registers a local receiver for
 * "cm-update-event" broadcasts and shows the notification. It then either stops itself when the
 * application has no cmVersion, or creates a Cm, publishes it on the application and initialises
 * it. Each broadcast rebuilds the notification text from the Cm's connection state and active
 * offer. onDestroy unregisters the receiver, removes the notification and destroys the Cm.
 */
package com.ralvalor.newsinslow.cm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisApplication;

public class CmService extends Service {
  private static final String TAG = CmService.class.getName();

  /**
   * The same id is given to startForeground and to notify, so each update replaces the foreground
   * notification instead of adding a second one.
   */
  private static final int NOTIFICATION = 133915;
  /**
   * Kept for the service's lifetime; each broadcast changes its text and content intent and builds
   * a fresh notification from it.
   */
  private NotificationCompat.Builder builder;
  private Cm cm;

  @Override public @Nullable IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onCreate() {
    super.onCreate();
    IntentFilter requestFilter =
      new IntentFilter("cm-update-event");
    LocalBroadcastManager.getInstance(this).registerReceiver(cmReceiver, requestFilter);

    builder = new NotificationCompat.Builder(this, "notification_channel")
      .setSmallIcon(R.drawable.notification)
      .setContentTitle("Speaking Studio")
      .setContentText("Launching...");
    // Runs before the version check, so the early-stop path also posts the notification before
    // stopping.
    enableForeground();

    // With no cmVersion no Cm is created; stopCm in onDestroy tolerates the null cm.
    if (getNisApplication().cmVersion == null) {
      stopSelf();
      return;
    }
    startCm();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(cmReceiver);
    disableForeground();
    stopCm();
  }

  private void enableForeground() {
    startForeground(NOTIFICATION, builder.build());
  }

  private void disableForeground() {
    stopForeground(true);
  }

  private void startCm() {
    cm = new Cm(getNisApplication());
    // Published on the application so other screens, such as HandshakeDialog, reach the same Cm
    // through getApplication().cm.
    getNisApplication().cm = cm;
    cm.initialise();
  }

  private void stopCm() {
    if (cm != null) {
      cm.destroy();
      // Nulling the field makes stopCm a no-op on a second call and lets the receiver ignore the
      // Cm from then on.
      cm = null;
    }
  }

  private final BroadcastReceiver cmReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Cm has been destroyed
      if (cm == null) return;

      Cm.State cmState = cm.connectionState;
      if (cmState == null) return;

      Offer myOffer = cm.getActiveOffer();
      // For example, a Connecting state, or Connected with no active offer, both show the state's
      // desc text; only a connected user with an offer gets the offer-specific messages.
      if (cmState != Cm.State.Connected || myOffer == null) {
        builder.setContentText(cmState.desc);
      } else if (myOffer.isPerforming()) {
        builder.setContentText("You are performing!");
      } else if (myOffer.isHandshake()) {
        builder.setContentText("You are handshaking");
      } else {
        builder.setContentText("Awaiting someone to start your offer...");
      }
      // Tapping opens CmActivity only while connected; a null intent removes any earlier tap
      // action.
      PendingIntent intentContent = cmState == Cm.State.Connected ? getIntent() : null;
      builder.setContentIntent(intentContent);

      Notification notification = builder.build();
      NotificationManager notificationManager = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
      // getSystemService can return null, in which case the update is silently skipped.
      if (notificationManager != null) {
        notificationManager.notify(NOTIFICATION, notification);
      }
    }
  };

  private @NonNull NisApplication getNisApplication() {
    return ((NisApplication) super.getApplication());
  }

  private PendingIntent getIntent() {
    Intent intent = new Intent(this, CmActivity.class);
    intent.putExtra("doSwitch", true);
    // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 and replaces it
    // with this one.
    return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }
}
