package com.ralvalor.newsinslow.application;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import butterknife.ButterKnife;
import icepick.Icepick;

/**
 * Base screen: binds views and saved state, and stops the speaking studio a minute after the app
 * is left unless the screen sets doNotStopCm. Coming back to any screen cancels the stopping.
 */
public class NisActivity extends AppCompatActivity {
    protected NisApplication application;
    protected boolean doNotStopCm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (NisApplication) getApplication();
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    protected void initialise(int layoutResId) {
        initialise(layoutResId, false);
    }

    /**
     * homeAsUp shows the action bar's back arrow, which acts as the back button.
     */
    protected void initialise(int layoutResId, boolean homeAsUp) {
        setContentView(layoutResId);
        ButterKnife.bind(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        }

        initialiseMembers();
    }

    /**
     * Runs once the views are bound.
     */
    protected void initialiseMembers() {
    }

    public NisApplication getNisApplication() {
        return application;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.cancelCmStopping();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The next screen's onResume cancels this within the stopCmTimed grace period.
        if (!doNotStopCm) {
            application.stopCmTimed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }
}
