/*
 * These tests cover connecting to the speaking studio, the offers board and making an offer from
 * an episode screen. They also unit-test Offer.hasAccess and how Offers merges pushed events.
 * Levels are granted on the stub for a year either side of the class's start time. Helpers open
 * the episode list or an episode screen and wait until their content loads. The main looper is
 * idled by hand to step through timers, and the active network is swapped to simulate going
 * offline. After each test the studio is disconnected. The tests drive the app much as a user
 * would, while posting offers for other users straight to the server.
 */
package com.ralvalor.newsinslow.cm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvalor.newsinslow.AppTest;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.activities.EpisodeActivity;
import com.ralvalor.newsinslow.activities.EpisodeListActivity;
import com.ralvalor.newsinslow.cm.open.OpenDialogEmbed;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import stub.server.Paid;
import stub.server.StubServer;

import static com.ralvalor.newsinslow.cm.StudioTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** S1 connect, S2 offers board, S3 make an offer; rules: Offer.hasAccess, Offers merging. */
public class StudioConnectJobsTest extends AppTest {
    /**
     * NOW is taken once, when the class loads, so every grant in a run shares the same window of
     * NOW ± 31536000 s.
     */
    private static final long YEAR = 365 * 86400L, NOW = System.currentTimeMillis() / 1000;

    @After
    public void stopStudio() {
        disconnect();
    }

    /**
     * The user gets the level from one year before NOW to one year after.
     */
    private static void grant(String user, String level) {
        Paid.grantLevel(user, level, NOW - YEAR, NOW + YEAR);
    }

    /** The list the app opens after signing in (it starts the studio when it is not running). */
    private static void list() {
        // Building the list is what the app opens after sign-in; polling until it has rows shows
        // its loading finished.
        android.widget.ListView rows = Robolectric.buildActivity(EpisodeListActivity.class).setup().get().findViewById(R.id.episodeListView);
        waitFor(() -> rows.getCount() > 0);
    }

    private static ActivityController<EpisodeActivity> episode(String section) {
        // The episode screen is opened for episode 480 and the given section, and the test waits
        // until its container holds a view.
        Intent intent = new Intent(app(), EpisodeActivity.class).putExtra("number", 480).putExtra("section", section);
        ActivityController<EpisodeActivity> c = Robolectric.buildActivity(EpisodeActivity.class, intent).setup();
        ViewGroup container = c.get().findViewById(R.id.container);
        waitFor(() -> container.getChildCount() > 0);
        return c;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing the text in a dialog's tree. */
    private static boolean click(View v, String label) {
        // The recursion stops at the first match and passes on performClick's result, so a caller
        // can assert that something was clicked.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (click(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * This replaces the active network and returns the previous one, so a caller can restore it,
     * as s3 does with network(online).
     */
    private static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo old = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return old;
    }

    @Test
    public void s1ConnectShowsStatesAndStopsAMinuteAfterLeaving() {
        grant("alice", "main");
        signIn("alice");
        list();
        ActivityController<EpisodeActivity> screen = episode("news-1");
        View button = screen.get().findViewById(R.id.cm_button);
        // The studio button stays hidden until the service is started.
        assertEquals(View.GONE, button.getVisibility());

        CmService service = runStartedService().get();
        // Idling runs the posted work, so the status has moved to CONNECTING before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SPEAKING STUDIO: CONNECTING", text(button, R.id.cm_status));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        awaitLoaded();
        assertEquals("SPEAKING STUDIO: READY", text(button, R.id.cm_status));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first notification posted, which must read "Online" once the studio is
        // loaded.
        assertEquals("Online", String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text")));
        button.findViewById(R.id.cm_status).performClick();
        assertEquals(CmActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());

        // Lost connection: offline, and a click reconnects.
        app().cm.pusher.stop();
        waitFor(() -> text(button, R.id.cm_status).equals("SPEAKING STUDIO: OFFLINE"));
        button.findViewById(R.id.cm_status).performClick();
        runStartedService();
        // The click restarts the service, so a stopped service is recorded before the new one
        // loads.
        assertNotNull(shadowOf(app()).getNextStoppedService());
        awaitLoaded();
        assertEquals("SPEAKING STUDIO: READY", text(button, R.id.cm_status));

        // Leaving and coming back within the minute keeps the studio; staying away stops it.
        screen.pause().stop();
        // The screen is away for 30 s and then shown for 61 s, and the studio must survive.
        idleFor(30);
        screen.start().resume();
        idleFor(61);
        assertNotNull(app().cm);
        screen.pause().stop();
        // Once the screen has been stopped for 62 s, which is more than a minute, app().cm is
        // cleared and CmService is stopped.
        idleFor(62);
        assertNull(app().cm);
        assertEquals(CmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void s2BoardShowsOthersOffersLiveOwnOfferAndSchedule() {
        grant("alice", "main");
        grant("bob", "main");
        String bob = token("bob", "bob123"), alice = token("alice", "alice123");
        completeSetup(bob);
        connect("alice");
        CmActivity board = Robolectric.buildActivity(CmActivity.class).setup().get();
        android.widget.ListView list = board.findViewById(R.id.cmListView);
        assertEquals(View.VISIBLE, board.findViewById(R.id.no_offers).getVisibility());
        assertEquals(View.GONE, board.findViewById(R.id.networkWarning).getVisibility());
        BaseAdapter offers = (BaseAdapter) list.getAdapter();
        List<View> rows = new ArrayList<>();
        list.setAdapter(new BaseAdapter() { // the board's adapter, keeping every row it hands out
            @Override public int getCount() { return offers.getCount(); }
            @Override public Object getItem(int i) { return offers.getItem(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup parent) { View row = offers.getView(i, v, parent); rows.add(row); return row; }
            @Override public void notifyDataSetChanged() { offers.notifyDataSetChanged(); super.notifyDataSetChanged(); }
        });

        // Bob's offer uses roles "Anna" and "Mark"; alice's row shows them swapped, with her role
        // as "Mark" and the partner as "Anna".
        offer(bob, 480, "news-1", "Anna", "Mark");
        waitFor(() -> list.getAdapter().getCount() == 1 && !rows.isEmpty());
        // The board sizes the list from the rows it measured: each as wide as the list.
        for (View measured : rows) assertEquals(list.getWidth(), measured.getMeasuredWidth());
        assertEquals(View.GONE, board.findViewById(R.id.no_offers).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(text(row, R.id.native_language).contains("Spanish"));
        assertEquals("Mark", text(row, R.id.role));
        assertEquals("Anna", text(row, R.id.partnerRole));
        assertNotNull(row.findViewById(R.id.partnerRoleAvatar));

        offer(alice, 480, "news-0", "1", "2");
        // Alice's own offer goes to the active_offer panel rather than the list, so the list still
        // counts one.
        View mine = board.findViewById(R.id.active_offer);
        waitFor(() -> mine.getVisibility() == View.VISIBLE);
        assertEquals(board.getString(R.string.hello_offer_heading_mine, "discuss topic"), text(mine, R.id.hello_offer_heading));
        assertEquals(1, list.getAdapter().getCount());

        // Closed studio, seen on refresh: the table and a countdown instead of the list.
        Calendar open = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        open.add(Calendar.HOUR_OF_DAY, 2);
        // The day is Calendar's DAY_OF_WEEK minus one, so Sunday maps to 0; with the only session
        // two hours ahead, the refresh finds the studio closed.
        StubServer.setSchedule(new int[][]{{open.get(Calendar.DAY_OF_WEEK) - 1, open.get(Calendar.HOUR_OF_DAY), 0, 60}});
        shadowOf(board).clickMenuItem(R.id.itemRefresh);
        waitFor(() -> board.findViewById(R.id.schedule).getVisibility() == View.VISIBLE);
        // One second of idling lets the countdown write its first time.
        idleFor(1);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(board.getString(R.string.next_session_will_open_in), text(board.getWindow().getDecorView(), R.id.schedule_status));
        assertTrue(text(board.getWindow().getDecorView(), R.id.schedule_time).matches(".*\\d.*"));

        // Stopping shows "Unable to connect" until the client reports DISCONNECTED: its unsubscribes fail while disconnecting.
        TextView warning = board.findViewById(R.id.networkWarning);
        app().cm.pusher.stop();
        waitFor(() -> warning.getVisibility() == View.VISIBLE && !Cm.State.Error.getDesc().contentEquals(warning.getText()));
        assertEquals("Disconnected", warning.getText().toString());
    }

    @Test
    public void s3OfferFromEpisodeScreenReachesServerAndStudio() {
        grant("alice", "main");
        String alice = token("alice", "alice123");
        completeSetup(alice);
        connect("alice");
        EpisodeActivity screen = episode("news-1").get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.role_play_container).getVisibility());
        OpenDialogEmbed embed = new OpenDialogEmbed(); // line 1 has no colon; Anna speaks twice
        embed.setTranscript("News\nAnna: Hi\nAnna: So\nMark: Yes");
        View roles = embed.create(screen);
        // The embed shows each role in upper case, from the two speakers named before a colon.
        assertEquals("Read lines as ANNA|Read lines as MARK", text(roles, R.id.host_1) + "|" + text(roles, R.id.host_2));

        screen.findViewById(R.id.btnCm).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife's click debounce ends on the next frame
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Anna", text(dialog, R.id.host_1));
        assertEquals("Mark", text(dialog, R.id.host_2));
        // Choosing role_1 posts the offer as "Anna" and opens the board with doSwitch set to true.
        dialog.findViewById(R.id.role_1).performClick();
        waitFor(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CmActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("doSwitch", false));
        JsonObject offer = call("POST", "cm/offer", alice, null).getAsJsonArray("offers").get(0).getAsJsonObject();
        assertEquals("Anna", offer.getAsJsonObject("dialog").get("role").getAsString());
        waitFor(() -> app().cm.getActiveOffer() != null);

        // The transcript's embed replaces the existing offer after asking.
        EpisodeActivity again = episode("news-1").get();
        again.findViewById(R.id.host_2).performClick();
        // When an offer already exists, the embed asks first; confirming replaces it with "Mark",
        // and the board opens with doSwitch set to false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        assertFalse(shadowOf(again).getNextStartedActivity().getBooleanExtra("doSwitch", true));
        waitFor(() -> app().cm.getActiveOffer() != null && "Mark".equals(app().cm.getActiveOffer().dialog.role));

        EpisodeActivity third = episode("news-1").get();
        // With no network, the click only shows the no_network toast; the saved network is
        // restored just after.
        NetworkInfo online = network(null);
        third.findViewById(R.id.btnCm).performClick();
        assertEquals(third.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        network(online);
        // On a Friday, DAY_OF_WEEK is 6 and (6+2)%7 gives 1, a day other than today, so a session
        // at hour 0 of that day leaves the studio closed now.
        StubServer.setSchedule(new int[][]{{(new GregorianCalendar(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) + 2) % 7, 0, 0, 60}});
        idleFor(3600); // the schedule's hourly refresh
        waitFor(() -> app().cm.schedule.isClosed());
        third.findViewById(R.id.btnCm).performClick();
        View closed = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // In the closed-studio dialog, "Yes" still opens the board.
        assertTrue(click(closed, "Yes"));
        assertEquals(CmActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    /** A row recycled, before its start is answered, for an offer without profile. */
    @Test
    public void recycledRowShowsItsOwnOffer() {
        // Nina's offer is the one without a profile, and bob's has one because only he completes
        // the setup.
        for (String user : new String[]{"alice", "bob", "nina"}) grant(user, "main");
        String bob = token("bob", "bob123");
        completeSetup(bob);
        offer(bob, 480, "news-1", "Anna", "Mark");
        offer(token("nina", "nina123"), 480, "news-0", "1", "2");
        connect("alice");
        android.widget.ListView list = Robolectric.buildActivity(CmActivity.class).setup().get().findViewById(R.id.cmListView);
        BaseAdapter rows = (BaseAdapter) list.getAdapter();
        waitFor(() -> rows.getCount() == 2);
        // bare is the index of the offer that has no profile; for example, if item 0 has a
        // profile, bare = 1 and the started offer is at index 0.
        int bare = ((Offer) rows.getItem(0)).profile == null ? 0 : 1;
        Offer started = (Offer) rows.getItem(1 - bare), other = (Offer) rows.getItem(bare);
        View row = rows.getView(1 - bare, null, list);
        row.findViewById(R.id.start).performClick();
        // The row made for the started offer is recycled for the bare offer before the start is
        // answered, and it must show no leftover native language.
        assertEquals("", text(rows.getView(bare, row, list), R.id.native_language));
        // Only the started offer is marked thisDevice once the reply arrives.
        waitFor(() -> started.thisDevice);
        assertFalse(other.thisDevice);
    }

    @Test
    public void hasAccessFollowsLevelsAndSection() {
        grant("alice", "main");
        grant("bob", "audio");
        grant("nina", "advanced+");
        grant("demo", "advanced");
        // hasAccess returns 0 when access is granted, or else the string resource of the level
        // message; the result depends on the Cm version.
        app().cmVersion = Cm.Version.Intermediate;
        Cm cm = new Cm(app());
        // Each case holds a user, a section and the expected result written as a string.
        String[][] cases = {
                {"alice", "news-1", "0"}, {"alice", "grammar", "" + R.string.level_low_ge},
                {"bob", "news-1", "" + R.string.level_low}, {"nina", "news-1", "" + R.string.level_low_advanced_plus},
                {"nina", "grammar", "" + R.string.level_low}, {"demo", "news-1", "" + R.string.level_low_advanced}};
        for (String[] c : cases) {
            signIn(c[0]);
            Offer offer = new Offer();
            offer.dialog = new Dialog();
            offer.dialog.section = c[1];
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), offer.hasAccess(cm, app().user));
        }
        // After alice is granted "silver" as well, grammar opens for her under Intermediate but
        // not under Advanced.
        grant("alice", "silver");
        signIn("alice");
        Offer grammar = new Offer();
        grammar.dialog = new Dialog();
        grammar.dialog.section = "grammar";
        assertEquals(0, grammar.hasAccess(cm, app().user));
        app().cmVersion = Cm.Version.Advanced;
        Cm advanced = new Cm(app());
        assertEquals(R.string.level_low_ge, grammar.hasAccess(advanced, app().user));
        signIn("nina");
        assertEquals(0, grammar.hasAccess(advanced, app().user));
        signIn("bob");
        grammar.dialog.section = "news-1";
        assertEquals(R.string.level_low_intermediate, grammar.hasAccess(advanced, app().user));
    }

    @Test
    public void offersMergeUpdatesAndDropRemovedOnes() {
        grant("bob", "main");
        String bob = token("bob", "bob123");
        Cm cm = connect("alice");
        String id = offer(bob, 480, "news-1", "Anna", "Mark").get("offer").getAsJsonObject().get("id").getAsString();
        waitFor(() -> cm.offers.getOffer(id) != null);
        Offer kept = cm.offers.getOffer(id);
        // The first update brings conversations and a profile and the second leaves them out, so
        // the merge must keep the same object and the earlier fields.
        String partial = "{\"message\":{\"id\":\"" + id + "\",\"user\":\"bob\",\"state\":\"handshake\",\"participants\":[\"nina\"],"
                + "\"conversations\":3,\"profile\":{\"nativeLanguage\":\"Czech\"}}}";
        cm.pusher.onEvent("private-int", "offer-update", partial);
        cm.pusher.onEvent("private-int", "offer-update", partial.replace(",\"conversations\":3,\"profile\":{\"nativeLanguage\":\"Czech\"}", ""));
        assertSame(kept, cm.offers.getOffer(id));
        assertEquals("handshake", kept.state);
        assertArrayEquals(new String[]{"nina"}, kept.participants);
        assertEquals(3, kept.conversations);
        assertEquals("Czech", kept.profile.nativeLanguage);
        assertEquals("Anna", kept.dialog.role);

        // A remove-user event with no participants drops the offer from the local list.
        cm.pusher.onEvent("private-int", "remove-user", "{\"message\":{\"id\":\"" + id + "\",\"user\":\"bob\",\"participants\":[]}}");
        assertNull(cm.offers.getOffer(id));
        // An add-user event for the unknown "ghost" id adds it, so it is the only offer left.
        cm.pusher.onEvent("private-int", "add-user", partial.replace(id, "ghost"));
        assertEquals(1, cm.getOfferCount());
        // A full refresh from the server drops "ghost" and brings back bob's offer, which the
        // server still holds.
        cm.offers.update(true);
        waitFor(() -> cm.offers.getOffer("ghost") == null);
        assertNotNull(cm.offers.getOffer(id));
    }
}
