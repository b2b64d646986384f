/*
 * Keeps an in-memory list of episodes keyed by episode number. The list is filled from a JSON map
 * of number to date, read from a local cache file and refreshed from the server's list endpoint.
 * Each server reply goes through parseJson, which drops episodes no longer listed, creates or
 * redates the rest, notifies about new ones and broadcasts a local update event. Only a changed
 * list is written back to the cache. Episodes are created uninitialized and are initialized the
 * first time getEpisode looks them up.
 */
package com.ralvalor.newsinslow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ralvalor.newsinslow.activities.EpisodeListActivity;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Episodes {
    private static final String TAG = Episodes.class.getName();
    private static final String DEMO_DATE = "20290129";
    /**
     * File name in the app's private files directory, built from the programme constant and
     * getPrefix, so each prefix gets its own cache file.
     */
    private final String EPISODE_LIST_CACHE;
    /**
     * SparseArray keeps keys in ascending order, which getEpisodeByPos relies on to count
     * positions from the newest episode.
     */
    private final SparseArray<Episode> episodes = new SparseArray<>();
    final NisApplication application;

    public Episodes(NisApplication application) {
        this.application = application;
        EPISODE_LIST_CACHE = application.constants.PROGRAMME + getPrefix() + "_episodes.v2.ser";
        // A missing cache leaves the list empty until the first server reply arrives.
        if(cacheExists()) {
            loadCache();
        }
    }

    public String getEpisodeEventUpdate() {
        return "episode-update-event";
    }
    public String getEventUpdate() {
        return "episodes-update-event";
    }
    String getListUrl() {
        return "v2/list";
    }

    String getPrefix() {
        return "";
    }

    public Episode getEpisodeByNum(int id) {
        // Number 9999 is served outside the list: each call builds a new, initialized episode with
        // the fixed demo date, and it is never stored.
        if(id == 9999) {
            Episode episode = newEpisode(9999, DEMO_DATE);
            episode.init();
            return episode;
        }
        return getEpisode(id);
    }

    public void reloadInfo() {
        for(int i = 0; i < episodes.size(); i++) {
            Episode episode = episodes.valueAt(i);
            // Only initialized episodes reload their info; the rest load theirs when getEpisode
            // first initializes them.
            if(episode.isInit()) {
                episode.loadInfo();
            }
        }
    }

    Episode getEpisodeByPos(int pos) {
        if(episodes.size() == 0) return null;
        // Positions count back from the highest number: with keys 3, 5 and 8, pos 0 gives keyAt(2)
        // = 8 and pos 2 gives keyAt(0) = 3.
        return getEpisode(episodes.keyAt(episodes.size() - pos - 1));
    }

    void update() {
        // With no network nothing is queued and the current list stays as it is.
        if(Utilities.hasNetwork(application)) {
            Server.addTask(new HttpTaskDesc(application.constants.getApp(getListUrl())), episodesLoaded);
        }
    }

    void upgrade(final Runnable callback) {
        if(Utilities.hasNetwork(application)) {
            Server.addTask(new HttpTaskDesc(application.constants.getApp(getListUrl())),
                    new ServerCallbackGson() {
                        @Override
                        public void run() {
                            // Hands this task's response to the shared episodesLoaded handler, so
                            // the list is parsed and saved before the caller's callback runs; with
                            // no network neither of them happens.
                            episodesLoaded.setAndRun(response);
                            callback.run();
                        }
                    });
        }
    }

    int count() {
        return episodes.size();
    }

    Episode newEpisode(int id, String date) {
        return new Episode(this, id, date);
    }

    void updateList() {
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(getEventUpdate()));
    }

    private Episode getEpisode(int id) {
        Episode episode = episodes.get(id);
        if(episode == null) return null;
        // Initialization is deferred to the first lookup, so unused episodes stay cheap.
        if(!episode.isInit()) episode.init();
        return episode;
    }

    private boolean cacheExists() {
        File rootDir = application.getFilesDir();
        File listFile = new File(rootDir, EPISODE_LIST_CACHE);
        return listFile.exists();
    }

    private void loadCache() {
        File rootDir = application.getFilesDir();
        File listFile = new File(rootDir, EPISODE_LIST_CACHE);

        Gson gson = Utilities.getGsonBuilder().create();
        Type type = new TypeToken<HashMap<Integer, String>>() {}.getType();
        HashMap<Integer, String> cachedEpisodes;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(listFile));
            cachedEpisodes = gson.fromJson(reader, type);
            reader.close();
        } catch(IOException | JsonParseException e) {
            // An unreadable or malformed cache is ignored, which leaves the list empty instead of
            // failing the constructor.
            return;
        }
        if(cachedEpisodes == null) return;

        // isNew is false, so cached entries are neither marked unread nor announced in a
        // notification.
        parseJson(cachedEpisodes, false);
    }

    private final ServerCallbackGson episodesLoaded = new ServerCallbackGson() {
        @Override
        public void run() {
            Type type = new TypeToken<HashMap<Integer, String>>() {}.getType();
            HashMap<Integer, String> rets = getGson(type);
            if(rets == null) return;
            // isNew is true only when a list already existed, so the very first download does not
            // flag every episode as unread.
            if(parseJson(rets, episodes.size() > 0)) {
                saveJson(rets);
            }
        }
    };

    private boolean parseJson(HashMap<Integer, String> rets, boolean isNew) {
        // Removals run first, and any removal already counts as a change.
        boolean isUpdated = removeEpisodes(rets);
        // These sentinels change only when an episode is added with isNew set, and that change is
        // what allows the notification below.
        int firstUnread = 9999;
        int lastUnread = -1;
        for(int key : rets.keySet()) {
            Episode episode = episodes.get(key);
            if(episode == null) {
                episode = newEpisode(key, rets.get(key));
                episode.setUnread(isNew);
                episodes.put(key, episode);
                if(isNew) {
                    firstUnread = Math.min(firstUnread, key);
                    lastUnread = Math.max(lastUnread, key);
                }
                isUpdated = true;
            } else {
                // For a known episode, setDate reports whether the date changed; it is evaluated
                // before the OR, so it is called for every key.
                isUpdated = episodes.get(key).setDate(rets.get(key)) || isUpdated;
            }
        }
        // Newly added numbers 41, 42 and 43 give firstUnread 41 and lastUnread 43, so a single
        // notification covers the whole batch.
        if(firstUnread != 9999 && lastUnread != -1) {
            publishNotificationNewEpisodes(firstUnread, lastUnread);
        }
        if(isUpdated) updateList();
        return isUpdated;
    }

    private boolean removeEpisodes(HashMap<Integer, String> rets) {
        boolean shouldRemove = false;
        ArrayList<Integer> toBeRemoved = new ArrayList<>();
        // Keys are collected first and removed afterwards, because removing inside this index loop
        // would shift later entries and skip some.
        for(int i = 0; i < episodes.size(); i++) {
            if(rets.get(episodes.keyAt(i)) == null) {
                toBeRemoved.add(episodes.keyAt(i));
                shouldRemove = true;
            }
        }
        for(int key : toBeRemoved) {
            episodes.remove(key);
        }
        return shouldRemove;
    }

    private void saveJson(HashMap<Integer, String> rets) {
        File rootDir = application.getFilesDir();
        File listFile = new File(rootDir, EPISODE_LIST_CACHE);

        Gson gson = Utilities.getGsonBuilder().create();
        try {
            // Write failures are ignored; the in-memory list has already been updated by then.
            FileOutputStream fos = new FileOutputStream(listFile);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
            gson.toJson(rets, writer);
            writer.close();
        } catch (IOException e) {
            // ignore
        }
    }

    private void publishNotificationNewEpisodes(int firstUnread, int lastUnread) {
        // Skipped when the user's notification setting is off.
        if(!application.settings.notification) return;
        final NotificationManager manager = (NotificationManager) application
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(application, "notification_channel");
        builder.setContentTitle("New episodes available");
        // Counts the span of numbers: 41 to 43 gives 3 and the text "3 new episodes available (#41
        // - #43)", while a lone episode 41 gives 1 and the singular text.
        int totalUnread = lastUnread - firstUnread + 1;
        if(totalUnread > 1) {
            builder.setContentText(String.format(Locale.US,"%d new episodes available (#%d - #%d)",
                    totalUnread, firstUnread, lastUnread));
        } else {
            builder.setContentText("New episode available (#" + firstUnread + ")");
        }
        builder.setSmallIcon(R.drawable.notification);
        Intent intent = new Intent(application, EpisodeListActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        final Notification notification = builder.build();
        if(manager != null)
            manager.notify(10 * firstUnread, notification);
    }
}
