/*
 * Runs the main cm screen, drawing everything from the shared application.cm: a connection
 * warning, a card for the user's active offer, the list of open offers, and the session schedule
 * with its countdown. While resumed, the activity listens for local cm broadcasts and redraws on
 * each one, and a task registered with Task re-runs the countdown; onPause removes both. When an
 * active offer exists and switching is allowed (requested by the doSwitch intent extra, or the
 * offer is a handshake or belongs to this device), it forwards to PerformActivity or
 * CmOfferActivity. The menu opens the profile, agreements, schedule and a token dialog, or leaves
 * cm mode.
 */
package com.ralvalor.newsinslow.cm;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralvalor.newsinslow.EpisodePlayer;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.activities.EpisodeListActivity;
import com.ralvalor.newsinslow.application.GlideApp;
import com.ralvalor.newsinslow.application.NisConnectionActivity;
import com.ralvalor.newsinslow.cm.perform.PerformActivity;
import com.ralvalor.newsinslow.cm.profile.AgreementActivity;
import com.ralvalor.newsinslow.cm.profile.AgreementType;
import com.ralvalor.newsinslow.cm.profile.ProfileActivity;
import com.ralvalor.newsinslow.cm.profile.SetupActivity;
import com.ralvalor.newsinslow.cm.schedule.JsonSession;
import com.ralvalor.newsinslow.cm.schedule.Schedule;
import com.ralvalor.newsinslow.cm.schedule.ScheduleActivity;
import com.ralvalor.newsinslow.cm.schedule.ScheduleBuilder;
import com.ralvalor.newsinslow.common.RoundedCornersTransformation;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackString;
import com.ralvalor.newsinslow.tasks.Task;

import icepick.State;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CmActivity extends NisConnectionActivity {
    private static final String TAG = "com.ralvalor.newsinslow.cm.CmActivity";

    /**
     * Only saved and restored through the Icepick helper alongside initSwitch.
     */
    @State
    boolean ftOpened = true;

    @BindView(R.id.networkWarning)
    TextView networkWarning = null;

    @BindView(R.id.active_offer)
    LinearLayout activeOffer = null;

    @BindView(R.id.schedule_status)
    TextView scheduleStatus = null;

    @BindView(R.id.schedule_date)
    TextView scheduleDate = null;

    @BindView(R.id.schedule_time)
    TextView scheduleTime = null;

    @BindView(R.id.cmListView)
    ListView list = null;

    @BindView(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout = null;

    @BindView(R.id.schedule)
    LinearLayout scheduleLayout = null;

    @BindView(R.id.no_offers)
    LinearLayout noOffers = null;

    /**
     * Set from the intent's doSwitch extra in onCreate and onNewIntent, and cleared by doSwitch as
     * soon as a switch is attempted.
     */
    @State
    boolean initSwitch = false;

    /**
     * This is the key returned by Task.add in onResume, and 0 means no schedule task is
     * registered.
     */
    private int keyScheduleUpdateTask = 0;

    /**
     * This flag stops SetupActivity from being opened twice. The callback handed to openSetup
     * resets it.
     */
    private boolean showingSetup = false;

    /**
     * Holds a reference to application.cm taken in onCreate. onResume and onUpdate still re-check
     * application.cm, because cm mode can be stopped while this screen lives.
     */
    private Cm cm = null;

    private static final String DATE_FORMAT = "EEEE, MMMM d 'at' HH:mm";

    /**
     * Locale.US keeps day and month names in English. The instant is formatted in the device's
     * default time zone, even though scheduleTimeUpdate builds its calendars in UTC.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no running cm there is nothing to show, so the activity closes and returns before
        // any code can touch a null cm.
        if (application.cm == null || application.cmVersion == null) {
            finish();
            return;
        }

        cm = application.cm;
        initSwitch = getIntent().getBooleanExtra("doSwitch", false);

        initialise(R.layout.activity_cm, true);

        // This must run before onResume's first onUpdate, which casts activeOffer's tag to a
        // ViewHolder.
        createActiveOffer();

        // The switch happens at once only if cm is connected with an active offer and loaded
        // setup, and either the intent asked for it or the offer qualifies.
        if (canSwitch() && allowedSwitch())
            doSwitch();
    }

    @Override
    protected void initialiseMembers() {
        super.initialiseMembers();

        // The adapter reads cm.offers directly, so onUpdate only has to notify it after cm
        // changes.
        OfferAdapter adapter = new OfferAdapter(this, cm.offers);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the top edge of the first visible row. It turns negative once that row
                // is partly scrolled off, and an empty list counts as 0, which keeps refresh
                // enabled.
                int topRowVerticalPosition = (list == null || list.getChildCount() == 0) ? 0 : list.getChildAt(0).getTop();

                // Pull-to-refresh only when the list is scrolled to its very top
                swipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        list.setDividerHeight(0);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // If cm was stopped while this screen was paused, it leaves instead of using the stale cm
        // reference.
        if (application.cm == null) {
            onBackPressed();
            return;
        }

        // A playing episode is stopped on entering this screen.
        EpisodePlayer player = EpisodePlayer.getInstance(this);
        if (player.playing)
            player.stop();

        IntentFilter filter = new IntentFilter();
        filter.addAction("cm-update-event");
        filter.addAction("cm-schedule-update-event");
        filter.addAction("cm-setup-sync");

        // The receiver is registered here and unregistered in onPause, so broadcasts only redraw a
        // visible screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(cmReceiver, filter);

        // Redraw once from the current state, because broadcasts sent while paused were never
        // received.
        onScheduleUpdate();
        onUpdate();
        if (cm.setup.isLoaded())
            onSetupInit();

        // The key is kept so onPause can remove this repeating task, which calls
        // scheduleTimeUpdate through scheduleUpdater.
        keyScheduleUpdateTask = Task.add(scheduleUpdater, 1000, -1, true);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(cmReceiver);

        Task.remove(keyScheduleUpdateTask);
        keyScheduleUpdateTask = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cm, menu);

        // The item is hidden by position, so reordering R.menu.cm changes which entry disappears
        // for the Advanced version.
        if (cm.version == Cm.Version.Advanced)
            menu.getItem(4).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.itemProfile:
                // The profile needs loaded setup data. An incomplete setup opens the setup flow
                // instead, through onSetupInit.
                if (!cm.setup.isLoaded()) {
                    Toast.makeText(this, "Please wait a few seconds...", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!cm.setup.isComplete()) {
                    onSetupInit();
                    break;
                }
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;

            case R.id.itemConversation:
            case R.id.itemRolePlay:
            case R.id.itemLegal:
                // The menu id maps to an agreement type, with itemConversation falling through to
                // RULES_CONVERSATION. The type is sent as an ordinal, so reordering AgreementType
                // changes what the extra means.
                int agreement = (id == R.id.itemRolePlay) ? AgreementType.RULES_ROLE_PLAY.ordinal()
                        : ((id == R.id.itemLegal)
                                ? AgreementType.LEGAL.ordinal()
                                : AgreementType.RULES_CONVERSATION.ordinal());
                Intent agreementIntent = new Intent(this, AgreementActivity.class);
                agreementIntent.putExtra("agreement", agreement);
                startActivity(agreementIntent);
                break;

            case R.id.itemSchedule:
                if (!cm.schedule.hasSession()) {
                    Toast.makeText(this, "Wait for schedule to load...", Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent scheduleIntent = new Intent(this, ScheduleActivity.class);
                startActivity(scheduleIntent);
                break;

            case R.id.itemRefresh:
                refresh();
                break;

            case R.id.p2p:
                showP2pDialog();
                break;

            case R.id.itemBackEpisodes:
                onBackPressed();
                break;

            case R.id.itemExit:
                // The choice to leave cm mode is saved to settings before cm is stopped, and then
                // this screen backs out and finishes.
                application.settings.cm = false;
                application.settings.save(this);

                application.stopCm();
                onBackPressed();
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // When no episode list exists, one is started instead of finishing, and this activity
        // stays beneath it.
        if (!EpisodeListActivity.exists) {
            Intent intent = new Intent(this, EpisodeListActivity.class);
            startActivity(intent);
        } else
            super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An already running instance may be relaunched with a new switch request, so the extra is
        // read again here.
        initSwitch = intent.getBooleanExtra("doSwitch", false);
        if (canSwitch() && allowedSwitch())
            doSwitch();
    }

    /*
     *  Internal stuff
     */

    @Override
    protected void onConnectionChanged(boolean connected) {
        // This only raises the warning on disconnect. onUpdate hides it again once cm reports
        // Connected.
        if (!connected && networkWarning.getVisibility() == View.GONE) {
            networkWarning.setVisibility(View.VISIBLE);
            networkWarning.setText(R.string.no_network);
        }
    }

    private boolean allowedSwitch() {
        // An explicit request is always honoured. Otherwise the active offer must be a handshake
        // or belong to this device.
        if (initSwitch)
            return true;

        if (cm == null || cm.getActiveOffer() == null)
            return false;

        Offer offer = cm.getActiveOffer();

        return (offer.isHandshake() || offer.thisDevice);
    }

    private void refresh() {
        // Offers, schedule and setup are only requested when a network is present. The spinner
        // stops at once either way.
        if (Utilities.hasNetwork(this)) {
            cm.offers.update(true);
            cm.schedule.update();
            cm.setup.update();
        }

        swipeLayout.setRefreshing(false);
    }

    private boolean doSwitch() {
        // The request is cleared first, including the intent extra, so a later onCreate or
        // onUpdate does not repeat it even when this attempt returns false.
        initSwitch = false;
        getIntent().removeExtra("doSwitch");

        // Each early return tells the user why no switch happened: setup is still loading, or
        // setup is incomplete and gets prompted.
        if (!cm.setup.isLoaded()) {
            Toast.makeText(this, R.string.cm_initialising, Toast.LENGTH_LONG).show();
            return false;
        }

        if (!cm.setup.isComplete()) {
            onSetupInit();
            return false;
        }

        Offer offer = cm.getActiveOffer();
        if (offer == null)
            return false;

        Intent intent;

        // An offer already being performed opens the perform screen, and any other offer opens its
        // offer screen. Both receive the offer id.
        if (offer.isPerforming()) {
            intent = new Intent(this, PerformActivity.class);
        } else {
            intent = new Intent(this, CmOfferActivity.class);
        }

        intent.putExtra("offer", offer.id);
        startActivity(intent);

        return true;
    }

    final private BroadcastReceiver cmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The schedule and setup actions do extra work first, and every action, including
            // cm-update-event, ends in onUpdate.
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "cm-schedule-update-event":
                        onScheduleUpdate();
                        break;

                    case "cm-setup-sync":
                        onSetupInit();
                        break;
                }
            }

            onUpdate();
        }
    };

    private void showP2pDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please insert your token here:");

// Set up the input
        final EditText input = new EditText(this);

// Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed token is passed on unchanged, and empty text is not rejected here.
                String token = input.getText().toString();
                startP2p(token);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void startP2p(String token) {
        // This reads application.cm rather than the cached cm, and the perform screen is started
        // only while it is Connected.
        if (application.cm.connectionState == Cm.State.Connected) {
            Intent intent = new Intent(CmActivity.this, PerformActivity.class);
            intent.putExtra("p2p", token);
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private void onUpdate() {
        if (application.cm == null)
            return;

        // While not connected, the warning shows the connection state's description, or the
        // no-network text when the device itself is offline.
        if (cm.connectionState != Cm.State.Connected) {
            networkWarning.setVisibility(View.VISIBLE);

            if (Utilities.hasNetwork(this)) {
                networkWarning.setText(cm.connectionState.desc);
            } else {
                networkWarning.setText(R.string.no_network);
            }

        } else {
            networkWarning.setVisibility(View.GONE);
        }

        // canSwitch guarantees a non-null active offer here, so the calls on offer below cannot
        // hit null.
        if (canSwitch()) {
            Offer offer = cm.getActiveOffer();

            // The card is hidden for an offer that is neither the user's own nor being performed.
            if (!offer.isMine(cm, false) && !offer.isPerforming()) {
                activeOffer.setVisibility(View.GONE);
            } else {
                // The tag was set to a ViewHolder in createActiveOffer.
                ViewHolder holder = (ViewHolder) activeOffer.getTag();
                holder.setOffer(offer);
                activeOffer.setVisibility(View.VISIBLE);
            }

            // The automatic switch waits for complete setup, so an update during setup does not
            // trigger doSwitch's setup prompt.
            if (allowedSwitch() && cm.setup.isLoaded() && cm.setup.isComplete())
                doSwitch();
        } else
            activeOffer.setVisibility(View.GONE);

        // The offer list shows while a session is opened, and the schedule table shows while one
        // is closed.
        list.setVisibility(cm.schedule.isOpened() ? View.VISIBLE : View.GONE);
        scheduleLayout.setVisibility(cm.schedule.isClosed() ? View.VISIBLE : View.GONE);

        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
        adapter.notifyDataSetChanged();
        Utilities.setListViewHeightBasedOnChildren(list);

        // The empty-state panel appears only when a session is opened and the adapter holds no
        // offers.
        noOffers.setVisibility((adapter.isEmpty() && cm.schedule.isOpened()) ? View.VISIBLE : View.GONE);
    }

    final private Runnable scheduleUpdater = new Runnable() {
        @Override
        public void run() {
            scheduleTimeUpdate();
        }
    };

    private void onScheduleUpdate() {
        if (cm == null || cm.schedule == null)
            return;

        // The table is rebuilt only when a session exists. Otherwise the previously built table
        // stays.
        if (cm.schedule.hasSession()) {
            scheduleLayout.removeAllViews();
            ScheduleBuilder builder = new ScheduleBuilder(this);
            builder.buildTable(scheduleLayout);
        }
    }

    // Hello offer view

    private void createActiveOffer() {
        View view = View.inflate(this, R.layout.cm_my_offer, null);
        // The holder is stored as the tag so onUpdate can reach it and refill the same inflated
        // view.
        activeOffer.setTag(new ViewHolder(view));
        activeOffer.addView(view);
    }

    /**
     * The holder is an inner class, so its handlers use the activity's cm and doSwitch.
     */
    class ViewHolder {
        @BindView(R.id.hello_offer_heading)
        TextView heading = null;

        @BindView(R.id.hello_offer_heading_episode)
        TextView headingEpisode = null;

        @BindView(R.id.view)
        ImageView view = null;

        @BindView(R.id.role)
        TextView role = null;

        @BindView(R.id.roleAvatar)
        ImageView roleAvatar = null;

        @BindView(R.id.cancel)
        FloatingActionButton cancel = null;

        @BindView(R.id.status)
        TextView status = null;

        @BindView(R.id.performing)
        TextView performing = null;

        @BindView(R.id.role_play_1)
        LinearLayout roleRow = null;

        /**
         * This is set by setOffer before onUpdate makes the card visible, so the click handlers
         * act on the offer currently shown.
         */
        private Offer offer;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        @OnClick(R.id.cancel)
        void onCancelOffer() {
            // The handler returns early when Utilities.connectionDown reports cm unusable.
            if (Utilities.connectionDown(view.getContext(), cm))
                return;

            final ProgressDialog progress;
            progress = new ProgressDialog(CmActivity.this);

            progress.setTitle("Cancelling");
            progress.setMessage("Please wait...");
            // The dialog cannot be cancelled, which blocks the screen until the server callback
            // runs.
            progress.setCancelable(false);
            progress.show();

            // The cancel request is an HTTP DELETE on the offer resource, with the offer's id as
            // the JSON body.
            HttpTaskDesc desc = cm.createRequest("offer");
            desc.setJson(new Offer.JsonOfferIdSource(offer));
            desc.setMethod("DELETE");

            Server.addTask(desc, new ServerCallbackString() {
                @Override
                public void run() {
                    // The dialog's window went with a destroyed activity (e.g. rotation).
                    if (!isDestroyed())
                        progress.dismiss();
                    // A null response is treated as failure. The toast uses the application
                    // context because the activity may be gone by then.
                    if (response == null) {
                        Toast.makeText(application, "Could not cancel the offer", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @OnClick(R.id.performing)
        void onPerform() {
            doSwitch();
        }

        @OnClick(R.id.view)
        void onView() {
            // The preview needs network, so without it a toast is shown and nothing opens.
            if (!Utilities.hasNetwork(view.getContext())) {
                Toast.makeText(view.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(view.getContext(), PerformActivity.class);
            intent.putExtra("preview", true);
            intent.putExtra("offer", offer.id);
            view.getContext().startActivity(intent);
        }

        private void setOffer(Offer offer) {

            this.offer = offer;

            if (!offer.isPerforming()) {
                // A conversation offer reads "discuss topic" in the heading, and any other offer
                // reads "practice dialog".
                String dialog = offer.isConversation() ? "discuss topic" : "practice dialog";
                heading.setText(getString(R.string.hello_offer_heading_mine, dialog));
            } else {
                heading.setText(R.string.you_are_performing);
            }

            if (offer.isRolePlay()) {
                roleRow.setVisibility(View.VISIBLE);
                role.setText(offer.getMyRole(cm));

                // The avatar is loaded for the user's role and clipped to corners of 6 dp
                // converted to pixels.
                int corners = Utilities.dp2px(CmActivity.this, 6);
                String avatarUrl = cm.avatar.getUrl(offer.getMyRole(cm));
                GlideApp.with(CmActivity.this).load(avatarUrl)
                        .transform(new RoundedCornersTransformation(CmActivity.this, corners, 0))
                        .into(roleAvatar);
            } else {
                roleRow.setVisibility(View.GONE);
            }

            int episode = offer.dialog.number;
            String section = offer.dialog.getSection();
            String templ = getString(R.string.episode_and_section, episode, section);
            headingEpisode.setText(templ);

            // The status text has three cases: performing (which also shows the performing link),
            // handshake, or plain offer.
            if (offer.isPerforming()) {
                status.setText(R.string.can_switch_perform);
                performing.setVisibility(View.VISIBLE);
            } else {
                if (offer.isHandshake()) {
                    status.setText(R.string.con_switch_handshake);
                    performing.setVisibility(View.GONE);
                } else {
                    status.setText(R.string.can_switch_offer);
                    performing.setVisibility(View.GONE);
                }
            }

        }
    }

    /*
     *  Time updates
     */
    private void scheduleTimeUpdate() {
        Schedule schedule = cm.schedule;

        if (!schedule.hasSession()) {
            scheduleStatus.setVisibility(View.GONE);
            scheduleDate.setVisibility(View.GONE);
            return;
        }

        JsonSession session = schedule.getSession();

        // The current instant is taken in UTC and passed to the session, which finds the next open
        // or close event.
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        Calendar nextEvent = session.getNextEvent(now);

        // With no upcoming event, the views keep whatever they last showed.
        if (nextEvent == null)
            return;

        String time = null;
        scheduleStatus.setVisibility(View.VISIBLE);

        if (session.isClosed(now)) {
            scheduleDate.setVisibility(View.VISIBLE);
            scheduleDate.setText(dateFormat.format(nextEvent.getTime()));

            long diff = nextEvent.getTimeInMillis() - now.getTimeInMillis();
            // The limit is 86,400,000 ms, one day. An event 3 hours away shows a countdown under
            // "will open in", while one 2 days away shows only the date and the time view is
            // hidden.
            if (diff < 24 * 3600 * 1000) {
                time = Utilities.countDown(nextEvent, now);
                scheduleStatus.setText(R.string.next_session_will_open_in);
            } else
                scheduleStatus.setText(R.string.next_session);
        } else {
            // While a session is open, the countdown runs to its expiry and the date is hidden.
            time = Utilities.countDown(nextEvent, now);
            scheduleStatus.setText(R.string.session_will_expire_in);
            scheduleDate.setVisibility(View.GONE);
        }

        if (time != null) {
            scheduleTime.setVisibility(View.VISIBLE);
            scheduleTime.setText(time);
        } else
            scheduleTime.setVisibility(View.GONE);
    }

    private boolean canSwitch() {
        // The network, a Connected cm, a running application.cm, an active offer and loaded setup
        // must all hold, and the null check guards onUpdate's use of the offer.
        return Utilities.hasNetwork(this) && (cm.connectionState == Cm.State.Connected) && (application.cm != null) && (cm.getActiveOffer() != null) && cm.setup.isLoaded();
    }

    private void onSetupInit() {

        // The setup prompt appears only for loaded but incomplete setup. The Intermediate and
        // Advanced versions also require the user's "main" or "advanced" level, and other versions
        // have no level check.
        boolean show = cm.setup.isLoaded() && !cm.setup.isComplete();

        if (cm.version == Cm.Version.Intermediate && !application.user.hasLevel("main"))
            show = false;

        if (cm.version == Cm.Version.Advanced && !application.user.hasLevel("advanced"))
            show = false;

        if (show) {
            // While a setup screen is open, repeated sync broadcasts do not open another one.
            if (!showingSetup) {
                showingSetup = true;
                SetupActivity.openSetup(this, new Runnable() {
                    @Override
                    public void run() {
                        showingSetup = false;
                    }
                });
            }
        }
    }
}
