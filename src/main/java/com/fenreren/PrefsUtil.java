/*
 * Keeps the SDK's state in one private preferences file. Task lists are stored as JSON arrays of
 * DownloadTask.toJson objects, and the files being downloaded as a JSON array of their names.
 * Loading never throws: an absent key reads as "" and a value that does not parse reads as an
 * empty array, so both give an empty list.
 */
package com.fenreren;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedList;

/**
 * The offer wall SDK's preferences: task lists as JSON arrays, and the files being downloaded.
 */
class PrefsUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dianle_offer", Context.MODE_PRIVATE);
    }

    static void saveString(Context context, String key, String value) {
        // commit writes synchronously, so a value saved here can be loaded at once by another
        // thread or by a newly created service.
        prefs(context).edit().putString(key, value).commit();
    }

    static String loadString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    static String serialize(LinkedList<DownloadTask> list) {
        JSONArray array = new JSONArray();
        for (DownloadTask task : list) {
            array.put(task.toJson());
        }
        return array.toString();
    }

    private static JSONArray loadArray(Context context, String key) {
        String value = loadString(context, key);
        try {
            return value.length() == 0 ? new JSONArray() : new JSONArray(value);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static LinkedList<DownloadTask> loadList(Context context, String key) {
        JSONArray array = loadArray(context, key);
        LinkedList<DownloadTask> list = new LinkedList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new DownloadTask(array.optJSONObject(i)));
        }
        return list;
    }

    static LinkedList<DownloadItem> loadDownloadSizes(Context context, String key) {
        JSONArray array = loadArray(context, key);
        LinkedList<DownloadItem> list = new LinkedList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each entry is a bare file name, as saveDownloadSizes writes it; Downloader compares
            // it with File.getName, so no folder is part of it.
            list.add(new DownloadItem(array.optString(i)));
        }
        return list;
    }

    static void saveDownloadSizes(Context context, String key, LinkedList<DownloadItem> list) {
        JSONArray array = new JSONArray();
        for (DownloadItem item : list) {
            array.put(item.getFileName());
        }
        saveString(context, key, array.toString());
    }

    /**
     * True when the package manager reads the file as an APK.
     */
    static boolean isFileValid(Context context, String path) {
        // getPackageArchiveInfo returns null for a file it cannot parse as a package, such as a
        // text page or a partly written download.
        return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
    }
}
