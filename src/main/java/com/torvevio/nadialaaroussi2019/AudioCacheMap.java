/*
 * Keeps the per-uri cache entries in a HashMap behind the CacheStore calls. Setters create an
 * entry on first use through item(). Readers go through getItem(), which returns a fresh default
 * CacheItem for an unknown uri without storing it, so reading never adds entries and hasItem stays
 * false. Only status changes reach the listener; progress, path and the downloaded flag change
 * silently. The map crosses services as a Serializable inside a Parcel.
 */
package com.torvevio.nadialaaroussi2019;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@link CacheStore} held by {@link AudioCacheService}: a map of source uris to their
 * {@link CacheItem}s. It travels between the services as a Parcelable extra and tells its listener
 * of each status change.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so the loader and saver services can copy entries in and out directly.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();

    /**
     * Not written to the parcel, so a copy received from another service starts without a
     * listener.
     */
    private CacheObserver listener;

    // the entry of an uri, created when the uri has none yet
    private CacheItem item(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if(item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // A new default entry is returned each time, so a caller writing to it changes nothing
        // stored.
        return (item != null)? item : CacheItem.empty();
    }

    // the app's own folder on the external storage, which needs no permission
    @Override
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvevio.nadialaaroussi2019/cache").getPath();
    }

    @Override
    public void setListener(CacheObserver observer)
    {
        listener = observer;
    }

    @Override
    public void setProgress(String fromUri, int progress)
    {
        item(fromUri).progress = progress;
    }

    @Override
    public void putItem(String fromUri, int downloadId, CacheStatus status)
    {
        // A new entry replaces any old one for the uri, so path, downloaded flag and progress go
        // back to their defaults. The status then goes through setStatus so the listener hears of
        // it.
        CacheItem item = new CacheItem();
        item.downloadId = downloadId;
        items.put(fromUri, item);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status)
    {
        item(fromUri).status = status;
        if(listener != null)
        {
            listener.onStatusChange(fromUri, status);
        }
    }

    @Override
    public void setPath(String fromUri, String path)
    {
        item(fromUri).path = path;
    }

    @Override
    public void setDownloaded(String fromUri, boolean isDownloaded)
    {
        item(fromUri).downloaded = isDownloaded;
    }

    // a file name of its own for each uri, that keeps the uri's last segment and so its extension
    @Override
    public String createPath(String fromUri)
    {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getCacheDirectory(),
                Integer.toHexString(fromUri.hashCode()) + ((name != null)? "_" + name : "")).getPath();
    }

    @Override
    public String getPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(String withUri)
    {
        String path = getPath(withUri);
        // An entry without a path holds "", so an unknown uri gives "" rather than a File built
        // from nothing.
        return (path.length() > 0)? new File(path).getName() : "";
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri)
    {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheStatus getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    /* Parcelable */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // the same serialized entries that AudioCacheSaver writes to file
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            map.items.putAll((Map<String, CacheItem>) in.readSerializable());
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
