/*
 * Implementers receive the changed item's key together with its new cache status.
 */
package com.dralerio.lagudangdutreggae;

/**
 * Told by AudioCacheMap when the status of one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
