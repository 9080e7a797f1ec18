/*
 * Applies the saver service's replies to AudioCacheService. A reply is acted on only when its file
 * name equals savingFile, and then the saving flag and name are cleared. Each of SAVED, CANCELLED
 * and ERROR is first relayed as the service's own broadcast. Then, if a file name is waiting in
 * pendingFileName, it is loaded, which chains a save and a load when the cache file is switched.
 */
package com.torvevio.nadialaaroussi2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* ---------------------------------------------------------------------------------------------------- */
/* Filter listens to save session broadcast intents, and dispatches them to the calling party           */
/* ---------------------------------------------------------------------------------------------------- */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
    /**
     * This is the service whose saving and pending-switch fields this receiver updates.
     */
    final AudioCacheService service;

    /**
     * The receiver holds the service so it can clear its saving state and continue a pending cache
     * switch.
     */
    public AudioCacheSaverReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, final Intent intent)
    {
        final String action = intent.getAction();

        if ("com.torvevio.nadialaaroussi2019.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            //save completed
            String saveFile = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME");
            // Only the reply for the file currently being saved is handled. Replies for superseded
            // saves are ignored, and so is any pending load they might trigger.
            if(saveFile != null && saveFile.equals(service.savingFile))
            {
                service.broadcastSaved(saveFile);
                service.saving = false;
                // Once savingFile is cleared, a repeated reply for the same file falls outside the
                // check above.
                service.savingFile = "";
                // SAVED, CANCELLED and ERROR all continue a pending switch. A failed save never
                // blocks loading the next file; the in-memory data is then replaced without having
                // been persisted.
                if(service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    // loadCache clears the pending name only when it actually starts a load.
                    // Clearing it here as well drops a name that was skipped because it is already
                    // loading.
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
        else if ("com.torvevio.nadialaaroussi2019.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            //save aborted
            String saveFile = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME");
            // Same matching rule as SAVED: a cancel for a save that is no longer current changes
            // nothing.
            if(saveFile != null && saveFile.equals(service.savingFile))
            {
                // The cancel is reported, and then the pending switch proceeds as after a
                // successful save.
                service.broadcastCancelled(saveFile);
                // The flag and name are cleared before loadCache, as in the SAVED branch, so the
                // load starts with no save marked as running.
                service.saving = false;
                service.savingFile = "";
                if(service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
        else if ("com.torvevio.nadialaaroussi2019.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            //Handle errors and provide user with notification
            String saveFile = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME");
            if(saveFile != null && saveFile.equals(service.savingFile))
            {
                // broadcast save error
                service.broadcastError();
                // broadcastError takes no file name, so the relay cannot say which save failed.
                service.saving = false;
                service.savingFile = "";
                if(service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    // The pending switch runs after an error too, so the cache that failed to save
                    // is replaced by the next file's contents once that load replies.
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
