package com.fenreren;

import android.content.Intent;
import android.provider.Settings;

import java.util.TimerTask;

/**
 * After the installer opened while unknown sources are off: the security settings, where the
 * user can allow them.
 */
class InstallWaitTask extends TimerTask {
    private final DianleOfferHelpService service;

    InstallWaitTask(DianleOfferHelpService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        // Needed because the start comes from a service, which has no activity task to join.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }
}
