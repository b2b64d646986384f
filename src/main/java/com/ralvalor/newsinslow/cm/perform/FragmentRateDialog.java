/*
 * Shows a dialog where the user rates a performed offer with stars and a comment and, when
 * isCmNativeSpeaker holds, can also choose a temporary block of the partner. Save needs a nonzero
 * rating and posts to offer/rate. Its reply, whether it succeeded or failed, leads into onClose,
 * the same path the skip button takes. onClose sends a blacklist/temporary request when a nonzero
 * spinner position is chosen and otherwise closes directly, and close then cancels the dialog and
 * calls onDialogFinished on PerformActivity. offerId and partner are read from the activity's
 * offer on first creation and kept in saved state across recreation.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisDialogFragment;
import com.ralvalor.newsinslow.cm.Offer;
import com.ralvalor.newsinslow.common.JsonAttribute;
import com.ralvalor.newsinslow.common.ProgressButton;
import com.ralvalor.newsinslow.common.ProgressButtonTie;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.ServerCallbackString;

import icepick.State;

public class FragmentRateDialog extends NisDialogFragment {

    /**
     * Set from PerformActivity's offer only when there is no saved state; if getActivity returns
     * null then they stay null.
     */
    @State String offerId;
    @State String partner;

    @BindView(R.id.rating) RatingBar rating;
    @BindView(R.id.temp_block_spinner) Spinner tempBlock;
    @BindView(R.id.comment) EditText comment;
    @BindView(R.id.skip) ProgressButton buttonSkip;
    @BindView(R.id.save) ProgressButton buttonSave;

    @BindView(R.id.temp_block) LinearLayout tempBlockContainer;

    /**
     * Recomputed on every onCreateView; while false the spinner stays hidden and onClose never
     * sends a block request.
     */
    private boolean canTempBlock = false;

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, R.layout.dialog_cm_perform_rate);

        canTempBlock = getApplication().user.isCmNativeSpeaker();
        if (canTempBlock) {
            tempBlockContainer.setVisibility(View.VISIBLE);
            // Preselects position 1, so closing sends a block unless the user picks position 0.
            tempBlock.setSelection(1);
        }

        // On recreation this is skipped, so the restored @State values are not overwritten by a
        // fresh read of the offer.
        if (savedInstanceState == null) {
            PerformActivity activity = (PerformActivity)getActivity();
            if (activity != null) {
                Offer offer = activity.getOffer();
                offerId = offer.id;
                partner = offer.getPartner(getApplication().cm);
            }
        }

        return view;
    }

    @OnClick(R.id.save) void onSave() {
        // A rating of 0 means no star is chosen, and then no request is sent.
        if (rating.getRating() == 0) {
            Toast.makeText(getContext(), "Please set the rating!", Toast.LENGTH_SHORT).show();
        }
        else {
            save();
        }
    }

    private void save() {
        // With no connection nothing is sent and the dialog stays open.
        if (Utilities.connectionDown(getActivity(), getApplication().cm)) return;

        String comment = this.comment.getText().toString();
        // The float rating is truncated to an int, so 3.5 would be sent as 3.
        RateJson json = new RateJson(offerId, comment, (int)rating.getRating());
        HttpTaskDesc desc = getApplication().cm.createRequest("offer/rate");
        desc.setJson(json);
        // Both buttons show progress while the request runs, and the callback calls onClose
        // whatever the outcome, so a failed rating still moves on to block or close.
        ProgressButtonTie.from(buttonSave, buttonSkip)
                .load(desc, new ServerCallbackString() {
                    @Override public void run() {
                        if (response == null && getContext() != null) {
                            Toast.makeText(getContext(), "Could not rate", Toast.LENGTH_LONG).show();
                        }

                        onClose();
                    }
                });
    }

    @SuppressWarnings("unused")
    private static class RateJson {
        /**
         * Serialized as the offer id plus a nested finished object that holds the rating and
         * comment.
         */
        @JsonAttribute String offer;
        @JsonAttribute Finished finished = new Finished();

        private static class Finished {
            @JsonAttribute int rating;
            @JsonAttribute String comment;
        }

        RateJson(String offerId, String comment, int rating) {
            this.offer = offerId;
            this.finished.rating = rating;
            this.finished.comment = comment;
        }
    }

    /**
     * Runs from the skip button and after every rating reply; spinner position 0 means no block.
     */
    @OnClick(R.id.skip) void onClose() {
        if (canTempBlock && tempBlock.getSelectedItemPosition() != 0)
            block();
        else
            close();
    }

    private void block() {
        // A rating reply that arrives once the fragment is detached sends no block.
        if (getActivity() == null || Utilities.connectionDown(getActivity(), getApplication().cm)) return;

        Object item = tempBlock.getSelectedItem();

        // the spinner entry holds a number of minutes; keep only its digits
        String minutesStr = item.toString().replaceAll("[\\D]", "");
        // For example, an entry reading "30 min" leaves "30" and gives 1800 seconds; an entry with
        // no digits leaves an empty string, which parseInt rejects with NumberFormatException.
        int seconds = Integer.parseInt(minutesStr) * 60;

        // partner is sent as props.blacklistedUser.
        BlockJson json = new BlockJson(seconds, partner);
        HttpTaskDesc desc = getApplication().cm.createRequest("blacklist/temporary");
        desc.setJson(json);
        ProgressButtonTie.from(buttonSave, buttonSkip)
                .load(desc, new ServerCallbackString() {
                    @Override public void run() {
                        if (response == null && getContext() != null) {
                            Toast.makeText(getContext(), "Could not onBlock", Toast.LENGTH_LONG).show();
                        }

                        // A failed block still closes the dialog.
                        close();
                    }
                });
    }

    private void close() {
        // The dialog is cancelled first, unless a reply arrived after its view was destroyed. If the
        // fragment is no longer attached, the activity is not notified.
        if (getDialog() != null)
            getDialog().cancel();

        PerformActivity activity = (PerformActivity)getActivity();
        if (activity != null) {
            activity.onDialogFinished();
        }
    }

    @SuppressWarnings("unused")
    private static class BlockJson {
        /**
         * Serialized as timeoutSeconds, with the partner nested under props.
         */
        BlockJson(int timeoutSeconds, String blacklistedUser) {
            this.timeoutSeconds = timeoutSeconds;
            props.blacklistedUser = blacklistedUser;
        }

        private static class Props {
            @JsonAttribute String blacklistedUser;
        }

        @JsonAttribute int timeoutSeconds;
        @JsonAttribute Props props = new Props();
    }

}
