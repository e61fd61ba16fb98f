package com.fenreren;

import java.io.File;
import java.util.Iterator;
import java.util.TimerTask;

/**
 * Each second: a task of the download queue whose transfer has ended leaves the queue; done, it
 * joins the downloaded apps, and the installer opens (installApk toasts a file that is no APK).
 */
class QueueCheckTask extends TimerTask {
    private final DianleOfferHelpService service;

    QueueCheckTask(DianleOfferHelpService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Same lock as stopDownload, so the queue does not change while it is walked.
        synchronized (service) {
            Iterator<DownloadTask> it = service.downloadQueue.iterator();
            while (it.hasNext()) {
                DownloadTask task = it.next();
                if (task.downloader.isEnded()) {
                    // Iterator.remove is the only way to drop an element during this loop.
                    it.remove();
                    // Only a complete transfer joins downedAppList, and only if containsTask finds
                    // no match already in it.
                    if (task.downloader.isCompleted() && !service.containsTask(service.downedAppList, task)) {
                        service.downedAppList.add(task);
                        service.saveTaskLists();
                    }
                    // Reached for every ended task, complete or not.
                    service.installApk(new File(task.getSavePath()), task);
                }
            }
        }
    }
}
