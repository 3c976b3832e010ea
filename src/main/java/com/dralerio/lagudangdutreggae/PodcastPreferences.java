/*
 * Always returns PlayerType.STREAM; the context is accepted but never read.
 */
package com.dralerio.lagudangdutreggae;

import android.content.Context;

/**
 * The player settings of the audio screens. The app has a single player, AudioService.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
