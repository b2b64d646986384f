/*
 * Confirms a conversation offer through a plain bottom sheet without avatar images. The positive
 * button runs the inherited createOffer, which checks the connection, access and setup and asks
 * before replacing an existing offer before it sends anything; Cancel only closes the sheet.
 */
package com.ralvalor.newsinslow.cm.open;

import android.support.annotation.NonNull;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.ralvalor.newsinslow.Episode;
import com.ralvalor.newsinslow.R;

/**
 * Bottom dialog only without avatar images
 */
class OpenDialogAdvanced extends OpenDialog {


    OpenDialogAdvanced(Episode episode) {
        super(episode);
    }


    @Override
    public void open() {
        new BottomDialog.Builder(activity)
                .setTitle("New Conversation offer")
                .setContent("You are about to create a conversation offer, do you want to proceed?")
                .setPositiveText("Create Offer")
                .setPositiveBackgroundColorResource(R.color.colorPrimary)
                .setPositiveTextColorResource(android.R.color.white)
                .onPositive(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(@NonNull BottomDialog dialog) {
                        // Roles "1" and "2" are the same pair the conversation choice passes in
                        // the other dialogs, not speaker names taken from the transcript.
                        createOffer("1", "2");
                    }
                })
                // cancel button
                .setNegativeText("Cancel")
                .setNegativeTextColorResource(R.color.colorPrimary)
                .show();
    }


}
