/*
 * Runs a music screen: a RecyclerView of playlist tracks above playback controls. Playback is
 * driven by intents sent to AudioService, and its state is read through a binding. The playlist is
 * built from four resource arrays or, when those are expandable, loaded, expanded and saved by
 * Audio599895_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist field. onStart binds AudioService and AudioCacheService and registers four receivers,
 * and onStop undoes both, so service references and receivers are live only between those calls.
 * The service connection, the receivers and CacheSyncTask all reconcile the shared playlist,
 * audioService and cacheService fields.
 */
package com.dralerio.lagudangdutreggae;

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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The activity is its own click listener for the control buttons. It is also the track-click and
 * track-menu listener of the list adapter, which refreshAdapter builds by passing this three
 * times.
 */
public class Audio599895 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    private static boolean isFirstRun = true;
    /**
     * The checker is static, so every instance shares it; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by cacheConnection and cleared on disconnect or in onStop. It lets refreshAdapter
     * start a cache sync and keeps onStart from binding the cache service twice.
     */
    private boolean cacheServiceBound;
    /**
     * True from the moment bindService is called for AudioService until onStop. Together with
     * audioServiceBound it stops onStart and playTrackAt from binding twice, and it tells onStop
     * that a binding must be released even if the connection never arrived.
     */
    private boolean bindPending;
    /**
     * Holds the CacheSyncTask last started by startCacheSync; onStop cancels it so no background
     * pass reads the services after they are unbound.
     */
    private Audio599895.CacheSyncTask cacheTask;
    /**
     * -1 means not read yet; onCreate fills it from AppTitle.getIndex, and the share actions use
     * it to build a fallback text from the app title.
     */
    int themeIndex = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * ScrollView, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    private SeekBar seekBar;
    private boolean retainingInstance;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True when the track resources describe an expandable playlist. It routes loading through the
     * playlist manager, makes onStop save the playlist and makes onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    protected RecyclerView recyclerView;
    /**
     * onCreate resets this to false. When true, the next refreshAdapter or service connection
     * starts track 0 if the service is stopped or paused on another playlist.
     */
    private boolean refreshPending;
    /**
     * The screen's playlist. It is replaced wholesale when the manager broadcasts a loaded or
     * expanded playlist, and onServiceConnected may swap in the service's own object when both are
     * the same playlist.
     */
    private Playlist playlist;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. startRefreshSpinner uses this to decide whether it can expand the action view now
     * or must defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it survives recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    private TextView trackTitleView;
    private View trackInfoView;
    private PlayerType playerType;
    /**
     * Set by audioConnection and cleared in onDestroy. Almost every method tests it for null,
     * because it is unset until the first binding completes.
     */
    private AudioService audioService;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private AudioCacheService cacheService;
    private ImageButton pauseButton;
    private AudioCacheApi audioCacheApi;
    private int toolbarColor;
    /**
     * Pending context-menu action while permissions are requested: 1 ringtone, 2 notification
     * sound, 3 alarm sound, -1 none. It stays set across the rationale dialog, the system settings
     * screen and the permission result.
     */
    private int permissionRequestCode;
    /**
     * Row index that goes with permissionRequestCode. -1 means none, and both are always cleared
     * together.
     */
    private int permissionTrackIndex;
    /**
     * Last text written to the title view. Other methods compare it with R.string.no_track to
     * decide whether they may overwrite the title, and it is saved and restored so the title
     * survives recreation.
     */
    private String statusText;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast;
    /**
     * Tint for play, pause, previous, next and the time and title texts. The constructor value
     * holds only until applyThemeColors reads the theme.
     */
    private int activeColor;
    /**
     * Tint for shuffle and repeat when their mode is off. applyThemeColors derives it from the
     * toolbar theme's secondary text color.
     */
    private int inactiveColor;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private boolean audioServiceBound;
    /**
     * Each of these five flags gates one context-menu entry or the share action, both where the
     * menu is built and where the choice is handled; the constructor sets all of them to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private boolean labelVisible;
    private BlinkController blinkTimer;
    /**
     * new Handler() binds to the looper of the thread that constructs the activity, so work posted
     * here runs on the UI thread. showTrackInfo and onPrepareDialog rely on that.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second to move the seek bar while a track plays. refreshPlaybackUi
     * starts it.
     */
    private Runnable progressUpdater;
    private int displayRotation;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * Whichever runs first, refreshAdapter or onServiceConnected, consumes it once and resets it.
     */
    private int autoPlayTrack;
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them, onPrepareDialog
     * reads them, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo" so that, after
     * recreation, onPrepareDialog for dialog 3 can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops the reference when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by differsFromLastBad before a live stream is fetched, and carried across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * True while dialog 2 should show filled data. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Fields are set here rather than at their declarations; the anonymous ServiceConnections and
     * Runnables below capture this instance.
     */
    public Audio599895() {
        toast = null;
        // activeColor and inactiveColor start equal, so icons look the same until applyThemeColors
        // separates them.
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        audioServiceBound = false;
        bindPending = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        // Replaced in onStart with the value from PodcastPreferences.
        playerType = PlayerType.STREAM;
        labelVisible = false;
        // The four -1 values are the "nothing pending" sentinels the rest of the class tests for.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
        displayRotation = -1;
        autoPlayTrack = -1;
        // Reconciles the screen with the service on every connection. It refreshes the controls,
        // aligns the two playlists, starts any requested track and repaints the mode icons.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is always a ServiceBinder here, because the cast is unchecked;
                // another binder type would throw ClassCastException.
                audioService = (AudioService) ((ServiceBinder) binder).service.get();
                audioServiceBound = true;
                // The controls are refreshed before the playlists are reconciled, so they first
                // reflect whatever the service is already doing.
                refreshPlaybackUi();
                // A service paused on this screen's playlist makes the elapsed time blink at once,
                // without waiting for a state broadcast.
                if (audioService != null && isCurrentlyPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with a non-empty playlist keeps it. If it is the same playlist as
                    // this screen's, the service's object is adopted so both sides share one
                    // current index and player state. A service with no playlist, or an empty one,
                    // receives the screen's.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Every hand-over in this class zeroes resumePosition and turns auto
                            // start off before anything else is asked of the service.
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                    }

                    // A track requested by the launching intent wins over refreshPending. Both are
                    // cleared here so neither fires again from refreshAdapter.
                    if (autoPlayTrack >= 0) {
                        Audio599895.this.playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        Audio599895.this.playTrackAt(0);
                        refreshPending = false;
                    }
                }

                // The icons are redrawn from the saved modes, since the adopted playlist may carry
                // different ones.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps its last reference until the next
                // connection or onDestroy.
                audioServiceBound = false;
            }
        };

        // On connection it selects the shared cache file, then merges the per-screen file into it,
        // and starts a sync if a playlist is already known.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                cacheServiceBound = true;
                // The shared file is selected before the per-screen file name is handed to
                // mergeAndDelete; that order is the one the connection establishes for the cache
                // service.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio599895_cache.dat");
                // Without a playlist the sync waits: refreshAdapter starts it later, because
                // cacheServiceBound is already true by then.
                if (playlist != null) {
                    startCacheSync();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                audioCacheApi = null;
            }
        };

        // Each tick toggles the elapsed-time label between INVISIBLE and VISIBLE to signal
        // a paused track. labelVisible holds the state for the next tick, so the first tick after
        // a start hides the label.
        blinkTimer = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility = View.INVISIBLE;
                    if (labelVisible) {
                        visibility = View.VISIBLE;
                    }

                    currentTimeView.setVisibility(visibility);
                    labelVisible = !labelVisible;
                }
            }
        });
        // Each run sets the bar and label from the service position. It reschedules itself only
        // while the service reports playing, so a pause or stop ends the loop until
        // refreshPlaybackUi posts it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Both null checks matter, since onStop clears seekBar while a posted run may
                // still be pending.
                if (audioService == null || seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();
                // -1 means the service has no position yet, and the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    Audio599895.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    Audio599895.this.setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // The run is posted on the seek bar, so it executes on the UI thread through
                    // that view's handler.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds a share line such as "Song (Artist, Album, 1999)", keeping only the non-empty parts
     * in artist, album, year order. A remote item appends its uri after a space. With no title the
     * uri alone is used, and a null item gives empty text; the result is always wrapped in
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", no artist, album "A", year "2001" takes the album branch
                // and gives "Song (A, 2001)"; with only a year it gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                // In this branch the title is never empty, so a remote uri always follows a space.
                text = audioItem.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * The action and row are stored before any check, because the rationale dialog and
     * onRequestPermissionsResult read them back from the fields. When permission is already
     * granted the action runs at once and the stored request is cleared.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // Anything but PackageManager.PERMISSION_GRANTED starts the request flow and
        // returns without touching the track.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog passes the stored request code to requestPermissions, so the
            // result comes back with the same code as a direct request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button asks for the permission; anything else drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio599895.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio599895.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio599895.this.permissionRequestCode = -1;
                                Audio599895.this.permissionTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio599895.this.permissionRequestCode = -1;
                        Audio599895.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }

            // The answer arrives in onRequestPermissionsResult, which runs the action for codes 1
            // to 3 and clears the stored request.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to the three RingtoneManager types. getTypeLabel names these
        // ringtone, notification sound and alarm sound.
        if (requestCode == 1) {
            this.setTrackAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
        } else if (requestCode == 2) {
            this.setTrackAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        } else if (requestCode == 3) {
            this.setTrackAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver; the second triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.action.LOAD", null, this, Audio599895_PlaylistManager.class);
        intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.FILENAME", "Audio599895_playlist.json");
        intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives a fetch result for audioItem. The task and item references are dropped at once, so
     * a later recreation does not restart the fetch; the dialog work is posted through handler and
     * runs on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final FetchResult fetchResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses the progress dialog and forgets it, so the next
                    // showDialog(3) builds a fresh one.
                    Audio599895.this.removeDialog(3);
                    String shoutcastText;
                    // FetchResult.empty() is compared by identity; only a result other than that
                    // instance adds stream details.
                    if (fetchResult != null && fetchResult != FetchResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: with stream title "Live Set" the dialog title becomes the item
                        // title, two line separators, then "Live Set". An empty stream title keeps
                        // the item title alone.
                        Audio599895.this.trackInfoTitle = fetchResult.getStreamTitle().length() > 0
                                ? audioItem.title + separator + separator + fetchResult.getStreamTitle()
                                : audioItem.title;
                        shoutcastText = new StringBuilder()
                                .append(Audio599895.this.getString(fetchResult.serverStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(separator)
                                .append(Audio599895.this.getString(R.string.metadata_current_listeners,
                                        fetchResult.currentListeners,
                                        fetchResult.uniqueListeners)).append(separator)
                                .append(Audio599895.this.getString(R.string.metadata_peak_listeners,
                                        fetchResult.peakListeners)).append(separator)
                                .append(Audio599895.this.getString(R.string.metadata_max_listeners,
                                        fetchResult.maxListeners)).append(separator)
                                .append(Audio599895.this.getString(R.string.metadata_bitrate,
                                        fetchResult.bitrate)).toString();
                    } else {
                        Audio599895.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    Audio599895.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for this result.
                    Audio599895.this.trackInfoArtist = "";
                    Audio599895.this.trackInfoAlbum = "";
                    Audio599895.this.trackInfoYear = "";
                    Audio599895.this.trackInfoDescription = audioItem.description;
                    // New info always opens scrolled to the top.
                    Audio599895.this.trackInfoScrollY = 0;
                    Audio599895.this.showingTrackInfo = true;
                    // showDialog(2) builds the dialog on first use; onPrepareDialog then fills it
                    // from the fields set above on every show.
                    Audio599895.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Drops the fetch and item references without cancelling the task.
     */
    void clearTrackInfoState() { this.infoTask = null; this.pendingItem = null; }
    void updateTrackInfoDisplay() { this.trackInfoScrollY = 0; }
    void prepareTrackInfoDialog() { }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL resets the drawable and
     * tints it inactive. Any other value resets and tints inactive, then returns before the shared
     * tint line.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen playlist, then to the service's, shuffling each when SHUFFLE
     * is chosen. It then redraws the icon, stores the mode name and shows the message if one was
     * given; menu items pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when there is no screen playlist or
            // hasSameOrder reports an order different from the screen's, so a list already in the
            // screen's order is not reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = this.getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored and later parsed with valueOf. Renaming a ShuffleMode
                // constant would make readSavedShuffleMode throw IllegalArgumentException for
                // values already stored.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable. OFF
     * is tinted inactive and both repeat modes active; other values reset to the plain drawable,
     * tint inactive and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the screen playlist. The icon, the stored "REPEAT_MODE" name
     * and the optional toast follow, in the same pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by which. Back or an outside
     * touch reaches the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible, using GONE and VISIBLE. Pause shows only
     * when playing is true and this screen's playlist is the service's.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentlyPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Requires a bound cache service and a non-empty name; the file's existence is then checked on
     * disk at the path the service reports. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. Null is never new.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * From API 23, writing system settings needs the user to allow it on a system screen. This
     * stores the pending action, asks for confirmation and opens that screen for this package with
     * request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" URI opens the settings page for this one app rather than
                        // the full list.
                        intent.setData(Uri.parse("package:com.dralerio.lagudangdutreggae"));
                        Audio599895.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio599895.this.permissionRequestCode = -1;
                        Audio599895.this.permissionTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio599895.this.permissionRequestCode = -1;
                Audio599895.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track and player state. When the service holds neither the screen's old playlist nor
     * the same playlist as newPlaylist, it returns and leaves the service alone; with no service
     * playlist, newPlaylist is handed over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the service's
                    // current item. Otherwise the item is searched in newPlaylist, first as an
                    // item and then by uri. Example: a track at index 4 before a refresh and at
                    // index 2 after it gives 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found (-1) leaves newPlaylist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service state lets the rows show the right state for the current
                // track.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached for every non-null newPlaylist once a service is bound, except in the early
            // return above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * A single Toast is reused and re-shown with the new text, so quick messages replace each
     * other instead of queuing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * color -1 means: take the primary color of the toolbar theme. If that theme is missing,
     * activeColor keeps its previous value. Any other value becomes activeColor directly. The
     * inactive color comes from the theme's secondary text color, with activeColor as the
     * fallback.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, themeRes));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeRes), this.activeColor);
        }

        // Play, pause, previous, next, the title and both times get the active color. Shuffle and
        // repeat start inactive, and only updateShuffleIcon and updateRepeatIcon set their tint by
        // mode.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid track, not a
     * live stream, and for TYPE_RINGTONE a telephony radio. Each failure shows a long toast
     * and stops. Only success starts SetRingtoneService with the item, the
     * folder and the type.
     */
    private void setTrackAsRingtoneType(int trackIndex, int ringtoneType) {
        if (Audio599895.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached, so callers may run before or after the controls are
     * inflated.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Makes index the current track, hands the whole playlist to the service and starts playback
     * with a play intent carrying the index. Nothing happens when the adapter has no item at index
     * or no service is bound yet. recyclerView must already be set, because it is read without a
     * null check.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoStart(false);
            // startService keeps the service running after this activity unbinds, so playback
            // outlives the screen.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // write the service's now-playing text.
            this.trackTitleView = null;
            // Without a binding, the UI refresh waits for onServiceConnected, and bindPending
            // stops onStart from binding a second time.
            if (!this.audioServiceBound) {
                this.bindPending = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only RingtoneManager's three types are accepted. Any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelId = R.string.alarm_sound;
        }

        return this.getString(labelId);
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState can still save it.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the screen's id, modes and creator through
     * the static setCurrentPlaylist. It then passes the four resource array ids for the tracks.
     * The spinner started at the end stops on PLAYLIST_EXPANDED or on an ERROR whose status is
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio599895_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id is the same one onCreate gives the playlist it builds from resources.
        builder.id = "Audio599895/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.creator = this.getClass().getName();
        Audio599895_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599895_track_files);
        intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599895_track_titles);
        intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599895_track_descriptions);
        intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599895_track_types);
        intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.FILENAME", "Audio599895_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // sends no save request of its own.
        intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, then starts a
     * cache sync if the cache service is bound and restores the saved scroll. Last it plays the
     * requested track, or track 0 for refreshPending, but only when the service is stopped or
     * paused on another playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio599895));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        if (this.cacheServiceBound) {
            this.startCacheSync();
        }

        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||. Example: a service playing another playlist is neither
                // stopped nor paused, so nothing plays, yet autoPlayTrack is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.refreshPending) {
                    // Without a requested track or refresh there is nothing to start;
                    // refreshPending is already false here.
                    return;
                }

                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrackAt(0);
                }
            }

            this.refreshPending = false;
        }
    }

    /**
     * A named preferences file rather than getPreferences, so the stored modes are not tied to
     * this activity's class name.
     */
    private SharedPreferences getActivityPreferences() {
        return this.getSharedPreferences("com.dralerio.lagudangdutreggae.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode returns null only when the preferences object is null; a missing key
     * yields OFF. The playlist and the service are therefore consulted only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored name, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a current RepeatMode
     * constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences preferences = this.getActivityPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences preferences = this.getActivityPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads "listIndex" from the per-activity preferences, written by saveListState; 0 is used
     * when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row for restoreListScroll, using 0 when no row is fully
     * visible (-1). It also stores the playlist's player state and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar on demand, because onStop clears the cached reference.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state; every UI update path uses it to ignore a service busy with another playlist.
     */
    private boolean isCurrentlyPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as available. Phone type PHONE_TYPE_NONE means there
     * is no voice radio.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * progressPending so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressPending = pending;
    }

    /**
     * Clearing progressPending also stops a spinner that was only requested, so
     * onCreateOptionsMenu will not replay it.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Rebuilds the control bar from the service. With the service on this playlist it enables
     * seeking, fills times and title from a prepared player and starts polling while playing.
     * Otherwise it resets everything to no track, stops blinking and redraws the rows.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call, since onStop clears it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        if (this.audioService != null && this.isCurrentlyPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is overwritten only when it is unset or shows the no-track
                // placeholder, so any other text, such as an error message, stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String currentText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentText = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentText = "0:00";
                }

                this.setCurrentTimeText(currentText);
                int duration = this.audioService.getDuration();
                // Example: a duration of 95000 ms, if TimeFormat takes milliseconds, reads about
                // 1:35; -1 shows 0:00.
                this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Polling starts only while playing; the runnable stops itself once the
                    // service is no longer playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // The listener is replaced on every refresh. Only user drags seek, and only while the
            // service holds this playlist; the label follows the drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio599895.this.audioService != null) {
                        if (Audio599895.this.isCurrentlyPlaying()) {
                            Audio599895.this.audioService.seekTo(progress);
                        }

                        Audio599895.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }

        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitleText(this.getString(R.string.no_track));
        this.stopBlinking();
        // recyclerView is read without a null check, so this method must not run before onCreate
        // sets it.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist is published through the manager's static holder before the save request is
     * sent, and the manager writes it to the same JSON file the load request reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.action.SAVE", null, this, Audio599895_PlaylistManager.class);
        intent.putExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.FILENAME", "Audio599895_playlist.json");
        Audio599895_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The icons follow the modes getShuffleMode and getRepeatMode resolve, with saved preferences
     * first.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Both must exist; once stopped, the label is forced visible in case the last blink tick hid
     * it.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index, such as a row without an adapter position, is ignored.
        if (index < 0) {
            return;
        }

        this.playTrackAt(index);
        Audio599895.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // The menu group id selects the action and the item id carries the row index;
        // onContextItemSelected reads them back. Group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a voice radio, since setTrackAsRingtoneType refuses
            // TYPE_RINGTONE without one.
            if (this.ringtoneMenuEnabled && this.isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio599895_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is asked of the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses. If the user now allows
        // settings writes, the stored action continues into the storage permission step; otherwise
        // it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.handleStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the screen playlist to the service and plays its current index, or index
            // 0 without a playlist. Nothing happens until the service is bound.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio599895.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is on this playlist it moves the track itself. Otherwise only the
                // screen playlist's cursor moves and the rows redraw, and nothing plays.
                if (this.isCurrentlyPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentlyPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getShuffleMode resolves.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The item id is the row index; -1 means no row and goes to super unchanged.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (this.ringtoneMenuEnabled) {
                            // Settings-write permission comes first. Without it,
                            // requestWriteSettingsPermission stores the action and resumes it from
                            // onActivityResult; with it, the storage permission step runs next.
                            if (this.canWriteSettings()) {
                                this.handleStoragePermission(1, itemId);
                            } else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.handleStoragePermission(2, itemId);
                            } else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.handleStoragePermission(3, itemId);
                            } else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (this.shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    // An empty text would fall back to the app title, but
                                    // buildNowPlayingText always wraps its text in the
                                    // listening_to string.
                                    String text = this.buildNowPlayingText(audioItem);
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, AppTitle.get(this, this.themeIndex))
                                            : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            // Group 11 downloads a downloadable, non-live track and plays it once
                            // the download ends, through a PendingIntent carrying the play request
                            // and a second PendingIntent that reloads the saved playlist.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next(),
                                // because PendingIntents with equal intents and the same code
                                // would be reused.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.dralerio.lagudangdutreggae.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_MANAGER_PREFIX", Audio599895_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio599895_PlaylistManager.createLoadIntent(this, "Audio599895_playlist.json");
                                playIntent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly. Otherwise the
                                    // cache service is started with a DOWNLOAD intent carrying the
                                    // same autoplay PendingIntent.
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.example.lagudangdutreggae.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                    }

                                    Audio599895.getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            // Group 12 queues a download without autoplay, through the bound cache
                            // service or, when none is bound, through a DOWNLOAD intent with
                            // autoplay off.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService == null) {
                                    Intent downloadIntent = new Intent("com.example.lagudangdutreggae.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.example.lagudangdutreggae.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                } else {
                                    this.cacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Group 13 cancels a download and does nothing unless the cache service is
                        // bound.
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the chosen row.
                        this.playTrackAt(itemId);
                        Audio599895.getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Groups 16 and 17 pause or stop only when the row is the service's
                        // current track on this playlist.
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoStart(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoStart(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Group 18 rewinds. For the service's current track it seeks to 0 and
                        // resets the cached progress. For any other row it only resets the cached
                        // progress, which needs a bound cache service.
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.resumePosition = 0;
                                this.audioService.setAutoStart(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getSource(itemId), 0);
                                }

                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getSource(itemId), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Group 19 deletes the cached file, through the bound cache
                                // service or through a DELETE intent.
                                if (this.cacheService == null) {
                                    Intent deleteIntent = new Intent("com.example.lagudangdutreggae.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.example.lagudangdutreggae.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                } else {
                                    this.cacheService.deleteCacheFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (this.playlist != null) {
                // Group 6 stores the item and opens dialog 3; onPrepareDialog then starts the
                // fetch, and showTrackInfo later replaces the dialog with the result.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }

            // Any row-bound choice counts as handled, even when its conditions were not met.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the control bar and wires its buttons, then sets up the list and restores saved
     * state. It then reads the autoplay request and obtains the playlist, either by asking the
     * manager to load or expand it or by building it from resources. Colors come last, so every
     * view they tint exists by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio599895_activity_title);
        // The ViewStub is inflated once. A null result hides the stub so no empty space remains.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must exist in the layout, because later code dereferences it without
        // checks.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppTitle.getIndex(this);
        }

        boolean restoringTrackInfo;
        // A saved bundle means recreation: the track info state, the title text, the spinner
        // request and the playlist flags come back from it.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, so the state counts as restoring
            // track info even if the dialog was not yet shown.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track to autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        // If the manager is not already loading, the playlist is either loaded from the saved JSON
        // (when the resources are expandable) or built at once from the four resource arrays.
        if (!Audio599895_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio599895_track_types, R.array.Audio599895_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is one day. While track info is shown or being
                // restored, 0 is passed as the maximum age instead.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built here, in the same way as expandPlaylist's
                // seed, so it is ready before the services connect.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio599895/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio599895_track_files,
                        R.array.Audio599895_track_titles, R.array.Audio599895_track_descriptions,
                        R.array.Audio599895_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.creator = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // A load is already running. The flags are derived again only on a fresh start, since
            // on recreation they came from the bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio599895_track_types, R.array.Audio599895_track_files);
            }

            // A running expansion shows the spinner, which the PLAYLIST_EXPANDED or ERROR
            // broadcast stops.
            if (Audio599895_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // With AudioManager.STREAM_MUSIC the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // may tint again later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is built once per activity. trackInfoView is kept, because onPrepareDialog
            // fills it and onSaveInstanceState reads its scroll position.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog clears showingTrackInfo, so neither
                                // onPrepareDialog nor a recreation restores the old info.
                                Audio599895.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio599895.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            // Dialog 3 is an indeterminate progress dialog. Cancelling it while a fetch runs
            // cancels the task, forgets the item and discards the dialog.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio599895.this.infoTask != null) {
                            Audio599895.this.infoTask.cancel(true);
                            Audio599895.this.infoTask = null;
                            Audio599895.this.pendingItem = null;
                            Audio599895.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action when enabled and removed from the menu otherwise.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAds.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch stops it from delivering a result to a destroyed activity; bindings
        // were already released in onStop.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can restore it once the
                // expanded playlist arrives.
                this.saveListState();
                this.expandPlaylist();
                Audio599895.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The three repeat items need a playlist; without one they are left unhandled and
                // reach super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // A prepared service supplies the text, with a remote item's uri appended after a
                // space. Without one the screen playlist's current track is used, and an empty
                // result falls back to the listening_to text with the app title.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppTitle.get(this, this.themeIndex))
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // super sees only the items not handled above.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved whenever the screen leaves the foreground, so
        // restoreListScroll can return to it.
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section from the trackInfo fields. An empty or null field hides its
     * heading, divider line and text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // scrolling before layout would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio599895.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem: the stream fetcher for live streams,
            // AssetMetadataTask for assets and UriMetadataTask for all others. Each task is kept
            // in infoTask so it can be cancelled.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream is fetched only when its URL differs from lastBadHtml.
                    // Otherwise the info dialog opens at once with FetchResult.empty().
                    if (this.differsFromLastBad(audioItem.uri)) {
                        // pendingItem stays set while the fetch runs, so onSaveInstanceState can
                        // keep it.
                        this.pendingItem = audioItem;
                        FetchTrackInfoListener listener = new FetchTrackInfoListener(this, audioItem);
                        Fetcher fetcher = new Fetcher(listener);
                        this.infoTask = fetcher;
                        fetcher.execute(new String[]{audioItem.uri});
                        return;
                    }

                    this.showTrackInfo(audioItem, FetchResult.empty());
                    return;
                }

                this.pendingItem = audioItem;
                AssetTrackInfoListener listener = new AssetTrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetFetcher = new AssetMetadataTask(listener);
                    this.infoTask = assetFetcher;
                    try {
                        String uri = audioItem.uri;
                        // An asset resolves under the playlist folder when one is set: folder
                        // "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder, or
                        // a playlist still loading after a restart, opens the uri as is.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the path does not exist or the asset is
                        // stored compressed.
                        assetFetcher.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            // The failure is reported through the handler, after the task and item
                            // were cleared, so nothing restarts it.
                            this.handler.post(new TrackInfoFailure(this, audioItem));
                        }

                        return;
                    }
                }

                // Items that are neither live streams nor assets are read from their uri.
                UriMetadataTask urlFetcher = new UriMetadataTask(listener);
                this.infoTask = urlFetcher;
                urlFetcher.execute(new String[]{audioItem.uri});
                return;
            }

            // When no item is pending, for example because the fetch was cancelled before
            // recreation, TrackInfoUnavailable is posted.
            if (this.handler != null) {
                this.handler.post(new TrackInfoUnavailable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus check the item for the mode currently in force; SEQUENTIAL checks "off" and
        // any other shuffle mode checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat defaults to the "off" item, and only ONE_TRACK and ALL_TRACKS choose
                // another.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults is empty when the request was interrupted, which counts as a refusal. Index 0
     * must be PERMISSION_GRANTED. Codes 1, 2 and 3 map to the same types as in
     * handleStoragePermission. The stored request is cleared after every result, including unknown
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The row comes from permissionTrackIndex, stored before the request was made.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsRingtoneType(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsRingtoneType(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsRingtoneType(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                // Codes outside 1 to 3 go to super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. EXPANDED status expands again from resources, SAVED
        // loads the saved file if it is under a day old, and any other status leaves the playlist
        // as it is.
        if (this.playlistExpandable) {
            ContentAds.refresh();
            PlaylistStatus status = Audio599895_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // This flag is set here and cleared in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running fetch's item is saved, so dialog 3 can restart the fetch after recreation.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // The keys written here must match those onCreate reads, including "LastBad7Html" exactly
        // as spelled.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows info; otherwise the stored
        // value is not refreshed.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services unless bound already and registers the four local receivers, each
     * created only when its field is null. onStop clears the fields, so every start registers
     * fresh receivers. The controls are refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindPending blocks a second bind while the first connection is still on its way.
        if (!this.audioServiceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.dralerio.lagudangdutreggae.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
            // The START action with PLAYER_TYPE 0 is the intent used to bind; playback itself is
            // always requested through startService.
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.example.lagudangdutreggae.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only within this process, on the main thread.
            IntentFilter filter = new IntentFilter("com.dralerio.lagudangdutreggae.broadcast.STATE_CHANGED");
            filter.addAction("com.dralerio.lagudangdutreggae.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dralerio.lagudangdutreggae.broadcast.POSITION_CHANGED");
            filter.addAction("com.dralerio.lagudangdutreggae.broadcast.TRACK_CHANGED");
            filter.addAction("com.dralerio.lagudangdutreggae.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dralerio.lagudangdutreggae.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (this.cacheServiceReceiver == null) {
            // Every cache broadcast redraws the rows, and LOADED also starts a new sync pass.
            IntentFilter filter = new IntentFilter("com.example.lagudangdutreggae.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.DELETED");
            filter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.LOADED");
            filter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.example.lagudangdutreggae.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
        }

        // Refreshing here shows service state at once, even before the binding connects.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, since
        // that work may be mid-write.
        if (this.playlistExpandable && !Audio599895_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.audioServiceBound || this.bindPending) {
            // A binding that is only pending is released too, because bindService was already
            // called.
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.bindPending = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        // Receivers are unregistered and their fields cleared, so onStart registers new ones and
        // no broadcast reaches a stopped screen.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        // The cached title view and seek bar are cleared, so later calls look them up again after
        // a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color. The controls are repainted only for a real color, while
        // the foreground is always applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout that holds the recycler, the control stub and the ad area this
        // class looks up.
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dralerio.lagudangdutreggae.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dralerio.lagudangdutreggae.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the manager's broadcasts into state: a loaded or expanded playlist replaces the field,
     * NOT_LOADED triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean assignToService = true;
                // The decision is taken before the field is replaced. The service gets the new
                // playlist only if it has no playlist or holds the same playlist as the old screen
                // one. Example: a service playing another screen's playlist is left alone.
                if (Audio599895.this.audioService == null
                        || Audio599895.this.audioService.getPlaylist() != null
                        && !Audio599895.this.audioService.getPlaylist().isSamePlaylist(Audio599895.this.playlist)) {
                    assignToService = false;
                }

                // The modes are read before the field changes, so they come from the saved
                // preferences or the old playlist rather than from the loaded file.
                Playlist.RepeatMode repeatMode = Audio599895.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio599895.this.getShuffleMode();
                Playlist loadedPlaylist = Audio599895_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio599895.this.playlist = loadedPlaylist;
                    Audio599895.this.playlist.repeatMode = repeatMode;
                    Audio599895.this.playlist.shuffleMode = shuffleMode;
                    Audio599895.this.syncServicePlaylist(Audio599895.this.playlist);
                    Audio599895.this.refreshAdapter();
                    Audio599895.this.updateModeIcons();
                    // The loaded playlist is written back at once, so the saved file carries the
                    // current modes.
                    Audio599895.this.savePlaylist();
                    if (assignToService) {
                        Audio599895.this.audioService.setPlaylist(Audio599895.this.playlist);
                        Audio599895.this.audioService.resumePosition = 0;
                    }

                    Audio599895.this.refreshPlaybackUi();
                    // A track paused on this playlist starts blinking right after the reload.
                    if (Audio599895.this.audioService != null
                            && Audio599895.this.isCurrentlyPlaying()
                            && Audio599895.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio599895.this.startBlinking();
                    }
                }

                return;
            }

            if ("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is expanded from resources, which later
                // broadcasts PLAYLIST_EXPANDED.
                Audio599895.this.expandPlaylist();
                return;
            }

            if ("com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignToService = true;
                if (Audio599895.this.audioService == null
                        || Audio599895.this.audioService.getPlaylist() != null
                        && !Audio599895.this.audioService.getPlaylist().isSamePlaylist(Audio599895.this.playlist)) {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio599895.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio599895.this.getShuffleMode();
                Playlist expandedPlaylist = Audio599895_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio599895.this.playlist = expandedPlaylist;
                    Audio599895.this.playlist.repeatMode = repeatMode;
                    Audio599895.this.playlist.shuffleMode = shuffleMode;
                    Audio599895.this.syncServicePlaylist(Audio599895.this.playlist);
                    Audio599895.this.refreshAdapter();
                    Audio599895.this.updateModeIcons();
                    if (assignToService) {
                        Audio599895.this.audioService.setPlaylist(Audio599895.this.playlist);
                        Audio599895.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when no expanded playlist was available.
                Audio599895.this.stopRefreshSpinner();
                return;
            }

            if (!"com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dralerio.lagudangdutreggae.Audio599895.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner. valueOf throws for a status name
                // PlaylistStatus does not define.
                String status = intent.getStringExtra("com.dralerio.lagudangdutreggae.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio599895.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each call creates a new task. owner is set before execute, because doInBackground reads it
     * on a worker thread.
     */
    private void startCacheSync() {
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.owner = this;
        this.cacheTask.execute();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows are reconciled again with the index that has just loaded.
            if ("com.example.lagudangdutreggae.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            // Every cache broadcast redraws the rows, so download progress and status changes show
            // up.
            RecyclerView.Adapter adapter = Audio599895.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist.
            if (!Audio599895.this.isCurrentlyPlaying()) {
                return;
            }

            if ("com.dralerio.lagudangdutreggae.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dralerio.lagudangdutreggae.extra.STATE");
                intent.getIntExtra("com.dralerio.lagudangdutreggae.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button and restarts the bar and
                    // time from zero.
                    case Preparing:
                        if (Audio599895.this.audioService != null) {
                            Audio599895.this.setTrackTitleText(Audio599895.this.audioService.getNowPlayingText());
                        }

                        Audio599895.this.updatePlayPauseButtons(true);
                        Audio599895.this.stopBlinking();
                        if (Audio599895.this.seekBar != null) {
                            Audio599895.this.seekBar.setProgress(0);
                        }

                        Audio599895.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and shows play. The title is blanked unless it
                    // already shows the no-track placeholder.
                    case Stopped:
                        Audio599895.this.resetSeekBar();
                        Audio599895.this.updatePlayPauseButtons(false);
                        Audio599895.this.stopBlinking();
                        if (Audio599895.this.statusText != null
                                && !Audio599895.this.statusText.equals(Audio599895.this.getString(R.string.no_track))) {
                            Audio599895.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole bar, which also restarts position polling.
                        Audio599895.this.refreshPlaybackUi();
                        Audio599895.this.updatePlayPauseButtons(true);
                        Audio599895.this.stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts the blinking elapsed time.
                        Audio599895.this.updatePlayPauseButtons(false);
                        Audio599895.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio599895.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.dralerio.lagudangdutreggae.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio599895.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dralerio.lagudangdutreggae.extra.SEEK_POSITION", 0);
                    Audio599895.this.seekBar.setProgress(position);
                    Audio599895.this.setCurrentTimeText(TimeFormat.format(position));
                }

                return;
            }

            if ("com.dralerio.lagudangdutreggae.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dralerio.lagudangdutreggae.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While the service is stopped and the
                // title shows real text, the new text is replaced with an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio599895.this.audioService != null
                            && Audio599895.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio599895.this.statusText != null
                            && !Audio599895.this.statusText.equals(Audio599895.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio599895.this.getString(R.string.no_track);
                }

                Audio599895.this.setTrackTitleText(nowPlaying);
                return;
            }

            if (!"com.dralerio.lagudangdutreggae.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dralerio.lagudangdutreggae.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title, where refreshPlaybackUi will
                // not overwrite it.
                String errorMessage = intent.getStringExtra("com.dralerio.lagudangdutreggae.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio599895.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each row's cache entry with the files on disk and with the service's playback, on
     * a worker thread. doInBackground returns a Boolean saying whether any entry changed, and
     * onPostExecute redraws the rows only then and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio599895 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean updateDataSet = false;
            if (currentPlaylist != null && owner.cacheService != null) {
                // Both flags are read once per pass and apply to every row.
                boolean offlineAllowed = NetworkUtils.checkFilesExist();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (owner.audioService != null) {
                    // playlistMatches decides whether any row can be the service's current track.
                    boolean playlistMatches = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatches ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    updateDataSet = false;
                    // The loop checks isCancelled before each row, so onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A cached entry stays cached only while offline use is allowed
                                // and its file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(offlineAllowed && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        updateDataSet = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (offlineAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    updateDataSet = true;
                                }

                                // status comes from the CacheItem read at the start of this row,
                                // so changes made above in this pass are not seen here.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are sent again while downloading is allowed,
                                // for downloadable tracks that are not live streams.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistMatches || !isCurrent)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updateDataSet = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change in any other
                            // state.
                            if (playlistMatches && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }

                                owner.cacheService.setItemStatus(uri, newStatus);
                                updateDataSet = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded flags are reconciled, in
                    // the same way as above.
                    int trackCount = owner.playlist.size();
                    updateDataSet = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (offlineAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (offlineAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                updateDataSet = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.cacheService;
            }

            return updateDataSet;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground. It is ignored after a cancel, and the rows
            // redraw only when some entry changed.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
