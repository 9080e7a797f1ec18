/*
 * Tests saving and loading the cache file through LOAD_CACHE and SAVE_CACHE intents. Each
 * ServiceHost holds a fresh service, so a value that a second host reads back can only have come
 * through the file in app storage. The cases are a plain save and load, switching files, saving on
 * stop, and a file whose content is not a cache.
 */
package com.torvevio.nadialaaroussi2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest
{
    /**
     * Returns a new host whose service has just been sent LOAD_CACHE for the given file name, with
     * the resulting work already run.
     */
    private static ServiceHost loaded(String fileName)
    {
        ServiceHost host = new ServiceHost();
        host.send("LOAD_CACHE", "FILENAME", fileName);
        return host;
    }

    @Test
    public void savedCacheLoadsBack()
    {
        ServiceHost host = loaded("a.dat");
        host.service.putItem("http://host/a.mp3", 3, CacheStatus.DOWNLOADED);
        host.service.setPath("http://host/a.mp3", "/cache/a.mp3");
        host.service.setDownloaded("http://host/a.mp3", true);
        host.service.setStatus("http://host/b.mp3", CacheStatus.ERROR);
        host.send("SAVE_CACHE", "FILENAME", "a.dat");
        // Broadcasts are recorded on the one application that all hosts in a test share, so these
        // counts also take in what earlier hosts sent.
        assertEquals(1, host.broadcasts("SAVED").size());

        ServiceHost next = loaded("a.dat");

        // Two LOADED broadcasts are counted: one from the first host's load and one from this
        // host's load.
        assertEquals(2, next.broadcasts("LOADED").size());
        assertEquals(CacheStatus.DOWNLOADED, next.service.getStatus("http://host/a.mp3"));
        assertEquals("/cache/a.mp3", next.service.getPath("http://host/a.mp3"));
        assertTrue(next.service.isCached("http://host/a.mp3"));
        assertEquals(CacheStatus.ERROR, next.service.getStatus("http://host/b.mp3"));
    }

    @Test
    public void switchSavesTheCurrentFileThenLoadsTheNew()
    {
        ServiceHost host = loaded("a.dat");
        host.service.setStatus("http://host/a.mp3", CacheStatus.READY);

        // switchCacheFile is called directly, not through send, so run is invoked by hand
        // afterwards.
        host.service.switchCacheFile("b.dat");
        host.run();

        assertEquals("b.dat", host.service.cacheFileName);
        assertFalse(host.service.hasItem("http://host/a.mp3"));
        // Loading a.dat in a fresh host shows the old file was saved before the switch dropped its
        // items.
        assertEquals(CacheStatus.READY, loaded("a.dat").service.getStatus("http://host/a.mp3"));
    }

    @Test
    public void stopSavesTheCurrentFile()
    {
        ServiceHost host = loaded("a.dat");
        host.service.setStatus("http://host/a.mp3", CacheStatus.READY);

        // stop destroys the service and then runs the host. The READY status a fresh host reads
        // back from a.dat shows that the destroy path wrote the file.
        host.stop();

        assertEquals(CacheStatus.READY, loaded("a.dat").service.getStatus("http://host/a.mp3"));
    }

    @Test
    public void fileHoldingNoCacheLeavesTheCacheAsItWas() throws Exception
    {
        ServiceHost host = loaded("a.dat");
        host.service.setStatus("http://host/a.mp3", CacheStatus.READY);
        // Mode 0 writes a private file in the app's files directory, where LOAD_CACHE looks it up
        // by name.
        try(FileOutputStream out = host.app.openFileOutput("bad.dat", 0))
        {
            out.write("not a cache".getBytes());
        }

        host.send("LOAD_CACHE", "FILENAME", "bad.dat");

        assertEquals(1, host.broadcasts("ERROR").size());
        // The failed load keeps the previous file name and items and reports a single ERROR
        // broadcast.
        assertEquals("a.dat", host.service.cacheFileName);
        assertEquals(CacheStatus.READY, host.service.getStatus("http://host/a.mp3"));
    }
}
