/*
 * Serializable so whole maps of entries can go to file and into parcels; its defaults, NONE and an
 * empty path, are what getItem reports for an unknown uri.
 */
package com.torvevio.nadialaaroussi2019;

import java.io.Serializable;

/**
 * One uri's cache entry: its download id, status, file path, whether the file was downloaded and
 * the download progress.
 */
public class CacheItem implements Serializable
{
    int downloadId;
    CacheStatus status = CacheStatus.NONE;
    String path = "";
    boolean downloaded;
    int progress;

    /**
     * A neutral entry, for an uri the cache does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
