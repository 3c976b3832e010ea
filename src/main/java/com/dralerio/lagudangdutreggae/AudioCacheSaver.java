/*
 * Runs as a foreground IntentService and writes one registered cache map to disk on its worker
 * thread. The FILENAME extra is both the key given to AudioCacheService.getCache and the file that
 * is written, and the result is reported only by the local broadcast.
 */
package com.dralerio.lagudangdutreggae;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under a file name into that file in the app's
 * files folder, and broadcasts SAVED, or ERROR when there is no such map or the write fails,
 * with the FILENAME extra. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on the channel AudioCacheService creates.
     */
    static Notification buildNotification(final Context context) {
        // The channel id must match the one AudioCacheService creates; on Android O and later a
        // notification is posted to a channel by its id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
        // ERROR is the default, so a missing map and a failed write both end in ERROR; only a
        // completed save changes it to SAVED.
        String action = "com.example.lagudangdutreggae.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache != null) {
            try {
                // save holds the map's lock while writing, so the records cannot change in the
                // middle of the write.
                cache.save(this, fileName);
                action = "com.example.lagudangdutreggae.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
