/*
 * Robolectric tests of PerformActivity, the screen for a live or previewed dialog, opened as the
 * app opens it: from the offer screen, from the board's doSwitch extra, or from a token typed into
 * the board's p2p dialog. studio() grants levels, completes setup and connects the app's user,
 * keeping the connected Cm in the cm field that offerScreen() and perform() poll; partners act
 * through StudioTestSupport's HTTP calls, and stopStudio() disconnects after each test. Countdowns
 * are driven by tick(), which moves the main looper one second, and by setting the offer's
 * performingTimeout directly. scriptCutoffRules calls Script.cutoff with no screen at all.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvalor.newsinslow.AppTest;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.activities.EpisodeActivity;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.cm.CmActivity;
import com.ralvalor.newsinslow.cm.CmOfferActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import stub.server.Paid;

import static com.ralvalor.newsinslow.cm.StudioTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** S5 perform and S6 token session: PerformActivity as the app opens it, against the stub; the partner acts over HTTP. */
public class PerformJobsTest extends AppTest {
    /**
     * Set by studio(); tests that never call it, such as scriptCutoffRules, leave it null.
     */
    private Cm cm;

    /** The app's user signed in with a complete setup and the studio connected; alice, bob and the user hold "main". */
    private String studio(String user, String password) {
        // Grants are in seconds: each of the three users holds "main" from a day before to a day
        // after now.
        long now = System.currentTimeMillis() / 1000;
        for (String u : new String[]{user, "alice", "bob"}) Paid.grantLevel(u, "main", now - 86400, now + 86400);
        String token = token(user, password);
        completeSetup(token);
        // connect first stops any service an earlier connect built, then signs in this user.
        cm = connect(user);
        return token;
    }

    /**
     * Destroys the CmService built by connect so the next test starts with no studio; it returns
     * at once when none was built.
     */
    @After
    public void stopStudio() {
        disconnect();
    }

    /**
     * Fails unless the recorded intent targets type, then builds that activity from the same
     * intent so its extras arrive.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String id(JsonObject reply) {
        return reply.getAsJsonObject("offer").get("id").getAsString();
    }

    private static String body(String id) {
        return "{\"offer\":\"" + id + "\"}";
    }

    /**
     * The offer must reach the app's Offers before CmOfferActivity is built, since the activity
     * gets only its id in the "offer" extra.
     */
    private CmOfferActivity offerScreen(String id) {
        waitFor(() -> cm.getOffers().getOffer(id) != null);
        return Robolectric.buildActivity(CmOfferActivity.class,
                new Intent(app(), CmOfferActivity.class).putExtra("offer", id)).setup().get();
    }

    /** The partner's offer, taken over HTTP by the app's user; the notification's doSwitch opens the performance. */
    private PerformActivity perform(String partner, String me, String role, String partnerRole) {
        // The partner posts the offer and the app's user takes it; once the partner accepts, the
        // app's active offer moves to "performing".
        String id = id(offer(partner, 480, "news-1", role, partnerRole));
        call("POST", "cm/offer/startHandshake", me, body(id));
        call("POST", "cm/offer/acceptHandshake", partner, body(id));
        waitFor(() -> cm.getActiveOffer() != null && "performing".equals(cm.getActiveOffer().state));
        // A board built with doSwitch true starts PerformActivity, which next() checks and builds.
        return next(Robolectric.buildActivity(CmActivity.class,
                new Intent(app(), CmActivity.class).putExtra("doSwitch", true)).setup().get(), PerformActivity.class);
    }

    /**
     * Advances the main looper's clock by one second and always returns true, so inside a waitFor
     * condition each poll also moves time on.
     */
    private static boolean tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return true;
    }

    /**
     * Depth-first search returning the first view of type, the start view included; null when the
     * tree has none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Each TextView's text followed by a newline, so a speaker label and its line read as
     * "YOU:\nHello!".
     */
    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void performConversationAcceptedOnOwnOfferThenRate() throws Exception {
        // ShadowMediaPlayer needs media info for each source it plays; the incoming sound gets a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName()
                + "/" + R.raw.incoming), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // alice is the app's user and owns the offer; bob takes it over HTTP.
        String alice = studio("alice", "alice123");
        String bob = token("bob", "bob123");
        String id = id(offer(alice, 480, "news-1", "1", "2"));
        CmOfferActivity offer = offerScreen(id);
        call("POST", "cm/offer/startHandshake", bob, body(id));
        // Accept appears on the offer screen once bob's handshake reaches the app.
        waitFor(() -> offer.findViewById(R.id.accept).getVisibility() == View.VISIBLE);
        offer.findViewById(R.id.accept).performClick();
        waitFor(() -> shadowOf(offer).peekNextStartedActivity() != null
                && offer.findViewById(R.id.accept).getVisibility() == View.GONE);
        // Accepting starts CmActivity, which in turn starts PerformActivity; both hops are checked
        // and built.
        PerformActivity p = next(next(offer, CmActivity.class), PerformActivity.class);

        // Waits until the LIVE banner shows and the script has rendered through its last line.
        waitFor(() -> p.live.getVisibility() == View.VISIBLE && texts(p.container).contains("Goodbye!"));
        assertEquals("LIVE: talk freely with your partner", p.live.getText().toString());
        assertEquals("EPISODE #480: NEWS STORY #2", p.episodeTitle.getText().toString());
        String script = texts(p.container);
        assertTrue(script, script.contains("YOU:\nHello! Nice to meet you.") && script.contains("Partner:\nHi! Nice")
                && script.contains("New rules for electric scooters") && script.contains("Goodbye!"));

        // The mic button mutes the Twilio connection.
        p.fabMic.performClick();
        assertTrue(cm.getTwilio().getConnection().isMuted());

        // Each poll advances a second until the countdown becomes visible.
        waitFor(() -> tick() && p.timeout.getVisibility() == View.VISIBLE);
        assertTrue(p.timeout.getText().toString().startsWith("9:")); // 10 min from the accept, wall clock
        int beeps = ShadowToneGenerator.getPlayedTones().size();
        // Moves the deadline 25.5 s ahead; one tick later the countdown must read 0:25 and more
        // warning tones must have played.
        p.offer.performingTimeout = System.currentTimeMillis() + 25500;
        tick();
        assertEquals("0:25", p.timeout.getText().toString());
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > beeps);

        Field token = Cm.class.getDeclaredField("token"); // a refused cancel keeps the screen to retry
        token.setAccessible(true);
        Object real = token.get(cm);
        // With an unknown token the server refuses the cancel: a toast shows and the screen stays;
        // the real token is restored for the retry.
        token.set(cm, "x");
        p.fabCancel.performClick();
        waitFor(() -> ShadowToast.showedToast("Could not cancel the dialog"));
        token.set(cm, real);
        assertFalse(p.isFinishing());
        p.fabCancel.performClick();
        // A cancel the server accepts opens the rating dialog rather than finishing the screen.
        waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("FragmentRateDialog") != null);
        FragmentRateDialog rate = (FragmentRateDialog) p.getSupportFragmentManager().findFragmentByTag("FragmentRateDialog");
        // For alice rating bob the temporary-block section is hidden, unlike nina's second talk
        // below.
        assertEquals(View.GONE, rate.tempBlockContainer.getVisibility());
        rate.rating.setRating(4);
        rate.comment.setText("Nice talk");
        rate.buttonSave.performClick();
        waitFor(p::isFinishing);
        // Reads alice's conversations with bob; the first must carry the rating and comment just
        // saved.
        JsonObject talk = call("POST", "cm/conversation", alice, "{\"props\":{\"partner\":\"bob\"}}")
                .getAsJsonObject("conversations").getAsJsonArray("conversations").get(0).getAsJsonObject();
        assertEquals(4, talk.get("rating").getAsInt());
        assertEquals("Nice talk", talk.get("comment").getAsString());
    }

    @Test
    public void blockAndNativeSpeakersTemporaryBlock() {
        String nina = studio("nina", "nina123");
        String bob = token("bob", "bob123");
        // Named roles: bob plays Anna, so nina sees her own lines as "Mark (YOU)" and Anna's as
        // the partner's.
        PerformActivity p = perform(bob, nina, "Anna", "Mark");
        waitFor(() -> texts(p.container).contains("Mark (YOU):\nHi Anna! Nice to meet you too."));
        assertTrue(texts(p.container).contains("Anna:\nHello Mark!"));
        assertEquals(View.VISIBLE, p.container.findViewById(R.id.avatar_container).getVisibility());
        // Here the banner asks nina to wait for the partner, unlike the free-talk text of the
        // first test.
        assertEquals("LIVE: wait for your partner to begin", p.live.getText().toString());
        p.fabBlock.performClick();
        waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("FragmentBlockDialog") != null);
        FragmentBlockDialog block = (FragmentBlockDialog) p.getSupportFragmentManager().findFragmentByTag("FragmentBlockDialog");
        block.report.setText("Shouted");
        // Blocking with a report ends the performance.
        block.buttonBlock.performClick();
        waitFor(p::isFinishing);

        // a native speaker's rating blocks the partner for the chosen time (15 minutes preselected)
        String alice = token("alice", "alice123");
        // A second talk, with alice as partner; nina cancels and rates it.
        PerformActivity q = perform(alice, nina, "1", "2");
        q.fabCancel.performClick();
        waitFor(() -> q.getSupportFragmentManager().findFragmentByTag("FragmentRateDialog") != null);
        FragmentRateDialog rate = (FragmentRateDialog) q.getSupportFragmentManager().findFragmentByTag("FragmentRateDialog");
        // The section is shown here; saving without touching it sends the preselected block time
        // along with the rating.
        assertEquals(View.VISIBLE, rate.tempBlockContainer.getVisibility());
        rate.rating.setRating(5);
        rate.buttonSave.performClick();
        waitFor(q::isFinishing);
        assertFalse(ShadowToast.showedToast("Could not onBlock")); // the server took both blocks
    }

    /** What a script shows: text past the marker (not its line) only with the level; no marker and no level: nothing. */
    @Test
    public void scriptCutoffRules() {
        // Grants are in seconds around now; demo gets no level in this test.
        long now = System.currentTimeMillis() / 1000;
        Paid.grantLevel("alice", "main", now - 86400, now + 86400);
        Paid.grantLevel("bob", "main", now - 86400, now + 86400);
        Paid.grantLevel("bob", "ge", now - 86400, now + 86400);
        Paid.grantLevel("nina", "advanced+", now - 86400, now + 86400);
        // full has the marker on its own line; cut is the text before that line, whole is full
        // without it.
        String full = "A: one\nNO-SUBSCRIPTION CUTOFF\nB: two", cut = "A: one\n", whole = "A: one\nB: two";
        // Each case lists user, section, script text, cutoff's expected return and the expected
        // text afterwards. demo on news-0 gets true and cut; with no marker on news-1 it gets true
        // and nothing; on news-0 without a marker, false and the text kept. alice with main sees
        // news-1 whole but is cut on grammar, while bob with "ge" and nina with "advanced+" see
        // grammar whole.
        Object[][] cases = {{"demo", "news-0", full, true, cut}, {"demo", "news-1", "A: one", true, ""},
                {"demo", "news-0", "A: one", false, "A: one"}, {"alice", "news-1", full, false, whole},
                {"alice", "grammar", full, true, cut}, {"bob", "grammar", full, false, whole},
                {"nina", "grammar", full, false, whole}};
        for (Object[] c : cases) {
            // signIn switches app().user, which cutoff reads along with the section.
            signIn((String) c[0]);
            Script script = new Script();
            // Both fields start with the same text, and both are checked after cutoff.
            script.story = script.transcript = (String) c[2];
            assertEquals(c[0] + " " + c[1], c[3], script.cutoff(app().user, (String) c[1]));
            assertEquals(c[4], script.transcript);
            assertEquals(c[4], script.story);
        }
    }

    @Test
    public void previewRolePlayWithCutoffOpensEpisode() {
        // alice holds only "main" and bob "silver"; alice previews bob's grammar role play.
        studio("alice", "alice123");
        long now = System.currentTimeMillis() / 1000;
        Paid.grantLevel("bob", "silver", now - 86400, now + 86400);
        String id = id(offer(token("bob", "bob123"), 480, "grammar", "Mark", "Anna"));
        CmOfferActivity offer = offerScreen(id);
        // The view button opens PerformActivity straight from the offer screen.
        offer.findViewById(R.id.view).performClick();
        PerformActivity p = next(offer, PerformActivity.class);
        waitFor(() -> p.container.getChildCount() > 1);
        String script = texts(p.container);
        // alice is shown as Anna, the offer's partner role; the script stops at the free-preview
        // line and the marker never shows.
        assertTrue(script, script.contains("Anna (YOU):") && script.contains("Mark:\nWhat are you going to do")
                && script.endsWith("This is the end of the free preview.\n") && !script.contains("CUTOFF"));
        assertEquals("LIVE: wait for your partner to begin", p.live.getText().toString());
        // A preview has no dialog to cancel.
        assertEquals(View.GONE, p.fabCancel.getVisibility());

        // The open button starts the episode with the script's number and section as extras.
        p.buttonOpen.performClick();
        Intent episode = shadowOf(p).getNextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), episode.getComponent().getClassName());
        assertEquals(480, episode.getIntExtra("number", 0));
        assertEquals("grammar", episode.getStringExtra("section"));

        // A preview of episode 1 in news-1 finds no script: a toast shows and the screen stays
        // open.
        PerformActivity q = Robolectric.buildActivity(PerformActivity.class, new Intent(app(), PerformActivity.class)
                .putExtra("preview", true).putExtra("episode", 1).putExtra("section", "news-1")).setup().get();
        waitFor(() -> ShadowToast.showedToast("Script cannot be loaded"));
        q.buttonOpen.performClick(); // no script: nothing to open
        assertFalse(q.isFinishing());
    }

    @Test
    public void tokenSessionFromTheStudioMenu() {
        studio("alice", "alice123");
        CmActivity board = Robolectric.buildActivity(CmActivity.class).setup().get();
        // The p2p item opens an AlertDialog with an EditText for the session token.
        shadowOf(board).clickMenuItem(R.id.p2p);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("LIVE-480");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming leads asynchronously to PerformActivity.
        waitFor(() -> shadowOf(board).peekNextStartedActivity() != null);
        PerformActivity p = next(board, PerformActivity.class);

        // The session is live once the conference and mic buttons show and the script has
        // rendered.
        waitFor(() -> p.fabConf.getVisibility() == View.VISIBLE && p.fabMic.getVisibility() == View.VISIBLE
                && texts(p.container).contains("YOU:\nHi! Nice to meet you too."));
        Activity again = Robolectric.buildActivity(PerformActivity.class, // opened while the call is up
                new Intent(app(), PerformActivity.class).putExtra("p2p", "NO-SUCH")).setup().get();
        // The second screen closes itself while p stays, and p's title is checked next.
        waitFor(again::isFinishing);
        assertEquals("EPISODE #480: NEWS STORY #2", p.episodeTitle.getText().toString());
        waitFor(() -> tick() && p.timeout.getVisibility() == View.VISIBLE);
        assertTrue(p.timeout.getText().toString().matches("5[0-4]:\\d\\d")); // ends 55 min after the reset
        // A deadline a second in the past ends the session on the next tick.
        p.offer.performingTimeout = System.currentTimeMillis() - 1000;
        tick();
        assertTrue(p.isFinishing());

        // Each refused token finishes its screen with the matching toast text.
        String[][] refused = {{"SOON-481", "The session has not started"},
                {"OVER-482", "The session has already ended"}, {"NO-SUCH", "Invalid token"}};
        for (String[] r : refused) {
            Activity q = Robolectric.buildActivity(PerformActivity.class,
                    new Intent(app(), PerformActivity.class).putExtra("p2p", r[0])).setup().get();
            waitFor(q::isFinishing);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
