/*
 * Opens a store page whose path comes from a string resource. The link form depends on the market:
 * an Amazon app link, an alternate market URI, or a Google Play market link paired with a web URL.
 */
package com.ixlerel.dev5820.app622781;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1583850580_6b06bfac50 {
    public void runIntent (Context context) {
        String app_url = context.getApplicationContext().getResources().getString(R.string.Googleplay_1583850580_6b06bfac50_sublink);
        String amazon_node = "";
        if (MarketUtils.isAmazonMarket()) {
            amazon_node = MarketUtils.getAmazonPath(app_url);
            // An empty Amazon path means no link can be built, so a toast is shown.
            if (amazon_node.length() > 0) {
                MarketUtils.openMarketLink(context,
                        "amzn://apps/" + amazon_node,
                        "http://www.amazon.com/gp/mas/dl/" + amazon_node);
            } else {
                Toast.makeText (context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            if (MarketUtils.isAlternateMarket()) {
                String market_uri = MarketUtils.getMarketUri(context, app_url);
                // If no URI is given, nothing happens.
                if (market_uri != null && !market_uri.equals("")) {
                    MarketUtils.openMarketLink(context, market_uri, market_uri);

                }
            } else {
                MarketUtils.openMarketLink(context,
                        "market://" + app_url,
                        ((app_url.startsWith("details?") || app_url.startsWith("developer?")) ? "http://play.google.com/store/apps/" : (app_url.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + app_url);
            }
        }
    }
}
