package com.ralvalor.newsinslow.cm.open;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.ralvalor.newsinslow.Episode;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisActivity;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.cm.CmActivity;
import com.ralvalor.newsinslow.cm.Dialog;
import com.ralvalor.newsinslow.cm.Offer;
import com.ralvalor.newsinslow.cm.profile.SetupActivity;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Displays bottom dialog offering to open the dialog in Speaking Studio.
 */
public abstract class OpenDialog {

    private static final String TAG = OpenDialog.class.getCanonicalName();
    /**
     * Shared by every OpenDialog instance and both subclasses, so only one offer request can be in
     * flight at a time. It is set in createNewOffer and cleared when the server callback runs or
     * resetGuard is called.
     */
    static AtomicBoolean creatingOffer = new AtomicBoolean(false);

    //
    // DATA MEMBERS
    //
    private final Episode episode;
    NisActivity activity;
    Cm cm;


    //
    // PUBLIC API
    //

    /**
     * Dialog creation method.
     *
     * @param advanced true to create advanced dialog, intermediate otherwise
     * @return new dialog instance. Should not be null.
     */
    public static OpenDialog create(boolean advanced, Episode episode) {
        // Never returns null. Episode may be null here; OpenDialogIntermediate then leaves its
        // roles unset and check() reports it.
        if (advanced) {
            return new OpenDialogAdvanced(episode);
        } else {
            return new OpenDialogIntermediate(episode);
        }
    }

    /**
     * Reset the guard that prevents multiple offers being created at once.
     */
    public static void resetGuard() {
        // Until this runs, createNewOffer sends nothing and OpenDialogIntermediate.open does
        // nothing.
        creatingOffer.set(false);
    }

    OpenDialog(Episode episode) {
        this.episode = episode;
    }

    /**
     * Set activity, init cm.
     */
    public void setActivity(NisActivity activity) {
        this.activity = activity;
        // Must be called before check(), open() or createOffer(). cm is read only once here and
        // may be null, which check() reports.
        cm = activity.getNisApplication().cm;
    }

    /**
     * Performs checks if it is okay to open the dialog inside Speaking Studio.
     *
     * @return null if is okay to open, otherwise message to be displayed to user
     */
    public String check() {
        // check connection
        if (!Utilities.hasNetwork(activity)) {
            return activity.getString(R.string.no_network);
        }
        // check initialised CM
        if (cm == null) {
            return "Speaking Studio does not exist";
        }
        // The null test above must stay before this dereference.
        if (cm.connectionState != Cm.State.Connected) {
            return activity.getString(R.string.no_connection);
        }
        // CM should be initialised and loaded
        if (cm.getSetup().isLoaded() && cm.getSchedule() != null) {
            // check episode data is fully loaded
            if (episode == null || episode.info == null) {
                return "Episode is not fully loaded... Please wait";
            }
            // Null means every check passed. checkSchedule and createOffer expect this state: cm,
            // its schedule and episode.info are all non-null.
            return null;
        }
        return "Speaking Studio is initialising... Please wait";
    }

    /**
     * Requires a passing check(), since getSchedule() is dereferenced. Returns false when the
     * studio is closed. The user may still go there without an offer, through startCm(false).
     */
    public boolean checkSchedule() {
        // schedule must be available if this is called
        if (cm.getSchedule().isClosed()) {
            // open anyway?
            new BottomDialog.Builder(activity)
                    .setTitle("Speaking Studio is currently closed")
                    .setContent("Navigate to Speaking Studio anyway?")
                    .setPositiveText("Yes")
                    .setPositiveBackgroundColorResource(R.color.colorPrimary)
                    .setPositiveTextColorResource(android.R.color.white)
                    .onPositive(new BottomDialog.ButtonCallback() {
                        @Override
                        public void onClick(@NonNull BottomDialog dialog) {
                            startCm(false);
                        }
                    })
                    // cancel button
                    .setNegativeText("Cancel")
                    .setNegativeTextColorResource(R.color.colorPrimary)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Create an offer, after checking user access and setup. If an offer already exists, the
     * user is asked whether to replace it.
     */
    public void createOffer(final String role, final String partnerRole) {
        // check server connection before anything
        if (Utilities.connectionDown(activity.getApplicationContext(), cm)) return;

        // Runs after check(), so episode and episode.info are set. info.transcript selects the
        // segment.
        Episode.EpisodeJson json = episode.loadData();
        // build offer to check access
        Offer offer = new Offer();
        offer.dialog = new Dialog();
        offer.dialog.number = episode.number;
        offer.dialog.section = json.getSegments().get(episode.info.transcript).getSegment();

        // first and foremost, check user access before doing anything
        int hasAccess = offer.hasAccess(cm, cm.getApplication().user);
        // A non-zero result is a string resource id, which the int overload of Toast.makeText
        // displays.
        if (hasAccess != 0) {
            Toast.makeText(activity, hasAccess, Toast.LENGTH_SHORT).show();
            return;
        }

        // Incomplete setup sends the user to SetupActivity. No offer is queued, so it must be
        // requested again afterwards.
        if (!cm.getSetup().isComplete()) {
            SetupActivity.openSetup(activity);
            return;
        }

        // offer already exists?
        if (cm.getActiveOffer() != null) {
            // alert user, whether they want to drop old offer
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.replace_offer)
                    .setMessage(R.string.replace_offer_body)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Replacing an existing offer starts the studio with doSwitch false,
                            // while a first offer passes true.
                            createNewOffer(role, partnerRole, false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
            return;
        }

        // create new offer
        createNewOffer(role, partnerRole, true);
    }

    //
    // ABSTRACT
    //

    /**
     * Open the Bottom dialog. Should contain logic to launch Speaking Studio after user's offer
     * has been confirmed.
     */
    public abstract void open();

    //
    // INTERNAL
    //


    /**
     * Perform action to start Speaking Studio. Called after an offer has been created or from
     * {@link #checkSchedule()}. Derived methods should first destroy the dialog.
     */
    void startCm(boolean doSwitch) {
        Intent intent = new Intent(activity, CmActivity.class);
        intent.putExtra("doSwitch", doSwitch);
        activity.startActivity(intent);
        // Finishing keeps this screen off the back stack beneath CmActivity.
        activity.finish();
    }

    private void createNewOffer(final String role, final String partnerRole, final boolean init) {

        String section = episode.loadData().getSegments().get(episode.info.transcript).
                getSegment();

        Offer offer = new Offer();
        offer.dialog = new Dialog();
        offer.dialog.number = episode.number;
        offer.dialog.section = section;
        offer.dialog.role = role;
        offer.dialog.partnerRole = partnerRole;

        HttpTaskDesc request = cm.createRequest("offer");
        request.setJson(offer, "props");

        // prevent multiple OK clicks
        if (creatingOffer.getAndSet(true)) return;

        Server.addTask(request, new ServerCallbackGson() {
            public void run() {
                // The guard is cleared before the response test, so a request with a null response
                // also frees it. Only a non-null response starts the studio.
                OpenDialog.resetGuard();
                // success
                if (response != null) startCm(init);
            }
        });
    }
}
