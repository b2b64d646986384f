/*
 * Runs one spoken dialog session, or a preview of one, for an offer, an episode and section, or a
 * p2p token taken from the launch intent. On a fresh start it loads the script over HTTP and
 * renders it into the container. Outside preview it also loads a channel, or submits the p2p
 * token, and hands the channel to TwilioService for the call. Connection callbacks, local
 * "cm-update-event" broadcasts and a one-second timer task keep the screen current. The offer,
 * script and status flags survive recreation through Icepick, and the destroyed flag stops all
 * further updates once the session is torn down.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.ralvalor.newsinslow.EpisodePlayer;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.activities.AdvEpisodeActivity;
import com.ralvalor.newsinslow.activities.EpisodeActivity;
import com.ralvalor.newsinslow.application.NisConnectionActivity;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.cm.Dialog;
import com.ralvalor.newsinslow.cm.Offer;
import com.ralvalor.newsinslow.cm.Offers;
import com.ralvalor.newsinslow.cm.PusherSocket;
import com.ralvalor.newsinslow.common.JsonAttribute;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;
import com.ralvalor.newsinslow.server.ServerCallbackString;
import com.ralvalor.newsinslow.tasks.Task;
import com.twilio.client.Connection;

import icepick.State;

import java.util.Date;
import java.util.Locale;

/**
 * The activity registers itself as the TwilioService listener in onCreate and onResume, and clears
 * it in onPause, so connection callbacks only arrive while it is in front.
 */
public class PerformActivity extends NisConnectionActivity
        implements TwilioService.SimpleConnectionListener {
    @SuppressWarnings("unused")
    private final static String TAG = PerformActivity.class.getName();

    @BindView(R.id.networkWarning) TextView networkWarning = null;
    @BindView(R.id.connection_status) TextView connectionStatus = null;
    @BindView(R.id.timeout) TextView timeout;
    @BindView(R.id.live) TextView live = null;
    @BindView(R.id.episodeName) TextView episodeTitle = null;
    @BindView(R.id.open) ImageView buttonOpen = null;
    @BindView(R.id.container) LinearLayout container = null;
    @BindView(R.id.p2p) LinearLayout p2pMessage = null;
    @BindView(R.id.progress) ProgressBar progress = null;
    @BindView(R.id.btn_block) Button fabBlock;
    @BindView(R.id.btn_cancel) Button fabCancel;
    @BindView(R.id.fab_conf) FloatingActionButton fabConf;
    @BindView(R.id.fab_mic) FloatingActionButton fabMic;

    /**
     * Offer and script use their own bundlers, so a recreated screen can re-render without
     * reloading anything.
     */
    @State(Offer.Bundler.class) Offer offer = null;
    @State(Script.Bundler.class) Script script = null;
    @State boolean destroyed = false;
    @State DisplayDialog displayDialog = null;
    /**
     * Starts true so that onBackPressed lets the user leave before any call connects.
     */
    @State boolean disconnected = true;
    /**
     * Starts true so the progress bar shows until renderScript runs or the call connects.
     */
    @State boolean loading = true;
    @State boolean scriptLoadFailed = false;
    @State boolean channelLoadFailed = false;

    /**
     * The preview and p2p values are not saved; onCreate reads them from the intent again each
     * time.
     */
    private boolean preview = false;
    /**
     * True while the microphone is open, meaning the connection is not muted.
     */
    private boolean mic = true;
    private String p2p = null;
    private TwilioService twilio = null;
    /**
     * Key of the one-second timer task, and 0 while no task is scheduled.
     */
    private int keyUpdateTimeout = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a cm instance there are no offers, requests or Twilio service, so the screen
        // closes immediately.
        if (application.cm == null) {
            finish();
            return;
        }

        doNotStopCm = true;
        Intent intent = getIntent();
        preview = intent.getBooleanExtra("preview", false);
        p2p = intent.getStringExtra("p2p");

        if (!preview) {
            application.cm.getOffers().notifyHandshake(false);
        }

        initialise(R.layout.activity_cm_perform, preview);

        if (loading) {
            progress.setVisibility(View.VISIBLE);
        }

        // Loading only happens on a fresh start. After recreation, offer and script come back from
        // the Bundle, and a saved script is rendered again without a request.
        if (savedInstanceState == null) {
            String offerId = intent.getStringExtra("offer");

            // Without an offer id, an episode and a section build a local offer whose timeout is
            // 0. If either value is missing, offer stays null.
            if (offerId == null) {
                int episode = intent.getIntExtra("episode", -1);
                String section = intent.getStringExtra("section");

                if (episode != -1 && section != null)
                    createOffer(episode, section, 0);
            }
            else {
                // A real session opened from a listed offer shows the rate dialog when onUpdate
                // later finds that the offer is gone.
                offer = application.cm.getOffers().getOffer(offerId);
                if (!preview)
                    displayDialog = DisplayDialog.RATE;
            }

            if (offer == null && p2p == null)
                finish();

            // loadScript and loadChannel both read the offer, so they may only run once the offer
            // is set.
            if (offer != null) {
                loadScript();

                if (!preview)
                    loadChannel();
            }
            else if (p2p != null)
                submitToken();
        }
        else if (script != null)
            renderScript();

        // Preview has no call. It shows the open button instead, which leads to the full episode.
        if (!preview) {
            twilio = application.cm.getTwilio();
            twilio.listener = this;
        }
        else
            buttonOpen.setVisibility(View.VISIBLE);

        // Only a normal matched session can block its partner.
        if (!preview && p2p == null)
            fabBlock.setVisibility(View.VISIBLE);

        if (preview)
            fabCancel.setVisibility(View.GONE);

        // Reattaching to a call that already exists takes the mute state and the visible controls
        // from the live connection.
        if (twilio != null && twilio.getConnection() != null) {
            mic = !twilio.getConnection().isMuted();

            if (twilio.getConnection().getState() == Connection.State.CONNECTED) {
                fabMic.setVisibility(View.VISIBLE);
            }

            // A dialog number of 0 marks a p2p session without a dialog. A fresh p2p session has
            // no offer until the token response arrives.
            if (p2p != null && offer != null && offer.dialog.number == 0)
                p2pMessage.setVisibility(View.VISIBLE);
            else if (p2p == null)
                live.setVisibility(View.VISIBLE);
        }

        // Runs even without a connection, so the button shows the default open-mic look.
        updateMic();
    }

    @Override
    public void onBackPressed() {
        // While a call is live the back key is ignored, and leaving needs the cancel button. When
        // leaving is allowed, the session is torn down after the superclass handles the key.
        if (preview || disconnected) {
            super.onBackPressed();
            destroyPerform();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After destroyPerform nothing is set up again: no listener, no receiver and no timer.
        if (application.cm == null || destroyed)
            return;

        if (twilio != null) {
            twilio.listener = this;
        }

        EpisodePlayer player = EpisodePlayer.getInstance(this);

        // An episode that is already playing is stopped while this screen is in front.
        if (player.playing) {
            player.stop();
        }

        IntentFilter filter = new IntentFilter("cm-update-event");
        LocalBroadcastManager.getInstance(this).registerReceiver(cmReceiver, filter);

        // Broadcasts sent while the screen was paused were missed, so the state is refreshed once
        // now.
        onUpdate();

        Intent intent = getIntent();

        // The current intent, including one delivered through onNewIntent, is passed to
        // TwilioService only after it is initialised.
        if (intent != null && twilio != null && twilio.initialised)
            twilio.onEvent(intent);

        // The key is kept so that onPause can remove the task. Preview has no timeout, so no task
        // is scheduled there.
        if (!preview)
            keyUpdateTimeout = Task.add(updateTimeout, 1000, -1, true);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (twilio != null)
            twilio.listener = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(cmReceiver);

        // Removing the task on every pause means each resume runs exactly one timer.
        Task.remove(keyUpdateTimeout);
        keyUpdateTimeout = 0;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onResume hand the newest one to TwilioService.
        setIntent(intent);
    }

    @Override
    public void onConnecting() {
        disconnected = false;
        connectionStatus.setVisibility(View.VISIBLE);
        connectionStatus.setText(R.string.connecting);
    }

    @Override
    public void onConnected() {
        disconnected = false;
        connectionStatus.setVisibility(View.GONE);
        // A connected call ends the loading state even if the script is still on its way.
        loading = false;
        progress.setVisibility(View.GONE);
        fabMic.setVisibility(View.VISIBLE);

        if (twilio != null && twilio.getConnection() != null) {
            mic = !twilio.getConnection().isMuted();
            updateMic();
        }

        // In a p2p session whose dialog number is not 0, neither the p2p message nor the live
        // label is shown.
        if (p2p != null && offer != null && offer.dialog.number == 0)
            p2pMessage.setVisibility(View.VISIBLE);
        else if (p2p == null)
            live.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDisconnected() {
        // Setting disconnected allows the back key again and hides the countdown on the next timer
        // tick.
        disconnected = true;
        connectionStatus.setVisibility(View.VISIBLE);
        connectionStatus.setText(R.string.no_connection);
        live.setVisibility(View.GONE);
        fabMic.setVisibility(View.GONE);
    }

    /**
     * Removes the finished offer from the cm list. The screen closes only if destroyPerform has
     * already run; otherwise onUpdate or the cancel path closes it.
     */
    public void onDialogFinished() {
        if (offer != null && application.cm != null) {
            Offers offers = application.cm.getOffers();

            if (offers != null)
                offers.removeOffer(offer);
        }

        if (destroyed)
            finish();
    }

    @Override
    protected void onConnectionChanged(boolean connected) {
        // When there is no network the warning keeps this text, because onUpdate only replaces it
        // while a network exists.
        if (!connected) {
            networkWarning.setVisibility(View.VISIBLE);
            networkWarning.setText(R.string.no_network);
        }
        else {
            networkWarning.setVisibility(View.GONE);

            // Each flag is cleared before its retry, so a new failure sets it again and the next
            // reconnect retries once more.
            if (scriptLoadFailed) {
                scriptLoadFailed = false;
                loadScript();
            }

            if (channelLoadFailed) {
                channelLoadFailed = false;
                loadChannel();
            }
        }
    }

    Offer getOffer() {
        return offer;
    }

    /**
     * Setting BLOCK before cancelling makes onUpdate show the block dialog instead of the rate
     * dialog once the deleted offer disappears.
     */
    @OnClick(R.id.btn_block)
    void onBlock() {
        if (Utilities.connectionDown(this, application.cm))
            return;

        if (preview || p2p != null)
            return;

        displayDialog = DisplayDialog.BLOCK;
        onCancel();
    }

    /**
     * Cancel is disabled at once so a second tap cannot send a second request. Preview and p2p
     * sessions close locally with no server call, and p2p also leaves the conference and ends the
     * call. Any other session sends DELETE with the offer id.
     */
    @OnClick(R.id.btn_cancel)
    void onCancel() {
        if (Utilities.connectionDown(this, application.cm))
            return;

        fabCancel.setEnabled(false);
        loading = true;
        progress.setVisibility(View.VISIBLE);

        if (preview || p2p != null) {
            if (p2p != null)
                destroyPerform();

            finish();
            return;
        }

        HttpTaskDesc desc = application.cm.createRequest("offer");
        desc.setMethod("DELETE");
        desc.setJson(new Offer.JsonOfferIdSource(offer));

        fabBlock.setEnabled(false);

        Server.addTask(desc, new ServerCallbackString() {
            public void run() {
                // A failed DELETE re-enables the buttons and keeps the screen, so the user can
                // cancel again.
                if (response == null) {
                    Toast.makeText(getApplicationContext(), "Could not cancel the dialog",
                            Toast.LENGTH_SHORT).show();
                    fabBlock.setEnabled(true);
                    fabCancel.setEnabled(true);
                    loading = false;
                    progress.setVisibility(View.GONE);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Closing the dialog, please wait...",
                            Toast.LENGTH_LONG).show();

                    // After a successful DELETE, onUpdate normally closes the screen when the
                    // offer vanishes. If that has not happened after 30 seconds, the session is
                    // torn down and closed here.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!destroyed) {
                                destroyPerform();
                                finish();
                            }
                        }
                    }, 30 * 1000);
                }
            }
        });
    }

    @OnClick(R.id.fab_mic)
    void onMic() {
        if (twilio != null && twilio.getConnection() != null) {
            // mic is true while unmuted, so setMuted(mic) mutes an open microphone and unmutes a
            // muted one; the flag is then flipped to match.
            twilio.getConnection().setMuted(mic);
            mic = !mic;
            updateMic();
        }
    }

    @OnClick(R.id.open)
    void onOpen() {
        // The open button is shown only in preview, and it needs a loaded script: until then a tap
        // does nothing.
        if (script == null)
            return;

        // The script's advanced flag decides which episode screen opens, using the offer's dialog
        // number and section.
        Class<?> activity = script.advanced ? AdvEpisodeActivity.class
                : EpisodeActivity.class;

        Intent intent = new Intent(this, activity);
        // With CLEAR_TOP, an episode screen already in the task is reused and the activities above
        // it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("number", offer.dialog.number);
        intent.putExtra("section", offer.dialog.section);
        startActivity(intent);
        finish();
    }

    /**
     * Registered only between onResume and onPause, so updates are handled only while the screen
     * is in front.
     */
    private final BroadcastReceiver cmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUpdate();
        }
    };

    /**
     * Runs every second outside preview. It returns while a p2p offer is still missing, because
     * there is nothing to count down.
     */
    private final Runnable updateTimeout = new Runnable() {
        @Override
        public void run() {
            if (offer == null)
                return;

            boolean connected = application.cm.connectionState == Cm.State.Connected;
            // The countdown counts as connected only if cm is connected, the connection status
            // label is hidden and the call is not disconnected.
            connected = connectionStatus.getVisibility() == View.VISIBLE || disconnected ? false : connected;
            // The value is whole seconds until performingTimeout, where both are milliseconds
            // since the epoch. Integer division truncates toward zero, so 800 ms left gives 0. An
            // offer with timeout 0 gives a large negative value and shows nothing.
            long diff = (offer.performingTimeout - new Date().getTime()) / 1000;

            // Conversations show the whole countdown, other offers only the last 30 seconds. For
            // example, at 25 seconds left the background turns red and a beep sounds at 25, 20,
            // 15, 10 and 5 seconds, but not at 0.
            if (connected && diff >= 0 && (diff <= 30 || offer.isConversation())) {
                timeout.setVisibility(View.VISIBLE);
                timeout.setText(Utilities.formatDuration((int)diff, false));

                if (diff <= 30) {
                    timeout.setBackgroundColor(0xffc2272f);

                    if (diff % 5 == 0 && diff > 0)
                        Utilities.beep();
                }
            }
            else {
                timeout.setVisibility(View.GONE);
            }

            // A p2p session ends on its own when its window runs out, through the same path as the
            // cancel button.
            if (diff <= 0 && p2p != null)
                onCancel();
        }
    };

    private void updateMic() {
        if (mic) {
            // Green while the microphone is open, dark grey while it is muted.
            fabMic.setBackgroundTintList(ColorStateList.valueOf(0xff007f00));
            fabMic.setImageResource(R.drawable.ic_mic_white_24dp);
        }
        else {
            fabMic.setBackgroundTintList(ColorStateList.valueOf(0xff333333));
            fabMic.setImageResource(R.drawable.ic_mic_off_white_24dp);
        }
    }

    private void destroyPerform() {
        // Set first so that onUpdate, onResume and the delayed close stop acting on this session.
        destroyed = true;

        // A p2p session also stops the participant-count binding and leaves the conference that
        // initTwilio joined.
        if (p2p != null) {
            PusherSocket pusher = application.cm.getPusher();
            pusher.unbind("update-participants-count");
            pusher.unsubscribeConference();
        }

        application.cm.destroyTwilio();
    }

    /**
     * Builds a local offer with a placeholder user, role "1" for this side and "2" for the
     * partner. The timeout is in epoch milliseconds, and 0 means no countdown is ever shown.
     */
    private void createOffer(int num, String sec, long timeout) {
        offer = new Offer();
        offer.user = "__no_one__";
        offer.dialog = new Dialog();
        offer.dialog.number = num;
        offer.dialog.section = sec;
        offer.dialog.role = "1";
        offer.dialog.partnerRole = "2";
        offer.performingTimeout = timeout;
    }

    private void submitToken() {
        HttpTaskDesc desc = application.cm.createRequest("channel/ptop");
        // The token is sent as the JSON body under "props". A null response is mapped to a message
        // by code: 1000 means not started, 1001 means already ended, and anything else means an
        // invalid token.
        desc.setJson(new JsonToken(p2p), "props");

        Server.addTask(desc, new ServerCallbackGson() {
            public void run() {
                String error;

                if (response == null) {
                    if (code == 1000)
                        error = "The session has not started";
                    else if (code == 1001)
                        error = "The session has already ended";
                    else
                        error = "Invalid token";
                }
                else {
                    JsonP2p json = getGson(JsonP2p.class);

                    if (json != null) {
                        // The window's end becomes the offer timeout, so the countdown and the
                        // automatic p2p close follow the session window.
                        long end = json.window.end;

                        // A session with a dialog gets its title and script. Without one, dialog
                        // number 0 marks a talk-only session, and the script is never loaded.
                        if (json.dialog != null) {
                            createOffer(json.dialog.number, json.dialog.section, end);
                            onUpdate();
                            loadScript();
                        }
                        else
                            createOffer(0, "no-section", end);

                        initTwilio(json.channelInfo);

                        error = null;
                    }
                    else
                        error = "Serve error";
                }

                // Any error shows a short toast and closes the screen.
                if (error != null) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Refreshes the screen from cm state and is called on resume, on each broadcast and after a
     * p2p token succeeds.
     */
    private void onUpdate() {
        Cm cm = application.cm;

        if (cm == null || destroyed)
            return;

        // For a matched session, an offer missing from the cm list means the dialog is over. The
        // session is torn down, then the rate or block dialog is shown, or the screen closes when
        // no dialog is pending.
        if (!preview && p2p == null && offer != null) {
            Offers offers = cm.getOffers();

            if (!offers.hasOffer(offer, false)) {
                destroyPerform();

                if (displayDialog == DisplayDialog.RATE)
                    new FragmentRateDialog().show(
                            getSupportFragmentManager(),
                            "FragmentRateDialog"
                    );
                else if (displayDialog == DisplayDialog.BLOCK)
                    new FragmentBlockDialog().show(
                            getSupportFragmentManager(),
                            "FragmentBlockDialog"
                    );
                else
                    finish();

                return;
            }
        }

        if (cm.connectionState != Cm.State.Connected) {
            networkWarning.setVisibility(View.VISIBLE);

            // With no network at all the warning keeps its earlier text, and the cm state
            // description replaces it only when a network exists.
            if (Utilities.hasNetwork(this))
                networkWarning.setText(cm.connectionState.getDesc());
        }
        else {
            networkWarning.setVisibility(View.GONE);

            // The episode and section title is shown only while connected and only for a real
            // dialog, meaning its number is not 0.
            if (offer != null && offer.dialog != null && offer.dialog.number != 0) {
                int number = offer.dialog.number;
                String sectionId = offer.dialog.getSection();

                String text = getString(R.string.episode_and_section, number, sectionId);
                container.setVisibility(View.VISIBLE);
                episodeTitle.setText(text.toUpperCase());
            }
        }
    }

    private void loadScript() {
        Cm cm = application.cm;
        int number = offer.dialog.number;
        String section = offer.dialog.section;
        // Locale.US keeps the episode number in ASCII digits inside the URL path.
        String episodeUrl = cm.getUrl(String.format(Locale.US, "cm/api/%d/%s", number, section));

        HttpTaskDesc task = new HttpTaskDesc(episodeUrl);
        task.setMethod("GET");

        Server.addTask(task, new ServerCallbackGson() {
            @Override
            public void run() {
                script = getGson(Script.class);

                // A failed load is only flagged here; onConnectionChanged retries it when the
                // network comes back.
                if (script == null) {
                    Toast.makeText(getApplicationContext(), "Script cannot be loaded",
                            Toast.LENGTH_LONG).show();
                    scriptLoadFailed = true;
                }
                else
                    renderScript();
            }
        });
    }

    private void loadChannel() {
        HttpTaskDesc desc = application.cm.createRequest("offer/channel");
        // The whole offer is posted under the "offer" key, and a missing Channel in the response
        // is flagged for the same retry.
        desc.setJson(offer, "offer");

        Server.addTask(desc, new ServerCallbackGson() {
            public void run() {
                Channel channel = getGson(Channel.class);

                if (channel == null) {
                    Toast.makeText(getApplicationContext(), "Channel cannot be loaded",
                            Toast.LENGTH_LONG).show();
                    channelLoadFailed = true;
                }
                else {
                    initTwilio(channel);
                }
            }
        });
    }

    private void initTwilio(final Channel channel) {
        // twilio is set only outside preview, so a preview channel is only logged.
        if (twilio != null) {
            // A p2p session also joins the conference for live participant counts. Each count is
            // drawn as a white bitmap with size 40 and posted to the main looper before the
            // conference button is changed.
            if (p2p != null) {
                PusherSocket pusher = application.cm.getPusher();
                pusher.subscribeConference(channel.getConferenceName());
                pusher.bind("update-participants-count", new ServerCallbackGson() {
                    @Override
                    public void run() {
                        final JsonCount json = getGson(JsonCount.class, "message");

                        if (json != null) {
                            final Bitmap bitmap = Utilities.textAsBitmap(String.valueOf(json.count),
                                    40, Color.WHITE);

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    fabConf.setVisibility(View.VISIBLE);
                                    fabConf.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                });
            }

            twilio.init(channel);
        }
        else
            Log.e(TAG, "Twilio is not created, cannot initialise");
    }

    /**
     * Needs offer and script to be set. Views are appended to the container in order: the hello
     * part, the title, the story, the transcript, the free-content notice and the bye part. The
     * text size setting is then applied to all of them.
     */
    private void renderScript() {
        loading = false;
        progress.setVisibility(View.GONE);

        boolean cutoff = script.cutoff(application.user, offer.dialog.section);

        if (offer.isConversation()) {
            if (!preview) {
                View view = renderConversationPartial(true);
                container.addView(view);
            }

            TooltipTextView title = new TooltipTextView(this);
            title.setTooltipText(script.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            container.addView(addMargins(title));
        }

        // Advanced scripts always show the story, while conversations show it only when one
        // exists.
        if (script.advanced || (offer.isConversation() && script.story != null)) {
            TooltipTextView tooltip = new TooltipTextView(this);
            tooltip.setTooltipText(script.story);
            container.addView(addMargins(tooltip));
        }

        // Advanced scripts have no inline transcript; the user opens them on the advanced episode
        // screen instead.
        if (!script.advanced) {
            if (offer.isConversation()) {
                DialogClassic dialog = new DialogClassic(this);
                dialog.setTranscript(script.transcript);
                container.addView(dialog);
            }
            else
                container.addView(renderRolePlayDialog(script));
        }

        // cutoff, as computed above from the user and section, adds a red notice that the free
        // part ends here.
        if (cutoff) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );

            TextView message = new TextView(this);
            message.setText(R.string.end_of_free);
            message.setTypeface(Typeface.DEFAULT_BOLD);
            message.setTextColor(0xffc2272f);
            message.setLayoutParams(params);
            message.setGravity(Gravity.CENTER_HORIZONTAL);
            container.addView(addMargins(message));
        }

        if (offer.isConversation() && !preview) {
            View view = renderConversationPartial(false);
            container.addView(view);
        }

        Utilities.resizeText(container, application.settings.textSize);
    }

    /**
     * Labels the two speakers by whether the offer is this user's own, then adds the hello part
     * when first is true and the bye part otherwise. The hello part takes a flag that is true
     * outside p2p. The live label is also set to the conversation text.
     */
    private View renderConversationPartial(boolean first) {
        DialogRolePlay dialog = new DialogRolePlay(this);

        if (offer.isMine(application.cm, false))
            dialog.setNames("YOU", "Partner");
        else
            dialog.setNames("Partner", "YOU");

        if (first)
            dialog.addHello(p2p == null);
        else
            dialog.addBye();

        dialog.displayAvatars();
        dialog.setRole("YOU", false);
        live.setText(R.string.live_conversation);
        dialog.create();
        return dialog;
    }

    private View renderRolePlayDialog(Script script) {
        DialogRolePlay dialog = new DialogRolePlay(this);
        dialog.setTranscript(script.transcript);

        // Preview and p2p show the bare transcript with this user's role, or with the default role
        // when the offer has no user. Matched sessions add the hello part, the bye part and
        // avatars.
        if (preview || p2p != null) {
            if (offer.user != null)
                dialog.setRole(offer.getMyRole(application.cm), true);
            else
                dialog.setRole();
        }
        else {
            dialog.addHello(false);
            dialog.addBye();
            dialog.displayAvatars();
            dialog.setRole(offer.getMyRole(application.cm),true);
        }

        // If this user's role is the first name in the dialog, the live label tells them to begin;
        // otherwise it tells them to wait.
        if (dialog.names[0].equals(offer.getMyRole(application.cm)))
            live.setText(R.string.live_role_play_begin);
        else
            live.setText(R.string.live_role_play_wait);

        dialog.create();
        return dialog;
    }

    /**
     * Makes the view fill the width, with 4 dp of margin above and below.
     */
    private View addMargins(View view) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        params.setMargins(0, Utilities.dp2px(this, 4),
                0, Utilities.dp2px(this, 4));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Saved through the Bundle as a Serializable. It records which closing dialog onUpdate shows
     * once the offer is gone.
     */
    @JsonAttribute
    enum DisplayDialog { RATE, BLOCK }

    /**
     * JSON body carrying the p2p token.
     */
    private static class JsonToken {
        @JsonAttribute final String token;
        JsonToken(String t) { token = t; }
    }

    /**
     * Response to the token request. The dialog may be null, the window end becomes the offer
     * timeout, and channelInfo goes to initTwilio.
     */
    private static class JsonP2p {
        @JsonAttribute Dialog dialog;
        @JsonAttribute Window window;
        @JsonAttribute Channel channelInfo;

        static class Window {
            @JsonAttribute long start, end;
        }
    }

    /**
     * Participant count, read from the "message" field of each conference update.
     */
    private static class JsonCount {
        @JsonAttribute int count;
    }
}
