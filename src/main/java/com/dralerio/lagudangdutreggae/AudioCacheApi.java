package com.dralerio.lagudangdutreggae;

/**
 * The type under which the screens hold the cache service; AudioCacheService implements it.
 */
public interface AudioCacheApi {
}
