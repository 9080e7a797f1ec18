/*
 * Wraps one AudioCacheService in a Binder, so that a bound client reaches that same instance
 * through getService.
 */
package com.torvevio.nadialaaroussi2019;

import android.os.Binder;

/**
 * Hands the bound {@link AudioCacheService} to its client.
 */
public class ServiceBinder extends Binder
{
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service)
    {
        this.service = service;
    }

    public AudioCacheService getService()
    {
        return service;
    }
}
