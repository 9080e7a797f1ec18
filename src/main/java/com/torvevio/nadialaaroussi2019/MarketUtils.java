/*
 * Builds and opens store links from sublinks of the form "details?id=X", with the store fixed by
 * the static field store. Links open through ACTION_VIEW, falling back from the app link to the
 * web link. A toast is shown only when neither resolves.
 */
package com.torvevio.nadialaaroussi2019;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Links to the store this build is published in.
 */
public final class MarketUtils
{
    enum Store
    {
        GOOGLE_PLAY,
        AMAZON,
        OTHER
    }

    /* the store this build is published in */
    static Store store = Store.GOOGLE_PLAY;

    private MarketUtils()
    {
    }

    public static boolean isAmazonStore()
    {
        return store == Store.AMAZON;
    }

    public static boolean isOtherStore()
    {
        return store == Store.OTHER;
    }

    // the app id of a "details?id=X" sublink, or "" for any other sublink
    private static String appId(String sublink)
    {
        // For example "details?id=a.b" gives "a.b", and "search?q=a" gives "".
        return sublink.startsWith("details?id=")? sublink.substring("details?id=".length()) : "";
    }

    // Amazon's "android?p=X" path of a "details?id=X" sublink, or "" where there is none
    public static String toAmazonPath(String sublink)
    {
        String id = appId(sublink);
        return (id.length() > 0)? "android?p=" + id : "";
    }

    // the other store's link of a "details?id=X" sublink, or "" where there is none
    public static String getOtherStoreLink(Context context, String sublink)
    {
        String id = appId(sublink);
        return (id.length() > 0)? "samsungapps://ProductDetail/" + id : "";
    }

    // views the app link, else the web link, else tells that neither could be opened
    public static void openMarketLink(Context context, String appLink, String webLink)
    {
        if(!view(context, appLink) && !view(context, webLink))
        {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String link)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if(!(context instanceof Activity))
        {
            // A context that is not an Activity has no task to start into, so the view needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch(ActivityNotFoundException e)
        {
            // Only a missing handler counts as failure; other exceptions from startActivity pass
            // to the caller.
            return false;
        }
    }
}
