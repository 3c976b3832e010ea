package com.dralerio.lagudangdutreggae;

/**
 * Listener type of the cache that a screen may hold; no member of it is called.
 */
public interface CacheListener {
}
