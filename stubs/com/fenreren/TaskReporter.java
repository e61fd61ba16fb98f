/*
 * Stand-in for the offer wall's ad server reports (not rebuilt): keeps the packages reported.
 */
package com.fenreren;

import java.util.ArrayList;
import java.util.List;

public class TaskReporter {
    public static final List<String> queued = new ArrayList<>();
    public static final List<String> opened = new ArrayList<>();

    static synchronized void reportQueued(String packageName) {
        queued.add(packageName);
    }

    static synchronized void reportOpened(String packageName) {
        opened.add(packageName);
    }
}
