/*
 * Slide for one agreement. On leaving it, an agreement Setup still counts as not done is sent to
 * the server, and the wizard waits for the reply. The Agreement comes from Setup or is made new
 * and already agreed. On success it is stored in Setup; on failure the user is sent back to this
 * slide.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.github.paolorotolo.appintro.ISlideSelectionListener;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;

import icepick.State;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SetupSlideAgreement extends SetupSlide
        implements ISlideSelectionListener {
    // The AgreementType's ordinal, kept in saved state so the type survives recreation.
    @State
    int agreementOrdinal;
    Agreement agreement;

    public SetupSlideAgreement() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        agreement = cm.getSetup().getOrCreateAgreement(AgreementType.values()[agreementOrdinal]);
        // An agreement still not done marks the slide loading from creation, so the slide after it
        // holds its content.
        if (agreement.notDone()) {
            loading = true;
        }
    }

    @Override
    public void onSlideDeselected() {
        final Agreement agreement = getAgreement();
        // Asks Setup rather than the local object, because a new Agreement is agreed, so its own
        // notDone is false, yet Setup counts it not done until stored. The check on the previous
        // slide avoids uploading while an earlier slide is busy.
        if (cm.getSetup().agreementNotDone(agreement.type) && isPreviousSlideLoaded()) {
            HttpTaskDesc update = cm.createRequest("agreement");
            Agreement[] a = {agreement};
            // The request body carries a one-element array under props.
            update.setJson(a, "props");
            getSetupActivity().startLoading();
            Server.addTask(update, new ServerCallbackGson() {
                @Override
                public void run() {
                    if (response == null) {
                        Toast.makeText(getContext(), "Unable to update agreement", Toast.LENGTH_LONG).show();
                        goBack();
                        return;
                    }
                    // Once stored, later agreementNotDone calls see it as done, so leaving this
                    // slide again sends nothing.
                    cm.getSetup().setAgreement(agreement);
                    onAgreementDone();
                }
            });
        } else {
            super.onSlideDeselected();
        }
    }

    Agreement getAgreement() {
        return agreement;
    }

    void onAgreementDone() {
        // Runs the base deselect, which clears loading and lets the activity restore the buttons
        // and load the next slide.
        super.onSlideDeselected();
    }

    public static SetupSlide newInstance(AgreementType agreementType) {
        return initInstance(new SetupSlideAgreement(), agreementType);
    }

    static SetupSlide initInstance(SetupSlide pageFragment, AgreementType agreementType) {
        SetupSlideAgreement slide = (SetupSlideAgreement) initInstance(pageFragment, agreementType.getSlideLayoutId());
        slide.agreementOrdinal = agreementType.ordinal();
        return slide;
    }
}
