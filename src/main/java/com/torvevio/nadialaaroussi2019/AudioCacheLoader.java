/*
 * Reads a serialized map of uri entries from a file in the app's private files, on the
 * IntentService worker thread, one request at a time. It broadcasts the result with the file name,
 * so the loader receiver can match the reply against the load it is waiting for.
 */
package com.torvevio.nadialaaroussi2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * An {@link AudioCacheLoader} service reads a cache file of the app's private files back, and
 * broadcasts LOADED with the cache, or ERROR when the file holds no cache. A file that does not
 * exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        String result = "LOADED";
        File file = getFileStreamPath(fileName);
        if(file.exists())
        {
            try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
            {
                // Any failure while reading is caught below, including an object that is not a
                // Map. The entries are copied only after a full read, so an ERROR reply still
                // carries an empty cache.
                cache.items.putAll((Map<String, CacheItem>) in.readObject());
            }
            catch(Exception e)
            {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.torvevio.nadialaaroussi2019.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME", fileName);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.AUDIO_CACHE", cache);
        sendBroadcast(i);
    }
}
