package com.fenreren;

import android.content.Context;
import android.content.pm.PackageManager;

class TaskChecker {
    /**
     * True when the task's app is installed.
     */
    static boolean shouldAward(Context context, DownloadTask task) {
        try {
            // Flags 0: only the package's presence matters. NameNotFoundException means not
            // installed.
            context.getPackageManager().getPackageInfo(task.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True the first time only for each offerKey and adKey pair.
     */
    static synchronized boolean shouldAwardOpen(Context context, String offerKey, String adKey) {
        // Offer "o1" and ad "a1" give "opened_o1_a1". The method's class lock keeps two callers
        // from both finding it empty and both returning true.
        String key = "opened_" + offerKey + "_" + adKey;
        if (PrefsUtil.loadString(context, key).length() > 0) {
            return false;
        }
        PrefsUtil.saveString(context, key, "true");
        return true;
    }
}
