/*
 * Stand-in for the Dianle offer wall, an ad service that pays points for trying apps; it is not
 * rebuilt. The ad server's account is a points balance kept in the app's SharedPreferences,
 * credited by the add_score.success broadcast that DianleOfferHelpService.awardPoints sends.
 */
package com.fenreren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

public class Dianle {
    private static final String BALANCE = "balance";
    private static Context appContext;
    private static String appId;
    private static String channel;
    private static String customActivity;
    private static String customService;

    public static void initDianleContext(Context context, String id, String channelId) {
        appId = id;
        channel = channelId;
        Context app = context.getApplicationContext();
        if (app != appContext) {
            appContext = app;
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    synchronized (Dianle.class) {
                        SharedPreferences prefs = prefs(c);
                        long balance = prefs.getLong(BALANCE, 0) + intent.getIntExtra("number", 0);
                        prefs.edit().putLong(BALANCE, balance).commit();
                    }
                }
            }, new IntentFilter(String.valueOf(app.getPackageName()) + ".action.add_score.success"));
        }
    }

    public static void setCustomActivity(String className) {
        customActivity = className;
    }

    public static void setCustomService(String className) {
        customService = className;
    }

    public static void showOffers(Context context) {
        context.startService(new Intent().setClassName(context, customService));
        context.startActivity(new Intent().setClassName(context, customActivity));
    }

    public static void getTotalMoney(Context context, GetTotalMoneyListener listener) {
        listener.getTotalMoneySuccessed(String.valueOf(appId) + "/" + channel, prefs(context).getLong(BALANCE, 0));
    }

    public static synchronized void spendMoney(Context context, int amount, SpendMoneyListener listener) {
        SharedPreferences prefs = prefs(context);
        long balance = prefs.getLong(BALANCE, 0);
        if (amount > balance) {
            listener.spendMoneyFailed("balance " + balance + " is below " + amount);
            return;
        }
        prefs.edit().putLong(BALANCE, balance - amount).commit();
        listener.spendMoneySuccess(balance - amount);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dianle_account", Context.MODE_PRIVATE);
    }
}
