/*
 * Holds the six counters and the title parsed from a status page; the counters default to zero, so
 * the shared empty instance reads as offline.
 */
package com.dralerio.lagudangdutreggae;

/**
 * The status of a live stream, as its server reports it. A failed fetch gives the shared empty
 * instance, which callers compare by reference.
 */
class FetchResult {
    /**
     * Its title is an empty string rather than null.
     */
    private static final FetchResult EMPTY = new FetchResult("");

    /** Non-zero when the server is online. */
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String streamTitle;

    FetchResult(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    static FetchResult empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
