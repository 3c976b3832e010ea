/*
 * Runs the tag read off the main thread. doInBackground opens only the first URI through
 * TrackInfo.read, and onPostExecute passes the result, tagged or not, to the callback given at
 * construction.
 */
package com.dralerio.lagudangdutreggae;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote file in the background and hands them to the callback on the main
 * thread. An unreadable file gives a TrackInfo with no tags.
 */
class UriMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final InfoCallback callback;

    UriMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // The map form reads http URIs; the plain one takes only local paths.
        return TrackInfo.read(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onMetadataRetrieved(info);
    }
}
