package com.ralvalor.newsinslow.cm.profile;

import android.graphics.Color;
import android.os.Bundle;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisActivity;

/**
 * Shows one agreement's slide (rules or legal text) outside the setup flow. The "agreement" extra
 * is the AgreementType ordinal.
 */
public class AgreementActivity extends NisActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doNotStopCm = true;
        int ordinal = getIntent().getIntExtra("agreement", -1);
        // The slide reads the studio's setup, so without a studio or a valid type there is
        // nothing to show.
        if (application.cm == null || ordinal < 0 || ordinal >= AgreementType.values().length) {
            finish();
            return;
        }
        initialise(R.layout.activity_agreement, true);
        // On restore, the FragmentManager has already put the slide back.
        if (savedInstanceState == null) {
            SetupSlide slide = SetupSlideAgreement.newInstance(AgreementType.values()[ordinal]);
            // 0 keeps the activity's background instead of a random slide colour.
            slide.color = Color.TRANSPARENT;
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, slide).commit();
        }
    }
}
