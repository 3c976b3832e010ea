/*
 * Keeps audio cache entries per URL in an AudioCacheMap, one map for each named cache file, and
 * runs as an Android service that hands the work to others: FileDownloader fetches files,
 * AudioCacheLoader reads a map and AudioCacheSaver writes one, each given only the file name, and
 * AudioCacheUpdater records a download in a cache file that is no longer selected. Maps are kept
 * by name in a static registry. Results return as local broadcasts to four inner receivers, which
 * update item status and resend them as AudioCache broadcasts. activeDownloads drives the
 * foreground notification, and lastChangeTime against lastSaveTime decides when a save is due.
 */
package com.dralerio.lagudangdutreggae;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Maps cache file names to their maps. It is static, so entries outlive a single service
     * instance. registerCache creates it on first use, and until then getCache treats it as
     * holding no entries. As a ConcurrentHashMap it takes no null keys or values, so registerCache
     * filters both out before touching it.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Wall-clock time of the last item status change or finished load, compared with lastSaveTime
     * by isChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when a SAVED broadcast for the running save arrives, so it marks
     * when the saved snapshot was taken, not when the writing ended.
     */
    private long lastSaveTime;
    /**
     * Time the most recent save was started in startSaving.
     */
    private long saveStartTime;
    /**
     * Name of the selected cache file. The empty string means none has been selected yet, and
     * selectFile handles that case by keeping the items already in the map instead of saving them.
     */
    private String currentFileName = "";
    /**
     * Name whose load should start once the running save ends. Each of the three save outcomes
     * loads it and resets it to the empty string.
     */
    private String queuedFileName = "";
    /**
     * URLs with a download request out or reported as downloading. It is kept null while empty:
     * every removal sets it back to null when the last URL leaves, and addPendingDownload
     * recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts download() calls that reached the foreground notification and have not yet ended.
     * Every decrement clamps it at zero.
     */
    private int activeDownloads;

    /**
     * Used both for startForeground and for the progress updates posted with notify, so progress
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused. download() sets only the content text, and
     * PROGRESS sets the text and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener statusListener;

    /**
     * Name of the cache file being saved, or empty. While it is set, startSaving refuses a second
     * save of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Same role as savingFileName for loads started by startLoading. Merge-and-delete loads bypass
     * startLoading and don't set it.
     */
    private String loadingFileName;

    @SuppressWarnings("FieldCanBeLocal")
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map the service makes current, so deletions made inside a map are reported
     * as DELETED, or as an ERROR carrying the path, the same way deleteCacheFile reports its own.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created when the service object is constructed, before onCreate. onCreate replaces it only
     * when it is null or the shared EMPTY map, then attaches statusBroadcaster.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Installed as statusListener of the current map. Recording the time here is what makes
     * isChangedSinceSave true after any status change, so saveIfChanged writes the map once
     * downloads settle.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(url, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };
    
    /**
     * Capacity of every map the service creates itself.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Null or empty tags are ignored. A null cache removes the entry instead, since
     * ConcurrentHashMap rejects null values: registerCache("a", null) drops whatever was stored
     * under "a". Registering under an existing tag replaces the old map.
     */
    public static void registerCache(
        final String tag,
        final AudioCacheMap cache) {
        if ((tag == null) || (tag.length() <= 0)) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (null != cache) {
            caches.put(tag, cache);
        } else {
            caches.remove(tag);
        }
    }

    /**
     * Returns null for a null or empty tag, before any registration, or when nothing is stored
     * under the tag.
     */
    public static AudioCacheMap getCache(final String tag) {
        if ((tag != null) && (tag.length() > 0) && (caches != null)) {
            return caches.get(tag);
        }
        return null;
    }

    /**
     * Reads a flag kept in the private preferences file named after this class, under "notfound_"
     * plus the cache file name. Returns false for a null or empty name and when the flag was never
     * written.
     */
    private static boolean isMarkedNotFound(final Context context, final String path) {
        if ((path != null) && (path.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + path, false);
            }
        }
        return false;
    }

    /**
     * Sets that flag with apply, which writes to disk in the background. mergeAndDelete skips
     * names flagged here.
     */
    private static void markNotFound(final Context context, final String path) {
        if ((path != null) && (path.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + path, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * All broadcasts go through LocalBroadcastManager, so they reach receivers in this app process
     * only. They need broadcastManager, which onCreate sets. The status travels as its enum name.
     */
    private void broadcastStatusChange(final String url, final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagudangdutreggae.extra.STATUS", status.name());
        intent.putExtra("com.example.lagudangdutreggae.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", url);
        intent.putExtra("com.example.lagudangdutreggae.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the URL is already cached and its file still exists, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", url);
        intent.putExtra("com.example.lagudangdutreggae.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", url);
        intent.putExtra("com.example.lagudangdutreggae.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagudangdutreggae.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagudangdutreggae.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so a listener cannot tell which item or file
     * failed. Used for save and load failures and for download errors that come without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagudangdutreggae.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String url, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagudangdutreggae.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.lagudangdutreggae.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemStatus(final String url, final CacheItem.CacheStatus newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, newStatus);
        }
    }

    public final void setItemProgress(final String url, final int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, percent);
        }
    }

    public final void setItemStatusAt(
            final String url,
            final int progress,
            final CacheItem.CacheStatus newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(url, progress, newStatus);
        }
    }

    public final void setItemFlag(final String url, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * fileName must not be null, since its length is read first, and an empty name is ignored.
     * Selecting the current name again does nothing. The first selection, when no name is set,
     * switches without saving and keeps the items. Any other switch registers and saves the
     * current map under the old name, then switches without merging. For example, selecting "b"
     * while "a" is current saves "a" and then loads or reuses "b".
     */
    public final void selectFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // no file selected yet: keep what is already in the cache
                    setCurrentFile(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Starts a load that merges the named file into the current map and then deletes the file. The
     * outcome arrives at AudioCacheLoaderReceiver with MERGE_AND_DELETE set. Skipped for the
     * current file and for names already marked not found. fileName must not be null.
     */
    public final void mergeAndDelete(final String fileName) {
        if ((fileName.length() > 0) && !isMarkedNotFound(this, fileName)) {
            if (!fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.lagudangdutreggae.extra.FILENAME", fileName);
                intent.putExtra("com.example.lagudangdutreggae.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * False for a null URL or while the set is null.
     */
    final boolean isPendingDownload(final String url) {
        return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(final String url) { return download(url, false, false, null); }

    /**
     * Returns true when the URL is already pending, is already cached with its file present, or a
     * request was sent. Returns false for a null or empty URL, with no network, or after onDestroy
     * has cleared the map. Only a sent request leaves activeDownloads raised; every other path
     * after the pending check takes its count back.
     */
    public final boolean download(
            final String url,
            final boolean overwrite,
            final boolean autoplay,
            final PendingIntent autoplayIntent) {
        // Returns before the notification step, so a repeated request neither raises
        // activeDownloads nor starts a second FileDownloader.
        if (isPendingDownload(url)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        showForegroundNotification(notification);
        if ((cacheMap != null) &&
            (url != null) && (url.length() > 0)) {
            // A cached entry whose file is gone falls through and is downloaded again, as is any
            // entry when overwrite is true.
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheStatus.NONE);
                    broadcastAlreadyInCache(url, path);
                    hideForegroundNotification();
                    return true;
                }
            }
            // Without a network the item keeps its previous status and false is returned, and the
            // notification shown above is taken back.
            if (NetworkUtils.isAvailable()) {
                // The directory is created before the path is made, and the path is stored in the
                // map before the intent reads it back with getPath.
                cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(url);
                cacheMap.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", url);
                intent.putExtra("com.example.lagudangdutreggae.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.example.lagudangdutreggae.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY", autoplay);
                // Records which cache file was selected when the request was made.
                // FileDownloaderReceiver compares it with the selection at completion to decide
                // whether the result belongs to the current map or must go to AudioCacheUpdater.
                intent.putExtra("com.example.lagudangdutreggae.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.lagudangdutreggae.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.lagudangdutreggae.extra.OVERWRITE", false);     // false: do not overwrite existing files
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.lagudangdutreggae.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );
                startService(intent);
                addPendingDownload(url);
                return true;
            }
        }
        hideForegroundNotification();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status is not changed here; it becomes
     * CANCELLED when FileDownloader answers with its CANCELLED broadcast.
     */
    public final void cancelDownload(final String url) {
        if ((cacheMap != null) &&
            (url != null) && (url.length() > 0)) {
            final CacheItem.CacheStatus status = cacheMap.getStatus(url);
            if ((status == CacheItem.CacheStatus.QUEUED) ||
                (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent intent = new Intent("com.example.lagudangdutreggae.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", url);
                intent.putExtra("com.example.lagudangdutreggae.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.lagudangdutreggae.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false without a network, for a null or empty URL, when the map is gone, or when the
     * URL is not cached. Otherwise it returns true, meaning the delete was handled or started, not
     * that it succeeded. A cached entry with an empty path returns true and changes nothing.
     */
    public final boolean deleteCacheFile(final String url) {
        if (cacheMap != null &&
            (url != null) && (url.length() > 0) &&
            NetworkUtils.isAvailable()) {
            if (cacheMap.isCached(url)) {
                    final String path = cacheMap.getPath(url);
                    if ((path != null) && (path.length() > 0)) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // DeleteFileTask deletes the file in the background. The map is
                            // updated only in its callback and only on success; a failure keeps
                            // the entry and sends an ERROR with the path.
                            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cacheMap.setDownloaded(url, false);
                                        cacheMap.setStatus(url, CacheItem.CacheStatus.NONE);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already gone, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setStatus(url, CacheItem.CacheStatus.NONE);
                        }
                    }
                    return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(final String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean containsItem(final String url) {
        return cacheMap != null && cacheMap.contains(url);
    }
    
    public final boolean isCached(final String url) { 
        return cacheMap != null && cacheMap.isCached(url);
    }

    /**
     * Joins the current map's directory with the given name: directory "/x/cache" and "a.mp3" give
     * "/x/cache/a.mp3". Returns the empty string when there is no map.
     */
    public final String getCachePath(final String fileName) {
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), fileName).getPath();
        } else {
            return "";
        }
    }

    public final String getCacheFileName(final String url) {
        if (cacheMap != null) {
            return cacheMap.getFileName(url);
        } else {
            return "";
        }
    }

    /**
     * Registers before saving so the map can be found under the same name the save intent carries.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, cacheMap);
        saveCacheFile(currentFileName);
    }

    private void saveCacheFile(final String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * skipSave true means the current items must survive the switch by being merged. False means
     * they were already saved under the old name and are dropped from cacheMap. With no map
     * registered under the new name, a fresh map is made, registered and filled by an asynchronous
     * load. Otherwise the registered map gets this service's listeners and becomes current at
     * once. currentFileName changes last, after the map.
     */
    private void setCurrentFile(final String newFileName, final boolean skipSave) {
        AudioCacheMap newCache = getCache(newFileName);
        if (newCache == null) {
            AudioCacheMap kept = skipSave ? cacheMap : null;
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            // On the first selection the items already held are kept, as below.
            if (kept != null) {
                cacheMap.mergeFrom(kept);
            }
            cacheMap.statusListener = statusBroadcaster;
            registerCache(newFileName, cacheMap);
            // The load result is applied in AudioCacheLoaderReceiver only while this name is still
            // current.
            startLoading(newFileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;
            // When the registered map is already the current one, merging it into itself is
            // skipped.
            if (skipSave && (cacheMap != null)) {
                if (newCache != cacheMap) {
                    newCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        currentFileName = newFileName;
    }

    @SuppressWarnings("WeakerAccess")
    final void startLoading(final String fileName) {
        if ((fileName != null) && (fileName.length() > 0) &&
            !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.lagudangdutreggae.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Ignores a null map, a null or empty name, and a name whose save is still running. That save
     * is dropped, not queued, and isChangedSinceSave still reports the change on the next check.
     * Example: a save starts at 100, a status change comes at 150, and SAVED arrives at 200;
     * lastSaveTime becomes 100, which is below 150, so the next saveIfChanged saves again. Started
     * through startForegroundService on Android O and later.
     */
    private void startSaving(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && (fileName.length() > 0) && (cacheMap != null) &&
            !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            intent.putExtra("com.example.lagudangdutreggae.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Creates the set on first use. Adding a URL already present changes nothing, so the
     * DOWNLOADING receiver can add it again safely.
     */
    private void addPendingDownload(final String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Handles the three outcomes of a save. Each first checks the name against savingFileName, so
     * a late answer for an earlier save is ignored. Each outcome clears savingFileName so the name
     * can be saved again, and starts the queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.lagudangdutreggae.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // receiving: AudioCacheSaver.broadcast.SAVED
                final String tag = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
                if (tag != null && tag.equals(savingFileName)) {
                    // A change made while the save ran is newer, so the next save takes it.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.lagudangdutreggae.extra.FILENAME", tag);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.lagudangdutreggae.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String tag = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
                if (tag != null && tag.equals(savingFileName)) {
                    // On cancel lastSaveTime stays as it was, so the change still counts as
                    // unsaved and the next saveIfChanged retries.
                    broadcastCancelled(tag);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.lagudangdutreggae.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String tag = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
                if (tag != null && tag.equals(savingFileName)) {
                    // Reported with broadcastError, which names no file. As with a cancel,
                    // lastSaveTime is not moved.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles load outcomes. A plain load is applied only while its file is still selected. A
     * merge-and-delete load, marked by MERGE_AND_DELETE, is handled separately and doesn't touch
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.lagudangdutreggae.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.example.lagudangdutreggae.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then delete its file
                        if (!fileName.equals(currentFileName)) {
                            // Acts only when a map is registered under the loaded name; otherwise
                            // nothing happens, not even a LOADED broadcast.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusBroadcaster;
                                    // The loaded map keeps its entries and takes in the current
                                    // ones. It then becomes current and is registered under the
                                    // current name, so the merged map is what the next save
                                    // writes.
                                    if (cache != cacheMap) {
                                        if (cacheMap != null) {
                                            cache.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = cache;
                                    registerCache(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete runs in the background, and its result is
                                // not used.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override public void onResult(boolean result) { }
                                    }).execute(path);
                                }
                                // Marking the name stops mergeAndDelete from loading it again, and
                                // removing its registry entry leaves the merged map under the
                                // current name only.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0)) {
                                    if (caches != null) {
                                        caches.remove(fileName);
                                    }
                                }
                                // A fresh change time makes saveIfChanged write the merged map
                                // under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Make the loaded cache take effect
                        setCurrentFile(fileName, true);
                        // setCurrentFile above, with skipSave, reads the map now registered under
                        // this name. If it is a different object from the current map, the items
                        // gathered during the load are merged into it and it becomes current. If
                        // it is the same object, only the listeners are set again.
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();        // just to make sure an addition change saves this cache
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.lagudangdutreggae.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
                // Only the load started by startLoading for this name is treated as cancelled, and
                // listeners get CANCELLED with the name.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.lagudangdutreggae.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
                // A missing file in a merge load is remembered, so later mergeAndDelete calls for
                // that name do nothing. A plain load reports an error instead.
                if (intent.getBooleanExtra("com.example.lagudangdutreggae.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.lagudangdutreggae.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
                // Errors in merge loads are not reported, and the name is not marked, so a later
                // mergeAndDelete tries again.
                if (!intent.getBooleanExtra("com.example.lagudangdutreggae.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the answers of AudioCacheUpdater, which records downloads that finished after their
     * cache file stopped being selected. KEY holds the URL and PATH the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.lagudangdutreggae.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // receiving: AudioCacheUpdater.broadcast.SAVED
                final String key = intent.getStringExtra("com.example.lagudangdutreggae.extra.KEY");
                if (key != null && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.example.lagudangdutreggae.extra.PATH");
                    boolean doAutoPlay = intent.getBooleanExtra("com.example.lagudangdutreggae.extra.AUTOPLAY", false);
                    if (doAutoPlay) {
                        // The autoplay PendingIntent comes back in the updater's broadcast. A
                        // cancelled PendingIntent is skipped without any report.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagudangdutreggae.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URL still counted as pending takes one off activeDownloads, so each
                    // request is counted down once, whichever receiver reports it. The last one
                    // saves any change and leaves the foreground.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A URL that is not pending is still announced as DOWNLOADED but does not
                        // change the count.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.lagudangdutreggae.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.lagudangdutreggae.extra.KEY");
                if (key != null && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.lagudangdutreggae.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.lagudangdutreggae.extra.KEY");
                if (key != null && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME is the cache file that was selected
     * when download() sent the request. A result is applied to the current map when that file is
     * still selected, or when the current map also lists the URL, for instance after a switch to a
     * cache holding the same item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.example.lagudangdutreggae.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started for the cache that is still selected
            final boolean isStillCurrentFileName = fileName != null && fileName.equals(currentFileName);

            // receiving: FileDownloader.broadcast.DOWNLOADING
            if ("com.example.lagudangdutreggae.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.example.lagudangdutreggae.extra.FROM_URI");
                if (url != null && (url.length() > 0)) {
                    if (isStillCurrentFileName || cacheMap.contains(url)) {
                        final String path = intent.getStringExtra("com.example.lagudangdutreggae.extra.TO_PATH");
                        // The status reaches clients twice: through statusBroadcaster as
                        // STATUS_CHANGE, and as the DOWNLOADING broadcast below, which carries the
                        // target path.
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(url);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", url);
                        downloadingIntent.putExtra("com.example.lagudangdutreggae.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // receiving: FileDownloader.broadcast.DOWNLOADED
            if ("com.example.lagudangdutreggae.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.example.lagudangdutreggae.extra.FROM_URI");
                if (url != null && (url.length() > 0)) {
                    if (isStillCurrentFileName || cacheMap.contains(url)) {
                        final String path = intent.getStringExtra("com.example.lagudangdutreggae.extra.TO_PATH");
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        boolean doAutoPlay = intent.getBooleanExtra("com.example.lagudangdutreggae.extra.AUTOPLAY", false);
                        if (doAutoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagudangdutreggae.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URL is removed from pending below. Reading it afterwards
                        // would miss URLs that were pending for another cache file, and their
                        // count would not drop.
                        boolean isPendingDownload = isStillCurrentFileName || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Example: two requests raise activeDownloads to 2. The first DOWNLOADED
                        // brings it to 1 and the service stays in the foreground. The second
                        // brings it to 0, the map is saved if it changed, and the notification is
                        // removed.
                        if (isPendingDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above has already updated the current map, so a
                    // URL found in both places is recorded in both. Copying all the original
                    // extras carries AUTOPLAY and AUTOPLAY_INTENT to the updater, and its SAVED
                    // broadcast fires the autoplay, unless the branch above has already done so.
                    if (!isStillCurrentFileName) {
                        // the download belongs to another cache file: let the updater record it there
                        final String path = intent.getStringExtra("com.example.lagudangdutreggae.extra.TO_PATH");
                        // The updater is started only when the cache file name, URL and path are
                        // all present; otherwise the download is not recorded in that file.
                        if ((fileName != null) && !fileName.isEmpty()
                            && (url != null) && !url.isEmpty()
                            && (path != null) && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.lagudangdutreggae.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            if (cacheMap.contains(url)) {
                                updateIntent.removeExtra("com.example.lagudangdutreggae.extra.AUTOPLAY");
                            }
                            // Set after the copied extras so they override any values under the
                            // same keys.
                            updateIntent.putExtra("com.example.lagudangdutreggae.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.example.lagudangdutreggae.extra.KEY", url);
                            updateIntent.putExtra("com.example.lagudangdutreggae.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // receiving: FileDownloader.broadcast.PROGRESS
            else if ("com.example.lagudangdutreggae.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.example.lagudangdutreggae.extra.FROM_URI");
                if (url != null && (url.length() > 0)) {
                    if (isStillCurrentFileName || cacheMap.contains(url)) {
                        // Missing byte counts read as 0. Both are cast to int because the
                        // notification progress bar takes int values.
                        final long progress = intent.getLongExtra("com.example.lagudangdutreggae.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.example.lagudangdutreggae.extra.TOTAL_BYTES", 0);
                        String displayMessage = "";
                        String path = intent.getStringExtra("com.example.lagudangdutreggae.extra.TO_PATH");
                        // The notification shows only the file name: the text after the last '/',
                        // or after the last '\' when there is no '/'. "/sdcard/a/b.mp3" gives
                        // "b.mp3", and a path with neither separator is shown whole.
                        if (path != null) {
                            displayMessage = path;
                            int i = displayMessage.lastIndexOf('/');
                            if (i < 0) {
                                i = displayMessage.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                displayMessage = displayMessage.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(displayMessage)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                        // Posted with NOTIFICATION_ID, so it updates the foreground notification
                        // in place.
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            }

            // receiving: FileDownloader.broadcast.CANCELLED
            if ("com.example.lagudangdutreggae.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.example.lagudangdutreggae.extra.FROM_URI");
                if (url != null && (url.length() > 0)) {
                    if (isStillCurrentFileName || cacheMap.contains(url)) {
                        // The status changes for any matching URL, but the count drops only for a
                        // request of the current file or a pending URL, the same rule as for
                        // DOWNLOADED.
                        cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        if (isStillCurrentFileName || isPendingDownload(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // receiving: FileDownloader.broadcast.ERROR
            else if ("com.example.lagudangdutreggae.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.example.lagudangdutreggae.extra.FROM_URI");
                if (url != null && (url.length() > 0)) {
                    if (isStillCurrentFileName || cacheMap.contains(url)) {
                        cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                        // A message from FileDownloader is passed on with the URL. Without one,
                        // broadcastError sends neither message nor file.
                        String errorMessage = intent.getStringExtra("com.example.lagudangdutreggae.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.lagudangdutreggae.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.lagudangdutreggae.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.lagudangdutreggae.extra.FILE", url);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isStillCurrentFileName || isPendingDownload(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void showForegroundNotification(final Notification notification) {
        // Counts every download() call that gets past the pending check, before it is known
        // whether a request is sent. The decrements in the receivers, and hideForegroundNotification
        // for a call that sends none, bring it back to zero, and only then is the service taken out
        // of the foreground.
        ++activeDownloads;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Undoes one count from showForegroundNotification. At zero the service leaves the foreground
     * and its notification is removed; clamping keeps the count from going negative.
     */
    private void hideForegroundNotification() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Built once and reused for every notification. The channel id matches the channel onCreate
     * creates on Android O and later, where a notification needs one. Ongoing and alert-once, so
     * progress updates don't alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // service overrides ======================================================

    @Override
    public IBinder onBind(final Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

    @Override
	public void onCreate() {
		super.onCreate();
        // Set first because every broadcast method and receiver registration below uses it.
        // NetworkUtils is initialized before download can call isAvailable.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O. This one is low importance, hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, so the listener below
        // is not attached to EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = statusBroadcaster;
        // Each receiver is created and registered once, guarded by its field, and onDestroy
        // unregisters and clears the same fields. Registering the saver and loader receivers
        // resets the names of any running save or load, so neither blocks a new one.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagudangdutreggae.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagudangdutreggae.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lagudangdutreggae.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lagudangdutreggae.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lagudangdutreggae.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagudangdutreggae.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lagudangdutreggae.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lagudangdutreggae.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagudangdutreggae.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lagudangdutreggae.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lagudangdutreggae.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lagudangdutreggae.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagudangdutreggae.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lagudangdutreggae.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lagudangdutreggae.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
	public void onDestroy() {
        // Receivers are unregistered first, so no broadcast handler runs against the map that is
        // cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set, because it starts the save of the current map.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Maps in the static registry outlive this service, and the anonymous listeners hold a
        // reference to it. The listeners are therefore detached from every registered map as well
        // as from the current one.
        if (caches != null) {
            for (AudioCacheMap cache : caches.values()) {
                cache.statusListener = null;
                cache.deleteListener = null;
            }
        }
        cacheMap = null;
        super.onDestroy();
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start intent must carry an action, since a null action fails here. With
        // START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it. Unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.example.lagudangdutreggae.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.lagudangdutreggae.AudioCache.action.SAVE_CACHE")) {
                String tag = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
                // An empty or missing FILENAME falls back to the current name. If neither exists,
                // saveCacheFile gets an empty name and startSaving does nothing.
                if ((tag == null || tag.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    tag = currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagudangdutreggae.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED skips the save unless a status change or load came after the
                // snapshot time of the last completed save.
                if (!onlyIfChanged || isChangedSinceSave()) {
                    saveCacheFile(tag);
                }
            } else if (action.equals("com.example.lagudangdutreggae.AudioCache.action.LOAD_CACHE")) {
                String tag = intent.getStringExtra("com.example.lagudangdutreggae.extra.FILENAME");
                if ((tag == null || tag.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    tag = currentFileName;
                }
                // Goes through startLoading, so a load of a name that is already loading is
                // ignored.
                this.startLoading(tag);
            } else if (action.equals("com.example.lagudangdutreggae.AudioCache.action.SET_ITEM")) {
                // nothing to do
            } else if (action.equals("com.example.lagudangdutreggae.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.example.lagudangdutreggae.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.example.lagudangdutreggae.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.example.lagudangdutreggae.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagudangdutreggae.extra.AUTOPLAY_INTENT");
                // Started intents carry the same options as a direct download() call, but the
                // result is not returned to the sender.
                download(url, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.example.lagudangdutreggae.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("com.example.lagudangdutreggae.extra.FROM_URI");
                // Goes through deleteCacheFile, so it does nothing without a network.
                deleteCacheFile(url);
            }
		return START_NOT_STICKY;
	}

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    // end service overrides ===================================================

    private boolean isChangedSinceSave() {
        // Both times start at 0, so nothing counts as changed until the first status change or
        // load. lastSaveTime moves, to the time that save started, only on a SAVED broadcast for
        // the save in progress.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under the current name. Before any file is selected that name is empty and startSaving
     * does nothing, so changes stay unsaved until a selection is made.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }
}
