/*
 * onHandleIntent hands the extras to copyTrack, which picks the public directory for the type and
 * streams the track there from openTrack: an asset, else a cached download, else the network.
 * register inserts the copy into the media store with the type's flag, and the URI it returns
 * becomes the default. Any IOException or runtime exception along the chain selects the error
 * broadcast.
 */
package com.dralerio.lagudangdutreggae;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The intent carries the
 * track (AUDIO_ITEM), the playlist folder (AUDIO_FOLDER) and RingtoneManager's type
 * (RINGTONE_TYPE: 1, 2 or 4). On a worker thread the track is copied into the public folder of
 * that type, registered with the media store and set as the default. RINGTONE_SET is broadcast on
 * success and ERROR when a step fails; the service then stops itself.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.AUDIO_FOLDER");
        // The default 0 matches no type, so copyTrack throws and ERROR is broadcast.
        int type = intent.getIntExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_TYPE", 0);
        // Starts as the success action; only the catch below replaces it, so each intent sends
        // exactly one broadcast.
        String action = "com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_SET";
        try {
            // A missing AUDIO_ITEM extra fails inside copyTrack with a NullPointerException, which
            // the RuntimeException branch also reports as ERROR.
            File file = copyTrack(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.dralerio.lagudangdutreggae.SetRingtoneService.ERROR";
        }
        // Because the intent carries CATEGORY_DEFAULT, a receiver's filter must list that category
        // to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Any other value, such as 0, throws before a directory or file is touched.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored; if the directory cannot be made, the FileOutputStream below fails
        // with an IOException.
        dir.mkdirs();
        // The copy is named after the URI's last segment, e.g. ".../tracks/song.mp3" gives
        // "song.mp3", replacing any same-named file; a URI without a path segment gives null here
        // and a NullPointerException.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Example: folder "rock" and uri "a.mp3" open asset "rock/a.mp3"; a null or empty folder
        // opens "a.mp3".
        if (item.isAsset()) {
            // As in the screens, an asset resolves under the playlist folder when one is set.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // A download finished into the screens' cache ("audio_cache.dat") is copied from there.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // With no selected cache, an uncached item or a cached entry whose file has vanished, the
        // track is fetched from its URL.
        if (cache != null && cache.isCached(item.uri)) {
            File cached = new File(cache.getPath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.uri).openStream();
    }

    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // copyTrack already rejected other types, so exactly one of the three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        // A failed insert becomes an IOException so it takes the same error broadcast as a failed
        // copy.
        if (uri == null) {
            throw new IOException("Unable to register " + path);
        }
        return uri;
    }
}
