/*
 * Runs on an IntentService worker thread, one request at a time. The record's path, downloaded
 * flag and status are written into the chosen map, and then the whole map is saved, so the file on
 * disk reflects the finished download.
 */
package com.dralerio.lagudangdutreggae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the selected one: marks the KEY
 * as downloaded to PATH in the cache of AUDIO_CACHE_FILENAME (the registered map, else the one
 * in the file, else a new one), saves that file, and broadcasts SAVED, or ERROR when that fails,
 * with all the extras of the request. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is dropped with no broadcast.
        if (!"com.example.lagudangdutreggae.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra("com.example.lagudangdutreggae.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.lagudangdutreggae.extra.KEY");
        final String path = intent.getStringExtra("com.example.lagudangdutreggae.extra.PATH");
        String action;
        try {
            // A map that AudioCacheService has registered is changed in place, so its holders see
            // the new record at once; a map read from disk or newly made is only saved.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            // The status is set last, so a StatusListener on a live map is told only after the
            // path and the flag are in place.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, fileName);
            action = "com.example.lagudangdutreggae.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.example.lagudangdutreggae.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get KEY, PATH and
        // AUDIO_CACHE_FILENAME back.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
