/*
 * Lets the user pick a native language and rate listening, reading and speaking, then sends these
 * to the server as a profile. initView fills the controls from the setup's stored profile. update
 * keeps nativeLanguage and nativeSpeaker in step with the spinner and hides the ratings for native
 * speakers. The next-page rules demand every rating unless the user is native. On leaving the
 * slide, save posts the profile and, in setup mode, runs the base deselect handling from the
 * server callback.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnItemSelected;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;

public class SetupSlideProfile extends SetupSlide {
    private static final String TAG = "com.ralvalor.newsinslow.cm.profile.SetupSlideProfile";
    @BindView(R.id.language_spinner) Spinner languagesSpinner;
    @BindView(R.id.rating_listening) RatingBar ratingListening;
    @BindView(R.id.rating_reading) RatingBar ratingReading;
    @BindView(R.id.rating_speaking) RatingBar ratingSpeaking;
    @BindView(R.id.table_rating) View tableRating;
    @BindView(R.id.rate_your) TextView rateYour;
    /**
     * Taken from the setup in initView; update and save write into it before it is sent, and only
     * a successful save passes it back with setProfile.
     */
    private Profile profile;

    /**
     * Constructs the view for the slide.
     */
    @Override
    protected void initView() {
        super.initView();
        profile = cm.getSetup().getProfile();
        languagesSpinner.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.languages, R.layout.spinner_item));
        if (cm.getSetup().hasProfile()) {
            // findIndex falls back to 0, so a language missing from the array selects its first
            // entry.
            languagesSpinner.setSelection(findIndex(profile.nativeLanguage));
        }
        // A null score leaves that bar at its layout default.
        if (profile.listeningScore != null) {
            ratingListening.setRating(profile.listeningScore);
        }
        if (profile.readingScore != null) {
            ratingReading.setRating(profile.readingScore);
        }
        if (profile.speakingScore != null) {
            ratingSpeaking.setRating(profile.speakingScore);
        }
        rateYour.setText(getString(R.string.rate_your_s, getApplication().constants.LANGUAGE));
        // Run once directly so nativeLanguage, nativeSpeaker and the table's visibility are set
        // without waiting for the spinner's listener.
        update();
    }

    /**
     * getRating returns a float and the cast truncates, so half a star counts as 0 and fails. All
     * three bars need at least one full star, except for a native speaker, who rates nothing.
     */
    private boolean localPolicyRespected() {
        int listening = (int) ratingListening.getRating();
        int reading = (int) ratingReading.getRating();
        int speaking = (int) ratingSpeaking.getRating();
        return profile.nativeSpeaker || (listening > 0 && reading > 0 && speaking > 0);
    }

    @Override
    public boolean isPolicyRespected() {
        return super.isPolicyRespected() && localPolicyRespected();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        // When the base rules pass, the failure lies in the ratings, so a toast asks for them;
        // otherwise the base handling runs.
        if (super.isPolicyRespected()) {
            Toast.makeText(getContext(), "Please fill everything in", Toast.LENGTH_SHORT).show();
        } else {
            super.onUserIllegallyRequestedNextPage();
        }
    }

    @OnItemSelected(R.id.language_spinner)
    void update() {
        String[] values = getResources().getStringArray(R.array.languages);
        profile.nativeLanguage = values[languagesSpinner.getSelectedItemPosition()];
        // Matching the app's target language makes the user a native speaker, which skips the
        // rating check and hides the ratings table.
        profile.nativeSpeaker = profile.nativeLanguage.equals(getApplication().constants.LANGUAGE);
        tableRating.setVisibility(profile.nativeSpeaker ? View.GONE : View.VISIBLE);
    }

    private int findIndex(String language) {
        String[] values = getResources().getStringArray(R.array.languages);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(language)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onSlideDeselected() {
        // Saves without a listener, and only when isPreviousSlideLoaded holds.
        if (isPreviousSlideLoaded()) {
            save(null);
        }
    }

    void save(final OnSavedListener listener) {
        // Truncated like localPolicyRespected, so 2.5 stars is stored as 2.
        profile.listeningScore = (int) ratingListening.getRating();
        profile.readingScore = (int) ratingReading.getRating();
        profile.speakingScore = (int) ratingSpeaking.getRating();
        profile.normalise();
        HttpTaskDesc desc = cm.createRequest("profile");
        desc.setJson(profile, "props");
        // An existing profile is replaced with PUT; otherwise the request keeps its default
        // method.
        if (cm.getSetup().hasProfile()) {
            desc.setMethod("PUT");
        }
        if (isSetup()) {
            getSetupActivity().startLoading();
        }
        // In setup mode the callback first runs the base deselect handling. On a null response it
        // then shows an error and goes back a slide. Otherwise it stores the profile in the setup
        // and notifies the listener.
        Server.addTask(desc, new ServerCallbackGson() {
            @Override
            public void run() {
                if (isSetup()) {
                    SetupSlideProfile.super.onSlideDeselected();
                }
                if (response == null) {
                    Toast.makeText(getContext(), "Unable to update profile", Toast.LENGTH_LONG).show();
                    if (isSetup()) {
                        goBack();
                    }
                } else {
                    cm.getSetup().setProfile(profile);
                    if (listener != null) {
                        listener.onSaved();
                    }
                }
            }
        });
    }

    interface OnSavedListener {
        void onSaved();
    }

    public static SetupSlide newInstance() {
        return SetupSlide.initInstance(new SetupSlideProfile(), R.layout.fragment_cm_profile);
    }
}
