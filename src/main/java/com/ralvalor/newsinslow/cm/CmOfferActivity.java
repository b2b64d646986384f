/*
 * Shows one conversation offer from the shared cm offer list and lets the user act on it. The
 * owner can cancel it, extend it, or accept or reject a handshake; another user can start a
 * handshake or preview the offer. The offer id comes from the launching intent. update() re-reads
 * the offer, decides whether to close or hand off to CmActivity, and otherwise refreshes the
 * heading, partner profile and buttons. It runs on resume and on every local "cm-update-event"
 * broadcast, while a Task registered in onResume and removed in onPause drives the owner's
 * countdown.
 */
package com.ralvalor.newsinslow.cm;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.ralvalor.newsinslow.EpisodePlayer;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.GlideApp;
import com.ralvalor.newsinslow.application.NisConnectionActivity;
import com.ralvalor.newsinslow.cm.history.HistoryActivity;
import com.ralvalor.newsinslow.cm.perform.PerformActivity;
import com.ralvalor.newsinslow.cm.profile.Profile;
import com.ralvalor.newsinslow.common.RoundedCornersTransformation;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackString;
import com.ralvalor.newsinslow.tasks.Task;

import icepick.State;

import java.util.Date;

public class CmOfferActivity extends NisConnectionActivity  {
    @SuppressWarnings("unused")
    private static final String TAG = "com.ralvalor.newsinslow.cm.CmOfferActivity";

    /**
     * Shared instance taken from the application in onCreate; every offer lookup and server
     * request goes through it.
     */
    private Cm cm;

    @BindView(R.id.networkWarning) TextView networkWarning = null;
    @BindView(R.id.timeout) TextView timeout = null;

    @BindView(R.id.hello_offer_heading) TextView heading = null;
    @BindView(R.id.hello_offer_heading_episode) TextView headingEpisode = null;
    @BindView(R.id.view) ImageView view = null;
    @BindView(R.id.cancel) FloatingActionButton cancel = null;
    @BindView(R.id.start) FloatingActionButton start = null;
    @BindView(R.id.reject) FloatingActionButton reject = null;
    @BindView(R.id.accept) FloatingActionButton accept = null;

    @BindView(R.id.role_play_info) LinearLayout rolePlayLayout = null;
    @BindView(R.id.userInfo) LinearLayout userInfo = null;

    @BindView(R.id.language_rating) LinearLayout languageRating = null;
    @BindView(R.id.rate_my_lang) TextView rateMyLang = null;
    @BindView(R.id.readScore) RatingBar readScore = null;
    @BindView(R.id.listenScore) RatingBar listenScore = null;
    @BindView(R.id.speakScore) RatingBar speakScore = null;
    @BindView(R.id.native_language) TextView nativeLanguage = null;

    @BindView(R.id.conversation_history) TextView conversationHistory = null;
    @BindView(R.id.role) TextView role = null;
    @BindView(R.id.partnerRole) TextView partnerRole = null;
    @BindView(R.id.partner_would_be) TextView partnerWouldBe = null;
    @BindView(R.id.roleAvatar) ImageView roleAvatar = null;
    @BindView(R.id.partnerRoleAvatar) ImageView partnerRoleAvatar = null;
    @BindView(R.id.username) TextView username = null;

    /**
     * Kept across recreation by Icepick. It is true while the current user takes part in the
     * offer, so that the update which finds the handshake gone can show the declined toast once.
     */
    @State boolean waitHandAccept = false;
    /**
     * Stops the countdown tick from stacking extend dialogs: it is set when the dialog opens and
     * cleared only 10 seconds after a successful extend.
     */
    private boolean showingExtend = false;

    /**
     * Replaced by the fresh copy from cm.offers on each update() while the offer is still listed.
     */
    Offer offer = null;
    /**
     * Key returned by Task.add for the countdown task, or 0 when none is registered.
     */
    private int keyUpdateTimeout = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doNotStopCm = true;
        cm = application.cm;

        String offerId = getIntent().getStringExtra("offer");
        offer = cm.offers.getOffer(offerId);
        // An unknown id finishes the activity before initialise, so no later code runs with a null
        // offer.
        if (offer == null) {
            finish();
            return;
        }
        // Only a fresh start shows the handshake dialog, because after recreation the fragment
        // manager restores the dialog that is already open. It is shown only to a user who is not
        // the owner.
        if ((savedInstanceState == null) && (!offer.isMine(cm,false)) && offer.isHandshake())
            showHandshakeDialog();

        initialise(R.layout.activity_cm_offer_info);
    }

    @Override
    public void onResume () {
        super.onResume();

        EpisodePlayer episodePlayer = EpisodePlayer.getInstance(this);
        if (episodePlayer.playing)
            episodePlayer.stop();

        IntentFilter filter = new IntentFilter("cm-update-event");
        LocalBroadcastManager.getInstance(this).registerReceiver(cmReceiver, filter);
        // Refreshes the offer before deciding whether to schedule the countdown, so the ownership
        // check below sees current data.
        update();
        // Only the owner gets the countdown task; its key is kept so onPause can remove it.
        if (offer.isMine(cm, false))
            keyUpdateTimeout = Task.add(updateTimeout,1000,-1,true);
    }

    @Override
    public void onPause () {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cmReceiver);
        // Zeroing the key records that no countdown task is registered while paused.
        Task.remove(keyUpdateTimeout);
        keyUpdateTimeout = 0;
    }

    /**
     * Works out the time left as offerTimeout minus now. Example: 90000 ms left shows
     * formatDuration(90) with no dialog. 45000 ms left is under 60000, so the extend dialog opens
     * once and the label shows formatDuration(45). At 0 ms or less the label is hidden.
     */
    private final Runnable updateTimeout = new Runnable() {
        @Override
        public void run() {
            long now = new Date().getTime();

            NotificationManager notificationManager =
                    (NotificationManager) cm.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the expiry notification on every tick while the owner is looking at the offer.
            if (notificationManager != null)
                notificationManager.cancel(Offers.EXPIRE_NOTIFICATION);

            if (offer.isMine(cm,false)) {
                long ms = offer.offerTimeout - now;
                // A negative remainder is also under 60000, so an expired offer whose dialog is
                // not showing still prompts an extend.
                if ((ms < 60000L) && (!showingExtend))
                    showExtendDialog();
                if (ms > 0) {
                    timeout.setVisibility(View.VISIBLE);
                    int s = (int) ms / 1000;
                    timeout.setText(String.format("Your offer will time out in: %s",
                            Utilities.formatDuration(s)));
                    return;
                }
            }
            // Reached by non-owners and by expired offers.
            timeout.setVisibility(View.GONE);
        }
    };

    @Override
    public void onBackPressed() {
        // Back is ignored while a handshake is pending, so the user has to answer through the
        // dialog or the buttons.
        if (!offer.isHandshake())
            super.onBackPressed();
    }

    @Override
    protected void onConnectionChanged(boolean connected) {
        if (!connected) {
            networkWarning.setVisibility(View.VISIBLE);
            networkWarning.setText(R.string.no_network);
        }
        else
            networkWarning.setVisibility(View.GONE);
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.view)
    void onView () {
        // The preview needs the network; PerformActivity gets the preview flag and the offer id.
        if (!Utilities.hasNetwork(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, PerformActivity.class);
        intent.putExtra("preview",true);
        intent.putExtra("offer", offer.id);
        startActivity(intent);
    }

    /**
     * Each click handler re-checks ownership, so a button only runs the action for its side:
     * cancel, accept and reject for the owner, start for anyone else.
     */
    @SuppressWarnings("unused")
    @OnClick(R.id.cancel)
    void onCancelOffer () {
        if (offer.isMine(cm,false))
            cancelOffer();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.reject)
    void onReject () {
        if (offer.isMine(cm,false))
            rejectHandshake();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.start)
    void onAcceptOffer () { if (!offer.isMine(cm,false)) startHandshake(); }

    @SuppressWarnings("unused")
    @OnClick(R.id.accept)
    void onAcceptHandshake () { if (offer.isMine(cm,false)) acceptHandshake(); }

    /**
     * Opened from historySpan. It needs a live connection and a partner, whose value is passed to
     * HistoryActivity as "user".
     */
    private void onHistory() {
        if (Utilities.connectionDown(view.getContext(), cm)) return;
        if (offer.getPartner(cm) == null) {
            Toast.makeText(this, "No partner", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, HistoryActivity.class);
        intent.putExtra("user", offer.getPartner(cm));
        startActivity(intent);
    }

    /**
     * Clearing thisDevice means a later hand-off to CmActivity passes doSwitch false for this
     * offer.
     */
    private void showDeclined() {
        Toast toast = Toast.makeText(this, "The connection timed out, or your partner accepted another offer.", Toast.LENGTH_LONG);
        toast.show();
        offer.thisDevice = false;
    }

    /**
     * Order matters. First the offer is refreshed and the network banner set. Then the close and
     * hand-off checks run, and participation is tracked. Only then is the screen redrawn, so
     * nothing is drawn for an offer that is being left.
     */
    private void update () {
        // The lookup is guarded by hasOffer, so a removed offer keeps its last known object for
        // the checks below.
        if ((cm != null) && (cm.offers != null) && (cm.offers.hasOffer(offer,false)))
            offer = cm.offers.getOffer(offer.id);

        if ((cm != null) && (cm.connectionState != Cm.State.Connected)) {
            networkWarning.setVisibility(View.VISIBLE);
            if (Utilities.hasNetwork(this))
                networkWarning.setText(cm.connectionState.desc);
            else
                networkWarning.setText(R.string.no_network);
        }
        else
            networkWarning.setVisibility(View.GONE);

        // If the offer is gone, beep and close. If it is now performing, open CmActivity with
        // doSwitch set from thisDevice, then close.
        if ((cm == null) ||
                (!cm.offers.hasOffer(offer,false)) || (offer.isPerforming())) {
            Utilities.beep();
            if (!offer.isPerforming())
                finish();
            else {
                Intent intent = new Intent(this, CmActivity.class);
                intent.putExtra("doSwitch",offer.thisDevice);
                startActivity(intent);
                finish();
            }
            return;
        }

        // A handshake for which isMine(cm, true) is false closes the screen.
        if ((offer.isHandshake()) && (!offer.isMine(cm,true))) {
            Utilities.beep();
            finish();
            return;
        }
        else if ((waitHandAccept) && (!offer.isHandshake())) {
            Utilities.beep();
            waitHandAccept = false;
            showDeclined();
        }
        // Recomputed on every update so that the next one can tell when a handshake this user was
        // in has ended.
        waitHandAccept = offer.iAmParticipant(cm);

        // The heading format takes one argument, filled below with "practice dialog" or "discuss
        // topic".
        int headingId = offer.isMine(cm,false)
                ? R.string.hello_offer_heading_mine
                : R.string.hello_offer_heading;

        displayShared();

        if (offer.isRolePlay())
            displayRolePlay(headingId);
        else
            displayConversation(headingId);

        updateButtons();
    }

    private void displayRolePlay (int headingId) {
        heading.setText(getString(headingId,"practice dialog"));
        rolePlayLayout.setVisibility(View.VISIBLE);

        role.setText(offer.getMyRole(cm));
        partnerRole.setText(offer.getPartnerRole(cm));

        // Both avatars are loaded through Glide with corners rounded to 6 dp.
        String avatar = cm.avatar.getUrl(offer.getMyRole(cm));
        GlideApp
                .with(this)
                .load(avatar)
                .transform(new RoundedCornersTransformation(this, Utilities.dp2px(this, 6), 0))
                .into(roleAvatar);

        String partnerAvatar = cm.avatar.getUrl(offer.getPartnerRole(cm));
        GlideApp
                .with(this)
                .load(partnerAvatar)
                .transform(new RoundedCornersTransformation(this, Utilities.dp2px(this, 6), 0))
                .into(partnerRoleAvatar);

        // Owners see the partner's role label; other users see their own.
        if (offer.isMine(cm, false))
            partnerWouldBe.setText(R.string.your_partner_would_be);
        else
            partnerWouldBe.setText(R.string.i_would_be);
    }

    private void displayConversation (int headingId) {
        heading.setText(getString(headingId, "discuss topic"));
        rolePlayLayout.setVisibility(View.GONE);
    }

    private void displayShared () {
        // The episode heading combines the dialog number and its section. The profile block is
        // hidden when the partner has no profile.
        int number = offer.dialog.number;
        String section = offer.dialog.getSection();
        headingEpisode.setText(getString(R.string.episode_and_section, number, section));
        
        Profile profile = offer.getPartnerProfile(cm);
        if (profile != null)
            displayProfile(profile);
        else
            userInfo.setVisibility(View.GONE);
    }

    private void displayProfile (Profile profile) {
        userInfo.setVisibility(View.VISIBLE);

        // The read, listen and speak ratings apply only to partners who are not native speakers.
        if (!profile.nativeSpeaker) {
            languageRating.setVisibility(View.VISIBLE);
            rateMyLang.setText(getString(R.string.i_rate_my_lang_as, application.constants.LANGUAGE));
            readScore.setRating(profile.readingScore);
            listenScore.setRating(profile.listeningScore);
            speakScore.setRating(profile.speakingScore);
        }
        else
            languageRating.setVisibility(View.GONE);

        String native_language = getString(R.string.native_language, profile.nativeLanguage);
        nativeLanguage.setText(Utilities.fromHtml(native_language));

        // With earlier conversations, characters from index 10 to the end of the plural text
        // become a link to the history screen. The string must be at least 10 characters long in
        // every locale, or setSpan throws.
        if (offer.conversations > 0) {
            int conversations = offer.conversations;
            String conversationHistoryText = getResources()
                    .getQuantityString(R.plurals.talked_before, conversations, conversations);
            SpannableStringBuilder spannable = new SpannableStringBuilder(conversationHistoryText);
            spannable.setSpan(historySpan, 10, conversationHistoryText.length(), 0);

            conversationHistory.setText(spannable);
            // Without LinkMovementMethod, taps never reach the clickable span.
            conversationHistory.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
            conversationHistory.setText(getString(R.string.never_talked));

        // The partner's username is shown only when the current user is a service account.
        if (application.user.isCmServiceAccount()) {
            username.setVisibility(View.VISIBLE);
            // This local variable shadows the field, hence this.username on the next line.
            String username = getString(R.string.username_s, offer.getPartner(cm));
            this.username.setText(Utilities.fromHtml(username));
        }
        else
            username.setVisibility(View.GONE);
    }

    /**
     * Clicking the linked part of the history text calls onHistory().
     */
    private final ClickableSpan historySpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {
            onHistory();
        }
    };

    /**
     * An owner without a handshake sees cancel; an owner in a handshake sees accept and reject.
     * Anyone else sees start only while no handshake is running.
     */
    private void updateButtons() {
        if (offer.isMine(cm,false)) {
            cancel.setVisibility(offer.isHandshake() ? View.GONE : View.VISIBLE);
            accept.setVisibility(offer.isHandshake() ? View.VISIBLE : View.GONE);
            reject.setVisibility(offer.isHandshake() ? View.VISIBLE : View.GONE);
        }
        else
            start.setVisibility(!offer.isHandshake() ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks the connection, then access: hasAccess returns 0 or a string resource id, which is
     * shown as a toast. The offer is then posted under the "offer" key.
     */
    private void startHandshake () {
        if (Utilities.connectionDown(view.getContext(), cm)) return;

        int err = offer.hasAccess(cm, application.user);
        if (err != 0) {
            Toast.makeText(application, err, Toast.LENGTH_SHORT).show();
            return;
        }

        HttpTaskDesc req = cm.createRequest("offer/startHandshake");
        req.setJson(offer, "offer");

        // Start stays disabled until the server replies, whatever the result.
        start.setEnabled(false); // Debounce
        Server.addTask(req, new ServerCallbackString() {
            @Override
            public void run() {
                start.setEnabled(true);
                if (response == null) {
                    Toast.makeText(application, "Could not start the handshake", Toast.LENGTH_LONG).show();
                    return;
                }
                // Marks this device as the one in the handshake; update() later passes this as
                // doSwitch.
                offer.thisDevice = true;
                showHandshakeDialog();
                Utilities.beep();
            }
        });
    }

    /**
     * Same request shape as startHandshake, without the access check. Success marks this device
     * and hides the owner's answer buttons.
     */
    private void acceptHandshake () {
        if (Utilities.connectionDown(view.getContext(), cm)) return;
        HttpTaskDesc req = cm.createRequest("offer/acceptHandshake");
        req.setJson(offer, "offer");

        Server.addTask(req, new ServerCallbackString() {
            @Override
            public void run() {
                if (response == null) {
                    Toast.makeText(application, "Could not start the handshake", Toast.LENGTH_LONG).show();
                    return;
                }
                offer.thisDevice = true;
                accept.setVisibility(View.GONE);
                reject.setVisibility(View.GONE);
            }
        });
    }

    /**
     * On success only the answer buttons are hidden; a null response keeps them visible.
     */
    private void rejectHandshake () {
        if (Utilities.connectionDown(view.getContext(), cm)) return;
        HttpTaskDesc req = cm.createRequest("offer/rejectHandshake");
        req.setJson(offer, "offer");

        Server.addTask(req, new ServerCallbackString() {
            @Override
            public void run() {
                if (response == null) {
                    Toast.makeText(application, "Could not reject the handshake", Toast.LENGTH_LONG).show();
                    return;
                }
                accept.setVisibility(View.GONE);
                reject.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows a modal progress dialog that cannot be cancelled, then sends a DELETE to "offer"
     * carrying just the offer id. The activity finishes whether the call succeeds or fails.
     */
    private void cancelOffer () {
        if (Utilities.connectionDown(view.getContext(), cm)) return;
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Cancelling");
        progress.setMessage("Please wait...");
        progress.setCancelable(false);
        progress.show();

        HttpTaskDesc req = cm.createRequest("offer");
        req.setJson(new Offer.JsonOfferIdSource(offer));
        req.setMethod("DELETE");

        Server.addTask(req, new ServerCallbackString() {
            @Override
            public void run() {
                // Dismissing a dialog whose activity window has gone throws, so the dialog is
                // dismissed only while it is showing and the activity is alive.
                if (progress.isShowing() && !isDestroyed())
                    progress.dismiss();
                if (response == null)
                    Toast.makeText(application, "Could not cancel the offer", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Only the owner can extend. On success showingExtend is cleared 10 seconds later, so the
     * countdown can ask again if under a minute still remains. After a failure the flag stays set
     * and the dialog does not return.
     */
    private void extendOffer () {
        if (Utilities.connectionDown(view.getContext(), cm)) return;
        if (offer.isMine(cm,false)) {
            HttpTaskDesc req = cm.createRequest("offer/extendOffer");
            req.setJson(offer, "offer");
            Server.addTask(req, new ServerCallbackString() {
                @Override
                public void run() {
                    if (response == null)
                        Toast.makeText(application, "Could not extend the offer", Toast.LENGTH_LONG).show();
                    else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showingExtend = false;
                            }
                        }, 10 * 1000);
                    }
                }
            });
        }
    }

    /**
     * The tag identifies the dialog fragment inside the fragment manager.
     */
    private void showHandshakeDialog () {
        HandshakeDialog handshakeDialog = new HandshakeDialog();
        handshakeDialog.show(getSupportFragmentManager(), "FragmentHandshakeDialog");
    }

    /**
     * The flag is set before the dialog opens so the next tick does not open another. Only the
     * positive button triggers an extend.
     */
    private void showExtendDialog () {
        showingExtend = true;
        new BottomDialog.Builder(this)
                .setTitle("Your offer will extend soon!")
                .setContent("Do you wish to extend it for a bit longer?")
                .setPositiveText("Extend")
                .setPositiveBackgroundColorResource(R.color.colorPrimary)
                .setPositiveTextColorResource(android.R.color.white)
                .onPositive(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(@NonNull BottomDialog bottomDialog) {
                        extendOffer();
                    }
                })
                .show();
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts refresh the screen only
     * while it is in the foreground.
     */
    private final BroadcastReceiver cmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { update(); }
    };
}
