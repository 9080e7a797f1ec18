/*
 * Checks two pieces of the service on their own. A status set on a service that is both started
 * and bound must reach the client's listener and a STATUS_CHANGE broadcast. An AudioCacheMap must
 * keep every item field through a Parcel write and read.
 */
package com.torvevio.nadialaaroussi2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    @Test
    public void startedAndBoundServiceTellsOfStatusChanges()
    {
        ServiceHost host = new ServiceHost();
        host.send("START");
        // A further start command with no action and start id 99 goes straight to the controller
        // rather than through send, so no run follows it.
        host.controller.withIntent(new Intent(host.app, AudioCacheService.class)).startCommand(0, 99);
        // The binder must hand back the very instance the host created, which assertSame checks.
        // Setting the listener through it is how a bound client subscribes.
        AudioCacheService bound = ((ServiceBinder) host.service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        assertSame(host.service, bound);
        List<String> heard = new ArrayList<>();
        bound.setListener((uri, status) -> heard.add(uri + " " + status));

        bound.setStatus("http://host/a.mp3", CacheStatus.QUEUED);
        // run drains the main looper, so anything the status change posted there has happened
        // before the listener and broadcast are checked.
        host.run();

        assertEquals(List.of("http://host/a.mp3 QUEUED"), heard);
        Intent change = host.broadcasts("STATUS_CHANGE").get(0);
        assertEquals("http://host/a.mp3", change.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra("com.torvevio.nadialaaroussi2019.extra.STATUS"));
    }

    @Test
    public void cacheMapSurvivesParcelRoundTrip()
    {
        AudioCacheMap map = new AudioCacheMap();
        map.putItem("http://host/a.mp3", 7, CacheStatus.DOWNLOADED);
        map.setPath("http://host/a.mp3", "/cache/a.mp3");
        map.setDownloaded("http://host/a.mp3", true);
        map.setProgress("http://host/a.mp3", 100);
        map.setStatus("http://host/b.mp3", CacheStatus.ERROR);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Writing left the position at the end of the data, so the read has to start again from 0.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        CacheItem a = copy.getItem("http://host/a.mp3");
        assertEquals(7, a.downloadId);
        assertEquals(CacheStatus.DOWNLOADED, a.status);
        assertEquals("/cache/a.mp3", a.path);
        assertTrue(a.downloaded);
        assertEquals(100, a.progress);
        assertEquals(CacheStatus.ERROR, copy.getStatus("http://host/b.mp3"));
        // Item b was only ever given a status, yet it counts, so setStatus alone creates an entry:
        // a plus b makes 2.
        assertEquals(2, copy.items.size());
    }
}
