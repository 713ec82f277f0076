package com.ixlerel.dev5820.app622781;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links. This build is for Google Play: neither the Amazon Appstore nor an alternate market
 * is used.
 */
public final class MarketUtils {

    private MarketUtils() {
    }

    public static boolean isAmazonMarket() {
        return false;
    }

    public static boolean isAlternateMarket() {
        return false;
    }

    /**
     * The Amazon Appstore node ("android?p=" + package) of a "details?id=" link, or "" for any
     * other link.
     */
    public static String getAmazonPath(String appUrl) {
        Uri uri = Uri.parse(appUrl);
        String id = "details".equals(uri.getPath()) ? uri.getQueryParameter("id") : null;
        return id == null || id.isEmpty() ? "" : "android?p=" + id;
    }

    /**
     * The alternate market's URI of the link: none, as no alternate market is used.
     */
    public static String getMarketUri(Context context, String appUrl) {
        return null;
    }

    /**
     * Views marketUri, or webUri when no app handles marketUri.
     */
    public static void openMarketLink(Context c, String marketUri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        if (!(c instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse(webUri));
            c.startActivity(intent);
        }
    }
}
