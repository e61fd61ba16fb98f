/*
 * Stand-in for Umeng analytics: keeps the events that it is given, in order.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    public static final List<String> events = new ArrayList<>();

    public static void setSessionContinueMillis(long millis) {
    }

    public static void setDebugMode(boolean debug) {
    }

    /**
     * Records text only. Umeng itself times begin-to-end spans.
     */
    public static void onEventBegin(Context context, String event) {
        events.add("begin " + event);
    }

    public static void onEventEnd(Context context, String event) {
        events.add("end " + event);
    }

    public static void onResume(Context context) {
        events.add("resume");
    }

    public static void onPause(Context context) {
        events.add("pause");
    }
}
