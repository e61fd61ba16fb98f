/*
 * Holds one offer as a JSON object of its fields, plus its state and retry count. It is built
 * either from an intent's extras or from a saved JSON entry, and toJson writes it back so
 * PrefsUtil can store whole task lists. The getters read with optInt and optString, so a missing
 * key reads as 0 or an empty string.
 */
package com.fenreren;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offer of the offer wall: the extras of the intent that brought it, its extras set since,
 * and its state (0 new, 1 awarded, 3 failed) and retry count.
 */
public class DownloadTask {
    /**
     * Only these keys are copied from an intent's extras; setExtra can add any other key later,
     * and it is saved with the rest.
     */
    private static final String[] KEYS = {"type", "number", "name", "app_name", "offer_key", "ad_key",
            "package_name", "hint", "register_type", "limit", "verified", "download_url"};
    private JSONObject data = new JSONObject();
    int state = 0;
    int retryCount = 0;
    Downloader downloader;

    DownloadTask(Bundle extras) {
        for (String key : KEYS) {
            if (extras != null && extras.get(key) != null) {
                setExtra(key, extras.get(key));
            }
        }
    }

    /**
     * Reads the shape that toJson writes, {"data":{...},"state":n,"retryCount":n}. A missing state
     * or retry count reads as 0.
     */
    DownloadTask(JSONObject json) {
        data = json.optJSONObject("data");
        state = json.optInt("state");
        retryCount = json.optInt("retryCount");
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("data", data);
            json.put("state", state);
            json.put("retryCount", retryCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    void setExtra(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: package "com.example.offer" gives the CacheDirs folder plus
     * "/download/com.example.offer.apk". Tasks for the same package therefore share one file.
     */
    String getSavePath() {
        return String.valueOf(CacheDirs.getDir()) + "/download/" + getPackageName() + ".apk";
    }

    public int getType() {
        return data.optInt("type");
    }

    public int getNumber() {
        return data.optInt("number");
    }

    public String getName() {
        return data.optString("name");
    }

    public String getAppName() {
        return data.optString("app_name");
    }

    public String getOfferKey() {
        return data.optString("offer_key");
    }

    public String getAdKey() {
        return data.optString("ad_key");
    }

    public String getPackageName() {
        return data.optString("package_name");
    }

    public String getHint() {
        return data.optString("hint");
    }

    public String getRegisterType() {
        return data.optString("register_type");
    }

    public int getLimit() {
        return data.optInt("limit");
    }

    public String getVerified() {
        return data.optString("verified");
    }

    public String getDownloadUrl() {
        return data.optString("download_url");
    }
}
