package com.ixlara.ecat.commonui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.AppInitializer;

/**
 * Keeps the referrer the app was installed from (com.android.vending.INSTALL_REFERRER), or a deep
 * link that arrived before the first synchronisation, in the app's preferences. Null clears it.
 */
public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {

    private static final String PREFS_NAME = "install_referrer";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.hasExtra(KEY_REFERRER)) {
            store(context, intent.getStringExtra(KEY_REFERRER));
        }
    }

    public static void setReferrer(String referrer) {
        store(AppInitializer.getApplication(), referrer);
    }

    private static void store(Context context, String referrer) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (referrer == null) {
            editor.remove(KEY_REFERRER);
        } else {
            editor.putString(KEY_REFERRER, referrer);
        }
        editor.apply();
    }
}
