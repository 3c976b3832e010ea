package com.dralerio.lagudangdutreggae;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class TrackInfoUnavailable implements Runnable {
    final Audio599895 this$0;

    TrackInfoUnavailable(Audio599895 audio599895) {
        this.this$0 = audio599895;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
