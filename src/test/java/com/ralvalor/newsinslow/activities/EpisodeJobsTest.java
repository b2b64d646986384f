/*
 * Robolectric tests of the episode screens: transcript paging, tooltips, text size, tooltip
 * language, playback through the MediaPlayer shadow, flashcard PDFs and advanced episodes. The
 * public static helpers grant subscriptions, open the list and episode screens, tap tooltips and
 * advance the main looper clock. Static state is shared across tests: the EpisodePlayer singleton
 * and the tooltip language are reset before and after each test, and fixed media durations make
 * playback timing predictable. Playback only moves when idle() advances the paused main looper, so
 * each assertion on position follows a known idle time.
 */
package com.ralvalor.newsinslow.activities;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralvalor.newsinslow.AppTest;
import com.ralvalor.newsinslow.EpisodePlayer;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.Languages;
import com.ralvalor.newsinslow.cm.perform.TooltipTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;

import stub.server.Paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EpisodeJobsTest extends AppTest {
    /**
     * Epoch seconds, the unit Paid.grantLevel takes.
     */
    public static final long DAY = 86400, NOW = System.currentTimeMillis() / 1000;

    @Before
    @After
    public void resetStatics() throws Exception {
        media();
    }

    /** Fresh player and tooltip language; jingles (asset descriptors) last 2 s, episode audio 40 s. */
    public static void media() throws Exception {
        Languages.setLanguage(null);
        // Nulling the private static singleton by reflection makes the next getInstance build a
        // new player.
        java.lang.reflect.Field player = EpisodePlayer.class.getDeclaredField("instance");
        player.setAccessible(true);
        player.set(null, null);
        // Every file-descriptor data source, as asset descriptors produce, maps to the one key
        // "jingle", so all jingles share a single media info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "jingle");
        DataSource jingle = DataSource.toDataSource("jingle");
        // The second MediaInfo argument is a preparation delay of 0 ms, so prepare finishes
        // without extra idling.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ds.equals(jingle) ? 2000 : 40000, 0));
    }

    /** A subscription covering now and the stub's episodes (3-17 December 2026), whatever today's date. */
    public static void grant(String user, String level) {
        // The window reaches 30 days past both the earlier and the later of now and the stub's
        // episode span, so it covers the episodes in either case.
        Paid.grantLevel(user, level, Math.min(NOW, 1796256000L) - 30 * DAY, Math.max(NOW, 1797465600L) + 30 * DAY);
    }

    /** The episode list opened by the intent, once it is loaded. */
    public static EpisodeListActivity list(Intent intent) {
        EpisodeListActivity list = Robolectric.buildActivity(EpisodeListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.episodeListView);
        // At least one row means the list has loaded.
        waitFor(() -> rows.getCount() > 0);
        return list;
    }

    public static <T extends EpisodeActivity> T open(Class<T> screen, Intent intent) {
        // setClass changes and returns the passed intent itself, so the caller's intent now
        // targets screen.
        T activity = Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
        ViewGroup container = activity.findViewById(R.id.container);
        View story = activity.findViewById(R.id.advanced_story);
        // Normal episodes fill the container, while advanced ones show the story view, so either
        // one means the content has loaded.
        waitFor(() -> container.getChildCount() > 0 || story.getVisibility() == View.VISIBLE);
        return activity;
    }

    public static EpisodeActivity open(int number, String section) {
        return open(EpisodeActivity.class, new Intent().putExtra("number", number).putExtra("section", section));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void tap(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Fires the first clickable span; text without a span throws
        // ArrayIndexOutOfBoundsException.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    public static void idle(long ms) {
        // idleFor moves the looper clock forward by ms and runs each task that falls due; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void readEpisode() throws Exception {
        grant("alice", "audio");
        list(signIn("alice"));
        // The expressions section shows its title, an intro, a two-row table, then the end-of-free
        // and upgrade texts.
        EpisodeActivity a = open(480, "expressions");
        ViewGroup c = a.findViewById(R.id.container);
        TextView title = a.findViewById(R.id.title);
        assertEquals("Episode #480", text(a.findViewById(R.id.titleText)));
        assertEquals("To break the ice", text(title));
        assertTrue(text(c.getChildAt(0)).startsWith("To break the ice means"));
        assertEquals(2, ((TableLayout) c.getChildAt(1)).getChildCount());
        assertEquals(a.getString(R.string.end_of_free), text(c.getChildAt(2)));
        assertEquals(a.getString(R.string.upgrade_text), text(c.getChildAt(3)));

        // Next wraps from the last segment to the intro; prev stays there.
        a.findViewById(R.id.next_transcript).performClick();
        assertEquals(View.GONE, title.getVisibility());
        TableLayout rows = (TableLayout) c.getChildAt(0);
        assertEquals(3, rows.getChildCount());
        // The tooltip in the second cell of the third row shows its translation as a toast.
        tap((TextView) ((ViewGroup) rows.getChildAt(2)).getChildAt(1));
        assertEquals("the state of the air: rain, sun, wind", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.prev_transcript).performClick();
        a.findViewById(R.id.next_transcript).performClick();
        assertEquals("Early snow closes mountain roads", text(title));

        float size = title.getTextSize();
        // One tap multiplies the scale by 1.1, from the default 1.0 to 1.1, saved as textSize and
        // applied to the title size.
        a.findViewById(R.id.font_increase).performClick();
        idle(0);
        assertEquals(1.1f, app().getSharedPreferences("settings", 0).getFloat("textSize", 0), 0.001);
        assertEquals(size * 1.1f, title.getTextSize(), 0.1);

        // Spanish: saved, sent to the server, and the Spanish-tagged segments shown.
        ((Spinner) a.findViewById(R.id.tooltip_language)).setSelection(3);
        // Position 3 of the language spinner selects Spanish, saved as "es".
        idle(0);
        assertEquals("es", app().getSharedPreferences("settings", 0).getString("tooltipLanguage", null));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPdf).getVisibility());
        tap(title);
        assertEquals("nieve", ShadowToast.getTextOfLatestToast());
        URL login = new URL(app().constants.getApp("login?username=alice&password=alice123"));
        // The language reaches the server later, so this polls the stub's login reply for the user
        // record; a failed request counts as not yet.
        waitFor(() -> {
            try (Scanner s = new Scanner(login.openStream(), "UTF-8")) {
                return s.useDelimiter("\\A").next().contains("\"language\":\"es\"");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Each tooltip of a transcript line becomes its word, and a tap on it shows its own translation. */
    @Test
    public void twoTooltipsOnOneLine() {
        TooltipTextView line = new TooltipTextView(app());
        // Each {word=translation} pair shows only its word and gets its own clickable span.
        line.setTooltipText("A {cat=gato} and a {dog=perro}.");
        assertEquals("A cat and a dog.", text(line));
        Spanned text = (Spanned) line.getText();
        // The second span, index 1, must cover exactly "dog".
        ClickableSpan dog = text.getSpans(0, text.length(), ClickableSpan.class)[1];
        assertEquals("dog", text.subSequence(text.getSpanStart(dog), text.getSpanEnd(dog)).toString());
        dog.onClick(line);
        assertEquals("perro", ShadowToast.getTextOfLatestToast());
    }

    private static void mediaButton(int key) {
        // Only the key-up event is sent; the idle after it lets the registered receiver run.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
        idle(0);
    }

    @Test
    public void listen() throws Exception {
        list(signIn("alice"));
        EpisodeActivity a = open(480, "news-1");
        EpisodePlayer player = EpisodePlayer.getInstance(a);
        idle(1000); // prepared, then ready after 750 ms
        assertEquals(View.VISIBLE, a.findViewById(R.id.playerControls).getVisibility());
        assertEquals(40000, player.totalDuration); // news-1 before grammar: no jingle
        a.findViewById(R.id.btnPlay).performClick();
        // Ten seconds of play puts the position at 10000, and the right rewind adds 5000 to reach
        // 15000.
        idle(10000);
        a.findViewById(R.id.rewindRight).performClick();
        idle(0);
        assertEquals(15000, player.currentDuration(), 100);
        a.findViewById(R.id.rewindLeft).performClick();
        idle(0);
        a.findViewById(R.id.rewindLeft).performClick();
        idle(200);
        SeekBar seek = a.findViewById(R.id.progressBar);
        // Progress is in percent of the 40000 ms total, so 12 means the two left rewinds brought
        // the position back to about 5 s.
        assertEquals(12, seek.getProgress());
        seek.setProgress(50);
        // setProgress does not fire touch callbacks, so the seek is committed by calling
        // onStopTrackingTouch directly; 50 percent of 40000 gives 20000.
        a.onStopTrackingTouch(seek);
        idle(0);
        assertEquals(20000, player.currentDuration(), 100);
        // PLAY_PAUSE pauses the playing episode, which brings the play button back.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPlay).getVisibility());
        // The per-episode JSON file stores the position and the transcript segment the player was
        // on.
        String info = new String(Files.readAllBytes(new File(app().getFilesDir(), "nse_info-480.v2.ser").toPath()));
        assertTrue(info, info.contains("\"time\":20000,\"transcript\":2"));

        // Next open: saved segment and position; past 30 s the END jingle, then the next segment.
        EpisodeActivity b = open(EpisodeActivity.class, new Intent().putExtra("number", 480));
        a.onDestroy(); // the old screen goes after the new one is up; media buttons stay with b
        idle(1000);
        assertEquals("New rules for electric scooters", text(b.findViewById(R.id.title)));
        // The new screen restores the stored position of 20000.
        assertEquals(20000, player.currentDuration(), 100);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        idle(11000);
        // After 11 s of play the position stays at 30000 rather than 31000, so the segment stops
        // at 30 s and the END jingle starts.
        assertEquals(30000, player.currentDuration(), 100);
        idle(2500);
        // 2.5 s later the 2 s jingle has ended, the toast has shown and the next segment has
        // loaded.
        assertEquals("End of Free content", ShadowToast.getTextOfLatestToast());
        assertEquals("Will and going to", text(b.findViewById(R.id.title)));
        idle(1000);
        // The 2000 ms GRAMMAR jingle plus the 40000 ms segment gives 42000.
        assertEquals(42000, player.totalDuration); // GRAMMAR jingle + segment
        assertTrue(player.playing);
    }

    @Test
    public void flashcardPdf() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnTrial).performClick();
        // Trial mode without a subscription gets only the premium toast.
        list(shadowOf(login).getNextStartedActivity());
        open(480, null).findViewById(R.id.btnPdf).performClick();
        assertEquals("This premium content requires subscription", ShadowToast.getTextOfLatestToast());

        grant("alice", "main");
        list(signIn("alice"));
        open(481, null).findViewById(R.id.btnPdf).performClick();
        // Episode 481 has no flashcard yet, while 480 opens its online PDF through the viewer
        // link.
        assertEquals("The flashcard is coming soon!", ShadowToast.getTextOfLatestToast());
        EpisodeActivity a = open(480, null);
        a.findViewById(R.id.btnPdf).performClick();
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + app().constants.SERVER
                + "download/480/free-flashcards/", shadowOf(a).getNextStartedActivity().getDataString());

        ((Spinner) a.findViewById(R.id.tooltip_language)).setSelection(3);
        // Download asks for confirmation first; button1 is the dialog's positive button.
        a.findViewById(R.id.btnDownload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        waitFor(() -> app().episodes.getEpisodeByNum(480).isCached());
        // Once the episode is cached, the PDF opens locally in the selected language.
        a.findViewById(R.id.btnPdf).performClick();
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        File file = new File(pdf.getData().getPath());
        assertEquals("nse480-es.pdf", file.getName());
        assertTrue(file.length() > 0);
    }

    @Test
    public void advancedEpisode() {
        grant("bob", "advanced");
        EpisodeListActivity list = list(signIn("bob"));
        // The advanced subscription lists #312 first, and the click starts AdvEpisodeActivity.
        shadowOf((ListView) list.findViewById(R.id.episodeListView)).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(AdvEpisodeActivity.class.getName(), intent.getComponent().getClassName());
        AdvEpisodeActivity a = open(AdvEpisodeActivity.class, intent);
        assertEquals("Episode #312", text(a.findViewById(R.id.titleText)));
        assertTrue(text(a.findViewById(R.id.advanced_story)).startsWith("Welcome to our final advanced episode"));
        ViewGroup c = a.findViewById(R.id.container);
        // After next, the container shows the transcript as a TooltipTextView.
        a.findViewById(R.id.next_transcript).performClick();
        assertTrue(c.getChildAt(0) instanceof TooltipTextView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnDownload).getVisibility());
        assertTrue(new File(app().getFilesDir(), "adv_episode_312.v2.cache").exists());
        idle(1000);
        // The total is 40000 alone, with no jingle time added.
        assertEquals(40000, EpisodePlayer.getInstance(a).totalDuration);
    }
}
