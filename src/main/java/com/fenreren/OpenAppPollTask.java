package com.fenreren;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hands each awarded task to the service's open-app tasks and empties the list; then the timer
 * stops.
 */
class OpenAppPollTask extends TimerTask {
    final DianleOfferHelpService service;
    private final Timer timer;

    OpenAppPollTask(DianleOfferHelpService service, Timer timer) {
        this.service = service;
        this.timer = timer;
    }

    /**
     * Subclasses override list() and handle() to reuse the drain loop below.
     */
    LinkedList<DownloadTask> list() {
        return DianleOfferHelpService.successList;
    }

    void handle(DownloadTask task) {
        service.updateOpenAppTask(task);
    }

    @Override
    public void run() {
        LinkedList<DownloadTask> list = list();
        synchronized (list) {
            while (!list.isEmpty()) {
                // Each task leaves the list before it is handled, so it is handled once.
                handle(list.removeFirst());
            }
        }
        // One pass per timer; tasks added after it wait for the next poll start.
        timer.cancel();
    }
}
