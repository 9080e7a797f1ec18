/*
 * Applies the loader service's replies to the shared state of AudioCacheService: the cache,
 * cacheFileName, pendingFileName, loading and loadingFile. Each reply is matched by its file name
 * against loadingFile. On every accepted reply the loading flag and name are cleared, so a new
 * load can start. LOADED also installs the received map and attaches an observer to it.
 */
package com.torvevio.nadialaaroussi2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* ---------------------------------------------------------------------------------------------------- */
/* Filter listens to load session broadcast intents, and dispatches them to the calling party           */
/* ---------------------------------------------------------------------------------------------------- */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
    /**
     * This is the service whose fields this receiver reads and writes; CacheLoadObserver also
     * reads it to reach the service.
     */
    final AudioCacheService service;

    /**
     * The receiver holds the service so it can swap the cache and clear its loading state.
     */
    public AudioCacheLoaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, final Intent intent)
    {
        final String action = intent.getAction();

        if ("com.torvevio.nadialaaroussi2019.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            //load completed
            String loadFile = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME");
            // Only the reply for the file currently being loaded is handled. Replies for loads
            // that were replaced by a newer one are dropped.
            if(loadFile != null && loadFile.equals(service.loadingFile))
            {
                // The whole cache is replaced by the loaded map, so entries added in memory before
                // the load finished are lost.
                service.cacheFileName = loadFile;
                // The cast relies on every LOADED reply carrying an AudioCacheMap extra, which
                // AudioCacheLoader adds even when the file did not exist.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.nadialaaroussi2019.extra.AUDIO_CACHE");
                // Clearing the pending name stops the saver receiver from loading this file again.
                if(loadFile.equals(service.pendingFileName))
                {
                    // An empty string, not null, marks that no switch is pending; the saver
                    // receiver tests for both.
                    service.pendingFileName = "";
                }
                // set self as valid listener only after cache is replaced
                service.cache.setListener(new CacheLoadObserver(this));
                // notify load completed
                service.broadcastLoaded(loadFile);
                // The loading state is cleared only after LOADED has been broadcast.
                service.loading = false;
                // Once the name is cleared, a repeated LOADED for this file no longer matches and
                // is dropped.
                service.loadingFile = "";
            }
        }
        else if ("com.torvevio.nadialaaroussi2019.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            //load aborted
            String loadFile = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME");
            // A cancel leaves the current cache and cacheFileName as they were and only ends the
            // loading state.
            if(loadFile != null && loadFile.equals(service.loadingFile))
            {
                // notify load cancelled
                service.broadcastCancelled(loadFile);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("com.torvevio.nadialaaroussi2019.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            //Handle errors and provide user with notification
            String loadFile = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME");
            // On ERROR the empty map in the reply is ignored, so the previous cache stays in use.
            // pendingFileName is not cleared here.
            if(loadFile != null && loadFile.equals(service.loadingFile))
            {
                // notify load error
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
