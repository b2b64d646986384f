/*
 * Each instance is a one-shot job run on a shared pool of three threads. start queues it; the
 * worker streams the body to the temp file and reports through posted main-thread runnables. stop
 * may be called from the main thread at any point. stopped and connection are volatile because
 * both threads touch them, and every posted callback checks stopped again before calling the
 * delegate.
 */
package com.ralvalor.newsinslow.tasks;

import android.os.Handler;
import android.os.Looper;

import com.ralvalor.newsinslow.Episode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file of an episode into a ".part" file beside the target and renames it when
 * complete. The delegate hears onProgress(index, percent) and finally onCached(index, success), on
 * the main thread. After stop() it hears nothing more and the partial file is deleted.
 */
public class DownloadFile implements Runnable {
    private static final int THREADS = 3;
    private static final ExecutorService executor = Executors.newFixedThreadPool(THREADS);

    private final int index;
    private final String url;
    private final File target;
    private final File temp;
    private Episode delegate;
    private volatile boolean stopped = false;
    private volatile HttpURLConnection connection;

    public DownloadFile(int index, String url, File target) {
        this.index = index;
        this.url = url;
        this.target = target;
        // e.g. target nse483_news0.mp3 downloads into nse483_news0.mp3.part.
        this.temp = new File(target.getPath() + ".part");
    }

    public void setDelegate(Episode delegate) {
        this.delegate = delegate;
    }

    public void start() {
        executor.execute(this);
    }

    public void stop() {
        stopped = true;
        // Copied to a local because the worker may set the field to null between the check and the
        // call.
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        // The worker deletes the file too if it is still writing.
        temp.delete();
    }

    @Override
    public void run() {
        // A job stopped while still queued never connects.
        if (stopped) return;

        boolean success = false;
        try {
            File dir = target.getParentFile();
            // The mkdirs result is not checked here; a missing directory surfaces when the temp
            // file is opened, as an IOException that ends in failure.
            if (dir != null && !dir.isDirectory()) dir.mkdirs();

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                // This is -1 when the server sends no length, which turns progress reporting off.
                long length = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    int lastPercent = -1;
                    int n;
                    while (!stopped && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        total += n;
                        if (length > 0) {
                            // Computed in long so large files do not overflow; e.g. 16384 of
                            // 2,000,000 bytes gives 0. A percent is reported only when it changes
                            // and never at 100, since completion is reported by onCached.
                            int percent = (int) (total * 100 / length);
                            if (percent != lastPercent && percent < 100) {
                                lastPercent = percent;
                                progress(percent);
                            }
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The old target is deleted first because renameTo may not replace an existing
                // file. A stop after the loop still counts as failure.
                success = !stopped && (!target.exists() || target.delete()) && temp.renameTo(target);
            }
        } catch (IOException | RuntimeException e) {
            // A stop() that disconnects mid-connect surfaces as a RuntimeException.
            success = false;
        } finally {
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
            connection = null;
        }

        // Any failure, including a stop, removes the partial file.
        if (!success) temp.delete();
        // A stopped job never reports; any other job reports exactly once.
        if (!stopped) finished(success);
    }

    private void progress(final int percent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!stopped && delegate != null) delegate.onProgress(index, percent);
            }
        });
    }

    private void finished(final boolean success) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!stopped && delegate != null) delegate.onCached(index, success);
            }
        });
    }
}
