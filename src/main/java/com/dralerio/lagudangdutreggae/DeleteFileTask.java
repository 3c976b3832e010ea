/*
 * An AsyncTask that runs File.delete on each path in doInBackground and passes the combined flag
 * to an optional callback in onPostExecute.
 */
package com.dralerio.lagudangdutreggae;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and hands the result to the callback
 * on the main thread: true when every file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean result = true;
        for (String path : paths) {
            // &= still calls delete for every path after a failure; one failed path of three
            // yields false, and no paths at all yields true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
