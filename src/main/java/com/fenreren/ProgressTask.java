/*
 * Runs on a timer and posts a progress notification for one downloading task. Once the Downloader
 * reports the transfer ended, it removes the notification and cancels itself.
 */
package com.fenreren;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.TimerTask;

/**
 * Each second, a notification with the app's name and the percent done; it goes, with this
 * task, once the transfer has ended.
 */
class ProgressTask extends TimerTask {
    private final DianleOfferHelpService service;
    private final DownloadTask task;

    ProgressTask(DianleOfferHelpService service, DownloadTask task) {
        this.service = service;
        this.task = task;
    }

    @Override
    public void run() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The package name's hash keys the notification, so each run replaces the previous one for
        // that app and cancel finds it.
        int id = task.getPackageName().hashCode();
        if (task.downloader.isEnded()) {
            manager.cancel(id);
            cancel();
            return;
        }
        // Example: 512 of 2048 bytes done gives 25, shown as "25%" with the bar at 25 of 100.
        int percent = task.downloader.getPercent();
        Notification notification = new Notification.Builder(service)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(task.getAppName())
                .setContentText(String.valueOf(percent) + "%")
                .setProgress(100, percent, false)
                .build();
        manager.notify(id, notification);
    }
}
