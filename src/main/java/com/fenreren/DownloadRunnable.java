package com.fenreren;

/**
 * One download on the service's executor: the progress timer, then the transfer.
 */
class DownloadRunnable implements Runnable {
    private final DianleOfferHelpService service;
    private final DownloadTask task;

    DownloadRunnable(DianleOfferHelpService service, DownloadTask task) {
        this.service = service;
        this.task = task;
    }

    @Override
    public void run() {
        // The timer starts first because download() blocks until the transfer ends. Started after,
        // it would show nothing of it.
        service.startProgressTimer(task);
        task.downloader.download();
    }
}
