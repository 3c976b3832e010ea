/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and stores each phase as
 * a status name in private shared preferences so that other components can query it through static
 * helpers such as isLoading. A load reads a file through Playlist.PlaylistLoader and checks its
 * age, then notifies AudioService and sends a local broadcast. An expand builds a new playlist
 * from the static currentPlaylist plus four string-array resources, and can save the result
 * afterwards. A save writes currentPlaylist to a named file. A cancel is caught in onStartCommand
 * on the main thread, which flags the loader and builder before stopSelf.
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

public class Audio599895_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread for each load and save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	/**
	 * Set only by the expand branch, and read by the cancel paths on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	// current playlist
	private static Playlist currentPlaylist = null;
	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// cancelled flag
	private volatile boolean cancelled = false;

	/**
	 * Assigned in onCreate; every broadcast helper dereferences it, so none may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio599895_PlaylistManager() {
		super(Audio599895_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns an explicit intent addressed to this class, carrying the file name under
	 * EXTRA_FILENAME.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio599895_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only after a successful read, which also sets FRESH and notifies
	 * AudioService. A stale, missing or unreadable file gives null, and so does a loader that
	 * reports cancelled or failed after open; in that last case the status stays at whatever the
	 * caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		// load playlist
		try {
			if (playlistFile != null) {
				// The time is taken before open, so time spent opening the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// With the default max age of 86,400,000 ms, a file stamped 25 hours ago has
					// age 90,000,000, which is greater, so it is STALE and null is returned. A
					// timestamp in the future gives a negative age and is also stale, while a max
					// age of 0 or less skips the check.
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
						// set flag
						setStatus(PlaylistStatus.FRESH);
						// notify the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	//
	// preferences, status, etc.
	//
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Returns UNKNOWN when no status has ever been written. PlaylistStatus.valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw
				.getSharedPreferences(
                        PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			statusValue = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}

	/**
	 * The same string starts every action name declared below.
	 */
	public static String getPrefix() {
		return prefix;
	}

	/**
	 * Static, so the value is shared by all service instances in the process; expand and save both
	 * start from it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. A successful write sets SAVED, broadcasts, and returns early, skipping the error
	 * path. An IOException falls through to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(
					playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast to listeners
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcast to listeners
		broadcastError(filename, null);
	}

	// set the status
	private void setStatus(PlaylistStatus value) {
		// The field is used in broadcast extras, and the preference copy is what the static state
		// queries read.
		status = value;
		// save status
		writeStatusPref(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the status is stored before setStatus returns; every caller
	 * of setStatus runs on the worker thread.
	 */
	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status name, so receivers can tell which phase
	 * failed. The filename and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status just before this call, so the extra names the failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	//
	// states
	//

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the persisted status rather than the instance field, so any context can
	 * call them without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String prefix = "com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.";

	// shared preferences file
	private static final String PREFS_NAME = "com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager";

	// prefix of the extra keys
	private static final String EXTRA_PREFIX = "com.dralerio.lagudangdutreggae.PlaylistManager.";

	// actions
	private static final String ACTION_LOAD_PLAYLIST = prefix + "action.LOAD";
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = prefix + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = prefix + "action.SAVE";

	// preference keys
	private static final String PREFS_STATUS = "STATUS";

	// broadcast action types
	private static final String ACTION_PLAYLIST_LOADED = prefix
			+ "broadcast.PLAYLIST_LOADED"; // broadcast when playlist is loaded
	private static final String ACTION_PLAYLIST_NOT_LOADED = prefix
			+ "broadcast.PLAYLIST_NOT_LOADED"; // broadcast when playlist is not
												// loaded
	private static final String ACTION_PLAYLIST_EXPANDED = prefix
			+ "broadcast.PLAYLIST_EXPANDED"; // broadcast when playlist is
												// expanded
	private static final String ACTION_PLAYLIST_SAVED = prefix
			+ "broadcast.PLAYLIST_SAVED"; // broadcast when playlist is saved
	private static final String ACTION_ERROR = prefix + "broadcast.ERROR"; // broadcast
																			// on
																			// error

	// extra keys
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	//////////////////////////////////////////////////////////////
	// Implementation of the IntentService class
	//////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();

		// IntentService calls onCreate before it delivers any intent, so the manager exists before
		// the first broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while the status is SAVING, so a write in progress is allowed to
	 * finish. A running or started expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel any IO operation
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isStarted()||playlistFile.isRunning())) {
			playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander
						.isStarted())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one at a time on a single worker thread, so
		// load, expand and save never run at the same time as each other.
		if (intent != null) {
			final String action = intent.getAction();
			//
			// load a playlist
			//
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename is checked, so observers see a load start
				// even for requests that fail at once.
				setStatus(PlaylistStatus.LOADING);
				// get the file name
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// get the max age
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// check file name
				if (fileName == null || "".equals(fileName)) {
					// set flag
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast to listeners
					broadcastError(fileName, null);
					return;
				}
				// load the playlist
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// check if cancelled
				if (cancelled
						|| (playlistFile != null && playlistFile
								.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					// set flag
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// broadcast to listeners
					broadcastError(fileName, null);
					return;
				}
				// This point is reached only when nothing was cancelled. A null playlist here
				// means stale, missing, failed or unreadable, and each of these is reported as
				// NOT_LOADED with the status name in an extra.
				if (playlist != null) {
					// broadcast to listeners
					broadcastPlaylistLoaded(fileName, playlist);

				} else {
					// broadcast to listeners
					broadcastPlaylistNotLoaded(fileName);
				}
			}
			//
			// expand the playlist
			//
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist workingList = null;
				setStatus(PlaylistStatus.EXPANDING);
				// check if current playlist is loaded
				Playlist basePlaylist = currentPlaylist;
				// The static field is read once into a local, so the expansion works on one
				// playlist even if setCurrentPlaylist replaces it meanwhile.
				if (basePlaylist == null) {
					// set flag
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast an error
					broadcastError(null, null);
					return;
				}
				// get the playlist id
				String playlistId = basePlaylist.id;
				// get resource ids
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Each id defaults to 0, which is not a valid resource id, so callers are expected
				// to supply all four for getStringArray to succeed.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				// get the optional filename for saving playlist
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// and the flag to save
				boolean saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				// A null name passes this test, because "".equals(null) is false. With the flag
				// set, the null name then reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveFlag = (!"".equals(saveFileName) && saveAfterExpanding);
				// check if cancelled
				if (cancelled) {
					// set flag
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast an error
					broadcastError(null, basePlaylist.id);
					return;
				}
				// a playlist must be loaded
				else if (basePlaylist != null) {
					// get the resources
					Resources resources = this.getResources();
					if (resources != null) {
						// The builder takes the base id and title, then copies the descriptive
						// fields; addTracks receives the four resource arrays together.
						playlistExpander = new Playlist.PlaylistBuilder(
								basePlaylist.id, basePlaylist.title);
						if (playlistExpander != null) {
							// get the resource arrays
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// copy the properties to the builder
							playlistExpander.description = basePlaylist.description;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							playlistExpander.author = basePlaylist.author;
							playlistExpander.language = basePlaylist.language;
							playlistExpander.creator = basePlaylist.creator;
							// expand the resources
							workingList = playlistExpander.addTracks(files,
									titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				//
				// check if cancelled
				//
				if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
					// set flag
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast an error
					broadcastError(null, playlistId);
					// Any list built before the cancel is discarded, and currentPlaylist still
					// holds the base playlist.
					return;
				}
				//
				// expanded
				//
				if (workingList != null) {
					// set flag
					setStatus(PlaylistStatus.EXPANDED);
					// notify the audio service
					AudioService.onPlaylistExpanded(workingList);
					final Playlist result = workingList;
					//
					// broadcast the playlist
					//
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded list becomes current, so later saves and expansions start
						// from it.
						currentPlaylist = result;
						// playlist id
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								result.id);
						// broadcast to listeners
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					//
					// save playlist
					//
					if (saveFlag) {
						// The status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING, so the stored status reflects the save, not the expansion.
						savePlaylist(result, saveFileName);
					}
				} else {
					// set flag
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast an error
					broadcastError(null, playlistId);
				}
			}
			//
			// save
			//
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is stored here and again inside savePlaylist when the inputs are valid;
				// invalid inputs move it straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			//
			// cancel
			//
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Besides broadcasting, this makes the loaded playlist current. It is the only place where a
	 * load result updates currentPlaylist.
	 */
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sent for every load that ends without a playlist; the status extra says why.
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		// broadcast to listeners
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a cancel can reach
	 * work already running on the worker thread instead of waiting behind it. Once set, cancelled
	 * stays true for this service instance, so later load and expand intents handled by it report
	 * cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check for cancel
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			//
			// cancel any IO operation
			//
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stop the service
			stopSelf();
		}
		// The cancel intent is still queued by super, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
