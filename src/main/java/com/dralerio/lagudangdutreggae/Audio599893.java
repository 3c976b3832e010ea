/*
 * Shows a track list whose playback runs in a bound AudioService, while an AudioCacheService index
 * of downloads is kept in step with the rows. onCreate builds the playlist from resource arrays,
 * or asks Audio599893_PlaylistManager to load or expand a saved one. Results come back as local
 * broadcasts, and Playlist objects pass through the manager's static current-playlist slot.
 * onStart binds both services and registers four receivers; onStop saves an expandable playlist
 * and undoes them. Playback commands go out as service intents, while the controls are redrawn
 * from service broadcasts and a one-second position poll.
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import java.io.File;
import java.io.IOException;

public class Audio599893 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tint for the play, pause, prev and next buttons, the title and both time labels. The initial
     * value holds only until applyToolbarColors replaces it, which onCreate does as its last step.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyToolbarColors
     * derives it from the toolbar theme and primaryColor.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Background for the controls strip, taken from the swatch passed to onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * The list shown in the RecyclerView. It is null until onCreate builds it or a PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED broadcast supplies one. onServiceConnected may swap it for the
     * service's own copy when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * When true, track 0 starts once both a playlist and the service exist. refreshPlaylistAdapter
     * and onServiceConnected clear it after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * priority over autoPlayPending and is reset to -1 once used, so a later reconnect does not
     * replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * The two pending fields carry one ringtone request across the write-settings screen and the
     * storage permission prompt. The code is 1, 2 or 3 for ringtone, notification or alarm sound,
     * and -1 in both means nothing is pending.
     */
    private int pendingTrackPosition = -1;
    private int pendingRequestCode = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept for showToast, so a new message replaces the text of the visible one instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * The refresh action item. It is null before the menu is created, and also when the playlist
     * has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation is owed but the menu item does not exist yet.
     * onCreateOptionsMenu replays it, and the value survives recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * serviceBound follows the connection callbacks. bindPending is set as soon as bindService is
     * called, so onStart does not bind twice before onServiceConnected arrives; onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * True when the resource arrays describe a playlist that the manager can expand. Such
     * playlists are loaded through the manager, refreshed on restart and saved on stop; other ones
     * are built locally in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate the matching row menu entries and their handlers in onContextItemSelected,
     * and all start true. shareMenuEnabled governs the options-menu share item rather than the row
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True while the track info dialog (id 2) is meant to be visible; its OK and cancel handlers
     * clear it. It is saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The track info fields hold the text the dialog shows, and an empty or null field hides that
     * section. They are filled by fillStreamInfo or the metadata callbacks and saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable under "GettingTrackInfo",
     * so a recreated Activity's progress dialog restarts the fetch. It is cleared once results
     * arrive or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI, saved under the key "LastBad7Html" and compared in differsFromLastBad.
     */
    volatile String lastBadHtml;
    /**
     * The content view of the track info dialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState
     * while the dialog shows, reapplied in onPrepareDialog, and reset to 0 for every fresh result.
     */
    int trackInfoScrollY;
    private boolean returningFromConfig;
    /**
     * Created with the Activity, so it posts onto the thread the Activity was built on. Background
     * metadata callbacks use it to swap dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Used for every receiver registration in onStart, so only broadcasts sent through the local
     * manager of this process reach the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The cache service fields are set by cacheServiceConnection and cleared on its disconnect or
     * in onStop. cacheSyncTask holds the latest sync so onStop can cancel it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheListener cacheListener;
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver field is non-null while that receiver is registered, between onStart and
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Phase of the time label blink; it flips on each run of textBlinker's runnable.
     */
    private boolean blinkState = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index passed to AppTitle, looked up once in onCreate; it picks the app title used when share
     * text would otherwise be empty.
     */
    int themeIndex = -1;
    /**
     * The bound player, obtained in onServiceConnected. It is null before the first connection and
     * after onDestroy.
     */
    private AudioService audioService;
    /**
     * Binding starts in onStart and in playTrackAt. The connection callback is where a loaded
     * playlist is first handed to the service and where any pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder holding an AudioService, or the casts throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Redraws now that position, duration and state can be read from the service.
            updatePlayerControls();

            // A service paused on this playlist is shown by a blinking current-time label, which
            // resumes here after rebinding.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (textBlinker != null) {
                    textBlinker.start();
                }
            }

            // Initialize the playlist if needed
            if (playlist != null && audioService != null) {
                // Three cases follow. An idle service takes this playlist. A service already on
                // the same playlist lends its copy, so the current index and state match what is
                // playing. A service on a different playlist is left alone, and this Activity
                // keeps its own list.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // The Service isn't running a playlist.
                    audioService.setPlaylist(playlist);
                    // Whenever this Activity hands a playlist to the service, it also zeroes
                    // resumePosition and turns auto-start off, as here.
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    // Use the Service's copy of the playlist.
                    playlist = activePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);

                    // Refresh the playlist in the RecyclerView.
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    // The adapter still holds the replaced object, so it is pointed at the
                    // service's copy.
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // We'll only do at most one of these:
                if (autoPlayTrack >= 0) {
                    // An explicit track from the intent wins over autoPlayPending. For example,
                    // AutoPlayTrack=3 plays index 3 and clears both flags, so a later reconnect
                    // plays nothing.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators reflect the saved preferences first, then the playlist or service
            // modes.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops. A later playTrackAt sees serviceBound false and binds again
            // with its play intent.
            serviceBound = false;
        }
    };
    /**
     * The cache connection selects the shared index file, folds in the older per-screen file, and
     * then starts a sync if a playlist is already there.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();

            cacheBound = true;
            // Select the cache file
            audioCacheService.selectFile("audio_cache.dat");
            // Selection comes first, so mergeAndDelete and the sync below run after
            // "audio_cache.dat" is selected.
            String oldFilename = "Audio599893_cache.dat";
            audioCacheService.mergeAndDelete(oldFilename);
            // Without a playlist the sync waits; refreshPlaylistAdapter starts it once a playlist
            // arrives while cacheBound is true.
            if (playlist != null) {
                startCacheSync();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound makes the next onStart bind again.
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Each run of this runnable shows or hides the current time label. textBlinker.start is called
     * when playback pauses; showBlinkingIndicator stops it and leaves the label visible.
     */
    private BlinkController textBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reposts only when isPlaying is true, so
     * the loop ends on its own after a pause or stop. updatePlayerControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int timeMillisecs = audioService.getPosition();

                // A position of -1 means the service has no position yet, so the label shows 0:00.
                if (timeMillisecs != -1) {
                    seekBar.setProgress(timeMillisecs);
                    setCurrentTimeText(TimeFormat.format(timeMillisecs));
                } else {
                    seekBar.setProgress(timeMillisecs);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", skipping empty parts, adds the URI of a remote item,
     * and wraps the result in the listening_to string. For title "Song", artist "A", no album and
     * year "1999", the inner text is "Song (A, 1999)". With no title the URI alone is used, and
     * with neither, listening_to gets an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // With only a title, the parentheses are left out.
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
                    } else if (haveAlbum) {
                        sb.append(album);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                trackTitle = title;
                // A remote item gets its URI after a space, so the text names the stream.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Step two of the ringtone flow. It is reached directly when settings can be written, or from
     * onActivityResult after the settings screen. The request is recorded first so the dialog
     * callbacks and onRequestPermissionsResult can continue it; if storage permission is already
     * granted, the service starts at once.
     */
    private void requestStoragePermissionForSound(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system asks for an explanation after an
            // earlier denial. OK asks again, while Cancel or a dismissal drops the pending
            // request.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        (DialogInterface dialog, int which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is read here rather than requestCode,
                                    // because the dialog runs after this method has returned.
                                    ActivityCompat.requestPermissions(Audio599893.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        },
                        (DialogInterface dialog) -> {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                );
            } else {
                // The system answers in onRequestPermissionsResult with this same code, which
                // there picks the ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: request codes 1, 2 and 3 map to the ringtone, notification and alarm
            // types, the values getRingtoneTypeName accepts. Any other code starts nothing but still
            // clears the pending request.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing ageMs as the
     * maximum age. It answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver build the list through startPlaylistExpand.
     */
    private void startPlaylistLoad(long ageMs) {
        Intent serviceIntent = new Intent("com.example.lagudangdutreggae.Audio599893.PlaylistManager.action.LOAD", null, this, Audio599893_PlaylistManager.class);
        serviceIntent.putExtra("com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME", "Audio599893_playlist.json");
        serviceIntent.putExtra("com.example.lagudangdutreggae.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMs);
        startService(serviceIntent);
    }

    /**
     * Fills the info fields for a live stream. A non-empty FetchResult adds the stream title under
     * the item title, separated by two line separators, and five status lines. FetchResult.empty()
     * is matched by reference and gives only the item title. Artist, album and year are emptied so
     * their dialog sections hide.
     */
    private void fillStreamInfo(AudioItem audioItem, FetchResult result) {
        String remoteTrackInfo;
        if (result != null && result != FetchResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + result.getStreamTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A server status of 0 reads as offline, and any other value as online.
            remoteTrackInfo =
                    getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            remoteTrackInfo = "";
        }

        trackInfoShoutcast = remoteTrackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Runs when the stream fetch ends. Clearing infoTask and pendingItem first keeps
     * onSaveInstanceState from saving a finished fetch. The dialog swap is posted through handler,
     * so it runs on the thread that created the Activity.
     */
    private void showTrackInfo(AudioItem audioItem, FetchResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // do not stack.
                    removeDialog(3);  // The progressbar

                    fillStreamInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the Activity's playlist and on the service's playlist, updates the
     * indicator, stores the mode under "PLAYLIST_MODE", and shows modeCallout if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeCallout) {
        // Update our playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the Service's playlist
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references are one object, as after onServiceConnected adopts the
                // service's copy, hasSameOrder holds and the list is not reordered a second time.
                // A separate service list is shuffled only if its order differs.
                boolean shuffleNeeded = true;
                if (playlist != null) {
                    shuffleNeeded = !activePlaylist.hasSameOrder(playlist);
                }
                if (shuffleNeeded) {
                    activePlaylist.shuffle();
                }
            }
        }

        // Set the indicator
        updateShuffleIndicator(mode);

        // Save the setting
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning, unlike apply.
                spe.commit();
            }
        }

        if (modeCallout != null && modeCallout.length() > 0) {
            showToast(modeCallout);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and gives it secondaryColor. SHUFFLE keeps the current
     * icon and tints it primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorToApply;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToApply = secondaryColor;
                    break;
                case SHUFFLE:
                    colorToApply = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor, so icon and tint together tell the three
     * modes apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorToApply;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToApply = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToApply = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    colorToApply = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Follows the same steps as setShuffleMode: the service first, then the Activity's playlist,
     * the indicator, and the "REPEAT_MODE" preference read by getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeCallout) {
        // Update the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update our playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Set the indicator
        updateRepeatIndicator(mode);

        // Save the setting
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }

        if (modeCallout != null && modeCallout.length() > 0) {
            showToast(modeCallout);
        }
    }

    /**
     * Both buttons share actionListener, which tells them apart by its which argument.
     * cancelListener handles the back key and any other cancellation.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog confirmDlg = builder.setMessage(messageText)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDlg.show();
    }

    /**
     * The pause button shows only when the service plays this Activity's playlist; if the service
     * plays another list, play shows even though audio runs. The buttons are looked up lazily
     * because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static, taking the Activity as an argument, because CacheSyncTask calls it from its
     * background thread through owner. It is false with no cache service or an empty name;
     * otherwise it reports whether the cache path for fileName exists.
     */
    static boolean isCacheFilePresent(Audio599893 audioActivity, String fileName) {
        if (audioActivity.audioCacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                File f = new File(audioActivity.audioCacheService.getCachePath(fileName));
                return f.exists();
            }
        }
        return false;
    }

    private boolean differsFromLastBad(String uri) {
        // Return true if uri is present and different from the last one.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Step one of the ringtone flow where writing settings needs a grant. After OK, the system
     * write-settings screen for this package opens. Its return reaches onActivityResult with code
     * 50, which resumes the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        String messageText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(messageText, (DialogInterface dialog, int which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                            break;
                    }
                },
                (DialogInterface dialog) -> {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
        );
    }

    /**
     * Hands a newly loaded playlist to the service while keeping playback on the same track. A
     * service with no playlist, or whose list matches the Activity's current one, gets the new
     * list. Otherwise the new list is passed only if it is the same playlist as the service's,
     * with the current index carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the Service's current track selected in the new playlist.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, which saveListScrollPosition
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio599893.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A primary of -1 asks for the toolbar theme's primary color; without that theme attribute,
     * primaryColor keeps its previous value. The secondary color comes from the theme and primary,
     * or equals primary without a theme. Then play, pause, prev, next, the title and both time
     * labels take primary, and shuffle and repeat take secondary.
     */
    private void applyToolbarColors(int primary) {
        if (primary == -1) {
            // Default color
            int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, attr));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;
        int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, attr), primaryColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView songTitle = (TextView) findViewById(R.id.track_title);
        if (songTitle != null) {
            songTitle.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // This tint is replaced by the mode-specific color the next time
            // updateShuffleIndicator or updateRepeatIndicator runs.
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item present,
     * not a live stream, and for TYPE_RINGTONE that the device has telephony. Each failure shows
     * a toast and starts nothing. ringtoneType must be a RingtoneManager ringtone, notification or
     * alarm type, or getRingtoneTypeName throws on the error paths.
     */
    private void startSetRingtoneService(int trackPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Telephony is checked only for the ringtone type; notification and alarm
                        // sounds are allowed on any device.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The service gets the item, the playlist folder and the type.
                        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);

                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same lazy lookup as setCurrentTimeText; the text is dropped if the view does not
     * exist.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects and plays one row. The item comes from the adapter, so nothing plays before
     * refreshPlaylistAdapter has attached one, or when the adapter returns no item. The service
     * gets this playlist and a play intent carrying TRACK_INDEX. The controls are redrawn now if
     * bound, or after the bind this method starts.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set before the service receives the playlist, so the service sees the
            // chosen track as current.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Forgetting the cached title view makes updatePlayerControls fetch the service's
            // now-playing text again, since its title check treats a null view as stale.
            trackTitleView = null;

            if (serviceBound) {
                updatePlayerControls();
            } else {
                bindPending = true;
                // The play intent doubles as the bind intent, and bindPending keeps onStart from
                // binding a second time.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's group id is the action number that
     * onContextItemSelected switches on, and its item id is the row position, so no other per-row
     * state is kept. Group 6 is track info, 1 to 3 are the sound types and 4 is share; an invalid
     * position adds no entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Title
                    menu.setHeaderTitle(item.title);
                    // Add the track info option group
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // Reached when the playlist returns no item for a valid index; track info is
                    // not offered then.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add the save to external storage options
                if (ringtoneEnabled && hasTelephony()) {
                    // The ringtone entry needs telephony as well as the flag, matching the check
                    // in startSetRingtoneService.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it, unlike trackTitleView and
     * seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599893_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * statusText keeps the last title even when the view is missing. It is saved across recreation
     * and compared with the no_track string to decide whether the service's text should replace
     * it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and to save it
     * afterwards. The settings playlist goes into the manager's static slot before the service is
     * started. The answer is a PLAYLIST_EXPANDED broadcast, which stops the refresh animation
     * started here, or an ERROR with status ERROR_EXPANDING.
     */
    private void startPlaylistExpand() {
        Intent serviceIntent = new Intent("com.example.lagudangdutreggae.Audio599893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio599893_PlaylistManager.class);

        // Build the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same id onCreate gives the locally built playlist.
        builder.id = "Audio599893/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.creator = this.getClass().getName();

        Audio599893_PlaylistManager.setCurrentPlaylist(builder.build());

        // res IDs for the Activity's playlist data
        serviceIntent.putExtra("com.example.lagudangdutreggae.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599893_track_files);
        serviceIntent.putExtra("com.example.lagudangdutreggae.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599893_track_titles);
        serviceIntent.putExtra("com.example.lagudangdutreggae.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599893_track_descriptions);
        serviceIntent.putExtra("com.example.lagudangdutreggae.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599893_track_types);

        serviceIntent.putExtra("com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME", "Audio599893_playlist.json");
        serviceIntent.putExtra("com.example.lagudangdutreggae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the RecyclerView, creating the adapter the first time and swapping
     * its playlist afterwards. It then starts a cache sync if the cache service is bound, restores
     * the saved scroll position, and runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // First time: create the Adapter and set it
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599893);
            this.recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        if (cacheBound) {
            startCacheSync();
        }
        restoreListScrollPosition();

        // Now that we have a playlist, go ahead and start playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(activePlaylist);
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. A playing or paused session of this playlist is left as it is, yet the
                // request is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences opened by name for the repeat and shuffle modes. They are separate from
     * getPreferences, which holds the scroll position for this Activity class.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.dralerio.lagudangdutreggae.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode supplies OFF for a missing key, so the playlist and service fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode retval = getSavedRepeatMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    /**
     * Uses the same fallback order as getEffectiveRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode retval = getSavedShuffleMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            String repeatModeString = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * Follows the same rule as getSavedRepeatMode, with SEQUENTIAL as the default and
     * "PLAYLIST_MODE" as the key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            String shuffleModeString = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under "listIndex", or row 0 when none is saved.
     */
    private void restoreListScrollPosition() {
        int pos = 0;

        // Restore the last saved list position from preferences.
        final SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            pos = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", falling back to 0 when no row is fully
     * visible, for example in an empty list. With a playlist it also stores the player state and
     * current track.
     */
    private void saveListScrollPosition() {
        // Save the list's first visible position
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            final SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", pos);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * False with no service or no playlist; otherwise whether the service's playlist is the same
     * playlist as this Activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean retval = false;
        if (audioService != null && playlist != null) {
            retval = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return retval;
    }

    /**
     * Before M, writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes, so a read-only mount counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, the request is remembered in
     * refreshAnimating and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // The menu isn't created yet.
            refreshAnimating = true;
        }
    }

    /**
     * Also clears the remembered request, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. Without a service playing
     * this playlist, everything resets to a no_track state. Otherwise a prepared player supplies
     * duration, position and title, and the progress poll starts while it plays.
     */
    private void updatePlayerControls() {
        // Looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showBlinkingIndicator();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when nothing meaningful is shown
                    // yet, so a title or error set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 shows as 0:00.
                    int currentTime = audioService.getPosition();
                    String value = "0:00";
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        value = TimeFormat.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(value);

                    value = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        value = TimeFormat.format(totalTime);
                    }
                    setTotalTimeText(value);

                    if (audioService.isPlaying()) {
                        // Start updating the seek bar every second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek only on changes made by the user.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // A new listener replaces the old one on each call. Only user drags seek, and
                    // only while the service plays this playlist, but the label follows the drag
                    // either way.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The Activity's playlist goes into the manager's static slot before the SAVE intent names the
     * JSON file to write.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.example.lagudangdutreggae.Audio599893.PlaylistManager.action.SAVE", null, this, Audio599893_PlaylistManager.class);
        serviceIntent.putExtra("com.example.lagudangdutreggae.PlaylistManager.extra.FILENAME", "Audio599893_playlist.json");

        // Pass the Activity's playlist.
        Audio599893_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Stops the blink and leaves the time label visible.
     */
    private void showBlinkingIndicator() {
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 returns from the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored and the permission is checked again. If granted, the pending request
     * moves on to the storage step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    requestStoragePermissionForSound(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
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
     * Dispatches the control strip buttons. Play, pause and stop become service intents. Prev and
     * next drive the service when it plays this playlist; otherwise they only move this list's
     * selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play makes this Activity's playlist the service's even if the service was
                    // playing another one, then starts the current index. With no playlist, index
                    // 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistPosition = 0;
                    if (playlist != null) {
                        playlistPosition = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", playlistPosition);
                    playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                } else {
                    if (this.playlist != null) {
                        // Without the service on this playlist, prev and next only move the
                        // selection and redraw the rows; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                } else {
                    if (this.playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (viewId == R.id.indicator_shuffle) {
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles long-press entries, where the item id is the row position and the group id picks the
     * action. Groups 1 to 3 enter the ringtone flow, 4 shares, 6 opens track info, and 11 to 19
     * act on playback and downloads. Unknown groups, or an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPos = item.getItemId();
        if (trackPos != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access comes first; storage permission is requested only
                        // once it is held.
                        if (canWriteSettings()) {
                            // We can write settings; check and request storage permission
                            requestStoragePermissionForSound(1, trackPos);
                        } else {
                            // Request android.permission.WRITE_SETTINGS first
                            requestWriteSettingsPermission(1, trackPos);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // We can write settings; check and request storage permission
                            requestStoragePermissionForSound(2, trackPos);
                        } else {
                            // Request android.permission.WRITE_SETTINGS first
                            requestWriteSettingsPermission(2, trackPos);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // We can write settings; check and request storage permission
                            requestStoragePermissionForSound(3, trackPos);
                        } else {
                            // Request android.permission.WRITE_SETTINGS first
                            requestWriteSettingsPermission(3, trackPos);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        String toShare = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackPos);
                            if (audioItem != null) {
                                toShare = buildNowPlayingText(audioItem);

                                if (toShare.length() == 0) {
                                    toShare = getString(R.string.listening_to, AppTitle.get(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The item is kept in pendingItem before dialog 3 is shown; onPrepareDialog for
                // that dialog starts the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPos);
                        if (audioItem != null) {
                            // Save this object, for later.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPos);
                        // A PendingIntent for the play action goes to the cache service along with
                        // the download. Live streams and items that cannot be downloaded are
                        // skipped without a message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate codes from RequestCodes.next keep the two PendingIntents
                            // distinct. PendingIntent treats intents that differ only in extras as
                            // equal, so with flags 0 a reused code could return an earlier
                            // PendingIntent with its old extras.
                            int id = RequestCodes.next();
                            String title = audioItem.title;

                            Intent serviceIntent = new Intent("com.dralerio.lagudangdutreggae.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", trackPos);
                            serviceIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The play request carries the playlist id, the manager prefix and a
                            // PendingIntent that loads the saved JSON file through the manager.
                            serviceIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_MANAGER_PREFIX", Audio599893_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.dralerio.lagudangdutreggae.extra.TITLE", title);
                            }

                            // Add an Intent to load the playlist
                            Intent playlistManagerIntent = Audio599893_PlaylistManager.createLoadIntent(this, "Audio599893_playlist.json");
                            serviceIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistManagerIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, id, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set, which
                                // starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent audioCacheServiceIntent = new Intent("com.example.lagudangdutreggae.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    audioCacheServiceIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", audioItem.uri);
                                    audioCacheServiceIntent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY", true);
                                    audioCacheServiceIntent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(audioCacheServiceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues the download without playback; the unbound path sends
                            // AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.example.lagudangdutreggae.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackPos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both entries play the row the same way as a tap.
                case 14:
                case 15:
                    playTrackAt(trackPos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service plays; other rows are ignored.
                        if (currentPlaylist && playlist.isCurrentIndex(trackPos)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (currentPlaylist && playlist.isCurrentIndex(trackPos)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Restart the track from the beginning
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean updateDisplay = false;
                        // For the current track, playback seeks to 0 and its stored progress is
                        // zeroed. For other rows only the stored progress is reset, which needs
                        // the cache service. The list is redrawn when either happened.
                        if (currentPlaylist && playlist.isCurrentIndex(trackPos)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getSource(trackPos), 0);
                            }
                            updateDisplay = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getSource(trackPos), 0);
                            updateDisplay = true;
                        }
                        if (updateDisplay) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.example.lagudangdutreggae.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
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
     * Sets up the controls and list, restores dialog and refresh state, and reads AutoPlayTrack.
     * It then gets a playlist: through the manager when one is loading or the list is expandable,
     * otherwise built from resources and shown at once. Toolbar colors get their theme defaults
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio599893_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id rather than giving it one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View stubView = controlsStub.inflate();
            if (stubView == null) {
                // Hide it so it doesn't take up space
                controlsStub.setVisibility(View.GONE);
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
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Now set up the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTitle.getIndex(this);
        }

        boolean hasShown = false;
        if (savedInstanceState != null) {
            // A restored pendingItem means a fetch was running, which counts like a visible dialog
            // when the load age is chosen below.
            hasShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasShown;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasShown = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // The manager is not loading. An expandable playlist gets the refresh action and
        // loads its saved file; a local-only playlist is built straight from the resource arrays
        // and shown.
        if (!Audio599893_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio599893_track_types, R.array.Audio599893_track_files);
            if (playlistExpandable) {
                // Potentially remote playlist, so need the refresh action
                needsRefresh = true;
                // Load the saved playlist, if it is less than a day old.
                long age = DateUtils.DAY_IN_MILLIS;
                // With track-info state restored, a maximum age of 0 is passed instead.
                if (showingTrackInfo || hasShown) {
                    age = 0L;
                }
                startPlaylistLoad(age);
            } else {
                // Local files only, so initialize the playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio599893/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio599893_track_files, R.array.Audio599893_track_titles, R.array.Audio599893_track_descriptions, R.array.Audio599893_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.creator = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is already loading, its result arrives later as a broadcast to the
            // receiver registered in onStart. A fresh start recomputes expandability, while a
            // restored one keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio599893_track_types, R.array.Audio599893_track_files);
                needsRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation, or queues it until the menu
            // exists.
            if (Audio599893_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume rocker controls playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable the content ad
        ContentAds.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 selects the toolbar theme colors; onToolbarSwatchReady may apply swatch colors later.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is an indeterminate progress dialog shown while info
     * is fetched. Managed dialogs are created once and reused, so onPrepareDialog fills in their
     * content each time. removeDialog(3) makes the next showDialog(3) create a fresh progress
     * dialog and fetch again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(Audio599893.this);
                // trackInfoView keeps the content view so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                // Getting metadata
                ProgressDialog progressDialog = new ProgressDialog(Audio599893.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task, forgets the
                        // item, and discards the dialog.
                        if (infoTask != null) {
                            // Tell the task to cancel itself.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3); // The progressbar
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
     * Inflates the options menu, keeping share and refresh only when enabled. The refresh item is
     * stored in refreshMenuItem for the animation helpers, and an animation requested before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Process any outstanding refresh calls
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAds.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the item and service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle entries stay unhandled, so the superclass also sees
     * them, and the repeat entries count as handled only when a playlist exists. Share describes
     * what the service plays, or this list's selected track, and falls back to the app title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // Save the current position so it can be restored after the update.
                saveListScrollPosition();

                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent even when the service plays another playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share the current track
                String shareText = "";
                // A prepared service supplies its now-playing text unless it is empty or no_track,
                // and a remote item's URI is appended. Without a prepared service, this list's
                // selected item is described.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentTrack.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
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

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The scroll position is saved on every pause, so restoreListScrollPosition can use it after a
     * refresh or restart.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScrollPosition();

        returningFromConfig = false;
    }

    /**
     * Fills or starts the two dialogs each time they show. For dialog 2, each text section is
     * shown with its heading and rule when its field has text, and hidden otherwise. For dialog 3,
     * the pending item's fetch starts: stream status for live streams, the asset file for assets,
     * and the URI otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    /*
                     * Artist
                     */
                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.VISIBLE);
                        }
                        if (artist_line != null) {
                            artist_line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.GONE);
                        }
                        if (artist_line != null) {
                            artist_line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Album
                     */
                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.VISIBLE);
                        }
                        if (album_line != null) {
                            album_line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.GONE);
                        }
                        if (album_line != null) {
                            album_line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Year
                     */
                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.VISIBLE);
                        }
                        if (year_line != null) {
                            year_line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.GONE);
                        }
                        if (year_line != null) {
                            year_line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Shoutcast
                     */
                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Description
                     */
                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after layout, once the text height is
                            // known.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Copied to a final local so the callbacks keep this item after pendingItem is
                // cleared.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // A stream whose URI equals lastBadHtml skips the fetch and shows the item
                    // with empty status. A null URI also takes that path, because
                    // differsFromLastBad returns false for it.
                    if (audioItem.type.isLiveStream()) {
                        // Live stream
                        if (differsFromLastBad(audioItem.uri)) {
                            // Fetch the stream's status in the background.
                            // Save this object, so that it can be re-established on configuration change.
                            pendingItem = audioItem;

                            Fetcher fetcher = new Fetcher(new Fetcher.FetchListener() {
                                @Override
                                public final void onFetched(FetchResult result) {
                                    showTrackInfo(audioItem, result);
                                }
                            });
                            // Kept so cancelling the progress dialog, or onDestroy, can cancel the
                            // fetch.
                            infoTask = fetcher;
                            fetcher.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, FetchResult.empty());
                        }
                    } else {
                        // Regular file track

                        // We need to execute a background task to get the metadata.
                        // Save this object, so that it can be re-established on configuration change.
                        pendingItem = audioItem;

                        // Shared by the asset and URI tasks. It clears the task state first, then
                        // posts the dialog swap through handler. An empty retrieved title falls
                        // back to the item's title, and the description always comes from the
                        // item.
                        InfoCallback metadataRetrieverCallback = new InfoCallback() {
                            @Override
                            public final void onMetadataRetrieved(final TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);  // The progressbar

                                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetMetadataTask mrtask = new AssetMetadataTask(metadataRetrieverCallback);
                            infoTask = mrtask;
                            try {
                                String filename = audioItem.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                String assetfilename;
                                // Assets resolve under the playlist folder when it is set. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3". A
                                // playlist still loading after a restart gives no folder.
                                if (prefix != null && !"".equals(prefix)) {
                                    assetfilename = prefix + "/" + filename;
                                } else {
                                    assetfilename = filename;
                                }
                                // Opens a descriptor for the asset. A missing asset throws
                                // IOException, and the catch shows the item's own title and
                                // description without metadata.
                                AssetFileDescriptor afd = getAssets().openFd(assetfilename);
                                mrtask.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // Reset
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);  // The progressbar

                                            trackInfoTitle = audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files and remote URIs are read by URI.
                            UriMetadataTask task = new UriMetadataTask(metadataRetrieverCallback);
                            this.infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, only the progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);  // The progressbar
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu sub = modeItem.getSubMenu();
            if (sub != null) {
                MenuItem subItem = null;
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = sub.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu sub = modeItem.getSubMenu();
            if (sub != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to the ringtone, notification and alarm types. A denial or an empty
     * result array starts nothing. The pending request is cleared for every code, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * On return to a stopped expandable screen, the manager's last status decides the step.
     * EXPANDED starts a new expansion, SAVED reloads the file with a one-day age, and other
     * statuses do nothing. Content ads are refreshed too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ContentAds.refresh();

            PlaylistStatus status = Audio599893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        returningFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the refresh flags and the title under the keys onCreate reads
     * back. pendingItem is saved only while a fetch runs, so its absence means no fetch restarts.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reloads the player type and binds both services unless they are already bound or binding. It
     * then registers the four receivers once and redraws the controls. The START intent with
     * PLAYER_TYPE 0 is used here only for binding.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Restore player preference, in case it changed.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.dralerio.lagudangdutreggae.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again on each start, because onStop clears cacheBound.
        if (!cacheBound) {
            bindService(new Intent("com.example.lagudangdutreggae.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.dralerio.lagudangdutreggae.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.dralerio.lagudangdutreggae.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.dralerio.lagudangdutreggae.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.dralerio.lagudangdutreggae.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.dralerio.lagudangdutreggae.broadcast.ERROR");
            stateFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.dralerio.lagudangdutreggae.SetRingtoneService.ERROR");
            stateFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.ERROR");

            stateFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.example.lagudangdutreggae.AudioCache.broadcast.STATUS_CHANGE");
            stateFilter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.DOWNLOADED");
            stateFilter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.DELETED");
            stateFilter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.LOADED");
            stateFilter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.CANCELLED");
            stateFilter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.ERROR");
            stateFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, stateFilter);
        }

        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio599893_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The running sync is cancelled before the cache service is unbound, so its loop stops at
        // the next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or a bind is pending; the flags are reset so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are found again by the next updatePlayerControls or setTrackTitle.
        trackTitleView = null;
        seekBar = null;

        // Also clears any remembered animation request.
        stopRefreshAnimation();
    }

    /**
     * A primaryDark of -1 leaves the controls background unchanged. primary goes to
     * applyToolbarColors, where -1 means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int primary) {
        if (primaryDark != -1) {
            this.toolbarColor = primaryDark;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                // Match the title section's color
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(primary);
    }

    /*
     * SetRingtoneService broadcast receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dralerio.lagudangdutreggae.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
     * Playlist Manager broadcast receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the manager's results. LOADED and EXPANDED adopt the playlist from the
         * manager's static slot with the effective modes, and NOT_LOADED starts an expansion. An
         * ERROR with status ERROR_EXPANDING stops the animation, and SAVED is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the Service only if it has none or already plays ours.
                boolean updateService = true;
                // The check runs before playlist is replaced, so it compares the service's list
                // with the one the Activity held before this broadcast.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Modes are read first because the manager's playlist carries its own modes, which
                // are overwritten with the effective ones.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist currentPlaylist = Audio599893_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A loaded list is saved right away; the SAVED broadcast that follows needs no
                    // action.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerControls();

                    // Restarts the blink when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                    }
                }
            } else if ("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so build it.
                startPlaylistExpand();
            } else if ("com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Adopts the playlist the same way as LOADED, but without saving here, since the
                // expand request asked the manager to save after expanding. The refresh animation
                // stops whether or not a playlist was found.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist currentPlaylist = Audio599893_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.lagudangdutreggae.Audio599893.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                String error = intent.getStringExtra("com.example.lagudangdutreggae.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each call starts a new task and keeps it in cacheSyncTask for onStop to cancel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Any cache broadcast, such as a status change, download, delete, cancel or error, redraws the
     * rows so their download state shows.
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

    /*
     * AudioService broadcast receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns service broadcasts into control updates, ignoring all of them while the service
         * plays a different playlist. STATE_CHANGED sets the buttons, blink and time for each
         * state, and POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title,
         * and ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore updates that don't belong to this Activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dralerio.lagudangdutreggae.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dralerio.lagudangdutreggae.extra.STATE");
                intent.getIntExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button, resets the position to 0:00, and
                    // shows a steady time label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showBlinkingIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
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
                        showBlinkingIndicator();
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerControls also restarts the one-second poll, which ends on
                        // its own when playback stops.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        showBlinkingIndicator();
                        break;

                    case Paused:
                        // Paused blinks the time label until a later state or
                        // showBlinkingIndicator stops it.
                        updatePlayPauseButtons(false);
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Update the track views to make sure the selected icon is up-to-date.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dralerio.lagudangdutreggae.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dralerio.lagudangdutreggae.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.dralerio.lagudangdutreggae.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dralerio.lagudangdutreggae.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while stopped is blanked unless the
                // title reads no_track, matching the Stopped handling.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.dralerio.lagudangdutreggae.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dralerio.lagudangdutreggae.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dralerio.lagudangdutreggae.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache index with the files on disk and with the player, off the main thread.
     * It returns whether anything changed, so onPostExecute can redraw the rows. It reads owner's
     * fields directly, so it works on whatever playlist and services the Activity holds while it
     * runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio599893 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // When checkFiles is false, every file counts as absent. Each cached item visited
                // loses its flag, and each unflagged DOWNLOADED item is set back to NONE.
                boolean checkFiles = NetworkUtils.checkFilesExist();
                boolean resumeQueued = NetworkUtils.isDownloadAllowed();

                // If the AudioService is active, query it for active playlist & current track
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared in
                    // place of its current item.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemSourceUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameItem(currentItem);
                            if (owner.audioCacheService.containsItem(itemSourceUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemSourceUri);
                                if (cacheItem.cached) {
                                    // If the file is missing, remove the flag
                                    if (!(checkFiles && isCacheFilePresent(owner, cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(itemSourceUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (checkFiles && isCacheFilePresent(owner, cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemSourceUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemSourceUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With downloads allowed, a QUEUED item is queued again. A PLAYING
                                // or STREAMING status on a row that is not the service's current
                                // track is set to STOPPED.
                                if (resumeQueued && status == CacheItem.CacheStatus.QUEUED) {
                                    // Queue the download again
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    owner.audioCacheService.setItemStatus(itemSourceUri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // Make sure the current track's status matches the player
                            if (samePlaylist && isCurrentTrack) {
                                // The current track's status then follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // leaves the status as it is.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(itemSourceUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemSourceUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemSourceUri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are reconciled. Rows that need no
                    // change skip ahead through continue, so they do not set result.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemSourceUri = audioItem.uri;
                            if (owner.audioCacheService.containsItem(itemSourceUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemSourceUri);
                                if (cacheItem.cached) {
                                    // If the file is missing, remove the flag
                                    if (checkFiles && isCacheFilePresent(owner, cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(itemSourceUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && isCacheFilePresent(owner, cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemSourceUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemSourceUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }

            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground returns its boolean boxed as a Boolean. The rows are redrawn only if
            // something changed and the task was not cancelled.
            Boolean modified = (Boolean) o;
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
