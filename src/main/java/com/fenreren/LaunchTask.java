package com.fenreren;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shortly after a launch: the points for the task, while it has none yet. Its one-shot timer ends
 * with it.
 */
class LaunchTask extends TimerTask {
    private final DianleOfferHelpService service;
    private final DownloadTask task;
    private final Timer timer;

    LaunchTask(DianleOfferHelpService service, DownloadTask task, Timer timer) {
        this.service = service;
        this.task = task;
        this.timer = timer;
    }

    @Override
    public void run() {
        // Cancelled first, since this timer serves only this one task.
        timer.cancel();
        // Only state 0 is awarded here; an awarded (1) or failed (3) task gets nothing more.
        if (task.state == 0) {
            service.awardPoints(task, service);
        }
    }
}
