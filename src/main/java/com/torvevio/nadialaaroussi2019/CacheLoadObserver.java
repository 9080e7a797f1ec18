/*
 * Adds nothing of its own: it reaches the service through the receiver's service field, and all
 * status handling comes from ServiceCacheObserver.
 */
package com.torvevio.nadialaaroussi2019;

/**
 * The observer of a cache that was loaded from file: it passes each status change on to the
 * service of the loader receiver that installed that cache.
 */
public class CacheLoadObserver extends ServiceCacheObserver
{
    public CacheLoadObserver(AudioCacheLoaderReceiver loaderReceiver)
    {
        super(loaderReceiver.service);
    }
}
