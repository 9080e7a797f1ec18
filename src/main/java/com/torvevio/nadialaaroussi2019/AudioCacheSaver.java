/*
 * Serializes the cache's entry map, with Java serialization, into the named private file on the
 * IntentService worker thread. The reply carries only the file name, which the saver receiver
 * matches against the save it awaits.
 */
package com.torvevio.nadialaaroussi2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectOutputStream;

/**
 * An {@link AudioCacheSaver} service writes the cache it is handed to a file in the app's private
 * files, and broadcasts SAVED, CANCELLED when it was handed no cache, or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.torvevio.nadialaaroussi2019.extra.AUDIO_CACHE");
        String result = "SAVED";
        if(cache == null)
        {
            result = "CANCELLED";
        }
        else
        {
            // MODE_PRIVATE overwrites the file from the start rather than appending to it.
            try(ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE)))
            {
                // Only the entries are written, not the listener, matching what AudioCacheLoader
                // reads back.
                out.writeObject(cache.items);
            }
            catch(Exception e)
            {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.torvevio.nadialaaroussi2019.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME", fileName);
        sendBroadcast(i);
    }
}
