/*
 * NONE is the status of a new or unknown entry.
 */
package com.torvevio.nadialaaroussi2019;

/**
 * The state of a cache entry, from its download request to its deletion.
 */
public enum CacheStatus
{
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
