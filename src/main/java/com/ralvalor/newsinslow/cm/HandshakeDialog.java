/*
 * Shows a non-cancelable dialog while the user's offer is in handshake, counting down seconds to
 * the handshake timeout and offering a cancel button. offerId comes from the host CmOfferActivity
 * on first creation and is restored from saved state after recreation. While resumed, a task
 * repeatedly looks the offer up in the shared Cm and dismisses the dialog once the offer is gone,
 * no longer involves the user, or is past its timeout. Cancel sends a DELETE to "offer/handshake"
 * and closes the dialog when the server answers.
 */
package com.ralvalor.newsinslow.cm;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisDialogFragment;
import com.ralvalor.newsinslow.common.ProgressButton;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;
import com.ralvalor.newsinslow.tasks.Task;

import icepick.State;

import java.util.Date;

public class HandshakeDialog extends NisDialogFragment {
  @BindView(R.id.timeout) TextView timeout;
  @BindView(R.id.cancel) ProgressButton btnCancel;

  /**
   * Saved state keeps the id across recreation, when the activity's current offer may already
   * differ.
   */
  @State String offerId;

  @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    View view = createView(inflater, container, R.layout.dialog_cm_handshake);
    if (savedInstanceState == null) {
      offerId = getOfferActivity().offer.id;
    }

    setCancelable(false);
    return view;
  }

  private int keyUpdateTimeout = 0;

  @Override public void onResume() {
    super.onResume();
    // The returned key is stored so onPause can remove this task, so the views are not updated
    // while the dialog is paused.
    keyUpdateTimeout = Task.add(updateTimeout, 1000, -1, true);
  }

  @Override public void onPause() {
    super.onPause();
    Task.remove(keyUpdateTimeout);
    keyUpdateTimeout = 0;
  }

  private final Runnable updateTimeout = new Runnable() {
    @Override public void run() {
      Offer myOffer = getCm().offers.getOffer(offerId);
      if (myOffer == null) {
        dismiss();
      } else if (!myOffer.isMine(getCm(), true) && timeout.getVisibility() == View.VISIBLE) {
        dismiss();
      } else if (myOffer.isHandshake()) {
        // Update the user time for handshake
        long now = new Date().getTime();
        // For example, a 30000 ms timeout, handshakeStart 1000000 and now 1012500 give diff 17500,
        // shown as "17"; at diff -2000 the last text stays, and below -3000 the dialog closes,
        // leaving a 3-second grace period.
        long diff = getCm().getOfferTimeout() + myOffer.handshakeStart - now;
        if (diff >= 0) {
          timeout.setVisibility(View.VISIBLE);
          timeout.setText(String.valueOf(diff / 1000));
        } else if (diff < -3000) {
          dismiss();
        }
      }
    }
  };

  @OnClick(R.id.cancel)
  void cancelHandshake() {
    Context appContext = getOfferActivity().getApplicationContext();
    // With no connection the tap does nothing and the dialog stays open.
    if (Utilities.connectionDown(appContext, getCm())) return;

    // Remove handshake pause
    getOfferActivity().waitHandAccept = false;

    // Offer is already gone
    Offer offer = getCm().offers.getOffer(offerId);
    if (offer == null) {
      dismiss();
      return;
    }

    // Send cancel offer
    HttpTaskDesc request = getCm().createRequest("offer/handshake");
    request.setJson(offer, "offer");
    request.setMethod("DELETE");

    // The button's progress state lasts until the server callback dismisses the dialog.
    btnCancel.onProgressStart();
    Server.addTask(request, new ServerCallbackGson() {
      @Override public void run() {
        // Already dismissed by the polling, or gone with its activity: nothing to show or close.
        if (!isAdded()) return;
        // A null response means the cancel failed; the user is told, but the dialog is dismissed
        // either way.
        if (response == null) {
          Toast.makeText(HandshakeDialog.this.getContext(), R.string.could_not_cancel_handshake, Toast.LENGTH_SHORT)
            .show();
        }
        HandshakeDialog.this.dismiss();
      }
    });
  }

  private CmOfferActivity getOfferActivity() {
    return (CmOfferActivity) getActivity();
  }

  private Cm getCm() {
    return getApplication().cm;
  }
}
