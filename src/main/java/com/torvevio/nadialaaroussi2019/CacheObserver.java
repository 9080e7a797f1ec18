/*
 * AudioCacheMap calls this after storing each new status, with the uri that changed.
 */
package com.torvevio.nadialaaroussi2019;

/**
 * Told of each status change of a {@link CacheStore} entry.
 */
public interface CacheObserver
{
    void onStatusChange(String fromUri, CacheStatus status);
}
