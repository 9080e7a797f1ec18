/*
 * Checks which store link Market42135 and Market42136 open for each value of MarketUtils.store. It
 * reads the data of the next activity started on the Robolectric application, and the toast shown
 * when nothing can be opened. The store is a static field, so every test that changes it relies on
 * the After method to set it back.
 */
package com.torvevio.nadialaaroussi2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void publishOnGooglePlay()
    {
        // Resets the shared static store to GOOGLE_PLAY, so a test that changed it can't affect
        // the next one.
        MarketUtils.store = MarketUtils.Store.GOOGLE_PLAY;
    }

    private String viewed()
    {
        // Takes and removes the next started activity, so each call sees only what the last
        // runIntent started. Null means nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return (intent != null)? intent.getDataString() : null;
    }

    // an installed app that views this link
    private void handles(String link)
    {
        // Registers a resolver entry, so the shadow package manager reports an activity for a VIEW
        // intent with exactly this link.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    @Test
    public void googlePlayViewsTheAppAndDeveloperPages()
    {
        new Market42135().runIntent(app);
        assertEquals("market://details?id=com.torvevio.nadialaaroussi2019", viewed());
        new Market42136().runIntent(app);
        assertEquals("market://developer?id=Torvevio", viewed());
    }

    @Test
    public void amazonViewsTheAppPageAndHasNoDeveloperPage()
    {
        MarketUtils.store = MarketUtils.Store.AMAZON;
        new Market42135().runIntent(app);
        assertEquals("amzn://apps/android?p=com.torvevio.nadialaaroussi2019", viewed());
        new Market42136().runIntent(app);
        // On AMAZON, Market42136 starts no activity and shows the unable_to_open_market_link toast
        // instead.
        assertNull(viewed());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherStoreViewsItsLink()
    {
        MarketUtils.store = MarketUtils.Store.OTHER;
        new Market42135().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.torvevio.nadialaaroussi2019", viewed());
    }

    @Test
    public void webLinkWhenNoStoreAppThenToast()
    {
        // With activity checks on, the shadow only starts activities that some resolver entry
        // handles, so the market links fail and only the web link registered below can open.
        shadowOf(app).checkActivities(true);
        handles("http://play.google.com/store/apps/details?id=com.torvevio.nadialaaroussi2019");
        new Market42135().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.torvevio.nadialaaroussi2019", viewed());
        // The web link opened, so no toast was shown.
        assertNull(ShadowToast.getTextOfLatestToast());

        new Market42136().runIntent(app);
        // No web link was registered for the developer page, so nothing opens and the toast
        // appears.
        assertNull(viewed());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
