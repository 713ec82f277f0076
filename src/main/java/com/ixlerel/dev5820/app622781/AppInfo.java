package com.ixlerel.dev5820.app622781;

import android.content.Context;

/**
 * The application's name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the application label.
     */
    public static int getAppNameId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the package label when the id is 0.
     */
    public static String getAppName(Context c, int id) {
        if (id == 0) {
            return c.getPackageManager().getApplicationLabel(c.getApplicationInfo()).toString();
        }
        return c.getString(id);
    }
}
