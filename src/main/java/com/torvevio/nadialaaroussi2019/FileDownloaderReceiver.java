/*
 * Turns the downloader's broadcasts into cache updates and the service's own broadcasts. Each is
 * matched by its FROM_URI extra against entries already in the service's current cache. Status
 * changes go through the cache's setStatus, so the observer set on that cache hears of each one
 * besides any broadcast sent here. After a cache switch, replies for uris the new cache lacks are
 * dropped.
 */
package com.torvevio.nadialaaroussi2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* ---------------------------------------------------------------------------------------------------- */
/* BROADCAST RECEIVERS                                                                                  */
/* Filter listens to FileDownloader broadcast intents, and dispatches them to the calling party         */
/* ---------------------------------------------------------------------------------------------------- */
public class FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * service.cache is read anew on every broadcast, so updates always go to the cache installed
     * at that moment.
     */
    final AudioCacheService service;

    /**
     * The receiver holds the service so it can update cache entries and relay downloader events.
     */
    public FileDownloaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, final Intent intent)
    {
        final String action = intent.getAction();

        // Only uris that already have a cache entry are updated and relayed. Broadcasts for
        // unknown uris are ignored.
        if ("com.torvevio.nadialaaroussi2019.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            //issuing downloader
            String fromUri = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI");
            // An empty or missing uri cannot match an entry and is dropped before the cache
            // lookup.
            if(fromUri != null && fromUri.length() > 0)
            {
                if(service.cache.hasItem(fromUri))
                {
                    // TO_PATH is relayed as the downloader sent it and is not stored in the entry
                    // here.
                    String toPath = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH");
                    // The status is set to DOWNLOADING before the broadcast, so cancelDownload can
                    // act as soon as listeners hear of it.
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
        }
        // This is a separate if rather than else-if, but the actions differ, so at most one branch
        // runs.
        if ("com.torvevio.nadialaaroussi2019.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            //Handle download done intent
            String fromUri = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
                if(service.cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH");
                    // The item is marked downloaded before its status is set to DOWNLOADED, so
                    // both are in place when listeners get the broadcast.
                    service.cache.setDownloaded(fromUri, true);
                    // setDownloaded changes no status and tells no listener; the listener is told
                    // once, by setStatus.
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    // broadcast file download complete
                    boolean autoPlay =
                            intent.getBooleanExtra("com.torvevio.nadialaaroussi2019.extra.AUTOPLAY", false);
                    // AUTOPLAY defaults to false when the downloader sent none, and is passed on
                    // unchanged.
                    service.broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            }
        }
        else if ("com.torvevio.nadialaaroussi2019.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
                if(service.cache.hasItem(fromUri))
                {
                    // A cancelled download only changes its status. The service sends no broadcast
                    // of its own for it.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
        }
        else if ("com.torvevio.nadialaaroussi2019.FileDownloader.broadcast.ERROR".equals(action))
        {
            //Handle errors and provide user with notification
            String fromUri = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
                if(service.cache.hasItem(fromUri))
                {
                    // broadcast download error
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    // The status is set to ERROR first. Without a message, the generic error with
                    // an empty FILE extra is sent.
                    String message = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.ERROR_MESSAGE");
                    // FileDownloader sets a message on each ERROR it sends, such as "HTTP 404 for
                    // " plus the uri, so the generic branch serves only errors without one.
                    if(message != null && message.length() > 0)
                    {
                        // broadcastFileError gets only the message, not the uri; for HTTP and type
                        // errors the message itself names the uri.
                        service.broadcastFileError(message);
                    }
                    else
                    {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
