/*
 * Tests real downloads against a local HTTP server started for each test. The server answers a.mp3
 * and b.mp3 with fixed bodies, page with an HTML body, and slow.mp3 with a stream that lasts about
 * ten seconds. Any other path gets a 404. The tests check the files and statuses the service ends
 * with, the broadcasts it sends, the ALREADY_IN_CACHE and OVERWRITE paths, cancelling a running
 * download, and three ways a download can fail.
 */
package com.torvevio.nadialaaroussi2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private final byte[] a = new byte[30000];
    private final byte[] b = new byte[50000];
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception
    {
        // Each body has one marked byte at a different offset, so a mixed-up or zero-filled file
        // fails the byte comparison.
        a[1] = 1;
        b[2] = 2;
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow response sleep on its own thread while other requests are
        // still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // Any other path gives null, which the response below turns into a 404 with no body.
            byte[] body = path.equals("/a.mp3")? a : path.equals("/b.mp3")? b : path.equals("/page")? new byte[10] : null;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page")? "text/html; charset=utf-8" : "audio/mpeg");
            if(path.equals("/slow.mp3"))
            {
                // Length 0 means a chunked response with no declared size. 200 writes of 1000
                // bytes with 50 ms pauses take about ten seconds, long enough to cancel
                // mid-transfer.
                exchange.sendResponseHeaders(200, 0);
                try(OutputStream out = exchange.getResponseBody())
                {
                    for(int i = 0; i < 200; i++)
                    {
                        out.write(new byte[1000]);
                        out.flush();
                        Thread.sleep(50);
                    }
                }
                catch(Exception e)
                {
                    // the client went away
                }
                return;
            }
            // A length of -1 declares no body, as used for the 404.
            exchange.sendResponseHeaders(body != null? 200 : 404, body != null? body.length : -1);
            if(body != null)
            {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServing()
    {
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheCacheAndAnswersFromIt() throws Exception
    {
        ServiceHost host = new ServiceHost();
        host.send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        host.send("DOWNLOAD", "FROM_URI", base + "/b.mp3");
        // The downloads finish outside send, so the test polls until two DOWNLOADED broadcasts
        // have arrived.
        assertTrue(host.runUntil(() -> host.broadcasts("DOWNLOADED").size() == 2));

        assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus(base + "/a.mp3"));
        assertTrue(host.service.isCached(base + "/b.mp3"));
        assertArrayEquals(a, Files.readAllBytes(new File(host.service.getPath(base + "/a.mp3")).toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(host.service.getPath(base + "/b.mp3")).toPath()));
        // Each of the two downloads announced DOWNLOADING exactly once.
        assertEquals(2, host.broadcasts("DOWNLOADING").size());

        // A repeated DOWNLOAD of a cached uri is answered at once by ALREADY_IN_CACHE with no
        // polling, and the status then reads READY rather than DOWNLOADED.
        host.send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        assertEquals(base + "/a.mp3", host.broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI"));
        assertEquals(CacheStatus.READY, host.service.getStatus(base + "/a.mp3"));
        // With OVERWRITE true the same uri is fetched again, which gives the third DOWNLOADED.
        host.send("DOWNLOAD", "FROM_URI", base + "/a.mp3", "OVERWRITE", true);
        assertTrue(host.runUntil(() -> host.broadcasts("DOWNLOADED").size() == 3));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception
    {
        ServiceHost host = new ServiceHost();
        String uri = base + "/slow.mp3";
        host.send("DOWNLOAD", "FROM_URI", uri);
        assertTrue(host.runUntil(() -> host.service.getStatus(uri) == CacheStatus.DOWNLOADING));

        // cancelDownload is called directly on the service while the server is still sending.
        host.service.cancelDownload(uri);

        assertTrue(host.runUntil(() -> host.service.getStatus(uri) == CacheStatus.CANCELLED));
        // The path is still known after cancelling, but no file may remain at it.
        assertFalse(new File(host.service.getPath(uri)).exists());
        assertFalse(host.service.isCached(uri));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception
    {
        ServiceHost host = new ServiceHost();
        host.send("DOWNLOAD", "FROM_URI", base + "/missing.mp3");
        // The page answers 200 with an HTML content type, yet it must end in ERROR with no file at
        // its path, so a 200 answer alone is not enough.
        host.send("DOWNLOAD", "FROM_URI", base + "/page");
        // Port 1 on the loopback address is expected to refuse the connection, which gives the
        // third kind of failure.
        host.send("DOWNLOAD", "FROM_URI", "http://127.0.0.1:1/refused.mp3");
        assertTrue(host.runUntil(() -> host.broadcasts("ERROR").size() == 3));

        assertEquals(CacheStatus.ERROR, host.service.getStatus(base + "/missing.mp3"));
        assertEquals(CacheStatus.ERROR, host.service.getStatus(base + "/page"));
        assertFalse(new File(host.service.getPath(base + "/page")).exists());
        assertEquals(CacheStatus.ERROR, host.service.getStatus("http://127.0.0.1:1/refused.mp3"));
        // An empty uri is refused at once with false.
        assertFalse(host.service.requestDownload("", false, false));
    }
}
