/*
 * Tests DELETE on two cached uris. For each one, an empty file is created at the service's own
 * path for the uri and marked downloaded. DELETE must then remove the file, set the status back to
 * READY and broadcast DELETED with the uri and path. Deleting a uri that is no longer cached must
 * fail and add no broadcast.
 */
package com.torvevio.nadialaaroussi2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest
{
    @Test
    public void deletesCachedFilesOnly() throws Exception
    {
        ServiceHost host = new ServiceHost();
        for(String uri : new String[] {"http://host/a.mp3", "http://host/b.mp3"})
        {
            String path = host.service.createPath(uri);
            // The cache directory may not exist yet, and createNewFile fails without its parent,
            // so the directory is made first.
            new File(host.service.getCacheDirectory()).mkdirs();
            assertTrue(new File(path).createNewFile());
            host.service.setPath(uri, path);
            host.service.setDownloaded(uri, true);
            host.service.setStatus(uri, CacheStatus.DOWNLOADED);

            host.send("DELETE", "FROM_URI", uri);

            assertTrue(host.runUntil(() -> host.service.getStatus(uri) == CacheStatus.READY));
            assertFalse(new File(path).exists());
            assertFalse(host.service.isCached(uri));
            // The newest DELETED broadcast is the one for this uri, since the broadcast list keeps
            // the earlier uri's as well.
            Intent deleted = host.broadcasts("DELETED").get(host.broadcasts("DELETED").size() - 1);
            assertEquals(uri, deleted.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI"));
            assertEquals(path, deleted.getStringExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH"));
        }

        // The file for a is already gone, so a second delete returns false and, after run, the
        // DELETED count stays at two.
        assertFalse(host.service.deleteCachedFile("http://host/a.mp3"));
        host.run();
        assertEquals(2, host.broadcasts("DELETED").size());
    }
}
