/*
 * Shows a dialog for blocking the partner of the current offer, with a spinner for the reason and
 * a free-text report. The offer id and partner come from PerformActivity only when the dialog is
 * first created. After that they come back through Icepick state. Pressing block posts a
 * "blacklist" request through the two progress buttons tied together. Whether the request succeeds
 * or fails, the dialog then closes and tells the activity.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public class FragmentBlockDialog extends NisDialogFragment {

    /**
     * These are saved and restored by the generated Icepick class, so they live through
     * configuration changes.
     */
    @State String offerId;
    @State String partner;
    @BindView(R.id.comment) EditText report;
    @BindView(R.id.block) ProgressButton buttonBlock;
    @BindView(R.id.cancel) ProgressButton buttonCancel;
    @BindView(R.id.what_wend_wrong_spinner) Spinner spinner;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, R.layout.dialog_cm_perform_block);
        // A non-null savedInstanceState means the fields were already restored, so they are not
        // read again from the activity. With no activity attached, both fields stay null.
        if (savedInstanceState == null && getActivity() != null) {
            Offer offer = ((PerformActivity) getActivity()).getOffer();
            offerId = offer.id;
            partner = offer.getPartner(getApplication().cm);
        }
        return view;
    }

    @OnClick(R.id.block)
    void block() {
        // When the connection is down, the method returns here without sending anything or closing
        // the dialog.
        if (Utilities.connectionDown(getActivity(), getApplication().cm)) return;

        String whatWentWrong = spinner.getSelectedItem().toString();
        // For example, "Rude behaviour!" becomes "rude_behaviour_", because the trailing "!" also
        // turns into an underscore.
        whatWentWrong = toText(whatWentWrong);
        // The partner is sent as blacklistedUser, and the report is the raw text from the comment
        // box.
        BlockJson json = new BlockJson(partner, whatWentWrong, report.getText().toString());
        HttpTaskDesc td = getApplication().cm.createRequest("blacklist");
        td.setJson(json, "props");
        ProgressButtonTie.from(new ProgressButton[]{buttonBlock, buttonCancel}).load(td, new ServerCallbackString() {
            @Override
            public void run() {
                // A null response is treated as a failure and shows a toast, but only while a
                // context is still there. Either way the dialog closes.
                if (response == null && getContext() != null) {
                    Toast.makeText(FragmentBlockDialog.this.getContext(), "Could not onBlock", Toast.LENGTH_SHORT).show();
                }
                FragmentBlockDialog.this.close();
            }
        });
    }

    @OnClick(R.id.cancel)
    void close() {
        // Tells the activity that the dialog ended, but only while the fragment is still attached.
        // A reply that arrives after the view was destroyed finds no dialog to cancel.
        if (getDialog() != null)
            getDialog().cancel();
        PerformActivity activity = ((PerformActivity) getActivity());
        if (activity != null) {
            activity.onDialogFinished();
        }
    }

    // Lowercases the reason and replaces non-word runs with underscores
    private String toText(String whatWentWrong) {
        return whatWentWrong.toLowerCase().replaceAll("\\W+", "_");
    }

    /**
     * Carries the three fields of the request body. They are named by JsonAttribute and attached
     * under "props".
     */
    private static class BlockJson {

        @JsonAttribute String blacklistedUser;
        @JsonAttribute String reason;
        @JsonAttribute String report;

        BlockJson(String blacklistedUser, String reason, String report) {
            this.blacklistedUser = blacklistedUser;
            this.reason = reason;
            this.report = report;
        }
    }
}
