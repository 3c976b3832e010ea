/*
 * Runs TrackInfo.read on an AsyncTask worker thread, with an asset's file descriptor as the data
 * source, and delivers the result to an InfoCallback on the main thread through onPostExecute.
 */
package com.dralerio.lagudangdutreggae;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset file in the background and hands them to the callback on the main
 * thread. The descriptor is closed afterwards. An unreadable file gives a TrackInfo with no tags.
 */
class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private final InfoCallback callback;

    AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to execute() is read, and the finally block closes it
        // even when read throws.
        AssetFileDescriptor afd = files[0];
        try {
            return TrackInfo.read(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onMetadataRetrieved(info);
    }
}
