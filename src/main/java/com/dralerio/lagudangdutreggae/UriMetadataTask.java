package com.dralerio.lagudangdutreggae;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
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
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map form reads http URIs; the plain one takes only local paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new TrackInfo();
        } finally {
            try {
                retriever.release();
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
