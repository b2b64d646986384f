/*
 * Keeps the offers known to this device in a map keyed by offer id and announces changes with a
 * local "cm-update-event" broadcast. The first fetch of the "offer" request loads the map and
 * binds push events, and later events add, update or remove single offers. Changes to the user's
 * own offer have two side effects. While someone is handshaking with it, the phone vibrates and
 * plays a looping sound, and a reminder notification is scheduled one minute before it expires.
 * initialise must be called before update sends anything.
 */
package com.ralvalor.newsinslow.cm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.common.JsonAttribute;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;
import com.ralvalor.newsinslow.tasks.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public
class Offers {
    /**
     * Notification id shared by the expiry reminder and its cancellation in removeMyOffer.
     */
    static final int EXPIRE_NOTIFICATION = 134965;
    private static final String TAG = Offers.class.getName();

    /**
     * When set, update(false) fetches again only once more than a second has passed since this
     * moment; each fetch clears it.
     */
    Date lostConnection = null;
    private final Cm cm;
    private final HashMap<String, Offer> offers = new HashMap<>();
    private boolean initialised = false;
    /**
     * Becomes true only once push events are bound, which needs cm.pusher to exist.
     */
    private boolean bound = false;
    /**
     * vibrator and incoming are non-null only while the handshake alert runs.
     */
    private Vibrator vibrator = null;
    private MediaPlayer incoming = null;

    private static class JsonOffers {
        @JsonAttribute
        Offer[] offers;

        @JsonAttribute
        int timeout;
    }

    /**
     * Applies a full offer list. Known offers are updated in place and new ones added, without a
     * broadcast for each. Offers missing from the list are removed through the iterator so the map
     * can change during the loop, and a single broadcast follows.
     */
    private final ServerCallbackGson updateOffers = new ServerCallbackGson() {
        @Override
        public void run() {
            JsonOffers json;
            json = getGson(JsonOffers.class);
            if (json == null) {
                return;
            }
            cm.setOfferTimeout(json.timeout);
            HashSet<String> offersPresent = new HashSet<>();
            for (Offer offer : json.offers) {
                offersPresent.add(offer.id);
                putOffer(offer, false);
            }
            Iterator<Offer> iterator = Offers.this.offers.values().iterator();
            while (iterator.hasNext()) {
                Offer offer = iterator.next();
                if (!offersPresent.contains(offer.id)) {
                    removeOffer(offer, false, iterator);
                }
            }

            // Push binding is attempted after each fetch until it succeeds.
            if (!bound) {
                bind();
            }
            notifyUpdate();
        }
    };


    Offers(Cm cm) {
        this.cm = cm;
    }


    /**
     * The first call forces a fetch; later calls fetch only under the lostConnection rule in
     * update.
     */
    public void initialise() {
        if (!initialised) {
            initialised = true;
            update(true);
        } else {
            update(false);
        }
    }

    /**
     * Returns false when the id is unknown, or when onlyIfAvailable is set and the stored copy is
     * not available.
     */
    public boolean hasOffer(Offer offer, boolean onlyIfAvailable) {
        Offer localOffer = offers.get(offer.id);
        //offer is not known to me.
        if (localOffer == null) {
            return false;
        } else if (onlyIfAvailable && !localOffer.isAvailable()) {
            return false;
        }
        return true;
    }

    public Offer getOffer(String id) {
        return offers.get(id);
    }

    /**
     * true starts vibration and a looping sound once, however often it is called; false stops and
     * releases both.
     */
    public void notifyHandshake(boolean present) {
        if (present) {
            if (vibrator == null) {
                vibrator = (Vibrator) cm.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // Pattern: no delay, vibrate 1000 ms, pause 2000 ms; repeat index 0 loops it
                    // from the start until cancel is called.
                    long[] pattern = {0, 1000, 2000};
                    vibrator.vibrate(pattern, 0);
                }
                incoming = MediaPlayer.create(cm.getApplication(), R.raw.incoming);
                incoming.setLooping(true);
                incoming.start();
            }
        } else {
            if (vibrator != null) {
                vibrator = (Vibrator) cm.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.cancel();
                }
                vibrator = null;
                incoming.stop();
                incoming.release();
                incoming = null;
            }
        }
    }

    public void removeOffer(Offer offer) {
        removeOffer(offer, true, null);
    }

    void update(boolean force) {
        // Nothing is sent before initialise; after that, force or a lostConnection more than a
        // second old triggers the request.
        if (initialised && (itsTime() || force)) {
            lostConnection = null;
            HttpTaskDesc desc = cm.createRequest("offer");
            Server.addTask(desc, updateOffers);
        }
    }

    void destroy() {
        offers.clear();
        // Also cancels the pending expiry reminder and its notification, then stops any handshake
        // alert.
        removeMyOffer();
        notifyHandshake(false);
    }

    int getOfferCount() {
        return offers.size();
    }

    /**
     * Builds a new list on each call, leaving out the user's own offers and offers being
     * performed; the adapter shows this list.
     */
    ArrayList<Offer> getAsArrayList() {
        ArrayList<Offer> list = new ArrayList<>();
        for (Offer offer : offers.values()) {
            if (!offer.isMine(cm, true) && !offer.isPerforming()) {
                list.add(offer);
            }
        }

        return list;
    }

    /**
     * Returns the first of the user's own offers found in the map, or null; the map's order is
     * unspecified.
     */
    Offer getActiveOffer() {
        for (Offer offer : offers.values()) {
            if (offer.isMine(cm, true)) {
                return offer;
            }
        }
        return null;
    }

    private void notifyUpdate() {
        LocalBroadcastManager.getInstance(cm.getApplication()).sendBroadcast(new Intent("cm-update-event"));
    }

    private boolean itsTime() {
        if (lostConnection == null) {
            return false;
        }
        long milliseconds = new Date().getTime() - lostConnection.getTime();
        // For example, a connection lost 1500 ms ago gives true and one lost 800 ms ago gives
        // false.
        return milliseconds > 1000L;
    }

    private void bind() {
        // Without a pusher, bound stays false so the next fetch retries.
        if (cm.pusher == null) {
            return;
        }
        bound = true;

        String[] events = new String[]{
                "add-user",
                "offer-update",
                "clear-talk-handshake",
                "accept-talk-handshake",
                "start-talk-handshake",
                "reject-talk-handshake",
                "expire-talk-handshake"
        };
        // Each of these events carries a single offer under "message", which is merged into the
        // map with a broadcast.
        cm.pusher.bind(events, new ServerCallbackGson() {
            @Override
            public void run() {
                Offer offer = getGson(Offer.class, "message");
                if (offer != null) {
                    putOffer(offer);
                }

            }
        });

        cm.pusher.bind("remove-user", new ServerCallbackGson() {
            @Override
            public void run() {
                Offer offer = getGson(Offer.class, "message");
                if (offer != null) {
                    removeOffer(offer);
                }
            }
        });

        // "start-talk-handshake" is also in the list above; this handler zeroes the conversation
        // count of offers that are not the user's before merging.
        cm.pusher.bind("start-talk-handshake", new ServerCallbackGson() {
            @Override
            public void run() {
                Offer offer = getGson(Offer.class, "message");
                if (offer != null) {
                    if (!offer.isMine(cm, true)) {
                        offer.conversations = 0;
                    }
                    putOffer(offer);
                }
            }
        });
    }

    private void putOffer(Offer offer) {
        putOffer(offer, true);
    }

    /**
     * Updating the stored copy in place keeps references held elsewhere, such as in the adapter's
     * list, pointing at current data. For the user's own offer, the alert follows whether the
     * incoming copy is in a handshake, and the expiry reminder is rescheduled from it.
     */
    private void putOffer(Offer offer, boolean broadcast) {
        Offer current = offers.get(offer.id);
        if (current != null) {
            if (current.isMine(cm, false)) {
                notifyHandshake(offer.isHandshake());
            }
            current.update(offer);
        } else {
            //new offer
            offers.put(offer.id, offer);
        }
        if (broadcast) {
            notifyUpdate();
        }
        if (offer.isMine(cm, false)) {
            updateMyOffer(offer);
        }
    }

    /**
     * Stops the alert when the removed offer is the active one; callers pass the iterator when
     * they are iterating the map.
     */
    private void removeOffer(Offer offer, boolean broadcast, Iterator<Offer> iterator) {
        Offer active = getActiveOffer();
        if (active != null && active.id.equals(offer.id)) {
            //Then this is the offer of the current active user
            notifyHandshake(false);
        }
        if (iterator != null) {
            iterator.remove();
        } else {
            offers.remove(offer.id);
        }
        if (broadcast) {
            notifyUpdate();
        }
        if (offer.isMine(cm, false)) {
            removeMyOffer();
        }
    }

    /**
     * Task key of the scheduled reminder, 0 when none has been scheduled.
     */
    private int keyOfferExpire = 0;
    private final Runnable expireOfferTask = new Runnable() {
        @Override
        public void run() {
            NotificationCompat.Builder nb;
            NotificationManager nm;
            Uri sound;
            Ringtone r;

            Intent i = new Intent(cm.getApplication(), CmActivity.class);
            i.putExtra("doSwitch", true);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for CmActivity, so the
            // current doSwitch extra is delivered.
            PendingIntent pi = PendingIntent.getActivity(cm.getApplication(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

            nb = new NotificationCompat.Builder(cm.getApplication(), "notification_channel")
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle("Speaking Studio")
                    .setContentText("Your offer will expire soon!")
                    .setContentIntent(pi);
            Notification notification = nb.build();
            nm = (NotificationManager) cm.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(EXPIRE_NOTIFICATION, notification);
            }
            // Sound failures are ignored so the notification still stands.
            try {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                r = RingtoneManager.getRingtone(cm.getApplication(), sound);
                r.play();
            } catch (Exception ignore) {
            }
        }
    };

    /**
     * Any earlier reminder is cancelled first, and no new one is set while the offer is in a
     * handshake or being performed.
     */
    private void updateMyOffer(Offer myOffer) {
        removeMyOffer();
        if (myOffer.isHandshake() || myOffer.isPerforming()) {
            return;
        }
        long now = new Date().getTime();
        // remind one minute before the offer expires
        int remains = (int) (myOffer.offerTimeout - now) - 60 * 1000;
        // A reminder due in under 3 seconds is skipped, so an offer expiring within about 63
        // seconds gets none.
        if (remains < 3000) {
            return;
        }
        keyOfferExpire = Task.addTask(expireOfferTask, remains);
    }

    /**
     * Cancels both the scheduled reminder and any reminder already shown.
     */
    private void removeMyOffer() {
        Task.remove(keyOfferExpire);
        keyOfferExpire = 0;
        NotificationManager nm = (NotificationManager) cm.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(Offers.EXPIRE_NOTIFICATION);
        }
    }
}
