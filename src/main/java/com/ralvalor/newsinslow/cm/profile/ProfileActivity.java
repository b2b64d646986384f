/*
 * Hosts the profile slide outside the setup wizard. The fragment is added once and found again in
 * the container after recreation. Save hands the work to the fragment, which reports back through
 * onSaved to close the screen.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import butterknife.OnClick;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisActivity;

public class ProfileActivity extends NisActivity implements SetupSlideProfile.OnSavedListener {
    private SetupSlideProfile fragment = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doNotStopCm = true;
        initialise(R.layout.activity_cm_profile, true);
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragment = (SetupSlideProfile) SetupSlideProfile.newInstance();
            // TRANSPARENT is 0, which SetupSlide treats as setting no background. It also skips
            // the random colour, since only -1 triggers that.
            fragment.color = Color.TRANSPARENT;
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        } else {
            // The fragment manager restores the fragment on recreation, so the existing one is
            // looked up rather than a second one added.
            fragment = (SetupSlideProfile) fm.findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.save)
    protected void onSave() {
        fragment.save(this);
    }

    @Override
    public void onSaved() {
        finish();
    }
}
