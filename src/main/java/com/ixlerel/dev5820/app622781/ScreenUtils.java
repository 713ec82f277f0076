package com.ixlerel.dev5820.app622781;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for lists whose column count follows the screen width.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Whether lists adapt their column count to their width: always.
     */
    public static boolean adaptsColumns(Context context) {
        return true;
    }

    /**
     * The portrait width of the screen in pixels, the width a list's column count is set for.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
