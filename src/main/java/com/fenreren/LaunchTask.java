package com.fenreren;

import java.util.TimerTask;

/**
 * Shortly after a launch: the points for the task, while it has none yet.
 */
class LaunchTask extends TimerTask {
    private final DianleOfferHelpService service;
    private final DownloadTask task;

    LaunchTask(DianleOfferHelpService service, DownloadTask task) {
        this.service = service;
        this.task = task;
    }

    @Override
    public void run() {
        if (task.state == 0) {
            service.awardPoints(task, service);
        }
    }
}
