/*
 * These tests drive the offer handshake screen with the stub server and alice's studio connection.
 * Before each test, alice and bob get a "main" level that runs from a day ago to thirty days
 * ahead. Bob's token is then fetched and alice is connected, and the connection is closed after
 * the test. A test posts an offer over HTTP and waits for it to reach alice's Cm before it builds
 * CmOfferActivity with that id. It then presses the screen's buttons and reads bob's view of the
 * offer through serverOffer. The main looper is advanced by hand, so countdowns and reminders
 * arrive without real waiting. offerStateRules parses Offer JSON with the app's Gson instead, and
 * checks ownership, state, partner and partial updates.
 */
package com.ralvalor.newsinslow.cm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvalor.newsinslow.AppTest;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.common.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stub.server.Paid;

import static com.ralvalor.newsinslow.cm.StudioTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** S4: the handshake on CmOfferActivity, from both sides, against the stub with bob played over HTTP. */
public class HandshakeJobsTest extends AppTest {
    /**
     * Bob's token, used for the server calls made on his side of the handshake.
     */
    private String bob;
    private Cm cm;

    @Before
    public void studio() {
        // The times are in epoch seconds; with now = 1000000 the level runs from 913600 to 1000000
        // + 2592000 = 3592000.
        long now = System.currentTimeMillis() / 1000;
        Paid.grantLevel("alice", "main", now - 86400, now + 86400 * 30);
        Paid.grantLevel("bob", "main", now - 86400, now + 86400 * 30);
        // Bob only gets a token and acts over HTTP, while alice is connected through Cm and is the
        // side the screens show.
        bob = token("bob", "bob123");
        cm = connect("alice");
    }

    @After
    public void stopStudio() {
        disconnect();
    }

    private ActivityController<CmOfferActivity> open(String id) {
        // The offer is waited for in alice's Cm before the screen is built, so the id in the
        // "offer" extra is already known locally.
        waitFor(() -> cm.offers.getOffer(id) != null);
        return Robolectric.buildActivity(CmOfferActivity.class,
                new Intent(app(), CmOfferActivity.class).putExtra("offer", id)).setup();
    }

    private JsonObject serverOffer() {
        // Bob's list of offers; get(0) relies on the test's single offer being the first entry.
        return call("POST", "cm/offer", bob, null).getAsJsonArray("offers").get(0).getAsJsonObject();
    }

    private static String id(JsonObject reply) {
        return reply.getAsJsonObject("offer").get("id").getAsString();
    }

    @Test
    public void startOnAnothersOfferShowsCountdownAndCancels() {
        // The offer is for episode 480, section "news-1", with roles "1" and "2"; id() pulls the
        // new offer's id out of the reply.
        String id = id(offer(bob, 480, "news-1", "1", "2"));
        CmOfferActivity a = open(id).get();
        assertEquals("Hello! Would you like to discuss topic with me?", a.heading.getText().toString());
        assertEquals(View.VISIBLE, a.start.getVisibility());

        a.start.performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("FragmentHandshakeDialog") != null);
        HandshakeDialog d = (HandshakeDialog) a.getSupportFragmentManager().findFragmentByTag("FragmentHandshakeDialog");
        waitFor(() -> d.timeout.getVisibility() == View.VISIBLE);
        int left = Integer.parseInt(d.timeout.getText().toString());
        // The countdown is expected to start near 30; the lower bound of 21 leaves room for the
        // seconds spent polling.
        assertTrue(left > 20 && left <= 30);
        assertEquals("handshake", serverOffer().get("state").getAsString());
        assertEquals("alice", serverOffer().getAsJsonArray("participants").get(0).getAsString());

        // Cancelling the dialog must return the offer to "available" on the server, and the next
        // start shows the offer can be started again.
        d.btnCancel.performClick();
        waitFor(() -> !d.isAdded());
        assertEquals("available", serverOffer().get("state").getAsString());
        // started again and accepted: the screen hands over to the board
        a.start.performClick();
        waitFor(() -> serverOffer().get("state").getAsString().equals("handshake"));
        // Bob accepts over HTTP, and the screen finishing shows it acted on the pushed change.
        call("POST", "cm/offer/acceptHandshake", bob, "{\"offer\":\"" + id + "\"}");
        waitFor(a::isFinishing);
    }

    @Test
    public void ownOfferRingsRejectsExtendsRemindsAndCancels() {
        // The incoming ringtone resource is given a 1000 ms media entry, so the shadow player
        // accepts it when the phone rings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName()
                + "/" + R.raw.incoming), new ShadowMediaPlayer.MediaInfo(1000, 0));
        String id = id(offer(token("alice", "alice123"), 480, "news-1", "1", "2"));
        ActivityController<CmOfferActivity> c = open(id);
        CmOfferActivity a = c.get();
        assertEquals("You offered to discuss topic", a.heading.getText().toString());
        assertEquals(View.VISIBLE, a.cancel.getVisibility());
        assertTrue(a.timeout.getText().toString().matches("Your offer will time out in: 1[34] min.*")); // 15 min, wall clock
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);

        // bob starts a handshake: the owner's phone rings, then rejects
        String body = "{\"offer\":\"" + id + "\"}";
        // Bob starts the handshake on alice's own offer: the accept button replaces cancel and the
        // vibrator runs until reject.
        call("POST", "cm/offer/startHandshake", bob, body);
        waitFor(() -> a.accept.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.cancel.getVisibility());
        assertTrue(shadowOf(vibrator).isVibrating());
        a.reject.performClick();
        waitFor(() -> a.cancel.getVisibility() == View.VISIBLE);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals("available", serverOffer().get("state").getAsString());

        // near its timeout the offer asks to be extended; the server's new timeout comes back live
        cm.offers.getOffer(id).offerTimeout = System.currentTimeMillis() + 50000;
        waitFor(() -> tick() && a.timeout.getText().toString().matches(".*: 4\\d sec"));
        // Pressing "Extend" in the newest dialog should replace the local timeout with the
        // server's, which reads as 14 minutes again.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Extend");
        waitFor(() -> tick() && a.timeout.getText().toString().contains("in: 14 min"));

        // a minute before expiry a reminder is posted while the owner is away from the screen
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing takes the owner off the screen, and idling 14 minutes of a 15-minute offer
        // reaches the one-minute reminder.
        c.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        Notification n = shadowOf(nm).getNotification(Offers.EXPIRE_NOTIFICATION);
        assertEquals("Your offer will expire soon!", shadowOf(n).getContentText().toString());

        c.resume();
        a.cancel.performClick();
        waitFor(a::isFinishing);
        // Cancelling removes the offer from the server, so bob's list comes back empty.
        assertEquals(0, call("POST", "cm/offer", bob, null).getAsJsonArray("offers").size());
    }

    /** The offer rules the handshake screens read: whose it is, its state, the partner, partial updates. */
    @Test
    public void offerStateRules() throws Exception {
        Gson gson = Utilities.getGsonBuilder().create();
        Offer own = gson.fromJson("{user:'ALICE',id:'1',state:'available',participants:[],offerTimeout:9,"
                + "dialog:{section:'news-1',role:'Anna',partnerRole:'Mark',number:480}}", Offer.class);
        // Both checks of isMine, before and after the token is set, must accept the offer whose
        // user is written 'ALICE'.
        assertTrue(own.isMine(cm, false) && own.isRolePlay() && !own.isHandshake());
        // The private token field is set through reflection so that Cm has a user to compare
        // against.
        java.lang.reflect.Field token = Cm.class.getDeclaredField("token"); // base64url payload
        token.setAccessible(true);
        token.set(cm, "x.eyJ1c2VybmFtZSI6ImFsaWNlIiwiayI6Ij8_Pz8ifQ.x");
        assertTrue(own.isMine(cm, false));
        assertNull(own.getPartner(cm));
        assertEquals("Mark", own.getPartnerRole(cm));

        // This partial offer has no offerTimeout, so the merged offer keeps 9 while state,
        // participants and handshakeStart change.
        own.update(gson.fromJson("{state:'handshake',participants:['Bob'],handshakeStart:5}", Offer.class));
        assertTrue(own.isHandshake() && !own.iAmParticipant(cm));
        assertEquals("Bob", own.getPartner(cm));
        assertEquals(9, own.offerTimeout);

        Offer other = gson.fromJson("{user:'bob',id:'2',state:'performing',participants:['Alice'],"
                + "dialog:{section:'news-1',role:'1',partnerRole:'2',number:480}}", Offer.class);
        // Bob owns this offer and alice is a participant, so the partner is bob and her role is
        // the partner role "2".
        assertTrue(other.isConversation() && other.isPerforming() && !other.isHandshake() && other.iAmParticipant(cm));
        assertEquals("bob", other.getPartner(cm));
        assertEquals("2", other.getMyRole(cm));
    }

    /**
     * Returning true lets tick() sit at the front of a waitFor condition, so each poll also
     * advances the clock by one second.
     */
    private static boolean tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return true;
    }

    /**
     * The search covers the whole tree and clicks every TextView whose text equals the label, not
     * only the first one.
     */
    private static void click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) root.performClick();
        else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
    }
}
