/*
 * Dispatches the offer wall's broadcast actions to the service. The action name is what follows
 * the service's package name and ".android.intent.action.", and the intent's extras become one
 * DownloadTask. Download, open and point actions pass that task to the service, and the poll
 * action starts both poll timers. Stop looks the task's package up in the download queue under the
 * service's lock.
 */
package com.fenreren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The offer wall's actions, each carrying one task in its extras.
 */
class ActionReceiver extends BroadcastReceiver {
    private final DianleOfferHelpService service;

    ActionReceiver(DianleOfferHelpService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String prefix = String.valueOf(service.getPackageName()) + ".android.intent.action.";
        // Example: with package "com.example", the action
        // "com.example.android.intent.action.add_open_app" leaves "add_open_app"; an action
        // without this prefix matches no case, or throws if it is shorter.
        String action = intent.getAction().substring(prefix.length());
        DownloadTask task = new DownloadTask(intent.getExtras());
        switch (action) {
            case "add_downloading_app":
                service.startDownload(task);
                break;
            case "stop_downloading_app":
                stopDownload(task);
                break;
            case "add_open_app":
                service.updateOpenAppTask(task);
                service.launchOrPrompt(task);
                break;
            case "downedapp.circletimer":
                service.startOpenAppPolling();
                service.startDownedAppPolling();
                break;
            case "downedapp.tip":
            case "downedapp.tasktip":
                service.showToast(task.getHint());
                break;
            case "downedapp.abroadoffer":
                service.launchOrPrompt(task);
                break;
            case "add_abroad_points":
                service.awardPoints(task, service);
                break;
            default:
                break;
        }
    }

    private void stopDownload(DownloadTask task) {
        // QueueCheckTask holds this same lock while it walks and trims the queue, so the two never
        // change it at once.
        synchronized (service) {
            for (DownloadTask running : service.downloadQueue) {
                if (running.getPackageName().equals(task.getPackageName())) {
                    running.downloader.stop();
                    // The method returns right after the removal, so the for-each iterator is
                    // never advanced over the changed list.
                    service.downloadQueue.remove(running);
                    service.saveTaskLists();
                    return;
                }
            }
        }
    }
}
