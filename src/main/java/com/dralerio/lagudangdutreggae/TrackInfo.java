/*
 * read builds a fresh retriever, lets the caller's step point it at a source, copies four metadata
 * keys and always releases the retriever before handing back the holder.
 */
package com.dralerio.lagudangdutreggae;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The tags read from a track. Each field is null when the file has no such tag or cannot be read.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the data source that the given step sets on a retriever; an unreadable
     * source gives a TrackInfo with no tags.
     */
    static TrackInfo read(Consumer<MediaMetadataRetriever> dataSource) {
        TrackInfo info = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A throw from the caller's step, such as a bad path, skips all four reads, leaving
            // every field null.
            dataSource.accept(retriever);
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return info;
    }
}
