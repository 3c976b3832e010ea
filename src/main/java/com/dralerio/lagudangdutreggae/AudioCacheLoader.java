/*
 * Runs as an IntentService, so load requests are handled one at a time on a worker thread. The
 * FILENAME extra names both the file that AudioCacheMap.load reads and the key under which
 * AudioCacheService.registerCache keeps the result. Callers learn the outcome only through the
 * local broadcast that follows every request.
 */
package com.dralerio.lagudangdutreggae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache index from the app's files folder, registers the loaded map under the file's
 * name with AudioCacheService, and then broadcasts LOADED; FILE_NOT_FOUND or ERROR when it
 * cannot. Every broadcast carries the FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            action = "com.example.lagudangdutreggae.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.lagudangdutreggae.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.example.lagudangdutreggae.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.example.lagudangdutreggae.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.lagudangdutreggae.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
