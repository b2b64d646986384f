/*
 * Robolectric tests that drive the studio board (CmActivity) from its menu items and offer rows to
 * the history, profile, agreement, schedule and episode-list screens, then check each screen and
 * the stub server's stored data. Every test builds the board with board(), which grants demo a
 * level, stores a complete setup on the server, connects the studio through StudioTestSupport and
 * brings CmActivity to resume; historyFromTalkedBeforeLink first creates past talks between alice
 * and demo over HTTP. Under Robolectric a menu or span click only records the next started intent,
 * so open() reads that intent, checks its target and builds the screen from it. texts() flattens a
 * view tree into "|"-separated TextView texts for the assertions.
 */
package com.ralvalor.newsinslow.cm;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvalor.newsinslow.AppTest;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.activities.EpisodeListActivity;
import com.ralvalor.newsinslow.cm.history.HistoryActivity;
import com.ralvalor.newsinslow.cm.profile.AgreementActivity;
import com.ralvalor.newsinslow.cm.profile.AgreementType;
import com.ralvalor.newsinslow.cm.profile.ProfileActivity;
import com.ralvalor.newsinslow.cm.schedule.Schedule;
import com.ralvalor.newsinslow.cm.schedule.ScheduleActivity;
import com.ralvalor.newsinslow.cm.schedule.ScheduleBuilder;
import com.ralvalor.newsinslow.common.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import stub.server.Paid;
import stub.server.StubServer;

import static com.ralvalor.newsinslow.cm.StudioTestSupport.call;
import static com.ralvalor.newsinslow.cm.StudioTestSupport.token;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** S7 history, S8 profile, S10 rules and legal, S11 schedule, S12 leave: from the studio board's menu and rows. */
public class StudioMenuJobsTest extends AppTest {
    /**
     * End argument for every Paid.grantLevel call in this class, in the same seconds unit
     * PerformJobsTest passes as currentTimeMillis / 1000.
     */
    private static final long END = 4102444800L;

    /** demo signed in with a complete setup, the studio connected, the board (CmActivity) on screen. */
    private static CmActivity board() {
        // The level is granted and setup stored on the server before connect, so the studio loads
        // an already complete setup when it connects.
        Paid.grantLevel("demo", "main", 0, END);
        StudioTestSupport.completeSetup(token("demo", "demo123"));
        StudioTestSupport.connect("demo");
        // setup() runs create, start and resume, so the board is on screen when returned.
        return Robolectric.buildActivity(CmActivity.class).setup().get();
    }


    /**
     * Takes the recorded intent, fails unless it targets type, and builds that activity from the
     * very intent so its extras reach it.
     */
    private static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Depth-first concatenation of every TextView's text, each followed by "|"; other non-group
     * views add nothing, so a row holding "4" and "talk 6" yields "4|talk 6|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void historyFromTalkedBeforeLink() throws Exception {
        // Both users need a level; alice's setup is completed here, demo's later inside board().
        Paid.grantLevel("alice", "main", 0, END);
        Paid.grantLevel("demo", "main", 0, END);
        String alice = token("alice", "alice123"), demo = token("demo", "demo123");
        StudioTestSupport.completeSetup(alice);
        // Six finished talks: demo takes each offer, alice accepts and deletes it, then demo rates
        // it 4 with comment "talk i".
        for (int i = 1; i <= 6; i++) {
            String id = StudioTestSupport.offer(alice, 480, "news-0", "1", "2").getAsJsonObject("offer").get("id").getAsString();
            String body = "{\"offer\":\"" + id + "\",\"source\":\"int\"}";
            call("POST", "cm/offer/startHandshake", demo, body);
            call("POST", "cm/offer/acceptHandshake", alice, body);
            call("DELETE", "cm/offer", alice, body);
            call("POST", "cm/offer/rate", demo, "{\"offer\":\"" + id + "\",\"finished\":{\"rating\":4,\"comment\":\"talk " + i + "\"}}");
            // Spaces the talks apart in time; the history below is checked with talk 6 first and
            // talk 1 last.
            Thread.sleep(5);
        }
        // A seventh offer stays open, so the board lists exactly one row, whose link counts the
        // six earlier talks.
        StudioTestSupport.offer(alice, 480, "news-0", "1", "2");
        CmActivity board = board();
        ListView offers = board.findViewById(R.id.cmListView);
        waitFor(() -> offers.getAdapter().getCount() == 1);
        TextView link = offers.getAdapter().getView(0, null, offers).findViewById(R.id.conversation_history);
        assertEquals("Talked to you 6 times before", link.getText().toString());
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);

        // The span's onClick started HistoryActivity, which shows 5 of the 6 talks first and
        // enables the more button.
        HistoryActivity history = open(board, HistoryActivity.class);
        ListView list = history.findViewById(R.id.list_view);
        View more = history.findViewById(R.id.more);
        waitFor(() -> list.getAdapter().getCount() == 5 && more.isEnabled());
        assertEquals(View.VISIBLE, more.getVisibility());
        String first = texts(list.getAdapter().getView(0, null, list));
        // The newest talk leads: its texts start with the rating 4 and end with the comment "talk
        // 6".
        assertTrue(first, first.startsWith("4|") && first.endsWith("|talk 6|"));
        // One more page brings the count to 6 and hides more; row index 5 is the oldest talk.
        more.performClick();
        waitFor(() -> list.getAdapter().getCount() == 6);
        assertEquals(View.GONE, more.getVisibility());
        assertTrue(texts(list.getAdapter().getView(5, null, list)).endsWith("talk 1|"));
        android.os.Bundle state = new android.os.Bundle(); // saved as the system does
        icepick.Icepick.saveInstanceState(history, state);
        // Writing the saved bundle into a Parcel makes the test fail if the state Icepick saved
        // for the history cannot be parcelled.
        android.os.Parcel.obtain().writeBundle(state);
    }

    @Test
    public void profileFromMenuSavedWithPut() {
        CmActivity board = board();
        // The profile screen opens showing what completeSetup posted: Spanish and every score 3.
        shadowOf(board).clickMenuItem(R.id.itemProfile);
        ProfileActivity profile = open(board, ProfileActivity.class);
        Spinner language = profile.findViewById(R.id.language_spinner);
        RatingBar listening = profile.findViewById(R.id.rating_listening);
        assertEquals("Spanish", language.getSelectedItem());
        assertEquals(3f, listening.getRating(), 0f);

        // Spinner position 3 is stored as French, as the GET below checks; reading is left
        // untouched and must still read 3.
        language.setSelection(3);
        waitFor(() -> true);
        listening.setRating(5);
        ((RatingBar) profile.findViewById(R.id.rating_speaking)).setRating(1);
        profile.findViewById(R.id.save).performClick();
        // Save finishes the screen once the profile is sent; the server copy is then read back
        // with demo's token.
        waitFor(profile::isFinishing);
        JsonObject saved = call("GET", "cm/profile", token("demo", "demo123"), null).getAsJsonObject("profile");
        assertEquals("French", saved.get("nativeLanguage").getAsString());
        assertEquals(5, saved.get("listeningScore").getAsInt());
        assertEquals(3, saved.get("readingScore").getAsInt());
        assertEquals(1, saved.get("speakingScore").getAsInt());
    }

    @Test
    public void rulesAndLegalFromMenu() {
        CmActivity board = board();
        shadowOf(board).clickMenuItem(R.id.itemLegal);
        // peek reads the pending intent without consuming it, so open() below still gets it; the
        // "agreement" extra carries the AgreementType ordinal, -1 if missing.
        Intent intent = shadowOf(board).peekNextStartedActivity();
        assertEquals(AgreementType.LEGAL.ordinal(), intent.getIntExtra("agreement", -1));
        AgreementActivity legal = open(board, AgreementActivity.class);
        // The container's flattened texts must begin with the legal slide title, so the title is
        // its first TextView.
        assertTrue(texts(legal.findViewById(R.id.fragment_container)).startsWith(legal.getString(R.string.slide_legal_title) + "|"));

        // Role-play rules reuse AgreementActivity; only the leading title differs.
        shadowOf(board).clickMenuItem(R.id.itemRolePlay);
        AgreementActivity rolePlay = open(board, AgreementActivity.class);
        assertTrue(texts(rolePlay.findViewById(R.id.fragment_container)).startsWith(rolePlay.getString(R.string.slide_roleplay_title) + "|"));
    }

    @Test
    public void scheduleFromMenu() {
        // One weekly session two days ahead at 17:30 UTC for 90 minutes: closed now.
        Calendar start = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Only day, hour and minute of start are used below, so the seconds of now left in it do
        // not matter.
        start.add(Calendar.DAY_OF_MONTH, 2);
        start.set(Calendar.HOUR_OF_DAY, 17);
        start.set(Calendar.MINUTE, 30);
        // Calendar.SUNDAY is 1, so day of week minus 1 counts from 0; a Wednesday start sends {3,
        // 17, 30, 90}: day, hour, minute, length in minutes.
        StubServer.setSchedule(new int[][]{{start.get(Calendar.DAY_OF_WEEK) - 1, 17, 30, 90}});
        // The board is built after setSchedule, so connect loads this schedule.
        CmActivity board = board();
        assertEquals(View.VISIBLE, board.findViewById(R.id.schedule).getVisibility());
        shadowOf(board).clickMenuItem(R.id.itemSchedule);
        ScheduleActivity schedule = open(board, ScheduleActivity.class);

        SimpleDateFormat day = new SimpleDateFormat("EEEE", Locale.US), time = new SimpleDateFormat("HH:mm", Locale.US);
        // Expected row: weekday name plus "s:", start, "-", and start plus 90 * 60000 ms; a
        // Wednesday gives "Wednesdays:|17:30|-|19:00|".
        String row = day.format(start.getTime()) + "s:|" + time.format(start.getTime()) + "|-|"
                + time.format(new java.util.Date(start.getTimeInMillis() + 90 * 60000)) + "|";
        String table = texts(schedule.findViewById(R.id.schedule_table));
        assertTrue(table, table.startsWith("Speaking Studio Schedule|"));
        assertTrue(table, table.contains(row));
    }

    /** December and January as the server gives them in December: December is passed as the month, whatever today's date. */
    @Test
    public void scheduleFollowsOnIntoTheNextYear() throws Exception {
        CmActivity board = board();
        // The schedule the connected studio loaded is overwritten below through setMonths.
        Schedule schedule = app().cm.getSchedule();
        // JsonMonth[] is looked up by its binary name and setMonths through getDeclaredMethod with
        // setAccessible, so the test calls it without naming JsonMonth.
        Class<?> months = Class.forName("[Lcom.ralvalor.newsinslow.cm.schedule.JsonMonth;");
        Method set = Schedule.class.getDeclaredMethod("setMonths", months, int.class);
        set.setAccessible(true);
        // January (month 0) holds one 60-minute session, dayOfWeek 3 at 12 UTC, and December (11)
        // none; with 11 passed as the current month, the only session lies in the following
        // January.
        set.invoke(schedule, Utilities.getGsonBuilder().create().fromJson("[{\"month\":0,\"schedule\":[{\"dayOfWeek\":3,"
                + "\"hourOfDayUTC\":12,\"durationMinutes\":60}]},{\"month\":11,\"schedule\":[]}]", months), 11);
        assertTrue(schedule.hasSession());
        LinearLayout table = new LinearLayout(board);
        // The table is built while both months are set; its text is checked only after the reset,
        // so the check covers what was built here.
        new ScheduleBuilder(board).buildTable(table);
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC")), start = (Calendar) now.clone();
        // The next event is taken before the reset, while January's session still exists.
        start.setTime(schedule.getSession().getNextEvent(now).getTime());
        set.invoke(schedule, Array.newInstance(months.getComponentType(), 0), 11); // drops the timer set months ahead
        assertTrue(texts(table), texts(table).matches("(?s).*December.*January.*"));
        // Calendar months count from 0, so January is 0; a run in year Y expects "Y+1 January".
        assertEquals((now.get(Calendar.YEAR) + 1) + " January", start.get(Calendar.YEAR) + " " + Utilities.formatMonth(start.get(Calendar.MONTH)));
    }

    @Test
    public void backToEpisodesThenExit() {
        CmActivity board = board();
        // The static flag is cleared first; with it false the back item must start
        // EpisodeListActivity.
        EpisodeListActivity.exists = false;
        shadowOf(board).clickMenuItem(R.id.itemBackEpisodes);
        assertEquals(EpisodeListActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        // Going back to the episodes leaves the studio running.
        assertNotNull(app().cm);

        // Exit tears the studio down asynchronously, hence the wait until app().cm is null.
        shadowOf(board).clickMenuItem(R.id.itemExit);
        waitFor(() -> app().cm == null);
        assertTrue(board.isFinishing());
        assertFalse(app().settings.cm);
        // The read defaults to true, so this passes only when false was actually stored under
        // "cm".
        assertFalse(app().getSharedPreferences("settings", 0).getBoolean("cm", true));
        assertNull(app().cmVersion);
    }
}
