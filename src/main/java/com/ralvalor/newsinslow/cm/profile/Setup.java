/*
 * Keeps the app's copy of the user's agreements and profile from the server and decides whether
 * setup is complete. init schedules update through Task every UPDATE_INTERVAL, and each update
 * requests both records. Each callback stores its result and marks that record loaded. Once both
 * have loaded, every callback broadcasts EVENT_INIT locally. Completeness also needs the
 * microphone permission and each agreement relevant to the Cm version to be done.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;
import com.ralvalor.newsinslow.tasks.Task;

import java.lang.reflect.Type;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class Setup {
    public static final String EVENT_INIT = "cm-setup-sync";
    private static final String TAG = "com.ralvalor.newsinslow.cm.profile.Setup";
    private static final int UPDATE_INTERVAL = 15 * 60 * 1000; // 15 minutes
    private final Cm cm;
    private final NisApplication app;
    /**
     * Each flag turns true on the first response for its record, even an empty one, and nothing
     * sets it back to false.
     */
    private boolean
            initialised = false,
            agreementsLoaded = false,
            profileLoaded = false;
    /**
     * Key that Task.add returns; destroy uses it to remove the schedule.
     */
    private int keyTaskUpdate = 0;
    private HashMap<AgreementType, Agreement> agreements = null;
    private Profile profile = null;
    public Setup(Cm cm) {
        this.cm = cm;
        app = cm.getApplication();
    }

    private final ServerCallbackGson onAgreementsLoaded = new ServerCallbackGson() {
        @Override
        public void run() {
            // Set before the null check, so a failed or empty response still counts as loaded and
            // leaves the previous agreements in place.
            agreementsLoaded = true;
            Type type = new TypeToken<HashMap<AgreementType, Agreement>>() {
            }.getType();
            HashMap<AgreementType, Agreement> loaded = getGson(type, "agreements");
            if (loaded == null) {
                return;
            }
            // Writes each map key into its value's type field, so setAgreement, which keys by
            // type, replaces the same entry.
            for (AgreementType t : loaded.keySet()) {
                loaded.get(t).type = t;
            }
            setAgreements(loaded);
            sendUpdate();
        }
    };
    private final ServerCallbackGson onProfileLoaded = new ServerCallbackGson() {
        @Override
        public void run() {
            profileLoaded = true;
            // When getGson gives null, profile becomes null, which keeps isComplete false and
            // makes getProfile return a new Profile.
            Profile profile = getGson(Profile.class, "profile");
            setProfile(profile);
            sendUpdate();
        }
    };
    private final Runnable taskUpdate = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public void init() {
        // Only the first call schedules. destroy does not reset initialised, so calling init after
        // destroy schedules nothing.
        if (!initialised) {
            initialised = true;
            keyTaskUpdate = Task.add(taskUpdate, UPDATE_INTERVAL, -1, true);
        }
    }

    public void destroy() {
        Task.remove(keyTaskUpdate);
        keyTaskUpdate = 0;
    }

    public void update() {
        Server.addTask(cm.createRequest("agreement"), onAgreementsLoaded);
        Server.addTask(cm.createRequest("profile"), onProfileLoaded);
    }

    private boolean isProfileLoaded() {
        return profileLoaded;
    }

    public boolean isComplete() {
        return isLoaded() && profile != null && haveAllPermissions() && allAgreementsDone();
    }

    public boolean isLoaded() {
        return isProfileLoaded() && areAgreementsLoaded();
    }

    /**
     * Unloaded agreements or a missing entry count as not done, so SetupActivity shows a slide for
     * that type.
     */
    boolean agreementNotDone(AgreementType type) {
        return agreements == null ||
                agreements.get(type) == null ||
                agreements.get(type).notDone();
    }

    /**
     * Needs agreements to be non-null, and only a non-null agreements response sets it.
     */
    void setAgreement(Agreement agreement) {
        agreements.put(agreement.type, agreement);
    }

    void setProfile(Profile profile) {
        this.profile = profile;
    }

    boolean haveAllPermissions() {
        return ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the stored object itself when there is one. A new Agreement starts agreed and is not
     * stored until setAgreement.
     */
    Agreement getOrCreateAgreement(AgreementType type) {
        return agreements == null || agreements.get(type) == null ? new Agreement(type) : agreements.get(type);
    }

    boolean hasProfile() {
        return profile != null;
    }

    Profile getProfile() {
        // Hands out a clone, so edits to the result leave the stored profile alone until
        // setProfile.
        return hasProfile() ? profile.cloneProfile() : new Profile();
    }

    private boolean areAgreementsLoaded() {
        return agreementsLoaded;
    }

    private void setAgreements(HashMap<AgreementType, Agreement> agreements) {
        this.agreements = agreements;
    }

    private void sendUpdate() {
        // Broadcasts only once both records have loaded, so listeners never see half-loaded state.
        if (isLoaded())
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(EVENT_INIT));
    }

    private boolean allAgreementsDone() {
        // the agreements response may have been empty or failed
        if (agreements == null) {
            return false;
        }
        // Only types relevant to cm.version are checked; with any version other than Intermediate,
        // RULES_ROLE_PLAY is skipped.
        for (AgreementType type : AgreementType.values()) {
            if (type.irrelevant(cm.version)) {
                continue;
            }
            Agreement agreement = agreements.get(type);
            if (agreement == null || agreement.notDone())
                return false;
        }
        return true;
    }

}
