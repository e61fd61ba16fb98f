package com.fenreren;

import java.util.LinkedList;
import java.util.Timer;

/**
 * Reports each task of the opened apps to the ad server and empties the list; then the timer
 * stops.
 */
class DownedAppPollTask extends OpenAppPollTask {
    DownedAppPollTask(DianleOfferHelpService service, Timer timer) {
        super(service, timer);
    }

    /**
     * Drains pendingOpenList instead of successList, with the parent's same lock-and-empty loop.
     */
    @Override
    LinkedList<DownloadTask> list() {
        return DianleOfferHelpService.pendingOpenList;
    }

    /**
     * Each opened task is reported in list order, once, since it is taken off before this runs.
     */
    @Override
    void handle(DownloadTask task) {
        service.reportOpenedApp(task);
    }
}
