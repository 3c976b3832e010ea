/*
 * Runs as a Runnable when no track info can be had: it closes the waiting dialog 3 of Audio599894
 * and shows a long toast instead of the info dialog.
 */
package com.dralerio.lagudangdutreggae;

import android.widget.Toast;

/**
 * Only dismisses dialog 3 and shows a message. The track fields and showingTrackInfo are left
 * untouched.
 */
final class Audio599894_TrackInfoUnavailable implements Runnable {
    Audio599894_TrackInfoUnavailable(Audio599894 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio599894 activity;
}
