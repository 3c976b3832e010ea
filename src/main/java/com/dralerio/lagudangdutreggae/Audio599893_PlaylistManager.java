/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, while a CANCEL intent is acted on earlier in
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in a volatile field
 * and in SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding helpers
 * can query progress from any component holding a ContextWrapper. Results go out as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field read through
 * getCurrentPlaylist. The loader and builder fields are shared with the cancel and destroy paths
 * so those can stop work in progress.
 */
package com.dralerio.lagudangdutreggae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599893_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast helper uses it, so they only work after onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD intent for the given file. The age extra is set to 0, which makes loadPlaylist
     * skip its staleness check; an intent without that extra gets a one-day limit from the default
     * in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.example.lagudangdutreggae.Audio599893.PlaylistManager.action.LOAD", null,
                context, Audio599893_PlaylistManager.class);
        intent.putExtra(
                "com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.example.lagudangdutreggae.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the file through a new PlaylistLoader stored in the shared loader field, so CANCEL can
     * reach it, then rejects the file when too old and otherwise reads it. Returns null on cancel,
     * failure, staleness or I/O errors, with status set to STALE, NOT_FOUND or ERROR_LOADING for
     * the last three; a cancelled or failed open leaves status untouched.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return result;
                }
                long age = now - loader.timestamp;
                // Example: maxAge 86400000 (one day) and a timestamp 172800000 ms before now give
                // age 172800000, which exceeds the limit, so the result is STALE. A timestamp
                // later than now gives a negative age, which is also treated as stale. A maxAge of
                // 0 or below disables this check.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call of any instance. Returns
     * UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus constant
     * name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(
                "com.example.lagudangdutreggae.Audio599893.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = Enum.valueOf(PlaylistStatus.class, settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Same text as the preference file name plus a trailing dot, and the start of every action
     * string here; the extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.example.lagudangdutreggae.Audio599893.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE operate on; it is shared by all instances.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader held in the shared field; onDestroy checks for
     * status SAVING to leave that loader running. A null playlist or a null or empty filename
     * fails at once with ERROR_SAVING. Success ends with SAVED and a PLAYLIST_SAVED broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first so broadcasts built afterwards read the new status, then persists it
     * for readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit blocks until the write finishes, so readers see the value as soon as setStatus
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                "com.example.lagudangdutreggae.Audio599893.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    public Audio599893_PlaylistManager() {
        super("Audio599893_PlaylistManager");
        // Gives status a non-null value from the start, so status.name() in the broadcasts cannot
        // fail on null.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sends ERROR carrying the current status name; filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.example.lagudangdutreggae.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent
                    .putExtra(
                            "com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME",
                            filename);
        }
        if (playlistId != null) {
            broadcastIntent
                    .putExtra(
                            "com.example.lagudangdutreggae.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only during an expansion; isLoading and isSaving below also count EXPANDING as busy.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write is not cut off; otherwise a
        // started or running load is marked for cancellation. The builder is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (builder != null && (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; by the time a CANCEL
        // arrives here, onStartCommand has already acted on it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.lagudangdutreggae.Audio599893.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // Status becomes LOADING before anything else, so isLoading is true for the whole
                // request, including the null-filename case.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra("com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent passes 0 to disable the
                // limit.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.example.lagudangdutreggae.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Cancellation wins over the outcome: even a playlist that was read
                    // successfully is dropped and reported as CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                .setAction("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME",
                                        filename);
                                broadcastIntent
                                .putExtra(
                                        "com.example.lagudangdutreggae.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist and no cancellation: the STATUS extra carries whatever
                            // loadPlaylist last set, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                            .setAction("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.example.lagudangdutreggae.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent
                            .putExtra(
                                    "com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.example.lagudangdutreggae.Audio599893.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a LOAD or
                // setCurrentPlaylist must have supplied one; otherwise it ends with
                // ERROR_EXPANDING and an error broadcast with no filename or id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expanded = null;
                    // Resource ids default to 0 when absent; each id must name a string-array
                    // resource, because getStringArray throws Resources.NotFoundException
                    // otherwise.
                    final int filesResId = intent
                            .getIntExtra(
                                    "com.example.lagudangdutreggae.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResId = intent
                            .getIntExtra(
                                    "com.example.lagudangdutreggae.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsResId = intent
                            .getIntExtra(
                                    "com.example.lagudangdutreggae.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResId = intent
                            .getIntExtra(
                                    "com.example.lagudangdutreggae.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename = intent
                            .getStringExtra("com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME");
                    // An empty filename forces this to false; a null filename passes this check,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    "com.example.lagudangdutreggae.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Held in the shared field so CANCEL and onDestroy can call cancel
                                // on it while addTracks runs. Metadata is copied from the current
                                // playlist before the tracks from the four arrays are added.
                                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (builder != null) {
                                    String[] files = res
                                            .getStringArray(filesResId);
                                    String[] titles = res
                                            .getStringArray(titlesResId);
                                    String[] descriptions = res
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes = res
                                            .getStringArray(trackTypesResId);
                                    builder.description = playlist.description;
                                    builder.author = playlist.author;
                                    builder.category = playlist.category;
                                    builder.version = playlist.version;
                                    builder.creator = playlist.creator;
                                    expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
                    // even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            // Order: status becomes EXPANDED, AudioService gets its callback, then
                            // the static playlist is replaced and PLAYLIST_EXPANDED is sent with
                            // the new id. An optional save follows and moves status on to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                .setAction("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(
                                        "com.example.lagudangdutreggae.PlaylistManager.extra.PLAYLIST_ID",
                                        expanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.lagudangdutreggae.Audio599893.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // SAVE writes the static current playlist; with none set, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent
                        .getStringExtra("com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.example.lagudangdutreggae.Audio599893.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so it outlives the service instance and is shared with the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by CANCEL; nothing here clears it, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL interrupt work that
     * onHandleIntent is doing on the worker thread. It sets the flag, signals the live loader and
     * builder, and asks the service to stop; super still queues the CANCEL intent, which
     * onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.example.lagudangdutreggae.Audio599893.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
