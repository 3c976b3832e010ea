/*
 * Runs a screen for one audio playlist: it builds or loads a Playlist, shows it in a RecyclerView
 * through TrackListAdapter, and binds to AudioService for playback and to AudioCacheService for
 * per-track download state. Commands go to the playback service as intents started with
 * startService. UI state comes back through ServiceConnection callbacks and through
 * LocalBroadcastManager receivers that are registered in onStart and unregistered in onStop. The
 * shared field currentPlaylist ties the adapter, the service and the background cache sync
 * together, and isPlayingThisPlaylist gates most UI refreshes so that playback of another playlist
 * is not shown here. Shuffle and repeat modes are kept in shared preferences and reapplied
 * whenever a new playlist arrives. Setting a ringtone passes through a write-settings grant and
 * then a storage grant, with the pending choice held in two fields until each callback.
 */
package com.dralerio.lagudangdutreggae;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralerio.lagudangdutreggae.Playlist.RepeatMode;
import com.dralerio.lagudangdutreggae.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one playlist screen. It is also the click, row-click and row-menu listener for its
 * own views and for TrackListAdapter, so button clicks, row clicks and row menus all come back to
 * this object.
 */
public class Audio599894 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	private static boolean initialized = true;
	/**
	 * Static, so every instance shares it; isParentReachable queries it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * Builds the analytics event name: "Audio".toLowerCase() is "audio", so the result is
	 * "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stays -1 until onCreate asks AppTitle.getIndex; the index is then passed to AppTitle.get to
	 * build the fallback share text.
	 */
	int themeIndex = -1;

	private int toolbarColor;
	/**
	 * Both pending fields hold -1 when no request is open. Between a permission prompt and its
	 * callback they keep the sound type (1, 2 or 3) and the track index, because
	 * onRequestPermissionsResult and onActivityResult receive neither value.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackPosition = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view was missing. It is saved in
	 * the bundle, restored in onCreate, and compared with the no_track string to decide whether
	 * the title is redrawn or blanked.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set only by playbackConnection and cleared in onDestroy; most commands check it for null and
	 * do nothing before the first connect.
	 */
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	/**
	 * Both colors start with this default and are replaced in applyThemeColors. tintColor paints
	 * the play, pause, prev and next buttons and the time and title text; indicatorColor paints
	 * the shuffle and repeat indicators while their mode is off.
	 */
	private int tintColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	/**
	 * serviceBinding becomes true as soon as bindService is called, before onServiceConnected sets
	 * serviceBound, so onStart does not bind twice; onStop unbinds when either flag is set and
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by cacheConnection; refreshAdapter starts a cache sync only while it is true, and onStop
	 * unbinds only then.
	 */
	private boolean cacheServiceBound;

	// Ringtone-, notification-, and alarm-related stuff.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Next visibility for the blinking current-time text; each blink tick applies it and then
	 * flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity on the main thread, so runnables posted by showTrackInfo
	 * and onPrepareDialog run there and may touch views.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;

	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState writes it from the view,
	 * onCreate reads it back, and a posted scrollTo in onPrepareDialog applies it.
	 */
	int trackInfoScrollY;
	private int displayRotation = -1;

	/**
	 * These fields hold the info dialog's text. showTrackInfo fills them and they are saved and
	 * restored across recreation, since onPrepareDialog reads only these fields and not the item.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the task,
	 * and a non-null value in the saved bundle marks a fetch that was running when state was
	 * saved.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value is not fetched again; onPrepareDialog passes
	 * FetchResult.empty() straight to showTrackInfo instead. volatile makes a write from another
	 * thread visible here.
	 */
	volatile String lastBadHtml;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 for none. Whichever of
	 * onServiceConnected and refreshAdapter first sees both a playlist and the service consumes it
	 * and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays startRefreshAnimation when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; onCreate sets it for expandable playlists and it is
	 * saved in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be shown; the dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Shared link between the adapter, the playback service and the cache sync task. It is
	 * replaced whole when the playlist manager broadcasts a loaded or expanded playlist, and
	 * onServiceConnected may swap in the service's own instance.
	 */
	private Playlist currentPlaylist;

	private AudioCacheApi audioCacheApi;

	/**
	 * Binding callbacks for AudioService. On connect the service reference is stored, the UI is
	 * refreshed, the service is given this playlist if it has none, and any pending auto-play
	 * starts.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The service comes from binder.service.get(); the steps after this still check
			// audioService for null before using it.
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service that is already paused on this playlist starts the current-time blink at
			// once, since no STATE_CHANGED broadcast will arrive for a state that already holds.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this screen's playlist with
				// resumePosition 0 and setAutoStart(false), so binding alone hands over the
				// playlist without starting sound.
				if (p == null || p.size() == 0) {
					// First play
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}
				else if (currentPlaylist.isSamePlaylist(p)) {
					currentPlaylist = p;
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((TrackListAdapter) adapter).setPlaylist(p);
					}
				}

				// An explicit track index wins over autoPlayPending, and both are cleared after
				// one play.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn after the playlist swap because getShuffleMode and
			// getRepeatMode fall back to the playlist or the service when no preference can be
			// read.
			setShuffleModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService. Once bound, the shared cache file is selected and
	 * the sync task starts if a playlist is already present.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheServiceBound = true;
			// selectFile comes before mergeAndDelete, which is then given this screen's own cache
			// file name.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio599894_cache.dat");
			// Without a playlist there is nothing to reconcile; refreshAdapter starts the sync
			// later, when the playlist arrives and the service is still bound.
			if (currentPlaylist != null) {
				startCacheSync();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Disconnect clears the bound flag, so refreshAdapter stops starting syncs until the
			// next bind.
			audioCacheApi = null;
		}
	};

	/**
	 * Builds share text for one item. With a title, any non-empty artist, album and year are added
	 * in that order inside parentheses, separated by ", ": title "Song", artist "Ann" and year "Y"
	 * give "Song (Ann, Y)". A remote item then gets a space and its uri. Without a title the uri
	 * alone is used, and a missing uri leaves "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					StringBuilder sb = new StringBuilder();
					sb.append(title);
					sb.append(" (");
					if (haveArtist) {
						sb.append(artist);
						if (haveAlbum) {
							sb.append(", ");
							sb.append(album);
						}
						if (haveYear) {
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (haveAlbum) {
						sb.append(album);
						if (haveYear) {
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (haveYear) {
						sb.append(year);
					}
					sb.append(")");
					title = sb.toString();
				}
				if (item.isRemote()) {
					StringBuilder sb = new StringBuilder();
					if (title.length() > 0) {
						sb.append(title);
						sb.append(" ");
					}
					sb.append(item.uri);
					title = sb.toString();
				}
				text = title;
			}
			else {
				String streamUrl = item.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is always formatted through the listening_to string, so the result carries that
		// resource's words even when text is "".
		return getString(R.string.listening_to, text);
	}

	/**
	 * Entry point once write-settings access is known to be granted. Without storage permission it
	 * either explains first through a confirm dialog or asks directly, and the work resumes in
	 * onRequestPermissionsResult; with permission, the sound is set at once and the pending fields
	 * are reset.
	 */
	private void setSoundWithPermission(int soundType, int position) {
		pendingSoundType = soundType; // 1 = ringtone, 2 = notification, 3 = alarm; also the permission request code
		pendingTrackPosition = position;

		boolean havePermission = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!havePermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// One listener serves both dialog buttons, so it switches on which: OK requests
				// the permission with pendingSoundType as the request code, and Cancel or any
				// other value drops the pending request.
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio599894.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingSoundType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingTrackPosition = -1;
							break;

						default:
							// Just in case...
							pendingSoundType = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				};
				// A back press or a touch outside the dialog cancels it, which drops the pending
				// request just as the Cancel button does.
				OnCancelListener onCancel = new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
			}
			else {
				// The sound type itself is the request code, so cases 1, 2 and 3 in
				// onRequestPermissionsResult map straight back to ringtone, notification and
				// alarm.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					soundType);
			}
			// WAIT FOR CALLBACK...
		}
		else {
			// We have the required permission
			switch (soundType) {
			// Types map as 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
			// other value sets nothing but still clears the pending fields.
			case 1:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingSoundType = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Asks Audio599894_PlaylistManager to load the saved json playlist, passing the given maximum
	 * age. The outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.action.LOAD", null, this,
			Audio599894_PlaylistManager.class);
		intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.FILENAME", "Audio599894_playlist.json");
		intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a track-info fetch. The task fields are cleared at once on the calling thread. The
	 * handler then, on the main thread, removes progress dialog 3, fills the track-info fields and
	 * shows dialog 2, whose onPrepareDialog pass copies them into the views.
	 */
	void showTrackInfo(final AudioItem item, final FetchResult info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// info is compared by reference with FetchResult.empty(), the value
					// onPrepareDialog passes for a stream that failed before; null or that value
					// shows the item's own title and no stream section.
					boolean success = (info != null) && (info != FetchResult.empty());
					if (success) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						// A non-empty stream title is placed after the item title with a blank
						// line between them: "Radio" and "Now" give "Radio", two separators, then
						// "Now".
						if (info.getStreamTitle().length() > 0) {
							StringBuilder sb = new StringBuilder();
							sb.append(trackInfoTitle);
							sb.append(newline);
							sb.append(newline);
							sb.append(info.getStreamTitle());
							trackInfoTitle = sb.toString();
						}
						StringBuilder sb = new StringBuilder();
						// A non-zero serverStatus reads as online. The remaining lines give
						// current and unique listeners, peak listeners, maximum listeners and the
						// bitrate, one per text line.
						sb.append(getString((info.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(newline);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for every result shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Resets the same two fields that showTrackInfo clears, so no fetch is left marked as in
	 * progress.
	 */
	void clearTrackInfoState() { trackInfoTask = null; gettingTrackInfo = null; }
	void updateTrackInfoDisplay() { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog() { }

	/**
	 * SEQUENTIAL resets the shuffle icon and uses indicatorColor. SHUFFLE keeps the current icon
	 * and uses tintColor, so the two modes differ only in color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				view.setImageDrawable(drawable);
				color = indicatorColor;
				break;

			case SHUFFLE:
				color = tintColor;
				break;

			default:
				// Invalid
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Despite its name, it redraws both the shuffle and the repeat indicator from the resolved
	 * modes.
	 */
	private void setShuffleModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and to the service's playlist, then stores
	 * the mode's name under PLAYLIST_MODE, which getShuffleMode reads first. The screen's list is
	 * shuffled before the service's list is checked, so when both are the same object hasSameOrder
	 * is true, ra stays false, and the list is shuffled only once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist audioServicePlaylist = null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// ra is true when there is no screen playlist or when the two lists' orders
				// differ; only then is the service's copy shuffled.
				boolean ra = (currentPlaylist != null) ? !audioServicePlaylist.hasSameOrder(currentPlaylist) : true;
				if (ra) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after, such as in
				// onPrepareOptionsMenu, already sees the new mode.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK shows the repeat-one icon in
	 * tintColor, and ALL_TRACKS shows the plain icon in tintColor; the final setColorFilter
	 * applies the chosen color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = tintColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = tintColor;
				break;

			default:
				// Invalid
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The repeat mode goes to the service directly, rather than through its playlist, and also to
	 * the screen's playlist. Its name is committed under REPEAT_MODE, and a toast shows only for
	 * non-empty text, so menu selections that pass null stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener is attached to OK and Cancel, so callers must switch on the button
	 * id; a back press or an outside touch reaches onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel);
		AlertDialog d = builder.create();
		d.show();
	}

	/**
	 * When both buttons exist, exactly one is shown: pause while this playlist is playing, play
	 * otherwise. The buttons are looked up lazily, so calls made before the controls are inflated
	 * change nothing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// If playlist isn't this one, isPlaying is always false to show the play button
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null url gives false, so onPrepareDialog does not fetch a live stream that has no uri; a
	 * null lastBadHtml lets any non-null url through.
	 */
	private boolean differsFromLastBad(String url) {
		// Returns true if the given URL is not the last one that failed
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Used when the app may not change system settings. A confirm dialog leads to the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * with the stored pending values once canWriteSettings is true.
	 */
	private void requestWriteSettings(int soundType, int position) {
		pendingSoundType = soundType; // 1 = ringtone, 2 = notification, 3 = alarm
		pendingTrackPosition = position;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dralerio.lagudangdutreggae"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSoundType = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
		};
		OnCancelListener onCancel = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackPosition = -1;
			}
		};
		// WAIT FOR CALLBACK...
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced on each call; null or empty
	 * text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A themeColor of 0xffffffff makes the tint come from the toolbar theme's primary color, and
	 * the tint is left as is when that theme attribute is 0; any other value is used directly.
	 * indicatorColor then takes the toolbar theme's secondary text color, with tintColor passed as
	 * the fallback, or simply equals tintColor when no toolbar theme is set.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == 0xffffffff) {
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		}
		else {
			tintColor = themeColor;
		}
		indicatorColor = tintColor;

		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), tintColor);
		}
		// Each control is looked up and tinted only if it is present, so a layout that lacks some
		// of these controls still works.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(tintColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(tintColor);
		}
	}

	/**
	 * Reconciles the cache service's entries with the current playlist on a background thread and
	 * reports whether any entry changed. The activity field must be set before execute, as
	 * startCacheSync does. Cancelling stops the loop between items and suppresses the redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio599894 activity;

		@Override
		protected Boolean doInBackground(Void...params) {
			boolean dataSetChanged = false;
			if ((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
				// connected holds the result of NetworkUtils.checkFilesExist. When it is false,
				// allowLocalFile stays false, so every flagged item is unflagged and every
				// DOWNLOADED item is reset to NONE.
				boolean connected = NetworkUtils.checkFilesExist();
				boolean allowDownloads = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the comparison item is
					// AudioItem.empty(), and the current-item update further down is skipped
					// anyway because isPlayingThisPlaylist is false.
					AudioItem currentAudioItem = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.currentPlaylist.size();
					for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String streamUrl = item.uri;
						boolean currentItem = item.isSameItem(currentAudioItem);
						if (activity.audioCacheService.containsItem(streamUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
							boolean allowLocalFile = false;
							// A flagged entry keeps its flag only when the file named in the entry
							// exists under the cache path; otherwise the flag is cleared and the
							// rows need a redraw.
							if (cacheItem.cached) {
								if (connected) {
									allowLocalFile =
										(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
								}
								if (!allowLocalFile) {
									// Remove the chosen file
									activity.audioCacheService.setItemFlag(streamUrl, false);
									dataSetChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (connected) {
									allowLocalFile =
										(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
								}
								if (allowLocalFile) {
									// Enable the chosen file
									activity.audioCacheService.setItemFlag(streamUrl, true);
								}
								else {
									// Reset the status to none
									activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheStatus.NONE);
								}
								dataSetChanged = true;
							}
							CacheItem.CacheStatus cacheStatus = cacheItem.status;
							// With downloads allowed, a QUEUED entry is handed to queueDownload,
							// but only for a downloadable item that is not a live stream.
							if (allowDownloads && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
								// This item is queued; try to download it now
								if (item.isDownloadable()) {
									if (!item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
							}
							else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
								// Not this item, but PLAYING or STREAMING --> STOPPED
								if (!isPlayingThisPlaylist || !currentItem) {
									// Not playing this item
									activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheStatus.STOPPED);
									dataSetChanged = true;
								}
							}
						}
						// If this the current item, update it.
						if (isPlayingThisPlaylist && currentItem) {
							AudioCacheService cacheService = null;
							CacheItem.CacheStatus status = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService = activity.audioCacheService;
									status = CacheItem.CacheStatus.STREAMING;
								}
								else {
									cacheService = activity.audioCacheService;
									status = CacheItem.CacheStatus.PLAYING;
								}
							}
							else if (activity.audioService.isPaused()) {
								cacheService = activity.audioCacheService;
								status = CacheItem.CacheStatus.PAUSED;
							}
							else {
								continue;
							}
							if (cacheService != null) {
								cacheService.setItemStatus(streamUrl, status);
								dataSetChanged = true;
							}
						}
					}
				}
				else {
					int itemCount = activity.currentPlaylist.size();
					for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String streamUrl = item.uri;
						if (!activity.audioCacheService.containsItem(streamUrl)) {
							continue;
						}
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
						boolean allowLocalFile = false;
						if (cacheItem.cached) {
							if (connected) {
								allowLocalFile =
									(activity.audioCacheService != null) &&
									(cacheItem.fileName != null) &&
									(cacheItem.fileName.length() > 0) &&
									(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
							}
							if (!allowLocalFile) {
								// Remove the chosen file
								activity.audioCacheService.setItemFlag(streamUrl, false);
								dataSetChanged = true;
							}
						}
						else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
							if (connected) {
								allowLocalFile =
									(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
							}
							if (allowLocalFile) {
								// Enable the chosen file
								activity.audioCacheService.setItemFlag(streamUrl, true);
							}
							else {
								// Reset the status to none
								activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheStatus.NONE);
							}
							dataSetChanged = true;
						}
					}
				}
			}
			else if (activity.currentPlaylist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return dataSetChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean dataSetChanged) {
			// Nothing is redrawn after a cancel, which onStop triggers, and a run that changed
			// nothing also skips the redraw.
			if (!isCancelled() && dataSetChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not live, and, for ringtones only, that the device has a phone;
	 * each failure shows a long toast. On success SetRingtoneService is started with the item, the
	 * playlist folder and the RingtoneManager type, and its result comes back to
	 * SetRingtoneReceiver as a broadcast.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				if (currentPlaylist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else {
						boolean hasPhone = hasPhone();
						boolean canSetRingtone = true;
						if (soundType == RingtoneManager.TYPE_RINGTONE) {
							canSetRingtone = hasPhone;
						}
						if (!canSetRingtone) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any type other than alarm, ringtone or
	 * notification throws IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Plays one row. The screen's playlist index moves first, then the item is read from the
	 * adapter; with no item or no service reference nothing is sent. Otherwise the service gets
	 * this playlist and a play action with TRACK_INDEX. recyclerView must already exist.
	 */
	private void playTrack(int index) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) ((TrackListAdapter) adapter).getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.resumePosition = 0;
				audioService.setAutoStart(false);
				Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startService.putExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", index);
				startService(startService);
				// The saved title has to be nullified because a new one is coming!
				trackTitleText = null;
				// While unbound, the play intent doubles as the bind intent. When already bound,
				// the UI refreshes at once; otherwise the refresh waits for onServiceConnected.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(startService, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item id carries the track index, which onContextItemSelected decodes. An invalid index adds
	 * nothing, and the ringtone entry is added only when hasPhone is true.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (currentPlaylist != null) {
			if (!currentPlaylist.isValidIndex(index)) {
				return;
			}
			AudioItem audioItem = currentPlaylist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				boolean hasPhone = hasPhone();
				if (hasPhone) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Publishes a fresh playlist, built with this screen's id, modes and creator, as the manager's
	 * current playlist. It then asks the manager to expand that playlist from the four resource
	 * arrays and save it to the json file. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
	 * status ends the refresh animation started here.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.action.EXPAND", null, context,
			Audio599894_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio599894/playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.creator = getClass().getName();
		Audio599894_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599894_track_files);
		intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599894_track_titles);
		intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599894_track_descriptions);
		intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599894_track_types);
		intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.FILENAME", "Audio599894_playlist.json");
		intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise hands it the current playlist. It restores
	 * the saved scroll position and, when the cache service is bound, starts a new sync.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio599894);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((TrackListAdapter) adapter).setPlaylist(currentPlaylist);
			}
		}
		if (cacheServiceBound) {
			startCacheSync();
		}

		restoreListPosition();
		// Auto-play starts only when the service is stopped, or paused on another playlist, so a
		// track that is already playing is not cut off; the request is cleared either way.
		// Example: a service playing another list is neither stopped nor paused, so nothing plays
		// and autoPlayTrack becomes -1.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * getSavedRepeatMode returns null only when getPrefs does. Otherwise the stored name, or OFF
	 * when none is stored, wins over the playlist's and the service's own modes; shuffle resolves
	 * the same way with SEQUENTIAL as its default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
		if (playlistMode == null) {
			if (currentPlaylist != null) {
				playlistMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Named preference file for the shuffle and repeat modes, separate from the activity-private
	 * preferences that getPreferences gives for the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.dralerio.lagudangdutreggae.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
			// name; setRepeatMode writes only name() values.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playlistMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return playlistMode;
	}

	/**
	 * Scrolls to the saved first visible row, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row in the activity-private preferences, or 0 when no row is
	 * fully visible. With a playlist it also saves the player state name and the current index.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (currentPlaylist != null) {
					editor.putString("playerState", currentPlaylist.playerState.name());
					editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * This gates most UI updates. It is true only when the service's playlist isSamePlaylist this
	 * screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (currentPlaylist != null) &&
			currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Build.VERSION_CODES.M there is no runtime grant for system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE yields false.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only and all other states return false.
	 */
	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu is not built yet, the
	 * request is recorded instead and onCreateOptionsMenu repeats the call.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even when there is no menu item, so a later menu build does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the playback controls, looking the seek bar up again on each call because onStop
	 * clears it. When the service is missing or holds another playlist, the controls reset to zero
	 * and "no track" and the rows redraw. Otherwise the bar spans the duration and shows the
	 * current position.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				// Nothing is playing. Reset the playback UI.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// Re-draw title if it's null or if it is "No track"
					if ((trackTitleText == null) ||
							((statusText == null) || (statusText.equals(getString(R.string.no_track))))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String text;
					// A position or duration of -1 shows as 0:00, with the bar at zero.
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					position = audioService.getDuration();
					if (position != -1) {
						text = TimeFormat.format(position);
					}
					else {
						text = "0:00";
					}
					setTotalTimeText(text);

					// Starts the once-a-second progressUpdater chain, which reposts itself while
					// the service plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags cause a seek: programmatic setProgress calls arrive with
						// fromUser false, so position updates from the service do not seek it
						// back. The time text follows the drag even when the service holds another
						// playlist.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Hands currentPlaylist to the manager as its current playlist before the SAVE request,
	 * because the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.action.SAVE", null, this,
			Audio599894_PlaylistManager.class);
		intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.FILENAME", "Audio599894_playlist.json");
		Audio599894_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track and state.
	private void syncServicePlaylist(Playlist playlist) {
		// If the service holds a different playlist (not isSamePlaylist), this returns early and the
		// service keeps that playlist. When the service holds the same playlist under another
		// instance, its playing track is looked up in the new list, first by item and then by URL.
		// That position becomes the new list's current index; an index of -1 or any invalid index
		// leaves it unchanged.
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.checkState();
				if (!p.matches(currentPlaylist)) {
					if (!p.isSamePlaylist(playlist)) {
						return;
					}
					// If the old list's current index, say 2, still holds the service's current
					// item, 2 is kept and applied to the new list even if that item sits elsewhere
					// there; only an index of -1 or a mismatch triggers the search.
					int playingIndex = p.getCurrentIndex();
					if (playingIndex == -1 || !AudioItem.areSame(p.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = playlist.indexOf(playingItem);
							if (playingIndex == -1) {
								playingIndex = playlist.indexOfUri(playingItem.uri);
							}
						}
						else {
							playingIndex = -1;
						}
					}
					if (playlist.isValidIndex(playingIndex)) {
						playlist.setCurrentIndex(playingIndex);
					}
				}
				// Do this unconditionally...
				playlist.playerState = audioService.getState();
			}
			// Unless the early return was taken, the service receives the playlist, including when
			// it held no playlist at all.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio599894_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// We set the color manually based on the current theme...
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. The result code is not used;
	 * canWriteSettings is read again instead. On success the stored request continues into the
	 * storage-permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackPosition != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackPosition);
				}
			}
			else {
				pendingSoundType = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the service as intents and need the
	 * service reference. Prev and next go to the service only while it plays this playlist;
	 * otherwise they move the screen's own index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.resumePosition = 0;
				Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts from the screen's current index, or 0 when there is no playlist,
				// with player type 0.
				int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
				startService.putExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", trackIndex);
				startService.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
				startService(startService);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startService);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startService);
			}
		}
		else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent startService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(startService);
			}
			else if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent startService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(startService);
			}
			else if (currentPlaylist != null) {
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles from OFF to ONE_TRACK
			// to ALL_TRACKS and back to OFF, with a toast at each step.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode m = getRepeatMode();
			switch (m) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The menu item id is the track index and the group id is the action; an item id of -1 goes to
	 * the superclass. Every group handled here returns true, even when its guards stop it from
	 * acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean change = false;
		int audioIndex = -1;
		int itemId = item.getItemId();

		// audioIndex is the ITEM_ID
		if (itemId != -1) {
			audioIndex = itemId;
			switch (item.getGroupId()) {
			case 6: // track info
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(audioIndex);
					if (audioItem != null) {
						// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
						// gettingTrackInfo.
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;

			case 1: // ringtone
				if (ringtoneEnabled) {
					// Setting a sound needs two grants in turn: system write-settings first,
					// through requestWriteSettings when it is missing, then external storage
					// inside setSoundWithPermission.
					if (canWriteSettings()) {
						setSoundWithPermission(1, audioIndex);
					}
					else {
						requestWriteSettings(1, audioIndex);
					}
				}
				break;

			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, audioIndex);
					}
					else {
						requestWriteSettings(2, audioIndex);
					}
				}
				break;

			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, audioIndex);
					}
					else {
						requestWriteSettings(3, audioIndex);
					}
				}
				break;

			case 4: // share
				if (shareEnabled) {
					int messageId = -1;
					Intent shareIntent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(audioIndex);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppTitle.get(this, themeIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							messageId = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						messageId = R.string.error_no_playlist;
					}
					if (messageId != -1) {
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 11: // download, then play
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(audioIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// A local callback will issue the playTrack intent.
								int requestCode = RequestCodes.next();
								Playlist playlist = currentPlaylist;
								String text = audioItem.title;
								Intent playIntent = new Intent("com.dralerio.lagudangdutreggae.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", audioIndex);
								playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_MANAGER_PREFIX",
									Audio599894_PlaylistManager.getActionPrefix());
								if ((text != null) && (!text.isEmpty())) {
									playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.TITLE", text);
								}
								// The play intent carries the playlist id, the manager's action
								// prefix, the title when present, and a PendingIntent that loads
								// the saved json playlist. The cache service receives the play
								// PendingIntent for use after the download: directly when bound,
								// or through a DOWNLOAD intent otherwise.
								Intent intent = Audio599894_PlaylistManager.createLoadIntent(this, "Audio599894_playlist.json");
								PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
								playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
								PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

								if (playTrackIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, playTrackIntent);
									}
									else {
										Intent downloadIntent = new Intent("com.example.lagudangdutreggae.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY_INTENT", playTrackIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;

			case 12: // queue download
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(audioIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// When the cache service is unbound, it is started with a DOWNLOAD
								// intent and AUTOPLAY set to false; when bound, queueDownload is
								// called directly.
								if (audioCacheService == null) {
									Intent intent = new Intent("com.example.lagudangdutreggae.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY", false);
									startService(intent);
								}
								else {
									audioCacheService.queueDownload(audioItem.uri);
								}
							}
						}
					}
				}
				break;

			case 13: // remove from download queue
				// Cancelling needs the bound cache service; unlike the download and delete items,
				// this one has no intent fallback.
				if ((currentPlaylist != null) && (audioCacheService != null)) {
					AudioItem audioItem = currentPlaylist.getItem(audioIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 19: // delete cached file
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(audioIndex);
					if (audioItem != null) {
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent starts the service with the item's uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.example.lagudangdutreggae.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case 14: // play track
			case 15:
				playTrack(audioIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				// Pause and stop act only when the service holds this playlist and the menu's row
				// is its current index; resumePosition is zeroed and auto-start turned off before
				// the intent is sent.
				if ((audioService != null) && (currentPlaylist != null)) {
					boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && currentPlaylist.isCurrentIndex(audioIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						Intent startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startService);
					}
				}
				break;

			case 17: // stop
				if ((audioService != null) && (currentPlaylist != null)) {
					boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && currentPlaylist.isCurrentIndex(audioIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startService);
					}
				}
				break;

			case 18: // reset position
				// Reset seeks the service to 0 only for the current row of this playlist, but
				// zeroes the cached progress of the row's source whenever the cache service is
				// bound; the rows redraw if either step happened.
				if ((audioService != null) && (currentPlaylist != null)) {
					boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && currentPlaylist.isCurrentIndex(audioIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						change = true;
					}
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(currentPlaylist.getSource(audioIndex), 0);
						change = true;
					}
					if (change) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the views, restores saved dialog and menu state, then either builds the playlist at
	 * once or asks the manager to load it. Binding and broadcast registration wait for onStart, so
	 * the playlist and the service can arrive in either order; refreshAdapter and
	 * onServiceConnected each handle the case where the other is still missing.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio599894_activity_title);

		// The controls stub is inflated before the buttons are looked up, so views from
		// R.layout.music_controls can be found.
		ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
		if (music_controls != null) {
			music_controls.setLayoutResource(R.layout.music_controls);
			music_controls.setInflatedId(ViewStub.NO_ID);
			View view = music_controls.inflate();
			if (view == null) {
				music_controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because it is used here without a null check.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppTitle.getIndex(this);
		}

		// retained records that a track-info fetch was in progress when the state was saved.
		boolean retained = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				retained = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its json file and
		// arrives later by broadcast, while a plain one is built from the four resource arrays and
		// shown at once. While the manager is already loading or expanding, its broadcast will
		// deliver the playlist, and the refresh animation resumes if it is expanding.
		if (!Audio599894_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio599894_track_types, R.array.Audio599894_track_files);
			if (playlistExpandable) {
				// The real test for showing a Refresh action is done in onCreateOptionsMenu.
				needRefreshAction = true;
				// The maximum age is one day. When the info dialog was open or a fetch was saved in
				// the bundle, a max age of 0 is passed instead.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || retained) {
					maxAgeMillis = 0;
				}
				loadPlaylistIfStale(maxAgeMillis);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio599894/playlist_2";
				builder = builder.fromResources(this, R.array.Audio599894_track_files, R.array.Audio599894_track_titles,
					R.array.Audio599894_track_descriptions, R.array.Audio599894_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.creator = getClass().getName();
				currentPlaylist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// With a bundle, the restored expandable and refresh flags are kept.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio599894_track_types, R.array.Audio599894_track_files);
				// The real test for showing a Refresh action is done in onCreateOptionsMenu.
				needRefreshAction = playlistExpandable;
			}
			if (Audio599894_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		ContentAds.show(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing 0xffffffff here selects the toolbar theme's colors; onToolbarSwatchReady
		// recolors the controls later with the swatch title color.
		applyThemeColors(0xffffffff);
	}

	/**
	 * Creates dialogs 2 and 3 once per id, until removeDialog discards them; onPrepareDialog
	 * refills them on every show. The info dialog's inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			break;

		case 3: // getting track info
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and removes the dialog, so
			// the next showDialog(3) rebuilds it and onPrepareDialog starts a new fetch.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and its reference is stored for
	 * the animation; a deferred animation request is replayed once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		ContentAds.show(this, adLayout);
	}

	/**
	 * Cancels the running track-info task and drops the service reference; the unbind itself
	 * happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Menu actions. The repeat items need a playlist, refresh saves the scroll position before
	 * expanding, and stop sends a stop intent when the service reference exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// Share text prefers the service: listening_to around its now-playing text, unless that
		// text is empty or the no_track string, plus a space and the uri for a remote item.
		// Without a prepared service it uses the screen's current item through
		// buildNowPlayingText, and empty text falls back to the app title.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (!title.isEmpty()) &&
					(!title.equals(getString(R.string.no_track)))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if ((current != null) && (current.isRemote())) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += current.uri;
				}
			}
			else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
				AudioItem current = currentPlaylist.getCurrentItem();
				shareText = buildNowPlayingText(current);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppTitle.get(this, themeIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startService);
			}
			handled = true;
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The list position is saved on every pause, so restoreListPosition returns to it after the
	 * next load.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For dialog 2 it copies the track-info fields
	 * into the view, showing each heading, rule and text only when its field is non-empty. For
	 * dialog 3 it starts the kind of fetch that suits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // track info
			// After recreation the dialog may be prepared while showingTrackInfo is false or
			// before the view exists; in that case nothing is filled.
			if (!showingTrackInfo || (trackInfoView == null)) {
				return;
			}
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = getString(R.string.track_has_no_title);
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
					title = trackInfoTitle;
				}
				textView.setText(title);
			}

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
			}
			else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
			}

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
			}
			else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
			}

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
			}
			else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
			}

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
			}
			else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
			}

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The scroll is posted so that it runs after the new text is laid out.
					final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollview != null) {
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;

		case 3: // getting track info
			// Live streams use Fetcher unless their uri failed last time. Other items read
			// metadata on a background task, from an asset file descriptor or from the uri. The
			// chosen task is stored in trackInfoTask so that the dialog's cancel and onDestroy can
			// stop it.
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					boolean shouldFetch = differsFromLastBad(audioItem.uri);
					if (shouldFetch) {
						gettingTrackInfo = audioItem;
						Fetcher.FetchListener callback = new Audio599894_FetchTrackInfoListener(this, audioItem);
						Fetcher fetcher = new Fetcher(callback);
						trackInfoTask = fetcher;
						fetcher.execute(audioItem.uri);
					}
					else {
						showTrackInfo(audioItem, FetchResult.empty());
					}
				}
				else {
					gettingTrackInfo = audioItem;
					InfoCallback callback = new Audio599894_AssetTrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetMetadataTask fileTask = new AssetMetadataTask(callback);
						trackInfoTask = fileTask;
						AssetFileDescriptor afd = null;
						try {
							String fileName = audioItem.uri;
							// When the playlist has an audio folder, the asset path is built under
							// it: folder "tracks" and url "a.mp3" give "tracks/a.mp3". A playlist
							// still loading after a restart gives no folder.
							String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
							if ((audioFolder != null) && (!"".equals(audioFolder))) {
								fileName = audioFolder + "/" + fileName;
							}
							afd = getAssets().openFd(fileName);
							fileTask.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the progress dialog is removed and
							// the item's title and description are shown, posted to the handler.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio599894_TrackInfoFailure(this, audioItem));
							}
						}
					}
					else {
						UriMetadataTask metadata = new UriMetadataTask(callback);
						trackInfoTask = metadata;
						metadata.execute(audioItem.uri);
					}
				}
			}
			else {
				// Without an item, an unavailable notice is posted to the handler instead.
				if (handler != null) {
					handler.post(new Audio599894_TrackInfoUnavailable(this));
				}
			}
			break;
		}
	}

	/**
	 * Each time the menu opens, checks the shuffle and repeat radio items that match the resolved
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
		if (shuffleGroup != null) {
			SubMenu subMenu = shuffleGroup.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem theItem = subMenu.findItem(shuffleItemId);
				if (theItem != null) {
					theItem.setChecked(true);
				}
			}
		}
		MenuItem modeGroup = menu.findItem(R.id.repeat_mode);
		if (modeGroup != null) {
			SubMenu subMenu = modeGroup.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					repeatModeItemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem theItem = subMenu.findItem(repeatModeItemId);
				if (theItem != null) {
					theItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types set by setSoundWithPermission. A denied or
	 * cancelled request sets nothing, and the pending fields are cleared afterwards in every case,
	 * including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * On return to the screen with an expandable playlist, an EXPANDED status starts a fresh
	 * expansion and a SAVED status reloads the json file if it is older than one day; other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            ContentAds.refresh();
            PlaylistStatus status = Audio599894_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys here must match those read in onCreate. The dialog's scroll offset is read live
	 * from the view only while the dialog is shown; otherwise TrackInfoScrollY is not stored and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reposts itself every 1000 ms only while the service plays, so pausing or stopping ends the
	 * chain. A null service ends it too, and so does a null seek bar after onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String text = TimeFormat.format(position);
					setCurrentTimeText(text);
				}
				else {
					seekBar.setProgress(position);
					String text = "0:00";
					setCurrentTimeText(text);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it, so successive ticks alternate the
			// current-time text between visible and invisible; without the cached text view a tick
			// does nothing.
			if (currentTimeText != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				}
				else {
					visibility = View.INVISIBLE;
				}
				currentTimeText.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Forces the text visible after stopping, because a stop between ticks could otherwise leave
	 * it hidden; this runs only once the text view has been looked up.
	 */
	private void stopTimeBlink() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the player type, binds to both services unless already bound or binding, registers
	 * each of the four local receivers once, and redraws the controls; until onServiceConnected
	 * runs, the redraw shows the reset state.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// playbackConnection to the service when we return
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dralerio.lagudangdutreggae.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.example.lagudangdutreggae.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralerio.lagudangdutreggae.broadcast.STATE_CHANGED");
			filter.addAction("com.dralerio.lagudangdutreggae.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dralerio.lagudangdutreggae.broadcast.POSITION_CHANGED");
			filter.addAction("com.dralerio.lagudangdutreggae.broadcast.TRACK_CHANGED");
			filter.addAction("com.dralerio.lagudangdutreggae.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dralerio.lagudangdutreggae.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.example.lagudangdutreggae.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
	 * forgets cached views so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio599894_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		trackTitleText = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * statusText is updated even when no title view exists, so the redraw checks in
	 * refreshPlaybackUi and the Stopped handling see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (("com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_SET").equals(action)) {
			}
			else if (("com.dralerio.lagudangdutreggae.SetRingtoneService.ERROR").equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded playlist replaces currentPlaylist, takes the
	 * stored shuffle and repeat modes, and is synced to the service, shown and saved. A not-loaded
	 * result triggers an expansion. An expanded playlist is installed the same way without the
	 * save, and the refresh animation ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
				// Computed before currentPlaylist is replaced, so it compares the service with the
				// playlist the screen showed until now; it is also true when the service holds no
				// playlist.
				boolean audioServiceHasOldPlaylist = false;
				if ((audioService != null) && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
					audioServiceHasOldPlaylist = true;
				}
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio599894_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Done before saving playlist and calling refreshAdapter.
                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    setShuffleModeIndicators();

                    // Save the playlist
                    savePlaylistFile();

                    // A service that held the old list, or none, gets the new instance, even when
                    // syncServicePlaylist has already handed it over.
                    if (audioServiceHasOldPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();
                    // As on connect, a service already paused on this playlist starts the blink,
                    // since no new state broadcast will come.
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
				}
			}
			else if (("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			}
			else if (("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean audioServiceHasOldPlaylist = false;
				if ((audioService != null) && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
					audioServiceHasOldPlaylist = true;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio599894_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshAdapter();
					setShuffleModeIndicators();

					if (audioServiceHasOldPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if (("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
			}
			else if (("com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager.broadcast.ERROR").equals(action)) {
				// The status string must be a PlaylistStatus name, since valueOf throws otherwise;
				// only ERROR_EXPANDING is acted on.
				String statusStr = intent.getStringExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors playback broadcasts into the controls, ignoring every one of them unless the service
	 * plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean inThisPlaylist = isPlayingThisPlaylist();
			if (!inThisPlaylist) {
				return;
			}
			if (("com.dralerio.lagudangdutreggae.broadcast.STATE_CHANGED").equals(action)) {
				String stateName = intent.getStringExtra("com.dralerio.lagudangdutreggae.extra.STATE");
				intent.getIntExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Preparing shows pause and zeroes the time; Paused shows play and starts the
				// blink; Playing redraws everything; Stopped zeroes the time and blanks any title
				// other than no_track. The rows redraw after every state change.
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				case Stopped:
					if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null &&
						(!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (("com.dralerio.lagudangdutreggae.broadcast.POSITION_CHANGED").equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dralerio.lagudangdutreggae.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormat.format(position);
					setCurrentTimeText(text);
				}
			}
			else if (("com.dralerio.lagudangdutreggae.broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String text = intent.getStringExtra("com.dralerio.lagudangdutreggae.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped with a real title
				// showing, the new text is replaced by "" so the title stays blank.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if (("com.dralerio.lagudangdutreggae.broadcast.TRACK_CHANGED").equals(action)) {
			}
			else if (("com.dralerio.lagudangdutreggae.broadcast.ERROR").equals(action)) {
				String errorMsg = intent.getStringExtra("com.dralerio.lagudangdutreggae.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Each call starts a new task; the field keeps the newest one so that onStop cancels it.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Every cache broadcast redraws the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows are reconciled again with the index that has just loaded.
			if ("com.example.lagudangdutreggae.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A swatch of 0xffffffff leaves the controls' background unchanged. The title color is then
	 * passed to applyThemeColors, which treats 0xffffffff as a request for the toolbar theme's
	 * colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
		if (swatchRgb != 0xffffffff) {
			toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The layout must supply the views that onCreate looks up, including R.id.recycler, the
	 * controls stub and the ad layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
