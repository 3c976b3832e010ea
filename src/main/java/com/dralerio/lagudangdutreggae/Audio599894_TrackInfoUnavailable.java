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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio599894 activity;
}
