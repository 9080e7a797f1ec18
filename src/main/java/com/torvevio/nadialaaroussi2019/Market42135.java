/*
 * Opens a store page for a sublink read from the app's string resources, choosing the link form by
 * store: an Amazon path, a link looked up for another store, or Google Play by default. Each
 * branch passes a primary link and a web link to MarketUtils.openMarketLink.
 */
package com.torvevio.nadialaaroussi2019;

import android.content.Context;
import android.widget.Toast;

public class Market42135 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market42135_sublink);
        if (MarketUtils.isAmazonStore()) {
            String appPath = MarketUtils.toAmazonPath(sublink);
            if (appPath.length() > 0) {
                MarketUtils.openMarketLink(context, "amzn://apps/" + appPath, "http://www.amazon.com/gp/mas/dl/" + appPath);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isOtherStore()) {
            String storeLink = MarketUtils.getOtherStoreLink(context, sublink);
            if (storeLink != null && !storeLink.equals("")) {
                MarketUtils.openMarketLink(context, storeLink, storeLink);
            }
        } else {
            // A details? or developer? sublink goes under store/apps/ on the web; any other, such
            // as search?q=x, goes directly under store/.
            MarketUtils.openMarketLink(context, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
        }
    }
}
