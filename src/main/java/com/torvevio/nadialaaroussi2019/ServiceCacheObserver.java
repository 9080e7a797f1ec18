/*
 * Fans out each cache status change of the service. Every change always becomes a broadcast first,
 * and it reaches the listener a client set only when one is present.
 */
package com.torvevio.nadialaaroussi2019;

/**
 * Passes each status change of the service's cache on: as a STATUS_CHANGE broadcast, and to the
 * listener that a client set on the service.
 */
public class ServiceCacheObserver implements CacheObserver
{
    final AudioCacheService service;

    public ServiceCacheObserver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChange(String fromUri, CacheStatus status)
    {
        service.broadcastStatusChange(fromUri, status);
        // The listener field is read straight from the service at each change, so a listener set
        // or cleared later takes effect on the next change.
        if(service.listener != null)
        {
            service.listener.onStatusChange(fromUri, status);
        }
    }
}
