/*
 * Robolectric tests that drive the login screen, the episode list, settings, the FAQ, subscription
 * day counting and the episode list cache against the stub server. Paid grants subscription
 * windows and StubServer adds episodes, so each test arranges server data before it signs in. The
 * helpers build activities, wait for the list adapter to reach a row count, inflate single rows
 * through the adapter, pop started intents and read posted notifications. The cache file
 * nse_episodes.v2.ser carries the list between builds within a test, so a second list build only
 * sees the episodes added after the first as new.
 */
package com.ralvalor.newsinslow;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvalor.newsinslow.activities.AdvEpisodeActivity;
import com.ralvalor.newsinslow.activities.EpisodeActivity;
import com.ralvalor.newsinslow.activities.EpisodeListActivity;
import com.ralvalor.newsinslow.activities.FaqActivity;
import com.ralvalor.newsinslow.activities.LoginActivity;
import com.ralvalor.newsinslow.application.NisApplication.Mode;
import com.ralvalor.newsinslow.application.User;
import com.ralvalor.newsinslow.interfaces.OnUserLoginListener;
import com.ralvalor.newsinslow.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stub.server.Paid;
import stub.server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EpisodeListJobsTest extends AppTest {
    /**
     * Times are epoch seconds because Paid.grantLevel takes seconds; NOW is fixed when the class
     * loads, so NOW - 30 * DAY is always exactly 2,592,000 seconds before it.
     */
    private static final long DAY = 86400, NOW = System.currentTimeMillis() / 1000;

    private static LoginActivity login() {
        // setup() runs the create, start and resume callbacks, so the login buttons are laid out
        // and clickable.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static ListView rows(Activity list, int count) {
        ListView rows = list.findViewById(R.id.episodeListView);
        // Loading fills the adapter later, so this waits until an adapter is set and holds exactly
        // count rows; asserting at once could see no adapter or a short list.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
        return rows;
    }

    private static View row(ListView rows, int pos) {
        // A null convertView makes the adapter inflate a fresh row on each call, so rows can be
        // checked without laying out the ListView.
        return rows.getAdapter().getView(pos, null, rows);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String started(Activity a) {
        // Each call pops one intent from the shadow's queue, so every menu click needs its own
        // call.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String loginItem(EpisodeListActivity list) {
        // A standalone MenuBuilder avoids needing an action bar, and calling both create and
        // prepare makes the title reflect whatever either callback sets for the login state.
        Menu menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.itemLogout).getTitle().toString();
    }

    private static EpisodeListActivity list(Intent intent) {
        return Robolectric.buildActivity(EpisodeListActivity.class, intent).setup().get();
    }

    @Test
    public void trial() {
        // Trial mode lists three rows with no download button or cached marker, and the menu
        // offers Login.
        LoginActivity login = login();
        login.findViewById(R.id.btnTrial).performClick();
        assertEquals(Mode.Trial, app().getMode());
        EpisodeListActivity list = list(shadowOf(login).getNextStartedActivity());
        View row = row(rows(list, 3), 0);
        assertEquals(View.GONE, row.findViewById(R.id.rowDownloadBtn).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.audioCached).getVisibility());
        assertEquals("Login", loginItem(list));
    }

    @Test
    public void demo() {
        LoginActivity login = login();
        // The demo button starts an intent carrying episode number 9999, which EpisodeActivity
        // shows as the demo episode.
        login.findViewById(R.id.btnDemo).performClick();
        assertEquals(Mode.Demo, app().getMode());
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(9999, intent.getIntExtra("number", 0));
        EpisodeActivity episode = Robolectric.buildActivity(EpisodeActivity.class, intent).setup().get();
        assertEquals("Demo Episode", text(episode.getWindow().getDecorView(), R.id.titleText));
        assertEquals("Switch to the advanced version", text(episode.getWindow().getDecorView(), R.id.btnSwitch));
    }

    @Test
    public void episodeList() {
        // A main subscription running from 30 days before now to 30 days after it.
        Paid.grantLevel("alice", "main", NOW - 30 * DAY, NOW + 30 * DAY);
        Intent intent = signIn("alice");
        // Clearing the static flag first proves that this build sets it.
        EpisodeListActivity.exists = false;
        EpisodeListActivity first = list(intent);
        assertTrue(EpisodeListActivity.exists);
        ListView rows = rows(first, 3);
        View newest = row(rows, 0);
        assertEquals("Episode #482", text(newest, R.id.titleText));
        assertEquals("17 December 2026", text(newest, R.id.episodeDate));
        assertEquals("Episode #480", text(row(rows, 2), R.id.titleText));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.rowDownloadBtn).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.rowStopBtn).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.audioCached).getVisibility());
        // The first load writes the list cache to the files directory.
        assertTrue(new File(app().getFilesDir(), "nse_episodes.v2.ser").exists());
        assertTrue(notifications().isEmpty());

        // A later start lists the new id highlighted and notifies it.
        StubServer.addEpisode(false, 483, "20261224");
        // Building the list again from the same intent reloads the cache and the server, so only
        // episode 483 differs from the first load.
        EpisodeListActivity list = list(intent);
        rows = rows(list, 4);
        // The unread new row has the pale yellow background 0xffffffcc, while the older row below
        // it stays white.
        assertEquals(0xffffffcc, ((ColorDrawable) row(rows, 0).getBackground()).getColor());
        assertEquals(0xffffffff, ((ColorDrawable) row(rows, 1).getBackground()).getColor());
        Notification n = notifications().get(0);
        assertEquals("New episodes available", n.extras.getString(Notification.EXTRA_TITLE));

        // Rows are newest first, so the top row opens episode 483.
        rows.performItemClick(row(rows, 0), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(483, open.getIntExtra("number", 0));

        // Each menu click is followed by started(), which pops that click's intent before the next
        // one.
        shadowOf(list).clickMenuItem(R.id.itemSettings);
        assertEquals(SettingsActivity.class.getName(), started(list));
        shadowOf(list).clickMenuItem(R.id.itemFaq);
        assertEquals(FaqActivity.class.getName(), started(list));
        assertEquals("Logout", loginItem(list));

        TabLayout tabs = list.findViewById(R.id.list_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The second tab switches the adapter to the advanced list: three rows topped by #312,
        // which opens in AdvEpisodeActivity.
        tabs.getTabAt(1).select();
        rows = rows(list, 3);
        assertEquals("Episode #312", text(row(rows, 0), R.id.titleText));
        rows.performItemClick(row(rows, 0), 0, 0);
        assertEquals(AdvEpisodeActivity.class.getName(), started(list));
    }

    @Test
    public void settings() {
        EpisodeListActivity list = list(signIn("bob"));
        rows(list, 3);
        // Settings are opened only once cmVersion is set, which is the state in which the cm
        // checkbox starts checked.
        waitFor(() -> app().cmVersion != null);
        shadowOf(list).clickMenuItem(R.id.itemSettings);
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        SettingsActivity settings = controller.get();
        CheckBox notification = settings.findViewById(R.id.settingsNotification);
        CheckBox cm = settings.findViewById(R.id.settingsCm);
        assertTrue(notification.isChecked() && cm.isChecked());
        notification.setChecked(false);
        cm.setChecked(false);
        ((EditText) settings.findViewById(R.id.text_size)).setText("2");
        // The saved values are checked only after pause, so the assertions below depend on the
        // settings being stored by then.
        controller.pause();

        assertFalse(app().getSharedPreferences("settings", 0).getBoolean("notification", true));
        assertEquals(2f, app().settings.textSize, 0);
        // Clearing the cm box sets cmVersion back to null.
        waitFor(() -> app().cmVersion == null);
        // Used: no studio start and no notification for a new episode.
        StubServer.addEpisode(false, 483, "20261224");
        // A new episode is still highlighted, but with notifications turned off nothing is posted.
        ListView rows = rows(list(signIn("bob")), 4);
        assertEquals(0xffffffcc, ((ColorDrawable) row(rows, 0).getBackground()).getColor());
        assertTrue(notifications().isEmpty());
        assertNull(app().cmVersion);
    }

    @Test
    public void faqAndContact() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        assertTrue(text(faq.getWindow().getDecorView(), R.id.faq_text).startsWith("How do I listen"));
        ListView rows = faq.findViewById(R.id.list_view);
        // The contact list has three rows; the first opens the server address with ACTION_VIEW.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Facebook", text(row(rows, 1), R.id.contactTitleText));
        rows.performItemClick(row(rows, 0), 0, 0);
        Intent view = shadowOf(faq).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(app().constants.SERVER), view.getData());

        // With checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, and the FAQ screen answers it with a toast.
        shadowOf(app()).checkActivities(true);
        rows.performItemClick(row(rows, 2), 2, 2);
        assertEquals("There is no app to open this with", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionDays() {
        User user = app().user;
        // With no subscription windows loaded, the count is -1.
        assertEquals(-1, user.countExpiredDays(User.MAIN, new Date()));
        // Two main windows that ended 10 and 20 days ago, and a ge window from 5 days ahead to 30
        // days and one hour ahead.
        Paid.grantLevel("nina", "main", NOW - 40 * DAY, NOW - 10 * DAY);
        Paid.grantLevel("nina", "main", NOW - 60 * DAY, NOW - 20 * DAY);
        Paid.grantLevel("nina", "ge", NOW + 5 * DAY, NOW + 30 * DAY + 3600);
        user.setUsername("nina");
        user.setPassword("nina123");
        // A one-element array lets the anonymous listener set a flag that the wait lambda can
        // read.
        boolean[] done = {false};
        user.tryLogin(app(), new OnUserLoginListener() {
            public void onUserLoggedIn() { }
            public void onUserError(Integer reason, String message) { }
            public void onUserConnectionError() { }
            public void onUserFinished() { done[0] = true; }
        });
        waitFor(() -> done[0]);
        assertTrue(user.isLoggedIn());

        // Counted from the later main end: 10 days now, 0 inside a window such as 25 days ago, and
        // 0 at 23 hours after the latest end, so a part day counts as none.
        assertEquals(10, user.countExpiredDays(User.MAIN, new Date()));
        assertEquals(0, user.countExpiredDays(User.MAIN, new Date((NOW - 25 * DAY) * 1000)));
        assertEquals(0, user.countExpiredDays(User.MAIN, new Date((NOW - 9 * DAY - 3600) * 1000)));
        assertFalse(user.hasLevel(User.MAIN));
        assertTrue(user.hasLevel(User.GE));
        // These are the values asserted for ge after its window and for a level that was never
        // granted.
        assertEquals(-30, user.countExpiredDays(User.GE, new Date((NOW + 40 * DAY) * 1000)));
        assertEquals(-1, user.countExpiredDays(User.ADVANCED, new Date()));
    }

    @Test
    public void listUpdate() throws Exception {
        // Writes an empty cache, a cut-short JSON object and a valid two-episode map in turn; only
        // the last remains on disk for the load below.
        for (String cached : new String[] {"", "{\"100\":", "{\"100\":\"20200101\",\"480\":\"20261201\"}"}) {
            try (FileWriter cache = new FileWriter(new File(app().getFilesDir(), "nse_episodes.v2.ser"))) {
                cache.write(cached);
            }
            new Episodes(app()); // an empty or cut-short cache loads as no list
        }
        // The valid cache gives two episodes ordered newest first, 480 before 100, both already
        // read.
        Episodes episodes = new Episodes(app());
        assertEquals(2, episodes.count());
        assertEquals(480, episodes.getEpisodeByPos(0).number);
        assertFalse(episodes.getEpisodeByPos(1).unread);

        // update() fetches the server list, which replaces the cached one: 482 and 481 arrive
        // unread, 480 stays read, 100 drops out, and 480 takes the server date 20261203 instead of
        // the cached 20261201.
        episodes.update();
        waitFor(() -> episodes.count() == 3);
        assertEquals(482, episodes.getEpisodeByPos(0).number);
        assertEquals(480, episodes.getEpisodeByPos(2).number);
        assertTrue(episodes.getEpisodeByPos(0).unread && episodes.getEpisodeByPos(1).unread);
        assertFalse(episodes.getEpisodeByPos(2).unread);
        assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20261203"), episodes.getEpisodeByPos(2).date);
        // The notification counts the two unread additions and names the lowest and highest new
        // numbers.
        assertEquals("2 new episodes available (#481 - #482)",
                notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // A fresh Episodes reads the cache that update() saved, so it holds the three server
        // episodes.
        assertEquals(3, new Episodes(app()).count());
    }
}
