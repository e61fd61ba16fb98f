/*
 * On a package-added broadcast, looks the new package up among the service's downloaded offers.
 * For the first match it adds a home-screen shortcut and hands the task to launchOrPrompt. A
 * package that matches no offer is ignored.
 */
package com.fenreren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * An app of the downloaded offers was installed: a shortcut to it, then it is launched.
 */
class PackageReceiver extends BroadcastReceiver {
    private final DianleOfferHelpService service;

    PackageReceiver(DianleOfferHelpService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        // A data URI such as "package:com.example.offer" yields "com.example.offer".
        String packageName = intent.getData().getSchemeSpecificPart();
        for (DownloadTask task : service.downedAppList) {
            if (task.getPackageName().equals(packageName)) {
                DianleOfferHelpService.createShortcut(service, packageName);
                service.launchOrPrompt(task);
                return;
            }
        }
    }
}
