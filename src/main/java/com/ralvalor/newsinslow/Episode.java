/*
 * Holds one numbered, dated episode and manages its local copies: a small Info record and the
 * episode JSON are saved as Gson files in the app's files directory, and the segment MP3s and
 * flashcard PDFs are kept in external storage. update and upgrade fetch episode JSON through
 * Server, and onEpisodeLoaded merges it into the cached copy. cache and _cache start one
 * DownloadFile per file, and those downloads report back through onProgress and onCached, which
 * drive a notification and an optional ProgressBar. Each change is broadcast locally with the
 * episode number so listeners can refresh. A background Task compares the sizes of cached MP3s
 * with the server's and can ask for a re-cache.
 */
package com.ralvalor.newsinslow;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvalor.newsinslow.activities.EpisodeActivity;
import com.ralvalor.newsinslow.application.Languages;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.common.JsonAttribute;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;
import com.ralvalor.newsinslow.tasks.DownloadFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class Episode {
    public int number;
    public Info info;
    public boolean unread = false;
    /**
     * True while a download batch is running or is waiting for episode data to arrive, so that
     * onEpisodeLoaded knows to restart _cache.
     */
    public boolean caching;

    /**
     * Downloads from the latest _cache call; earlier downloads are stopped before this list is
     * replaced.
     */
    private ArrayList<DownloadFile> queue;
    /**
     * Per-download percentage, indexed by the id given to each DownloadFile; 100 means done and -1
     * means failed, and it stays null until a batch starts.
     */
    private int[] progress;
    private ProgressBar progressBar;
    final NisApplication application;
    private final Episodes episodes;
    private final Task checkNewerMp3;

    private static final String TAG = "com.ralvalor.newsinslow.Episode";
    Date date;
    /**
     * Highest overall percentage reported so far; onProgress only moves it upward.
     */
    int currentProgress = 0;
    private NotificationManager notifyManager;
    private NotificationCompat.Builder builder;

    /**
     * The size-check task is created here once per episode, because an AsyncTask may be executed
     * only once.
     */
    public Episode(Episodes episodes, int number, String date) {
        checkNewerMp3 = new Task(this);
        this.episodes = episodes;
        this.application = episodes.application;

        setNumber(number);
        setDate(date);
    }

    private void setNumber(int number) {
        this.number = number;
    }

    void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Parses a yyyyMMdd string such as "20190305" and returns true only when the result differs
     * from the stored date; a string that cannot be parsed leaves the date as it is and returns
     * false.
     */
    boolean setDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        try {
            Date parsedDate = sdf.parse(date);
            if (!parsedDate.equals(this.date)) {
                this.date = parsedDate;
                return true;
            }
        } catch (ParseException ignored) {
        }
        return false;
    }

    boolean isInit() {
        return info != null;
    }

    void setProgress(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Broadcasts the episode number on the episodes' update action so that listeners refresh this
     * episode.
     */
    private void updateEpisode() {
        Intent intent = new Intent(episodes.getEpisodeEventUpdate());
        intent.putExtra("num", number);

        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    /**
     * Sends the same broadcast with a re-cache flag, which is used when the cached files may be
     * out of date.
     */
    private void showRecache() {
        Intent intent = new Intent(episodes.getEpisodeEventUpdate());
        intent.putExtra("num", number);
        intent.putExtra("re-cache", true);

        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    /**
     * Resets Info to defaults before loading, so an episode with no saved file still ends up
     * initialised.
     */
    void init() {
        info = new Info();
        caching = false;
        loadInfo();
    }

    String getCachePath() {
        return "_info-" + number + ".v2.ser";
    }

    /**
     * Reads the saved Info from PROGRAMME + "_info-<number>.v2.ser"; a missing file or a read
     * error leaves the current Info unchanged.
     */
    void loadInfo() {
        String path = application.constants.PROGRAMME + getCachePath();
        File file = new File(application.getFilesDir(), path);

        if (!file.exists()) {
            return;
        }

        Gson gson = Utilities.getGsonBuilder().create();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            info = gson.fromJson(reader, Info.class);
            reader.close();

        } catch (IOException e) {
            return;
        }

        // Only Normal mode recomputes the expiry flag, and the result is written back straight
        // away.
        if (info != null) {
            if (application.getMode() == NisApplication.Mode.Normal) {
                info.expired = hasCacheExpired();
                saveInfo();
            }
        }
    }

    /**
     * Returns the cached episode JSON from prefix + "episode_<number>.v2.cache", or null when the
     * file is missing or cannot be read.
     */
    public EpisodeJson loadData() {
        String path = getPrefix() + "episode_" + number + ".v2.cache";
        File file = new File(application.getFilesDir(), path);

        if (!file.exists()) {
            return null;
        }

        Gson gson = Utilities.getGsonBuilder().create();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            EpisodeJson data = gson.fromJson(reader, EpisodeJson.class);
            reader.close();

            return data;
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Overwrites the Info file, and write errors are ignored.
     */
    public void saveInfo() {
        String path = application.constants.PROGRAMME + getCachePath();
        File file = new File(application.getFilesDir(), path);

        Gson gson = Utilities.getGsonBuilder().create();

        try {
            FileOutputStream fos = new FileOutputStream(file);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
            gson.toJson(info, writer);
            writer.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Data with no segments is never written, so an earlier good cache is not replaced by an empty
     * one; listeners are notified only after a write is attempted.
     */
    private void saveData(EpisodeJson data) {
        if (data == null || data.segments == null || data.segments.length == 0) {
            return;
        }

        String path = getPrefix() + "episode_" + number + ".v2.cache";
        File file = new File(application.getFilesDir(), path);
        Gson gson = Utilities.getGsonBuilder().create();

        try {
            FileOutputStream fos = new FileOutputStream(file);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
            gson.toJson(data, writer);
            writer.close();
        } catch (IOException ignored) {
        }

        updateEpisode();
    }

    /**
     * Trial mode never counts as cached. Otherwise every segment MP3 for the current language must
     * exist, and when the episode has flashcards a PDF must also exist for each language, or for
     * the single current one when there are no language options.
     */
    public boolean isCached() {
        if (application.getMode() == NisApplication.Mode.Trial) {
            return false;
        }

        EpisodeJson data = loadData();
        if (data != null) {
            for (EpisodeJson.Segment segment : data.getSegments()) {
                if (!localMp3(segment.getSegment()).exists()) {
                    return false;
                }
            }

            if (webPdf() != null && data.flashcard) {
                if (Languages.hasLanguages()) {
                    for (String lang : Languages.getCodes()) {
                        if (!localPdf(lang).exists()) {
                            return false;
                        }
                    }
                } else {
                    if (!localPdf().exists()) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the server for the episode at the given upgrade level; onFail runs when there is no
     * network or no response, and onDone runs only after the returned data has been merged.
     */
    void upgrade(String level, final Runnable onDone, final Runnable onFail) {
        if (!Utilities.hasNetwork(application)) {
            onFail.run();
            return;
        }

        HttpTaskDesc task = new HttpTaskDesc(application.constants.getApp(getUpdateUrl()));
        task.addParameter("episode", String.valueOf(number));
        task.addParameter("upgrade_level", level);

        Server.addTask(task, new ServerCallbackGson() {
            @Override
            public void run() {
                if (response != null) {
                    onEpisodeLoaded(getGson(EpisodeJson.class));
                    onDone.run();
                } else {
                    onFail.run();
                }
            }
        });
    }

    /**
     * Nothing is fetched when offline or in Offline mode, and modes other than Normal fetch only
     * when nothing is cached yet.
     */
    public void update() {
        if (!Utilities.hasNetwork(application) || application.getMode() == NisApplication.Mode.Offline) {
            return;
        }

        EpisodeJson data = loadData();
        if (application.getMode() != NisApplication.Mode.Normal && data != null) {
            return;
        }

        ServerCallbackGson callback = new ServerCallbackGson() {
            private final String TAG = "EpisodeCallback";

            @Override
            public void run() {
                if (response != null) {
                    onEpisodeLoaded(getGson(EpisodeJson.class));
                }
            }
        };

        HttpTaskDesc task = new HttpTaskDesc(application.constants.getApp(getUpdateUrl()));
        // Credentials are sent only in Normal mode.
        if (application.getMode() == NisApplication.Mode.Normal) {
            task.addParameter("username", application.user.getUsername());
            task.addParameter("password", application.user.getPassword());
        }
        task.addParameter("episode", "" + number);
        Server.addTask(task, callback);

        // The status check makes sure the size comparison starts once per Episode object, and only
        // when every file is already cached.
        if (isCached() && checkNewerMp3.getStatus() == AsyncTask.Status.PENDING) {
            checkNewerMp3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Merges freshly fetched episode JSON into the cached copy and writes it back only if
     * something meaningful changed.
     */
    private void onEpisodeLoaded(EpisodeJson data) {
        EpisodeJson oldData = loadData();
        if (data == null || data.segments == null) {
            return;
        }

        // A different segment count replaces the cache outright, and a pending cache request
        // resumes with the new segment list.
        if (oldData == null || oldData.segments.length != data.segments.length) {
            saveData(data);
            if (caching) {
                _cache();
            }
            return;
        }

        // Switching flashcards on counts as a change and also triggers a re-cache prompt so the
        // PDFs get downloaded.
        boolean shouldSave = oldData.flashcard != data.flashcard;
        boolean updateFlashcardPdf = shouldSave && data.flashcard;

        oldData.flashcard = data.flashcard;

        for (int i = 0; i < oldData.segments.length; i++) {
            if (oldData.segments[i].title == null || !oldData.segments[i].title.equals(data.segments[i].title)) {
                oldData.segments[i].title = data.segments[i].title;
                // A change in title counts for saving only when the new value is not null, for
                // example old "A" with new null is copied over but does not by itself cause a
                // write.
                shouldSave = shouldSave || !(oldData.segments[i].title == null);
            }

            if (oldData.segments[i].ft != data.segments[i].ft) {
                oldData.segments[i].ft = data.segments[i].ft;
                shouldSave = true;
            }

            // When the cached segment is full and the server now sends it cut off, the fuller
            // cached story and transcript are kept.
            if (!oldData.segments[i].cutoff && data.segments[i].cutoff) {
                // keep the cached segment unchanged
            } else {
                if (oldData.segments[i].cutoff && !data.segments[i].cutoff) {
                    shouldSave = true;
                }
                if (oldData.segments[i].story == null || !oldData.segments[i].story.equals(data.segments[i].story)) {
                    oldData.segments[i].story = data.segments[i].story;
                    shouldSave = shouldSave || !(oldData.segments[i].story == null);
                }
                if (oldData.segments[i].transcript == null || !oldData.segments[i].transcript.equals(data.segments[i].transcript)) {
                    oldData.segments[i].transcript = data.segments[i].transcript;
                    shouldSave = shouldSave || !(oldData.segments[i].transcript == null);
                }
                oldData.segments[i].cutoff = data.segments[i].cutoff;
            }
        }

        if (shouldSave) {
            saveData(oldData);
            if (updateFlashcardPdf) {
                showRecache();
            }
        }
    }

    /**
     * Maps the segment name to a file name: "intro" becomes news0 and "news-N" becomes news(N+1),
     * so "news-2" in episode 12 gives PROGRAMME + prefix + "12_news3.mp3" in storage.
     */
    File localMp3(String name) {
        if (name.equals("intro")) {
            name = "news0";
        }

        if (name.startsWith("news-")) {
            name = "news" + (Integer.valueOf(name.substring(5)) + 1);
        }

        String path = application.constants.PROGRAMME + getPrefix() + number + "_" + name + ".mp3";
        File dir = Utilities.getStorage(application);
        return new File(dir, path);
    }

    public File localPdf() {
        return localPdf(Languages.getLanguage());
    }

    private File localPdf(String lang) {
        String path = application.constants.PROGRAMME + getPrefix() + number;

        path += (lang != null ? "-" + lang : "") + ".pdf";

        File dir = Utilities.getStorage(application);
        return new File(dir, path);
    }

    /**
     * Applies the same name mapping as localMp3, so each remote file lines up with its local copy.
     */
    public String webMp3(String name) {
        if (name.startsWith("news-")) {
            name = "news" + (Integer.valueOf(name.substring(5)) + 1);
        }

        if (name.equals("intro")) {
            name = "news0";
        }

        // The date becomes a lowercase path; for example 5 March 2019 formats as "2019/mar0519".
        SimpleDateFormat sdf = new SimpleDateFormat("y/MMMddyy", Locale.US);
        return application.constants.AUDIO + sdf.format(date).toLowerCase(Locale.US) + "/" + application.constants.PROGRAMME + number + "-" + name + ".mp3";
    }

    /**
     * Languages.getPosition() - 1 gives -1 when no language is chosen, which selects the URL
     * without switch_lang.
     */
    public String webPdf() {
        return webPdf(Languages.getPosition() - 1);
    }

    private String webPdf(int language) {
        if (language != -1) {
            return application.constants.SERVER + "download/" + number + "/free-flashcards/?switch_lang=" + language;
        } else {
            return application.constants.SERVER + "download/" + number + "/free-flashcards/";
        }
    }

    boolean hasCacheExpired() {
        return hasCacheExpired("audio");
    }

    public boolean cacheWillExpire() {
        return cacheWillExpire("audio");
    }

    boolean withinSubscription() {
        return withinSubscription("audio");
    }

    /**
     * Not cached, or Offline mode, never counts as expired. Otherwise the special count -666000 or
     * more than 14 days past the subscription counts as expired.
     */
    boolean hasCacheExpired(String type) {
        if (!isCached() || application.getMode() == NisApplication.Mode.Offline) {
            return false;
        }

        int count = application.user.countExpiredDays(type, date);
        return (count == -666000 || count > 14);
    }

    /**
     * Counts from 1 to 14 mean the cache is still usable but will expire; 15, for example, is
     * already expired under hasCacheExpired.
     */
    boolean cacheWillExpire(String type) {
        if (!isCached() || application.getMode() == NisApplication.Mode.Offline) {
            return false;
        }

        int count = application.user.countExpiredDays(type, date);
        return (count > 0 && count <= 14);
    }

    /**
     * Unlike the other checks, this passes false as the third argument, and only a count of
     * exactly zero counts as inside the subscription.
     */
    boolean withinSubscription(String type) {
        return application.user.countExpiredDays(type, date, false) == 0;
    }

    /**
     * Episodes outside the subscription need the user to confirm before caching, because the
     * cached files may then be usable only while a subscription is active.
     */
    public void cache(Context context) {
        if (!withinSubscription()) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle("Cache may expire");
            dialog.setMessage("This episode is outside of your subscription date range(s). You can cache it and then access it offline only during your active subscription");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cache", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _cache();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            _cache();
        }
    }

    /**
     * Starts downloading every segment MP3, and the flashcard PDFs when the episode has them; this
     * works only in Normal mode with a network.
     */
    private void _cache() {
        if (application.getMode() != NisApplication.Mode.Normal) {
            return;
        }

        if (!Utilities.hasNetwork(application)) {
            return;
        }

        EpisodeJson data = loadData();

        // Set before data is checked, so that if the data has to be fetched first, onEpisodeLoaded
        // sees the flag and calls back into this method.
        caching = true;
        if (data != null && data.getSegments().size() > 0) {
            Toast.makeText(application, "Starting Download", Toast.LENGTH_SHORT).show();
            // Downloads from an earlier batch are stopped so they do not report into the new
            // progress array.
            if (queue != null) {
                for (DownloadFile task : queue) {
                    task.stop();
                }
            }
            queue = new ArrayList<>();

            int i = 0;
            for (int j = 0; j < data.getSegments().size(); j++) {
                EpisodeJson.Segment segment = data.getSegments().get(j);

                String name = segment.getSegment();
                DownloadFile file = new DownloadFile(j, webMp3(name), localMp3(name));
                file.setDelegate(this);
                file.start();
                queue.add(file);
                i++;
            }

            if (webPdf() != null && data.flashcard) {
                if (Languages.hasLanguages()) {
                    int l = 0;
                    for (String language : Languages.getCodes()) {
                        // PDF ids continue after the MP3 ids; for example, 3 segments and 2
                        // languages give ids 0 to 4 and a progress array of length 5, while l
                        // counts languages from 0 in the order webPdf expects.
                        DownloadFile file = new DownloadFile(i, webPdf(l), localPdf(language));
                        file.setDelegate(this);
                        file.start();
                        queue.add(file);
                        i++;
                        l++;
                    }
                } else {
                    DownloadFile file = new DownloadFile(i, webPdf(), localPdf());
                    file.setDelegate(this);
                    file.start();
                    queue.add(file);
                    i++;
                }
            }

            // The array is sized only after every download has been started, so a report that
            // arrives before this line finds the earlier array or null.
            progress = new int[i];
            currentProgress = 0;
            for (int j = 0; j < progress.length; j++) {
                progress[j] = 0;
            }

            notifyManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(application, "notification_channel");
            builder.setContentTitle("Episode #" + number)
                   .setContentText("Download in progress")
                   .setSmallIcon(R.drawable.notification);

            Intent notificationIntent = getEpisodeActivity();
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("number", number);
            // Using the episode number as the request code keeps a separate PendingIntent for each
            // episode.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(application, number, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            updateEpisode();
        } else {
            // With no cached data, the episode is fetched instead, and because caching is already
            // true the download restarts once the data arrives.
            update();
        }
    }

    /**
     * Stops downloads, removes the progress notification (whose id is the episode number), and
     * deletes the cached files.
     */
    void stopCache() {
        if (queue != null) {
            for (DownloadFile task : queue) {
                task.stop();
            }
            queue.clear();
        }

        NotificationManager notifyMgr = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyMgr != null) {
            notifyMgr.cancel(number);
        }

        caching = false;
        updateEpisode();
        removeCache();
    }

    @SuppressWarnings("WeakerAccess")
    Intent getEpisodeActivity() {
        return new Intent(application, EpisodeActivity.class);
    }

    /**
     * Averages all the slots into one overall percentage. It reports only when that value lands on
     * a multiple of 5 and beats the last one; for example slots of 100, 50 and 0 give 50, which is
     * shown if currentProgress was below it.
     */
    public void onProgress(int i, int value) {
        if (progress == null) {
            return;
        }

        progress[i] = value;
        int p = 0;
        for (int val : progress) {
            p += val;
        }
        p = p / progress.length;
        if ((p % 5 == 0) && (p > currentProgress)) {
            currentProgress = p;
            builder.setProgress(100, currentProgress, false);

            if (progressBar != null) {
                final int percent = currentProgress;
                // The ProgressBar is updated through the main looper, because Android views may be
                // changed only on the UI thread.
                Handler handler = new Handler(application.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(percent);
                        }
                    }
                });
            }

            Notification notification = builder.build();
            notifyManager.notify(number, notification);
        }
    }

    /**
     * Marks the slot as finished or failed, and returns early while any slot is still neither 100
     * nor -1.
     */
    public void onCached(int i, boolean success) {
        if (progress == null) {
            return;
        }

        progress[i] = success ? 100 : -1;
        boolean failure = false;
        for (int val : progress) {
            if ((val != 100) && (val != -1)) {
                return;
            } else if (val == -1) {
                failure = true;
            }
        }
        caching = false;

        if (progressBar != null) {
            Handler handler = new Handler(application.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    updateEpisode();
                }
            });
        }
        notifyManager.cancel(number);

        // The expiry flag is cleared and saved only when every file succeeded; a single -1 shows
        // the failure toast instead.
        if (!failure) {
            info.expired = false;
            saveInfo();
        } else {
            Toast.makeText(application, "Caching failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the MP3s for the current language's segments and every language PDF (or the single
     * PDF), and clears the expiry flag even if some deletions fail.
     */
    public void removeCache() {
        EpisodeJson data = loadData();
        if (data != null && data.getSegments().size() > 0) {
            info.expired = false;
            saveInfo();

            boolean deleted = true;
            for (EpisodeJson.Segment segment : data.getSegments()) {
                String name = segment.getSegment();
                if (localMp3(name).exists()) {
                    deleted = localMp3(name).delete() && deleted;
                }
            }

            if (Languages.hasLanguages()) {
                for (String language : Languages.getCodes()) {
                    if (localPdf(language).exists()) {
                        deleted = localPdf(language).delete() && deleted;
                    }
                }
            } else {
                if (localPdf().exists()) {
                    deleted = localPdf().delete() && deleted;
                }
            }

            // Listeners are notified only when every file that existed was deleted.
            if (deleted) {
                updateEpisode();
            }
        }
    }

    /**
     * Prefix added to cache and media file names; changing it means files already on disk will no
     * longer be found.
     */
    String getPrefix() {
        return "";
    }

    /**
     * Server path for episode requests, passed through constants.getApp.
     */
    String getUpdateUrl() {
        return "v2/episode";
    }

    /**
     * Background check of whether any cached MP3 differs in size from the server's copy.
     */
    private static class Task extends AsyncTask<Void, Void, Integer> {
        private final Episode episode;

        Task(Episode episode) {
            this.episode = episode;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            EpisodeJson data = episode.loadData();
            if (data == null) {
                return 0;
            }

            try {
                for (EpisodeJson.Segment segment : data.getSegments()) {
                    File file = episode.localMp3(segment.getSegment());
                    if (!file.exists()) {
                        return 0;
                    }

                    URL url = new URL(episode.webMp3(segment.getSegment()));
                    URLConnection connection = url.openConnection();

                    connection.connect();
                    int length = connection.getContentLength();
                    // Returns 1 when the server reports a size over 1024 bytes that differs from
                    // the local file by more than 1024 bytes; a missing local file, an unknown
                    // length or any error gives 0.
                    if (length > 1024 && Math.abs((int) file.length() - length) > 1024) {
                        return 1;
                    }
                }
            } catch (Exception ignored) {
                return 0;
            }
            return 0;
        }

        /**
         * Runs on the UI thread and, on a mismatch, sends both the re-cache broadcast and a normal
         * refresh.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (result != 0) {
                episode.showRecache();
                episode.updateEpisode();
            }
        }
    }

    public static class EpisodeJson {
        @JsonAttribute
        private Segment[] segments;

        @JsonAttribute
        public boolean flashcard = false;

        public EpisodeJson() {
        }

        public ArrayList<Segment> getSegments() {
            return getSegments(Languages.getLanguage());
        }

        /**
         * Names with '#' at index 2 belong to a language, whose code is the first two characters:
         * with code "fr", "fr#news-1" is kept and "news-1" is skipped, while a null code keeps
         * only names without '#'. Every name needs at least three characters, or charAt throws.
         */
        private ArrayList<Segment> getSegments(String code) {
            ArrayList<Segment> array = new ArrayList<>();
            for (Segment segment : segments) {
                if (code == null && segment.segment.charAt(2) != '#') {
                    array.add(segment);
                } else if (code != null && segment.segment.charAt(2) == '#' && segment.segment.substring(0, 2).equals(code)) {
                    array.add(segment);
                }
            }

            return array;
        }

        public static class Segment {
            @JsonAttribute private String segment;
            @JsonAttribute public boolean cutoff = false;
            @JsonAttribute public boolean ft = false;
            @JsonAttribute public String title;
            @JsonAttribute public String story;
            @JsonAttribute public String transcript;

            public Segment() {
            }

            /**
             * Removes the "xx#" language prefix, so "fr#news-1" gives "news-1", which localMp3 and
             * webMp3 expect.
             */
            public String getSegment() {
                return (segment.charAt(2) == '#' ? segment.substring(3) : segment);
            }
        }
    }

    /**
     * Per-episode record saved separately from the episode JSON; expired holds the result of the
     * last expiry check.
     */
    public static class Info {
        public int time = 0;
        public int transcript = 0;
        public boolean expired = false;

        public Info() {
        }
    }
}
