/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome as a local broadcast and writing its progress as a PlaylistStatus to private shared
 * preferences, which the static is… helpers read back. onHandleIntent dispatches on the action
 * string, the prefix plus a key. Load reads a cached file through a PlaylistLoader. Expand
 * rebuilds the static current playlist from four string-array resources with a PlaylistBuilder and
 * may then save it. Save writes the current playlist. Cancel intents are handled in onStartCommand
 * on the main thread, which sets a volatile flag and cancels the active loader or builder, and the
 * worker checks these after its work.
 */
package com.dralerio.lagudangdutreggae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599894_PlaylistManager extends IntentService {
	// broadcast reports:
	// success, data: filename, playlist id
	private static final String BROADCAST_PLAYLIST_LOADED_KEY = "broadcast.PLAYLIST_LOADED";
	// success, data: playlist id
	private static final String BROADCAST_PLAYLIST_EXPANDED_KEY = "broadcast.PLAYLIST_EXPANDED";
	// success, data: filename
	private static final String BROADCAST_PLAYLIST_SAVED_KEY = "broadcast.PLAYLIST_SAVED";
	// no playlist loaded, data: status, filename
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_KEY = "broadcast.PLAYLIST_NOT_LOADED";
	// error, data: status, filename and/or playlist id when known
	private static final String BROADCAST_ERROR_KEY = "broadcast.ERROR";

	// broadcast report keys
	private static final String EXTRA_STATUS_KEY = "com.dralerio.lagudangdutreggae.PlaylistManager.extra.STATUS";
	/**
	 * Carries the playlist id in loaded, expanded and error broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.dralerio.lagudangdutreggae.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Every action and broadcast name is this prefix followed by a key, e.g. the load action is
	 * the prefix plus "action.LOAD".
	 */
	private static final String ACTION_PREFIX = "com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST_KEY = "action.LOAD";

	private static final String ACTION_SAVE_PLAYLIST_KEY = "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST_KEY = "action.EXPAND";
	private static final String ACTION_CANCEL_LOADING_KEY = "action.CANCEL";
    /**
     * Used both as input on action intents and as output on broadcasts.
     */
    private static final String EXTRA_FILENAME_KEY = "com.dralerio.lagudangdutreggae.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; zero or less makes loadPlaylist accept a cache of any age.
	 */
	private static final String EXTRA_MAX_AGE_KEY = "com.dralerio.lagudangdutreggae.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * This and the next three hold resource ids of string arrays used by expand; each defaults to
	 * 0 when the extra is absent.
	 */
	private static final String EXTRA_FILES_RES_ID_KEY = "com.dralerio.lagudangdutreggae.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID_KEY = "com.dralerio.lagudangdutreggae.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "com.dralerio.lagudangdutreggae.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "com.dralerio.lagudangdutreggae.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when the filename extra is not the empty string; otherwise expand never saves.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "com.dralerio.lagudangdutreggae.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the most recent loader and builder so the main-thread cancel and destroy paths can
	 * reach work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel intent and checked by load and expand after their main step.
	 */
	private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and by the static accessors; load and expand
     * replace it on success, and expand and save read it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/* static */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Starts as UNKNOWN, which is returned when no status has ever been written; a stored name
		// that is not an enum constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that writeStatus uses, so this sees what the service
		// persisted even when no service instance is running.
		SharedPreferences status_settings = cw.getSharedPreferences(
                "com.example.lagudangdutreggae.Audio599894.PlaylistManager", Context.MODE_PRIVATE);
		if ((status_settings != null)
				&& status_settings.contains("STATUS")) {
			String status_name = status_settings.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(status_name);
		}

		return status;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers need no reference to
	 * the service; EXPANDING counts here and in the save check.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit intent to this service with the load action.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(null, null, context, Audio599894_PlaylistManager.class);
        intent.setAction(ACTION_PREFIX + ACTION_LOAD_PLAYLIST_KEY);
		intent.putExtra(EXTRA_FILENAME_KEY, filename);
		// Don't check for freshness.
		intent.putExtra(EXTRA_MAX_AGE_KEY, 0L);

		return intent;
	}

	/**
	 * Lets receivers build the full action names, e.g. the prefix plus
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the playlist that a later expand or save acts on.
	 */
	static void setCurrentPlaylist(Playlist new_playlist) {
        currentPlaylist = new_playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* private */
	/**
	 * Loads the cached playlist from the given file if it exists and hasn't
	 * expired.
	 * 
	 * @param filename
	 *            The file to load the playlist from.
	 * @param maxAgeMillis
	 *            The maximum age of the cached playlist; zero or less skips
	 *            the freshness check.
	 * @return The loaded playlist, or null if it could not be loaded or is
	 *         stale.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist new_playlist = null;

        // Stored in the field before opening so a cancel arriving on the main thread can set its
        // cancel mode.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before open, so age is measured from the moment loading began.
                // Example: timestamp 1000, now 5000 gives age 4000, accepted with a one-day limit;
                // a timestamp later than now gives a negative age, rejected whenever the limit is
                // positive.
                long current_time = System.currentTimeMillis();
                loader.open(this, filename);
                // When the loader was cancelled or failed without throwing, no status is set here
                // and null is returned, leaving the status LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = current_time - loader.timestamp;
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        new_playlist = loader.read(this);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // and broadcasts.
                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(new_playlist);
                    } else {
                        // Stale data is not read; the caller reports it as not loaded with this
                        // status.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Covers failures in open or read; a failure in read leaves the result null.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (new_playlist);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlist_saved = false;

        // A null or empty filename, or no playlist, is reported as a save error without touching
        // any file.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // No playlist to save.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist; onDestroy leaves a loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // If this throws, the status stays SAVING until the error branch below replaces
                // it.
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                playlist_saved = true;
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!playlist_saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field and the persisted copy together; commit writes synchronously, so
     * readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus new_status) {
		status = new_status;
        writeStatus("STATUS", new_status);
	}

    private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences status_settings = getSharedPreferences(
                "com.example.lagudangdutreggae.Audio599894.PlaylistManager", Context.MODE_PRIVATE);
		if (status_settings != null) {
			SharedPreferences.Editor editor = status_settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
		i.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED_KEY);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(i);
    }

	/**
	 * The status comes from the field, so every caller sets the failure status first; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + BROADCAST_ERROR_KEY);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS_KEY, this.status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME_KEY, filename);
        }
		if (playlist_id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
		broadcastManager.sendBroadcast(i);
	}

	public Audio599894_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio599894_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside this app's process.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or started loader is cancelled unless the status is SAVING, so a write in
		// progress is allowed to finish; the builder is cancelled in any state.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isStarted())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		if ((builder != null) && (builder.isRunning() || builder.isStarted())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + ACTION_LOAD_PLAYLIST_KEY).equals(action)) {
                // Persisted before the filename is checked, so status readers see the load as
                // under way.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                // Defaults to one day when the caller gives no max age.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_KEY, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    // No file to load the playlist from.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Cancellation is checked only after loading returns, whether it came from the
                    // flag, the loader or the builder.
                    Playlist playlist = loadPlaylist(filename, max_age);
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The static playlist is set before sending, so receivers that call
                        // getCurrentPlaylist get the new one.
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED_KEY);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME_KEY, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            // The status extra tells why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without an
                            // exception.
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED_KEY);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS_KEY, this.status.name());
                            i.putExtra(EXTRA_FILENAME_KEY, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if ((ACTION_PREFIX + ACTION_EXPAND_PLAYLIST_KEY).equals(action)) {
                // Expanding needs a current playlist set by an earlier load or by
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String playlist_id = playlist.id;
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY,
                        0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY,
                        0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY,
                        0);
                String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                boolean save_after_expanding = (!"".equals(filename))
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false)
                        : false;
                Resources resources = null;
                // A cancel that arrived before building reports the id of the playlist that would
                // have been expanded.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder keeps the old id and title, and the lines below copy the
                            // group fields and creator, so only the tracks change.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);

                                builder.groupId = playlist.groupId;
                                builder.groupType = playlist.groupType;
                                builder.groupTitle = playlist.groupTitle;
                                builder.groupDescription = playlist.groupDescription;
                                builder.creator = playlist.creator;
                                // The four arrays come from the resource ids in the intent and are
                                // handed to addTracks together.
                                newPlaylist = builder.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                }

                // need to check builder cancel here too
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (newPlaylist != null) {
                    // AudioService is told first; the static playlist is replaced just before the
                    // expanded broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    // tell everyone about the newly expanded playlist
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED_KEY);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // save the new playlist?
                    if (save_after_expanding) {
                        // Saving sends its own saved or error broadcast after the expanded one,
                        // and can change the status to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Reached when resources were unavailable or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if ((ACTION_PREFIX + ACTION_SAVE_PLAYLIST_KEY).equals(action)) {
                // savePlaylist may replace this with ERROR_SAVING or SAVED.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                savePlaylist(playlist, filename);
            } else if ((ACTION_PREFIX + ACTION_CANCEL_LOADING_KEY).equals(action)) {
                // do nothing, handled by onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancellation takes effect while
		// the worker is still busy.
		if ((intent != null)
				&& (ACTION_PREFIX + ACTION_CANCEL_LOADING_KEY).equals(
                intent.getAction())) {
			// Set first so a load or expand finishing now sees it even if no loader or builder
			// exists yet.
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}

			if (builder != null) {
				builder.cancel();
			}

			// Stops the service; onDestroy then also cancels any started loader or builder.
			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}
}
