/*
 * Resolves one theme attribute at a time through obtainStyledAttributes, recycles the TypedArray
 * before returning, and gives 0 when the attribute is unset.
 */
package com.ixlerel.dev5820.app622781;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id the attribute holds; 0 if unset.
     */
    public static int getAttrResourceId(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static Context wrapTheme(Context c, int themeResId) {
        // Theme id 0 means no theme, so the context is returned without a wrapper.
        return themeResId == 0 ? c : new ContextThemeWrapper(c, themeResId);
    }

    public static int getForegroundColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * activeColor at about 40 % opacity.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        // Keeps the RGB bits and sets alpha to 0x66 (102 of 255), e.g. 0xFF3366CC becomes
        // 0x663366CC.
        return (activeColor & 0x00FFFFFF) | 0x66000000;
    }
}
