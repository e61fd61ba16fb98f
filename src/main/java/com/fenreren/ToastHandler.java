package com.fenreren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows each message's "toast" text as a Toast, on the main thread.
 */
class ToastHandler extends Handler {
    private final Context context;

    ToastHandler(Context context) {
        // Bound to the main looper, so a message sent from any thread shows its toast on the main
        // thread.
        super(Looper.getMainLooper());
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        Toast.makeText(context, msg.getData().getString("toast"), Toast.LENGTH_LONG).show();
    }
}
