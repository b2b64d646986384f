/*
 * Turns media-button broadcasts into playback calls on the static remoteInterface, which the code
 * that owns playback must set; while it is null, button presses are dropped.
 */
package com.ralvalor.newsinslow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
    public static RemoteInterface remoteInterface;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (remoteInterface == null) return;
        // Acts only on the key's release, so each press triggers one action instead of one for the
        // down event and another for the up event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) return;
        // The hook and play/pause keys toggle based on the current state, and stop is handled as
        // pause.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if(remoteInterface.isPlaying()) {
                remoteInterface.pause();
            } else {
                remoteInterface.play();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
            remoteInterface.play();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
            remoteInterface.pause();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
            remoteInterface.next();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            remoteInterface.prev();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            remoteInterface.pause();
        }
    }

}
