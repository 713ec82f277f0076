package com.ixlerel.dev5820.app622781;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it draws no views and makes no network requests.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
