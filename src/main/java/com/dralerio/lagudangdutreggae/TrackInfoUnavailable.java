/*
 * Holds only the activity, which serves both to remove the dialog and as the toast's context; it
 * must run on the UI thread.
 */
package com.dralerio.lagudangdutreggae;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class TrackInfoUnavailable implements Runnable {
    final Audio599895 activity;

    TrackInfoUnavailable(Audio599895 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
