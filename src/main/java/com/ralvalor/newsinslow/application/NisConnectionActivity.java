/*
 * Subclasses get onConnectionChanged on the main thread each time the studio broadcasts an update
 * while the screen is resumed. The receiver is registered in onResume and removed in onPause.
 */
package com.ralvalor.newsinslow.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvalor.newsinslow.cm.Cm;

/**
 * A screen that follows the speaking studio's connection: on every cm update broadcast while
 * resumed, onConnectionChanged gets whether the cm is connected.
 */
public abstract class NisConnectionActivity extends NisActivity {
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Cm cm = application.cm;
            // The cm is read at delivery, and a missing cm counts as disconnected.
            onConnectionChanged(cm != null && cm.connectionState == Cm.State.Connected);
        }
    };

    protected abstract void onConnectionChanged(boolean connected);

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is delivered on registration, so the state is reported only at the next
        // broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter(Cm.EVENT_UPDATE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
    }
}
