/*
 * Robolectric tests of the episode cache jobs against the in-process stub server. They cover
 * downloading an episode for offline use through stop, completion, an outdated file, an expired
 * and an expiring subscription, and deletion. They also cover converting old serialised cache
 * files into .v2.cache files, merging fresh episode data into a cache, and player durations with
 * the free-play limit. Tests set state through the stub (grant, Paid, addEpisode), drive the
 * screens, and wait on the main looper with waitFor or the shared idle helper.
 */
package com.ralvalor.newsinslow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.newsinslow.activities.EpisodeActivity;
import com.ralvalor.newsinslow.activities.EpisodeJobsTest;
import com.ralvalor.newsinslow.activities.EpisodeListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import stub.server.Paid;
import stub.server.StubServer;

import static com.ralvalor.newsinslow.activities.EpisodeJobsTest.DAY;
import static com.ralvalor.newsinslow.activities.EpisodeJobsTest.NOW;
import static com.ralvalor.newsinslow.activities.EpisodeJobsTest.grant;
import static com.ralvalor.newsinslow.activities.EpisodeJobsTest.idle;
import static com.ralvalor.newsinslow.activities.EpisodeJobsTest.open;
import static com.ralvalor.newsinslow.activities.EpisodeJobsTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadJobsTest extends AppTest {

    private static View row(ListView rows, int id) {
        // Always the list's first child, so each test relies on the episode under test being the
        // top visible row.
        return rows.getChildAt(0).findViewById(id);
    }

    /** Accepts the prompt for an episode outside the subscription. */
    private static void confirm() {
        // The title is checked before the click so that any other dialog fails the test instead of
        // being accepted.
        assertEquals("Cache may expire", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** The view showing the text in the latest dialog, or null. */
    private static View shown(String text) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // Searches depth-first and returns the first TextView whose text matches; contentEquals
        // also matches styled CharSequence text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void downloadForOffline() throws Exception {
        // Marks external storage mounted so that, with external set, the files land in the
        // external files directory checked below.
        ShadowEnvironment.setExternalStorageState(app().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        app().settings.external = true;
        grant("alice", "main");
        // Dated today, so the expired subscriptions below never cover it, whatever the date.
        StubServer.addEpisode(false, 483, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        ListView rows = list(signIn("alice")).findViewById(R.id.episodeListView);
        Episode ep = app().episodes.getEpisodeByNum(483);
        File intro = new File(app().getExternalFilesDir(null), "nse483_news0.mp3");
        open(483, null);
        // The click raises the prompt that confirm accepts.
        row(rows, R.id.rowDownloadBtn).performClick();
        idle(0);
        // The accepted prompt starts the downloads; stop comes before any of them reports back.
        confirm(); // earlier HTTP callbacks may be queued before the click: run tasks up to it
        // runOneTask is used instead of idle so the loop stops as soon as caching is set, at most
        // 100 tasks later, without running the queued download callbacks.
        for (int i = 0; i < 100 && !ep.caching; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(ep.caching);
        row(rows, R.id.rowStopBtn).performClick();
        // The name filter also matches .part files, so this waits until stop has removed every
        // partial download.
        waitFor(() -> !ep.caching && app().getExternalFilesDir(null).list((dir, name) -> name.startsWith("nse483")).length == 0);

        row(rows, R.id.rowDownloadBtn).performClick();
        confirm();
        waitFor(() -> !ep.caching && ep.isCached());
        idle(100);
        // Once cached, the row shows the cached marker, both the audio and the PDF are non-empty,
        // and the progress bar has moved.
        assertEquals(View.VISIBLE, row(rows, R.id.audioCached).getVisibility());
        assertTrue(intro.length() > 0);
        assertTrue(new File(app().getExternalFilesDir(null), "nse483-es.pdf").length() > 0);
        assertTrue(((ProgressBar) row(rows, R.id.episodeProgress)).getProgress() > 0);

        // The server's file size now differs from the downloaded one.
        try (FileOutputStream out = new FileOutputStream(intro)) {
            // FileOutputStream truncates, so the intro is now a single byte.
            out.write(1);
        }
        open(483, null);
        waitFor(() -> "The episode is not up to date. Please re-cache as soon as possible!".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // A grant that ran from 60 to 20 days before NOW: the subscription is over, and the
        // episode screen shows the expired banner.
        Paid.grantLevel("alice", "audio", NOW - 60 * DAY, NOW - 20 * DAY);
        list(signIn("alice"));
        EpisodeActivity expired = open(483, null);
        assertNotNull(shown("Download expired"));
        expired.findViewById(R.id.btnDownload).performClick(); // downloads again
        confirm();
        // Waits for the new download to finish and clear the expired flag.
        waitFor(() -> !ep.caching && !ep.info.expired);
        // A grant that ended five days before NOW, for which the screen is expected to show the
        // expires-soon banner.
        Paid.grantLevel("alice", "audio", NOW - 60 * DAY, NOW - 5 * DAY);
        list(signIn("alice"));
        // The list stays paused under the episode screen while the cache is deleted there.
        ActivityController<EpisodeListActivity> back = Robolectric.buildActivity(EpisodeListActivity.class).setup().pause();
        EpisodeActivity a = open(483, null);
        assertNotNull(shown("Download expires soon"));
        // Deleting from the menu takes effect at once: the file and the cached state are gone
        // before any looper run.
        shadowOf(a).clickMenuItem(R.id.action_delete_cache);
        assertFalse(intro.exists() || ep.isCached());
        idle(0);
        assertTrue(a.findViewById(R.id.btnDownload).isEnabled());
        // On resume the list shows the download button again for the deleted episode.
        back.resume();
        idle(100);
        assertEquals(View.VISIBLE, row(back.get().findViewById(R.id.episodeListView), R.id.rowDownloadBtn).getVisibility());
    }

    private static void oldCache(String name, String... lines) throws Exception {
        // Old caches were a Java-serialised ArrayList of strings in the internal files directory;
        // the file name carries the episode number.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app().getFilesDir(), name)))) {
            out.writeObject(new ArrayList<>(Arrays.asList(lines)));
        }
    }

    /** Accepts Upgrade4's dialog on the list. */
    private static void upgrade() {
        // The dialog text is checked before the Upgrade view is clicked.
        assertNotNull(shown(app().getString(R.string.upgrade_available)));
        shown("Upgrade").performClick();
    }

    @Test
    public void upgradeOldCaches() throws Exception {
        oldCache("nseepisode_intro_480", "a", "b", "c", "d");
        oldCache("adv_episode_intro_311", "a", "b", "c", "d");
        oldCache("nseepisode_intro_470", "a", "b", "c", "d"); // not listed: skipped and kept
        EpisodeListActivity list = list(signIn("alice"));
        upgrade();
        waitFor(() -> !new File(app().getFilesDir(), "nseepisode_intro_480").exists()
                && !new File(app().getFilesDir(), "adv_episode_intro_311").exists());
        // This is the last message set on the progress dialog, which is then dismissed.
        assertEquals("1 episode left", shadowOf((ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        assertTrue(new File(app().getFilesDir(), "nseepisode_intro_470").exists());
        // Converted caches get new names, episode_N.v2.cache and adv_episode_N.v2.cache.
        assertTrue(new File(app().getFilesDir(), "episode_480.v2.cache").exists());
        assertTrue(new File(app().getFilesDir(), "adv_episode_311.v2.cache").exists());

        oldCache("nseepisode_intro_481", "a", "b", "c", "d");
        // Reopening the list brings back the upgrade dialog for the new old file, which upgrade()
        // asserts.
        list(new Intent(list, EpisodeListActivity.class));
        // The server goes away while the dialog shows: the refreshes and the episode requests fail.
        StubServer.stop();
        try {
            upgrade();
            waitFor(() -> "Failed to upgrade at least one episode".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restarted in finally so a failure here does not leave later tests without a backend.
            StubServer.start();
        }
        // The whole failed run shows one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // A failed upgrade keeps the old file.
        assertTrue(new File(app().getFilesDir(), "nseepisode_intro_481").exists());
    }

    /** Gold for three lines or fewer, else by the free-content markers on the third and last lines. */
    @Test
    public void upgradeLevelFromOldFile() throws Exception {
        String end = "-End of Free Content-";
        oldCache("episode_intro_480", "a", "b", "c", "d"); // silver: all
        oldCache("episode_intro_482", "a", "b", "c", end); // bronze: all but grammar
        oldCache("adv_episode_intro_310", "a", "b", "Full content is not available", end); // audio: free part
        oldCache("adv_episode_intro_311", "a", "b", end); // gold: all
        Paid.honourUpgrade("gold", "silver", "bronze");
        list(signIn("alice"));
        upgrade();
        // "episode_intro" matches both the plain and the adv_ old names, so this waits until all
        // four are converted.
        waitFor(() -> app().getFilesDir().list((dir, name) -> name.contains("episode_intro")).length == 0);
        // Each pair is news-1 then grammar: ff for silver and gold, ft for bronze, and tt for the
        // audio level, following the comments above.
        assertEquals("ff ft tt ff", cut(app().episodes, 480) + " " + cut(app().episodes, 482) + " "
                + cut(app().advEpisodes, 310) + " " + cut(app().advEpisodes, 311));
    }

    /** Whether news-1 and the grammar segment came cut. */
    private static String cut(Episodes episodes, int number) {
        Episode.EpisodeJson data = episodes.getEpisodeByNum(number).loadData();
        // Segments 2 and 3 are news-1 and grammar; t marks a cut segment.
        return (data.getSegments().get(2).cutoff ? "t" : "f") + (data.getSegments().get(3).cutoff ? "t" : "f");
    }

    /**
     * Rewrites a cache file as JSON after applying change, so tests can fake an older cache.
     */
    private static JsonObject edit(File file, java.util.function.Consumer<JsonObject> change) throws Exception {
        JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject();
        change.accept(json);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        return json;
    }

    private static JsonObject segment(JsonObject json, int i) {
        return json.getAsJsonArray("segments").get(i).getAsJsonObject();
    }

    /** Same segment count: fields merged, a newly cut segment keeps its text; another count replaces the cache. */
    @Test
    public void mergeNewEpisodeData() throws Exception {
        list(signIn("alice"));
        Episode ep = app().episodes.getEpisodeByNum(480);
        File file = new File(app().getFilesDir(), "episode_480.v2.cache");
        ep.update();
        waitFor(file::exists);
        // Without a grant, alice gets news-1 cut.
        assertTrue(ep.loadData().getSegments().get(2).cutoff);
        ArrayList<Intent> events = new ArrayList<>();
        // AppTest resets LocalBroadcastManager before each test, so only this test's events are
        // collected.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("episode-update-event"));

        // These stale values must be overwritten by a merge, and the wait on the title shows that
        // the merge happened.
        edit(file, json -> {
            json.addProperty("flashcard", false);
            segment(json, 1).addProperty("title", "old");
        });
        grant("alice", "main");
        ep.update();
        waitFor(() -> !ep.loadData().getSegments().get(1).title.equals("old"));
        Episode.EpisodeJson data = ep.loadData();
        // After the grant, news-1 arrives uncut with its text, and a re-cache event is broadcast.
        assertTrue(data.flashcard && !data.getSegments().get(2).cutoff);
        assertTrue(data.getSegments().get(2).story.contains("The city says"));
        assertTrue(events.get(events.size() - 1).hasExtra("re-cache"));

        // Reset drops the grant, so news-1 comes cut again, but the merge keeps the text already
        // cached.
        StubServer.reset();
        edit(file, json -> segment(json, 1).addProperty("title", "old"));
        ep.update();
        waitFor(() -> !ep.loadData().getSegments().get(1).title.equals("old"));
        assertTrue(ep.loadData().getSegments().get(2).story.contains("The city says"));

        // With one segment fewer the counts differ, so the cache is replaced by the server's five
        // segments, with news-1 cut again.
        edit(file, json -> json.getAsJsonArray("segments").remove(0));
        ep.update();
        waitFor(() -> ep.loadData().getSegments().size() == 5);
        assertTrue(ep.loadData().getSegments().get(2).cutoff);
    }

    /**
     * Returns the position after both waits; the test expects 31000 when playback is held at the
     * free limit and 34000 when it plays on.
     */
    private static long play(EpisodePlayer player, Episode ep, int transcript) {
        ep.info.transcript = transcript;
        player.setEpisode(ep, false);
        idle(0);
        player.play();
        idle(31000);
        player.currentDuration();
        idle(3000);
        return player.currentDuration();
    }

    /** Jingles: intro [INTRO, seg, NEWS], news [seg, NEWS] or [seg] before grammar, grammar/expressions
     * [jingle, seg], latinoam [seg, NEWS], advanced [seg]. Past 30 s (jingles counted) only transcripts
     * 0-1 or users with the level play on. */
    @Test
    public void playerSlotsAndFreeLimit() throws Exception {
        EpisodeJobsTest.media();
        list(signIn("bob"));
        EpisodePlayer player = EpisodePlayer.getInstance(app());
        Episode ep = app().episodes.getEpisodeByNum(481);
        ep.update();
        waitFor(() -> ep.loadData() != null);
        StringBuilder totals = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // i runs over transcripts 0 to 5, then 0 again with true as setEpisode's second
            // argument; totals are in whole seconds.
            ep.info.transcript = i % 6;
            player.setEpisode(ep, i == 6);
            idle(0);
            totals.append(player.totalDuration / 1000).append(' ');
        }
        assertEquals("44 42 42 40 42 42 40 ", totals.toString());
        // For bob, transcript 4 stops at the free limit and transcript 1 plays on.
        assertEquals(31000, play(player, ep, 4));
        assertEquals(34000, play(player, ep, 1));
        grant("bob", "main");
        list(signIn("bob"));
        // With the main level, transcript 4 plays on as well.
        assertEquals(34000, play(player, ep, 4));
    }
}
