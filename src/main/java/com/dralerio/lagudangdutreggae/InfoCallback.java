/*
 * A one-method interface, so a lambda or method reference can implement it.
 */
package com.dralerio.lagudangdutreggae;

/**
 * Receives the tags of a track on the main thread.
 */
interface InfoCallback {
    void onMetadataRetrieved(TrackInfo info);
}
