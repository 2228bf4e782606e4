/*
 * A static helper. init must run before isConnected, which uses the stored Context, and it keeps
 * the application context rather than the caller's component.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's ConnectivityManager. AudioCacheService hands it the application
 * context when it is created.
 */
final class ConnectivityChecker {
    private static Context context;

    static void init(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return info != null && info.isConnected();
    }
}
