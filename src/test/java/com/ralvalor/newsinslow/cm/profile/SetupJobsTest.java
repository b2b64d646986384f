/*
 * Robolectric tests of the studio setup: SetupActivity's slides walked from the board's prompt,
 * the shorter slide set for a user with only the profile left, and the rules behind completeness,
 * namely the date-of-birth age check, role-play rules needed under one studio version but not
 * another, and when a schedule session counts as open. connect() grants demo a level and connects
 * through StudioTestSupport. Agreements and profiles are posted or read over HTTP with demo's
 * token to check what the screens stored. next() clicks the slider's next button once it shows and
 * waits for the pager to reach the wanted slide.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.ralvalor.newsinslow.AppTest;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.cm.CmActivity;
import com.ralvalor.newsinslow.cm.StudioTestSupport;
import com.ralvalor.newsinslow.cm.schedule.JsonSession;
import com.ralvalor.newsinslow.cm.schedule.Schedule;
import com.ralvalor.newsinslow.common.JsDateZ;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import stub.server.Paid;
import stub.server.StubServer;

import static com.ralvalor.newsinslow.cm.StudioTestSupport.call;
import static com.ralvalor.newsinslow.cm.StudioTestSupport.token;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** S9 setup from the studio board, and the rules it rests on: age check, completeness per version, schedule times. */
public class SetupJobsTest extends AppTest {
    /**
     * End argument of every level grant here, in the seconds unit the other studio job tests use.
     */
    private static final long END = 4102444800L;

    /**
     * Grants demo the level, then connects; server-side setup must be posted before, since connect
     * waits for setup to load.
     */
    private static Cm connect(String level) {
        Paid.grantLevel("demo", level, 0, END);
        return StudioTestSupport.connect("demo");
    }

    /**
     * Depth-first search, start view included; the first match or null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Next (once shown, i.e. the last slide's request answered), then waits for the slide. */
    private static void next(SetupActivity setup, int slide) {
        View next = setup.findViewById(com.github.paolorotolo.appintro.R.id.next);
        waitFor(() -> next.getVisibility() == View.VISIBLE);
        next.performClick();
        // Passing the current slide's index, as next(setup, 5) does, checks that the pager stayed
        // where it was.
        waitFor(() -> setup.getPager().getCurrentItem() == slide);
    }


    @Test
    public void setupFromBoard() {
        Cm cm = connect("main");
        CmActivity board = Robolectric.buildActivity(CmActivity.class).setup().get();
        // Setup incomplete: the board offers it (BottomDialog); OK opens SetupActivity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        ArrayList<View> title = new ArrayList<>();
        root.findViewsWithText(title, board.getString(R.string.setup_not_complete), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());
        // Clicks the OK button among the dialog's touchable views.
        for (View v : root.getTouchables())
            if (v instanceof Button && ((Button) v).getText().toString().equals("OK")) v.performClick();
        Intent intent = shadowOf(board).getNextStartedActivity();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        assertEquals(Arrays.asList(AgreementType.values()), setup.agreements);
        // Every agreement type is pending, giving 8 slides.
        assertEquals(8, setup.getSlides().size());

        next(setup, 1);
        // On slide 1 the next click requests RECORD_AUDIO instead of moving on.
        setup.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(setup).getLastRequestedPermission().requestedPermissions);
        setup.onRequestPermissionsResult(1, new String[0], new int[0]); // interrupted: no results
        // An empty result leaves the pager on slide 1; only the granted result below moves it to
        // 2.
        assertEquals(1, setup.getPager().getCurrentItem());
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        setup.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> setup.getPager().getCurrentItem() == 2);
        next(setup, 3);
        next(setup, 4);
        next(setup, 5);

        View dob = setup.getSlides().get(5).getView();
        waitFor(() -> find(dob, DatePicker.class) != null);
        DatePicker picker = (DatePicker) find(dob, DatePicker.class);
        // A birth date 11 years back fails the age check.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 11, 0, 1);
        next(setup, 5);
        // The pager stayed on slide 5 with the too-young toast, and nothing is stored under
        // agreement key "10".
        assertEquals(setup.getString(R.string.dob_too_young), ShadowToast.getTextOfLatestToast());
        assertFalse(call("GET", "cm/agreement", token("demo", "demo123"), null).getAsJsonObject("agreements").has("10"));
        // A 1990 date passes and the pager moves to the profile slide.
        picker.updateDate(1990, 0, 1);
        next(setup, 6);

        View profile = setup.getSlides().get(6).getView();
        waitFor(() -> find(profile, Spinner.class) != null);
        ((Spinner) profile.findViewById(R.id.language_spinner)).setSelection(12);
        for (int id : new int[]{R.id.rating_listening, R.id.rating_reading, R.id.rating_speaking})
            ((RatingBar) profile.findViewById(id)).setRating(4);
        next(setup, 7);
        // On the last slide done replaces next; clicking it finishes setup.
        View done = setup.findViewById(com.github.paolorotolo.appintro.R.id.done);
        waitFor(() -> done.getVisibility() == View.VISIBLE);
        done.performClick();
        assertTrue(setup.isFinishing());

        String demo = token("demo", "demo123");
        JsonObject agreements = call("GET", "cm/agreement", demo, null).getAsJsonObject("agreements");
        // All four agreements are stored, the date of birth among them with a date starting "19".
        assertEquals(4, agreements.size());
        assertTrue(agreements.getAsJsonObject("10").get("dateValue").getAsString().startsWith("19"));
        assertEquals("Spanish", call("GET", "cm/profile", demo, null).getAsJsonObject("profile").get("nativeLanguage").getAsString());
        assertTrue(cm.getSetup().isComplete());
    }

    @Test
    public void nativeSpeakerPassesProfileWithoutRatings() {
        String demo = token("demo", "demo123");
        // Agreements and permission are in place before connecting, leaving only the profile.
        StudioTestSupport.agreeAll(demo);
        Cm cm = connect("main");
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // So setup shows just 3 slides, the profile at index 1.
        assertEquals(3, setup.getSlides().size());
        next(setup, 1);
        View profile = setup.getSlides().get(1).getView();
        waitFor(() -> find(profile, Spinner.class) != null);
        ((Spinner) profile.findViewById(R.id.language_spinner)).setSelection(2);
        next(setup, 2);
        waitFor(() -> cm.getSetup().isComplete());
        assertTrue(call("GET", "cm/profile", demo, null).getAsJsonObject("profile").get("nativeSpeaker").getAsBoolean());
    }

    @Test
    public void dateOfBirthUnderTwelveIsNotDone() {
        Agreement dob = new Agreement(AgreementType.DOB);
        // With no date set the DOB agreement does not count as undone.
        assertFalse(dob.notDone());
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -12);
        // Twelve years back plus a day is one day short of twelve: not done; two days earlier is
        // twelve years and a day: done.
        date.add(Calendar.DAY_OF_MONTH, 1);
        dob.dateValue = new JsDateZ(date.getTimeInMillis());
        assertTrue(dob.notDone());
        date.add(Calendar.DAY_OF_MONTH, -2);
        dob.dateValue = new JsDateZ(date.getTimeInMillis());
        assertFalse(dob.notDone());
        assertFalse(new Agreement(AgreementType.LEGAL).notDone());
    }

    @Test
    public void rolePlayRulesStillToDoOnlyForIntermediate() {
        // demo holds advanced; the connect below also grants main.
        Paid.grantLevel("demo", "advanced", 0, END);
        String demo = token("demo", "demo123");
        // Only three of the agreements agreeAll posts; under the main version role-play rules then
        // count as not done and legal as done.
        call("POST", "cm/agreement", demo, "{\"props\":[{\"type\":40,\"agree\":true},{\"type\":20,\"agree\":true},"
                + "{\"type\":10,\"agree\":true,\"dateValue\":\"1990-01-01T00:00:00.000Z\"}]}");
        call("POST", "cm/profile", demo, "{\"props\":{\"nativeLanguage\":\"English\",\"nativeSpeaker\":true}}");
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Setup setup = connect("main").getSetup();
        assertFalse(setup.isComplete());
        assertTrue(setup.agreementNotDone(AgreementType.RULES_ROLE_PLAY));
        assertFalse(setup.agreementNotDone(AgreementType.LEGAL));

        // Restarting as Advanced only records a service start, so the test builds it and waits for
        // load again; under this version the same server data counts as complete.
        app().startCm(Cm.Version.Advanced, true);
        StudioTestSupport.runStartedService();
        StudioTestSupport.awaitLoaded();
        assertEquals(Cm.Version.Advanced, app().cm.version);
        assertTrue(app().cm.getSetup().isComplete());
    }

    @Test
    public void scheduleOpenAndClosedTimes() {
        // Start is a minute ago on a whole minute with a 60-minute session, so the session is open
        // and its next event, its end, lies 60 minutes after start.
        Calendar start = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        start.add(Calendar.MINUTE, -1);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        StubServer.setSchedule(new int[][]{{start.get(Calendar.DAY_OF_WEEK) - 1, start.get(Calendar.HOUR_OF_DAY),
                start.get(Calendar.MINUTE), 60}});
        Schedule schedule = connect("main").getSchedule();
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        assertTrue(schedule.isOpened());
        JsonSession session = schedule.getSession();
        assertFalse(session.isClosed(now));
        assertEquals(60, (session.getNextEvent(now).getTimeInMillis() - start.getTimeInMillis()) / 60000);

        // 121 minutes later is 120 minutes from now; a 30-minute session there is closed now and
        // its next event is its start, compared to the minute.
        start.add(Calendar.MINUTE, 121);
        StubServer.setSchedule(new int[][]{{start.get(Calendar.DAY_OF_WEEK) - 1, start.get(Calendar.HOUR_OF_DAY),
                start.get(Calendar.MINUTE), 30}});
        // update() reloads asynchronously; waiting for a new session object separates the reply
        // from the old session.
        schedule.update();
        waitFor(() -> schedule.isClosed() && schedule.getSession() != session);
        assertTrue(schedule.getSession().isClosed(now));
        assertEquals(start.getTimeInMillis() / 60000, schedule.getSession().getNextEvent(now).getTimeInMillis() / 60000);
    }
}
