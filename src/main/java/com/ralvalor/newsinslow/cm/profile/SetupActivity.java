/*
 * Runs the setup wizard. It shows a welcome slide, a microphone slide when that permission is
 * missing, one slide per agreement still to do, a profile slide when no profile exists, and a
 * closing slide. Each SetupSlide gets its position in index as it is added, and slides use that
 * position to ask whether the slide before them is still busy. startLoading and endLoading hide
 * and restore the buttons around a slide's server work. Back and swipe are locked, so moving back
 * goes through slide. openSetup offers the wizard in a bottom dialog.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.github.paolorotolo.appintro.AppIntro;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisApplication;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;

public class SetupActivity extends AppIntro {
    /**
     * Saved with Icepick and filled only on a fresh start, so a recreated activity rebuilds the
     * same agreement slides even if some were finished meanwhile.
     */
    @State
    ArrayList<AgreementType> agreements = new ArrayList<>();
    /**
     * Not saved, because onCreate adds every slide again and counts from 0 each time. endLoading
     * takes index - 1 as the last position.
     */
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores state before the check below so that a recreated activity keeps the saved
        // agreement list.
        Icepick.restoreInstanceState(this, savedInstanceState);
        NisApplication application = (NisApplication) getApplication();
        Setup setup = application.cm.getSetup();
        if (savedInstanceState == null) {
            for (AgreementType type : AgreementType.values())
                if (type.relevant(application.cm.version) && setup.agreementNotDone(type))
                    agreements.add(type);
        }
        addSlide(SetupSlide.newInstance(R.layout.slide_intro_welcome));
        if (!setup.haveAllPermissions()) {
            addSlide(SetupSlide.newInstance(R.layout.slide_intro_microphone));
            askForPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
        }
        for (AgreementType type : agreements) {
            // The date-of-birth agreement gets its own slide type; every other type uses the plain
            // agreement slide.
            if (type == AgreementType.DOB)
                addSlide(SetupSlideDob.newInstance(type));
            else
                addSlide(SetupSlideAgreement.newInstance(type));
        }
        if (!setup.hasProfile())
            addSlide(SetupSlideProfile.newInstance());
        addSlide(SetupSlide.newInstance(R.layout.slide_intro_done));
        // With back and swipe locked, the user leaves a slide only through the buttons, so each
        // slide's deselect work runs.
        setGoBackLock(true);
        setSwipeLock(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial, or a request interrupted with no results, asks again, so the flow cannot
        // continue without the microphone. Only a grant is passed to super. A permission denied
        // for good is not asked for again, as the system would refuse it at once; Next then goes
        // on and setup stays incomplete until the microphone is allowed in the settings.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "You must enable microphone!", Toast.LENGTH_SHORT).show();
            if (grantResults.length == 0 || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO))
                askForPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        2);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Closes the wizard after the library has handled the press, for both Done and Skip.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void addSlide(@NonNull Fragment fragment) {
        // Only SetupSlide fragments are numbered, so index counts them in the order they are
        // added.
        if (fragment instanceof SetupSlide)
            ((SetupSlide) fragment).index = index++;
        super.addSlide(fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((NisApplication) getApplication()).cancelCmStopping();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Moves the pager and the indicator together to slide i; goBack relies on this because swiping
     * is locked.
     */
    void slide(int i) {
        pager.setCurrentItem(i);
        mController.selectPosition(i);
    }

    /**
     * Hides Next and Done while a slide waits for the server, so the user cannot move on before
     * the reply.
     */
    void startLoading() {
        nextButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
    }

    void endLoading() {
        // The last position gets Done and every other position gets Next. With five slides, index
        // is 5, so position 4 shows Done.
        if (pager.getCurrentItem() == index - 1) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
        // The slide now shown may have held back its content while the slide before it was busy;
        // loading it now shows that content.
        Fragment f = mPagerAdapter.getItem(pager.getCurrentItem());
        if (f instanceof SetupSlide) {
            ((SetupSlide) f).loadContent();
        }
    }

    boolean isLoading(int index) {
        // Position -1, before the first slide, never counts as loading.
        if (index < 0) {
            return false;
        }
        Fragment f = mPagerAdapter.getItem(index);
        return f instanceof SetupSlide && ((SetupSlide) f).loading;
    }

    public static void openSetup(Activity activity) {
        openSetup(activity, null);
    }

    public static void openSetup(final Activity activity, final Runnable onSkipped) {
        // With a callback the dialog cannot be cancelled, so one of the two buttons always runs
        // it. OK runs it after starting SetupActivity, and Skip runs it alone.
        new BottomDialog.Builder(activity)
                .setTitle(R.string.setup_not_complete)
                .setContent(R.string.want_to_setup)
                .setPositiveText("OK")
                .setPositiveBackgroundColorResource(R.color.colorPrimary)
                .setPositiveTextColorResource(android.R.color.white)
                .onPositive(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(@NonNull BottomDialog bottomDialog) {
                        activity.startActivity(new Intent(activity, SetupActivity.class));
                        if (onSkipped != null) {
                            onSkipped.run();
                        }
                    }
                })
                .setNegativeText("Skip")
                .setNegativeTextColorResource(R.color.colorPrimary)
                .onNegative(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(@NonNull BottomDialog bottomDialog) {
                        if (onSkipped != null) {
                            onSkipped.run();
                        }
                    }

                })
                .setCancelable(onSkipped == null)
                .show();
    }
}
