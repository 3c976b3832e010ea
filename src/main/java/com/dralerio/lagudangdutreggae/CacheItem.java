/*
 * Plain mutable record whose public fields are read and written directly, with no checks; the
 * status field holds both download states and playback states.
 */
package com.dralerio.lagudangdutreggae;

/**
 * One record of the download cache, kept by AudioCacheMap under the URL of the track.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the downloaded file is to be used in place of the URL. */
    public boolean cached;
    /** Name of the downloaded file inside the cache directory; empty before a download. */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /** Position in the track, in percent. */
    int progress;

    /**
     * A new record with no file and status NONE, for URLs the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call gives a fresh object, so changing it never affects another record.
        return new CacheItem();
    }
}
