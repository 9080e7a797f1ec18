/*
 * Drives the audio cache service end to end from the command line, then prints its broadcasts as
 * readable lines. After START and LOAD_CACHE, each url is sent as a DOWNLOAD intent. The test then
 * polls until no url is still QUEUED or DOWNLOADING, stops the service, and prints every
 * AudioCache broadcast with its action suffix and its extras sorted by key.
 */
package com.torvevio.nadialaaroussi2019;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * Starts the audio cache service, loads the default cache file, downloads each url of the "urls"
 * property (separated by commas), stops the service, and prints every AudioCache broadcast:
 * mvn -q test -Dtest=AudioCacheExample -Durls=http://127.0.0.1:8000/a.mp3,http://127.0.0.1:8000/b.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    @Test
    public void run() throws InterruptedException
    {
        // With no urls property, splitting the empty default gives one empty string, so one
        // DOWNLOAD with an empty url is still sent.
        String[] urls = System.getProperty("urls", "").split(",");
        ServiceHost host = new ServiceHost();
        host.send("START");
        host.send("LOAD_CACHE");
        for(String url : urls)
        {
            host.send("DOWNLOAD", "FROM_URI", url);
        }
        // runUntil gives up after ten seconds and its result is ignored here, so a slow download
        // may still be running when the service is stopped.
        host.runUntil(() ->
        {
            for(String url : urls)
            {
                CacheStatus status = host.service.getStatus(url);
                if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
                {
                    return false;
                }
            }
            return true;
        });
        host.stop();
        for(Intent intent : shadowOf(host.app).getBroadcastIntents())
        {
            if(intent.getAction().contains(".AudioCache.broadcast."))
            {
                // Only the text after the last dot is kept, so an action ending in
                // broadcast.DOWNLOADED prints as DOWNLOADED. Extra keys are shortened the same
                // way, and the TreeSet keeps their order stable from run to run.
                StringBuilder line = new StringBuilder(intent.getAction().replaceAll(".*\\.", ""));
                for(String key : new TreeSet<>(intent.getExtras().keySet()))
                {
                    line.append(' ').append(key.replaceAll(".*\\.", "")).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        }
    }
}
