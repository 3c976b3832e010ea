package com.dralerio.lagudangdutreggae;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track. Each field is null when the file has no such tag or cannot be read.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the retriever's data source.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
