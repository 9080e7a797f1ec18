/*
 * Every call is keyed by the source uri string, and the observer given to setListener is told of
 * status changes. createPath only computes a path; getPath returns the stored one.
 */
package com.torvevio.nadialaaroussi2019;

/**
 * A cache of downloaded files, keyed by their source uri.
 */
public interface CacheStore
{
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheObserver observer);

    void setProgress(String fromUri, int progress);

    void putItem(String fromUri, int downloadId, CacheStatus status);

    void setStatus(String fromUri, CacheStatus status);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean isDownloaded);

    String createPath(String fromUri);

    String getPath(String fromUri);

    String getFileName(String withUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheStatus getStatus(String fromUri);
}
