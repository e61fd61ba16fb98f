/*
 * Fetches one app's APK over HTTP on the caller's thread. Volatile fields record the bytes read
 * against the Content-Length, so other threads can poll the percent, the end and the completion.
 * start must come first: it sets the target file and adds its name to the "threadDownSize"
 * preference list, and download removes the name again however the transfer ends. stop only sets a
 * flag that the read loop checks.
 */
package com.fenreren;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * Downloads one offered app into its file. While a transfer runs, its file is named in the
 * "threadDownSize" list, so that a new service deletes what a dead one left half written.
 */
class Downloader {
    private final Context context;
    private final String url;
    private final String appName;
    private File file;
    /**
     * Stays -1 until the response's length is read; getContentLength also gives -1 when the server
     * sends no length, and getPercent then stays 0.
     */
    private volatile long total = -1;
    private volatile long done = 0;
    private volatile boolean stopped = false;
    private volatile boolean ended = false;
    private volatile boolean completed = false;

    Downloader(Context context, String url, String appName) {
        this.context = context;
        this.url = url;
        this.appName = appName;
    }

    void start(String savePath) {
        file = new File(savePath);
        noteFile(true);
    }

    /**
     * The transfer, which a stop ends at its next read: an HTTP GET of the URL into the file,
     * counted against its Content-Length.
     */
    void download() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                }
            } finally {
                out.close();
                in.close();
            }
            // With no length, any transfer that was not stopped counts as complete. With a length,
            // every byte must have arrived, e.g. 4096 of 4096.
            completed = !stopped && (total < 0 || done == total);
        } catch (IOException e) {
            Log.w("Downloader", String.valueOf(appName) + " download failed", e);
        } finally {
            if (stopped) {
                file.delete();
            }
            noteFile(false);
            ended = true;
        }
    }

    void stop() {
        stopped = true;
    }

    int getPercent() {
        return total > 0 ? (int) (done * 100 / total) : 0;
    }

    boolean isEnded() {
        return ended;
    }

    boolean isCompleted() {
        return completed;
    }

    private void noteFile(boolean add) {
        // The class-wide lock keeps Downloaders from overwriting each other's names, since each
        // reads, edits and rewrites the same preference list.
        synchronized (Downloader.class) {
            LinkedList<DownloadItem> list = PrefsUtil.loadDownloadSizes(context, "threadDownSize");
            // Walks backwards so that remove(i) does not shift entries still to be checked;
            // duplicates of the name go too.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getFileName().equals(file.getName())) {
                    list.remove(i);
                }
            }
            if (add) {
                list.add(new DownloadItem(file.getName()));
            }
            PrefsUtil.saveDownloadSizes(context, "threadDownSize", list);
        }
    }
}
