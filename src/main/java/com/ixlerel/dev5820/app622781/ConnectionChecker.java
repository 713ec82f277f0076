/*
 * Answers network-state questions from the ConnectivityManager of the context stored by init. Each
 * query goes through getManager, which returns null before init, so every query answers false
 * until then.
 */
package com.ixlerel.dev5820.app622781;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state queries. They answer false until init has given them the application context.
 */
public final class ConnectionChecker {
    private static Context context;

    public static void init(Context c) {
        // Storing the application context, not c itself, keeps an activity passed here from being
        // held by the static field.
        context = c.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = getManager();
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return (info != null) && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // Ethernet counts here too, so a wired connection also answers true.
        return (info != null) && info.isConnected()
                && ((info.getType() == ConnectivityManager.TYPE_WIFI)
                        || (info.getType() == ConnectivityManager.TYPE_ETHERNET));
    }

    /**
     * Unlike isOnline, this checks every network, not only the active one. It returns true as soon
     * as any is connected, and false with none or before init.
     */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = getManager();
        if (manager != null) {
            for (NetworkInfo info : manager.getAllNetworkInfo()) {
                if (info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
}
