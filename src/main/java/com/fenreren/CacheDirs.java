package com.fenreren;

import android.os.Environment;

class CacheDirs {
    /**
     * The offer wall's folder on external storage, or null while that is not mounted.
     */
    static String getDir() {
        // Unmounted gives null, which callers that join strings turn into a path starting with
        // "null".
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        // A storage root of "/sdcard" gives "/sdcard/dianle".
        return String.valueOf(Environment.getExternalStorageDirectory().getPath()) + "/dianle";
    }
}
