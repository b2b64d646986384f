/*
 * Moves episodes from an older per-episode cache to the current list format. Old cache files are
 * those in the app's files directory whose names contain "episode_intro", and showDialog offers
 * the upgrade. Accepting refreshes the basic episode list, then the advanced list if advanced mode
 * is on. Only after both does upgrade match each file to an episode by the digits in its name and
 * call Episode.upgrade with a level read from the file. Each success deletes its file, and a
 * progress dialog closes once every matched file is done or at the first failure.
 */
package com.ralvalor.newsinslow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.common.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Covers the unchecked cast of the deserialized line list in getLevel.
 */
@SuppressWarnings("unchecked")
public class Upgrade4 {
    private static final String TAG = Upgrade4.class.getName();
    private final Activity activity;
    /**
     * Set by the first failed episode, so its toast and dismissal happen once and later successes
     * stop updating the message.
     */
    private boolean error = false;

    public Upgrade4(Activity activity) {
        this.activity = activity;
    }

    public boolean hasOldCache() {
        return getOldCache().size() > 0;
    }

    public void showDialog() {

        // The dialog cannot be cancelled from outside; "Not Now" closes it without touching the
        // files, so hasOldCache stays true.
        new BottomDialog.Builder(activity)
                .setTitle(R.string.upgrade_available)
                .setContent(R.string.upgrade_available_body)
                .setPositiveText("Upgrade")
                .setPositiveBackgroundColorResource(R.color.colorPrimary)
                .setPositiveTextColorResource(android.R.color.white)
                .onPositive(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(@NonNull BottomDialog dialog) {
                        if(cannotUpgrade()) {
                            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_LONG).show();
                        } else {
                            upgradeList();
                        }
                    }
                })
                .setNegativeText("Not Now")
                .setNegativeTextColorResource(R.color.colorPrimary)
                .setCancelable(false)
                .show();
    }

    private boolean cannotUpgrade() {
        return !Utilities.hasNetwork(activity);
    }

    private void upgradeList() {
        final ProgressDialog dialog = ProgressDialog.show(activity,
                "Upgrading", "Upgrading episodes", true);
        final NisApplication app = (NisApplication) activity.getApplication();
        // The nested callbacks fix the order: the basic list, then the advanced list, then the
        // per-file upgrade, so getEpisodeByNum searches freshly loaded lists.
        app.episodes.upgrade(new Runnable() {
            @Override
            public void run() {
                if(app.constants.ADVANCED) {
                    app.advEpisodes.upgrade(new Runnable() {
                        @Override
                        public void run() {
                            upgrade(dialog);
                        }
                    });
                } else {
                    upgrade(dialog);
                }
            }
        });
    }

    private void upgrade(final ProgressDialog dialog) {
        NisApplication app = (NisApplication) activity.getApplication();
        // An empty list after the refresh means the download gave nothing, so no file could be
        // matched; every file is kept.
        if(app.episodes.count() <= 0) {
            Toast.makeText(activity, "Failed to upgrade episodes", Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }

        boolean shouldUpgrade = false;
        ArrayList<File> files = getOldCache();
        // A synchronized copy, since success callbacks may run concurrently. Each success removes
        // its file, a file with no listed episode is taken off at once (and kept on disk), and the
        // dialog closes when the copy is empty.
        final List<File> list = Collections.synchronizedList(new ArrayList<>(files));
        for(final File file : files) {
            final Episode episode = getEpisode(file);
            if(episode == null) { list.remove(file); continue; }
            episode.upgrade(getLevel(file), new Runnable() {
                @Override
                public void run() {
                    synchronized (list) {
                        list.remove(file);
                        file.delete();
                        // The dialog closes on the last success; after an error, only the count
                        // message is no longer updated.
                        if (list.size() == 0) {
                            dialog.dismiss();
                        } else if(!error) {
                            dialog.setMessage(list.size() +
                                    " episode" + (list.size() > 1 ? "s" : "") + " left");
                        }
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Only the first failure reports and closes the dialog, and the failed file
                    // stays on disk.
                    if(!error) {
                        Toast.makeText(activity, "Failed to upgrade at least one episode", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        error = true;
                    }
                }
            });
            shouldUpgrade = true;
        }
        // Without this, the dialog would stay open when no file matched an episode.
        if(!shouldUpgrade) dialog.dismiss();
    }

    private ArrayList<File> getOldCache() {
        ArrayList<File> files = new ArrayList<>();

        for(File file : activity.getFilesDir().listFiles()) {
            if(!file.getName().contains("episode_intro")) continue;
            files.add(file);
        }
        return files;
    }

    private Episode getEpisode(File file) {
        NisApplication app = (NisApplication) activity.getApplication();

        // Every non-digit is stripped, so a name such as adv_episode_intro12 gives 12; the "adv_"
        // part then picks the advanced list.
        int id = Integer.valueOf(file.getName().replaceAll("\\D", ""));
        if(file.getName().contains("adv_")) {
            return app.advEpisodes.getEpisodeByNum(id);
        } else {
            return app.episodes.getEpisodeByNum(id);
        }
    }

    // Derives the subscription level from which cached lines were fully available
    private String getLevel(File file) {
        try (ObjectInputStream ois = new ObjectInputStream(
                    new BufferedInputStream(new FileInputStream(file)))) {
            ArrayList<String> lines = (ArrayList<String>) ois.readObject();
            // Files with three or fewer lines, and any file that cannot be read or cast, count as
            // gold.
            if(lines.size() <= 3) return "gold";
            String threeLine = lines.get(2);
            String finalLine = lines.get(lines.size() - 1);

            // Starts at audio. A third line with neither marker raises it to bronze, and a last
            // line with neither marker sets silver whatever the third line held. A plain third
            // line with a last line of "-End of Free Content-" gives bronze.
            String level = "audio";
            if (!threeLine.contains("-End of Free Content-") &&
                    !threeLine.contains("Full content is not available")) {
                level = "bronze";
            }
            if (!finalLine.contains("-End of Free Content-") &&
                    !finalLine.contains("Full content is not available")) {
                level = "silver";
            }
            return level;
        } catch(Exception ex) {
            return "gold";
        }
    }
}
