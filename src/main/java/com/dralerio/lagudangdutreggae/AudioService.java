/*
 * Plays one track at a time. playTrack releases any old MediaPlayer, picks the data source and
 * prepares asynchronously, and onPrepared starts playback. Every state change goes through
 * setState, which also copies the state into the playlist and broadcasts it. The actions handled
 * in onStartCommand drive play, pause, stop and stepping, while playlist managers hand loaded
 * playlists back through the static instance, posted to the main thread.
 */
package com.dralerio.lagudangdutreggae;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player, started and bound by the audio screens. It plays the current track of its
 * playlist with a MediaPlayer: the downloaded copy when the cache holds one, else an asset file
 * from the playlist folder, else the remote file or live stream at its URL. State changes, the
 * now-playing text, seeks, track changes and errors go out as local broadcasts. At the end of a
 * track it moves on by the playlist's repeat and shuffle modes, and while a track plays it shows a
 * notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared, and every failure also ends
     * in Stopped.
     */
    enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PLAY = "com.dralerio.lagudangdutreggae.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dralerio.lagudangdutreggae.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dralerio.lagudangdutreggae.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dralerio.lagudangdutreggae.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dralerio.lagudangdutreggae.audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_playback";
    /** The cache file every screen selects; AudioCacheService registers its map under this name. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the playlist managers' hand-offs; null when there is none. */
    private static volatile AudioService instance;

    /** Position in milliseconds at which the next prepared track starts. */
    int resumePosition;

    /**
     * Runs the hand-offs on the main thread, where the player and its callbacks live.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * False from releasePlayer until onPrepared, and it guards every call that needs a prepared
     * player.
     */
    private boolean prepared;
    private boolean streaming;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set while a PLAY waits for its playlist to be loaded: the manager's hand-off then starts
     * the waiting track. Handing over a playlist with setAutoStart(false) drops the wait.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * The track index being waited for; it stays -1 until a PLAY asks for a playlist that is not
     * loaded.
     */
    private int pendingIndex = -1;

    /**
     * Called by a playlist manager on its worker thread once it has read a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread once it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        // instance is read once, so the posted task keeps using the same service even if instance
        // changes before the task runs.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    private void takePlaylist(Playlist loaded) {
        // A playlist whose id is not the awaited one, or a hand-off with nothing awaited, is
        // ignored and the current playlist stays.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoStart = false;
            playlist = loaded;
            playTrack(pendingIndex);
        }
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The position in milliseconds, or -1 when no track is prepared.
     */
    int getPosition() {
        // Guards against a null or unprepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 when no track is prepared.
     */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the track comes over the network, not from the assets or the cache.
     */
    boolean isStreaming() {
        return streaming;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Seeks in the prepared track; POSITION_CHANGED follows once the seek is done.
     */
    void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    /**
     * PLAY with a PLAYLIST_ID that is not this service's playlist (a finished download's
     * autoplay) first has the playlist loaded through PLAYLIST_LOAD_INTENT; the manager's hand-off
     * then plays the track. A PLAY of the paused track resumes it.
     */
    private void play(Intent intent) {
        // A missing TRACK_INDEX gives -1, which playTrack replaces with 0 when the playlist's
        // isValidIndex rejects it.
        int index = intent.getIntExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_ID");
        // Example: the service holds playlist a when a PLAY for playlist b and index 3 arrives. It
        // stores b and 3, sends the load intent if there is one, and plays track 3 only once b is
        // handed over. A PLAY with no PLAYLIST_ID and no playlist does nothing.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoStart = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        } else if (playlist != null) {
            // Resuming keeps the prepared player and its position; pause does not release it, so
            // player is set here.
            if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                player.start();
                setState(PlaybackState.Playing);
                showNotification();
            } else {
                playTrack(index);
            }
        }
    }

    /**
     * An index outside the playlist plays its first track.
     */
    private void playTrack(int index) {
        // Releasing first drops the old player and its listeners and clears prepared, so neither
        // callbacks nor position queries reach the old track.
        releasePlayer();
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        currentItem = playlist.getItem(index);
        // A null item stops the service instead of playing.
        if (currentItem == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        nowPlayingText = currentItem.title;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            // The downloaded copy is used only when the record says so and the file is still on
            // disk; otherwise the asset and then the URL are tried.
            if (cache != null && cache.isCached(currentItem.uri) && new File(cache.getPath(currentItem.uri)).exists()) {
                player.setDataSource(cache.getPath(currentItem.uri));
            } else if (currentItem.isAsset()) {
                // Assets are looked up as playlist.folder, a slash and the uri. MediaPlayer lets
                // the descriptor be closed once setDataSource returns, so try-with-resources can
                // close it here.
                try (AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Listeners get TRACK_CHANGED and the new text before the Preparing state, so they
            // already know which track is preparing.
            broadcast(new Intent("com.dralerio.lagudangdutreggae.broadcast.TRACK_CHANGED"));
            Intent textIntent = new Intent("com.dralerio.lagudangdutreggae.broadcast.NOW_PLAYING_TEXT_CHANGED");
            textIntent.putExtra("com.dralerio.lagudangdutreggae.extra.NOW_PLAYING_TEXT", nowPlayingText);
            broadcast(textIntent);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void pause() {
        // Pausing while Preparing or Stopped does nothing. stopForeground(true) removes the
        // notification but keeps the player, so a PLAY can resume it.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(true);
        }
    }

    private void stop() {
        // stopSelf ends the service only once no screen is bound to it any more.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Manual steps move only when the playlist has a track to move to.
     */
    private void step(AudioItem item) {
        if (item != null) {
            // The track played is at the playlist's current index after previous() or next() has
            // returned; the returned item is only checked for null.
            playTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * The error follows the Stopped state, so a screen that clears the title on Stopped still
     * shows the message.
     */
    private void fail() {
        stop();
        Intent intent = new Intent("com.dralerio.lagudangdutreggae.broadcast.ERROR");
        intent.putExtra("com.dralerio.lagudangdutreggae.extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play));
        broadcast(intent);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The state is also copied into playlist.playerState, so code that holds only the playlist
        // sees it, and it is broadcast by enum name in the STATE extra.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.dralerio.lagudangdutreggae.broadcast.STATE_CHANGED");
        intent.putExtra("com.dralerio.lagudangdutreggae.extra.STATE", newState.name());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers only within this app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification opens the screen named by the playlist's creator.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.creator != null) {
            try {
                // creator holds a fully qualified activity class name; an unknown name just leaves
                // the notification with no tap action.
                Intent intent = new Intent(this, Class.forName(playlist.creator));
                intent.putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // startForeground both posts the notification and keeps the service in the foreground, and
        // it runs again on every start or resume.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    // media player listeners =================================================

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // resumePosition is in milliseconds, and nothing in this class resets it, so while it is
        // above 0 every prepared track starts there. The seek ends in onSeekComplete, which
        // broadcasts the position.
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    /**
     * ONE_TRACK plays the track again; otherwise the playlist's next() applies the repeat and
     * shuffle modes, and at the end of the list it gives null and playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // ONE_TRACK short-circuits the condition, so next() is not called and the current index
        // stays. Example: with ONE_TRACK set, track 2 ends and track 2 is prepared again.
        if (playlist != null && (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
                || playlist.next(Playlist.AdvanceReason.MANUAL) != null)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = new Intent("com.dralerio.lagudangdutreggae.broadcast.POSITION_CHANGED");
        intent.putExtra("com.dralerio.lagudangdutreggae.extra.SEEK_POSITION", mediaPlayer.getCurrentPosition());
        broadcast(intent);
    }

    // service overrides ======================================================

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on. Low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // instance is set last, after the broadcast manager exists, so a hand-off cannot reach a
        // service that is only half set up.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // instance is cleared first, so hand-offs that arrive from now on are dropped.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An unknown action, or PREVIOUS or NEXT with no playlist, does nothing.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            step(playlist.previous());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            step(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        // After being killed, the service is not restarted; callers must start it again.
        return START_NOT_STICKY;
    }
}
