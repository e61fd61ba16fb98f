package com.fenreren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The screen turned on: the service polls its awarded and its opened apps.
 */
class ScreenReceiver extends BroadcastReceiver {
    private final DianleOfferHelpService service;

    ScreenReceiver(DianleOfferHelpService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only screen-on counts. It drains both the awarded and the opened lists.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            service.startOpenAppPolling();
            service.startDownedAppPolling();
        }
    }
}
