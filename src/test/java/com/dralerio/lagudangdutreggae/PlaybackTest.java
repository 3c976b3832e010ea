/*
 * Drives the three player screens under Robolectric: each test launches a screen through the
 * AppHost rule, taps rows and controls, moves the main looper's clock forward, and then waits with
 * host.until for the title, the times, the buttons and host.audio to settle. The row, tap, click
 * and menu helpers lay out the list and deliver clicks and menu choices the way the screen would
 * receive them, and each one ends with host.run. The last test drives Playlist directly, with no
 * screen, to pin down how next and previous step under each repeat and shuffle mode.
 */
package com.dralerio.lagudangdutreggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Row 1 of the three-track screen is expected to load this address: the error test makes
     * setting this source throw and then taps that row.
     */
    private static final String REMOTE = "http://localhost:8765/files/island_breeze.ogg";
    @Rule
    public final AppHost host = new AppHost();

    /** A tapped track plays; title, elapsed and total time, seek bar and pause button follow. */
    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        // Every check runs on each of the three screens in turn; screens() first waits until each
        // list holds its 3, 5 or 6 tracks.
        for (Activity screen : screens()) {
            // The title is read from the row before the tap, so the header must show exactly the
            // row's own text.
            String title = rowTitle(screen, 1);
            tap(screen, 1);
            assertTrue(host.until(() -> title.equals(text(screen, R.id.track_title)) && shown(screen, R.id.pause)));
            // The total of 0:10 and the seek bar maximum of 10000 both come from the shadow
            // player's 10000 ms track length.
            assertEquals("0:10", text(screen, R.id.time_total));
            // Moving the main looper's clock by 3100 ms plays 3.1 s; the progress may trail the
            // position by up to 100 ms, hence the 3000 to 3100 window, and whole seconds show as
            // 0:03.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            assertEquals(10000, seekBar.getMax());
            assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= 3100);
            assertEquals("0:03", text(screen, R.id.time_current));
            assertFalse(shown(screen, R.id.play));
        }
    }

    /** Pause, play (resumes where it paused), next, previous, a seek-bar drag, and Stop in the options menu. */
    @Test
    public void controlsPlayPauseResumeStepSeekAndStop() {
        for (Activity screen : screens()) {
            tap(screen, 0);
            assertTrue(host.until(() -> rowTitle(screen, 0).equals(text(screen, R.id.track_title)) && shown(screen, R.id.pause)));
            // Two seconds are played before the pause so that the check after play can tell a
            // resume from a restart at zero.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            click(screen, R.id.pause);
            assertTrue(host.until(() -> shown(screen, R.id.play) && host.audio.isPaused()));
            click(screen, R.id.play);
            assertTrue(host.until(() -> shown(screen, R.id.pause) && host.audio.isPlaying()));
            // A position of at least 2000 ms after play shows the track resumed where it paused
            // instead of starting over.
            assertTrue(host.audio.getPosition() >= 2000);
            // Next from row 0 goes to row 1 and previous comes back to row 0, and each step starts
            // play again.
            click(screen, R.id.next);
            assertTrue(host.until(() -> rowTitle(screen, 1).equals(text(screen, R.id.track_title)) && host.audio.isPlaying()));
            click(screen, R.id.prev);
            assertTrue(host.until(() -> rowTitle(screen, 0).equals(text(screen, R.id.track_title)) && host.audio.isPlaying()));
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            // Calls the seek bar's listener directly with fromUser true, as a drag would, instead
            // of setting the progress, so the screen sees a change made by the user.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
            host.run();
            // The position lands at 5000 ms as asked; the 500 ms window allows for play going on
            // meanwhile, and 5.0 s shows as 0:05.
            assertTrue(host.audio.getPosition() >= 5000 && host.audio.getPosition() < 5500);
            assertTrue(seekBar.getProgress() >= 5000 && seekBar.getProgress() < 5500);
            assertEquals("0:05", text(screen, R.id.time_current));
            // Stop is only in the options menu, so it is picked through menu(); afterwards the
            // title is empty and the elapsed time is back to 0:00.
            menu(screen, R.id.stop);
            assertTrue(host.until(() -> host.audio.isStopped() && shown(screen, R.id.play)));
            assertEquals("", text(screen, R.id.track_title));
            assertEquals("0:00", text(screen, R.id.time_current));
        }
    }

    /**
     * At the end of a track the next plays, by the repeat mode chosen on the screen (the last
     * wraps to the first with repeat all, and stops with repeat off); the notification reopens the screen.
     */
    @Test
    public void playbackGoesOnAndTheNotificationReopensTheScreen() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Activity screen : screens()) {
            // Index of the last row, used to test what the end of the final track leads to.
            int last = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
            tap(screen, 0);
            assertTrue(host.until(() -> shown(screen, R.id.pause)));
            // Eleven seconds run past the end of the 10-second track, so with the default mode
            // play moves on to row 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertTrue(host.until(() -> rowTitle(screen, 1).equals(text(screen, R.id.track_title)) && host.audio.isPlaying()));
            menu(screen, R.id.repeat_mode_single);
            // With repeat single, another 11 seconds end row 1 again; a position under 5000 ms
            // with the same title shows the track started over instead of moving on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertTrue(host.until(() -> host.audio.getPosition() < 5000 && host.audio.isPlaying()));
            assertEquals(rowTitle(screen, 1), text(screen, R.id.track_title));
            menu(screen, R.id.repeat_mode_all);
            // With repeat all, the end of the last row wraps play round to row 0.
            tap(screen, last);
            assertTrue(host.until(() -> rowTitle(screen, last).equals(text(screen, R.id.track_title))));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            String first = rowTitle(screen, 0);
            assertTrue(host.until(() -> first.equals(text(screen, R.id.track_title)) && host.audio.isPlaying()));

            // The notification is looked up by R.id.audio_playback_notification and must carry the
            // title of the track play wrapped to.
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_playback_notification);
            assertEquals(first, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The content PendingIntent's saved intent must open the same screen class and be
            // marked fromNotification; a screen built from it must show the playing track with the
            // pause button.
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(screen.getClass().getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("fromNotification", false));
            Activity reopened = Robolectric.buildActivity(screen.getClass(), open).setup().get();
            assertTrue(host.until(() -> first.equals(text(reopened, R.id.track_title)) && shown(reopened, R.id.pause)));

            // With repeat off, the end of the last row stops play and brings back the play button.
            menu(screen, R.id.repeat_mode_off);
            tap(screen, last);
            assertTrue(host.until(() -> rowTitle(screen, last).equals(text(screen, R.id.track_title))));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertTrue(host.until(() -> host.audio.isStopped() && shown(screen, R.id.play)));
        }
    }

    /** A source that cannot be set, and one that fails to prepare: ERROR, and the screen shows why. */
    @Test
    public void unplayableTrackStopsAndTheScreenShowsTheError() {
        Activity screen = open(Audio599893.class, 3);
        String message = screen.getString(R.string.audio_unable_to_play);
        // Setting this source now throws IOException, so tapping row 1 must stop play and put the
        // unable-to-play message where the title goes.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        tap(screen, 1);
        assertTrue(host.until(() -> message.equals(text(screen, R.id.track_title)) && host.audio.isStopped()));
        assertTrue(shown(screen, R.id.play));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every shadow player created from here on is collected, so the last one is the player
        // made for row 2.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A preparation delay of -1 keeps this source from ever finishing preparation, so the
        // failure is injected below through the error listener.
        ShadowMediaPlayer.MediaInfo neverPrepares = new ShadowMediaPlayer.MediaInfo(10000, -1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/stream"), neverPrepares);
        tap(screen, 2);
        // Before the error the header shows the row's own title, which shows that loading has
        // begun.
        assertTrue(host.until(() -> rowTitle(screen, 2).equals(text(screen, R.id.track_title))));
        // Simulates a player failure; the screen must end in the same stopped state with the same
        // message as for the data-source failure.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(host.until(() -> message.equals(text(screen, R.id.track_title)) && host.audio.isStopped()));
    }

    /** Playlist.next / previous under each repeat mode, and with shuffle. */
    @Test
    public void playlistStepsFollowRepeatAndShuffle() {
        // In a fresh three-track list, next from the starting position gives item 0.
        Playlist list = playlist(3);
        assertSame(list.getItem(0), list.next(Playlist.AdvanceReason.MANUAL));
        // From index -1, previous wraps to the last item, 2; next from there is null because
        // repeat is off, and previous from 0 is null as well.
        list.setCurrentIndex(-1);
        assertSame(list.getItem(2), list.previous());
        assertNull(list.next(Playlist.AdvanceReason.MANUAL));
        list.setCurrentIndex(0);
        assertNull(list.previous());

        // Repeating one track leaves the buttons' steps as they are; the player repeats at the end.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        assertSame(list.getItem(2), list.next(Playlist.AdvanceReason.MANUAL));
        assertSame(list.getItem(1), list.previous());

        // Repeat all wraps both ways: next from 2 gives 0 and previous from 0 gives 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertSame(list.getItem(0), list.next(Playlist.AdvanceReason.MANUAL));
        assertSame(list.getItem(2), list.previous());

        // Eight shuffled next calls must each give an index not seen before, so together they
        // visit every item once; order records that sequence.
        Playlist shuffled = playlist(8);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean[] seen = new boolean[8];
        int[] order = new int[8];
        for (int i = 0; i < 8; i++) {
            assertTrue(shuffled.next(Playlist.AdvanceReason.MANUAL) != null);
            order[i] = shuffled.getCurrentIndex();
            assertFalse(seen[order[i]]);
            seen[order[i]] = true;
        }
        // A ninth step finds nothing left while repeat is off.
        assertNull(shuffled.next(Playlist.AdvanceReason.MANUAL));
        // With repeat all, next from the last shuffled index returns to the first of that order
        // and previous goes back to it, so the shuffle order holds across the wrap.
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.setCurrentIndex(order[7]);
        shuffled.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(order[0], shuffled.getCurrentIndex());
        shuffled.previous();
        assertEquals(order[7], shuffled.getCurrentIndex());
    }

    /**
     * Builds a list of track0.ogg, track1.ogg and so on, whose names serve as files, titles and
     * descriptions, all of type asset.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files, types).build();
    }

    private List<Activity> screens() {
        List<Activity> screens = new ArrayList<>();
        screens.add(open(Audio599893.class, 3));
        screens.add(open(Audio599894.class, 5));
        screens.add(open(Audio599895.class, 6));
        return screens;
    }

    /**
     * Waits until the adapter holds the given count, so later row lookups do not run before the
     * list has loaded.
     */
    private Activity open(Class<? extends Activity> type, int tracks) {
        Activity screen = host.launch(type);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks));
        return screen;
    }

    private View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // in a 1080 by 1920 area first; a row outside that area would have no holder and itemView
        // would fail.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    private void tap(Activity screen, int position) {
        row(screen, position).performClick();
        // Each click is followed by host.run so the work it starts gets its turn before the caller
        // checks anything.
        host.run();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(Activity screen, int id) {
        // A fresh MenuBuilder is filled by the screen's own onCreateOptionsMenu, so findItem finds
        // the real item and onOptionsItemSelected gets what a tap on it would give.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        host.run();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
