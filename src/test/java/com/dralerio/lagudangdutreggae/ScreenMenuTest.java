/*
 * Robolectric tests that drive the three player screens, Audio599893, Audio599894 and Audio599895,
 * through their options menu, their shuffle and repeat indicators, playlist refresh and activity
 * recreation. Every test opens a screen with open, which builds the activity from a launcher
 * intent and then waits until its list shows the expected number of rows. Menus are built fresh
 * each time, with both create and prepare called, so checked items show the state the screen holds
 * now. The shuffle and repeat modes chosen on one screen must appear on screens opened later. The
 * refresh sequence is run against each expandable screen's saved playlist file and its own status
 * reader.
 */
package com.dralerio.lagudangdutreggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

/** The options menu, the mode buttons, the playlist refresh and rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {
    /**
     * Gives every test host.app, host.until and host.run; as a JUnit rule it is applied around
     * each test method.
     */
    @Rule
    public final AppHost host = new AppHost();

    /** Shuffle and repeat from the buttons and the submenus; the modes are shared and kept. */
    @Test
    public void shuffleAndRepeatAreShownAndKept() {
        // The local screen has 3 rows; its shuffle colour filter is taken before any click so that
        // the change can be seen.
        Activity first = open(Audio599893.class, 3).get();
        ImageView shuffle = first.findViewById(R.id.indicator_shuffle);
        ImageView repeat = first.findViewById(R.id.indicator_repeat);
        Object sequential = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequential, shuffle.getColorFilter());
        // Repeat cycles off, single, all, off: the first click from off gives single and the
        // repeat-one icon.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The options menu's checkable items must agree with the buttons after the clicks.
        checked(first, R.id.shuffle_mode_on, R.id.repeat_mode_all);
        // A third click wraps back to off and the plain repeat icon.
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The other screens start with the saved modes and set them from their submenus.
        Activity second = open(Audio599894.class, 5).get();
        // Shuffle is still on from the first screen, and repeat is off because the first screen's
        // last click turned it off.
        checked(second, R.id.shuffle_mode_on, R.id.repeat_mode_off);
        select(second, R.id.shuffle_mode_off);
        select(second, R.id.repeat_mode_single);
        // The third screen must show what the second screen chose, including the repeat-one icon,
        // so the modes are shared and not kept per screen.
        Activity third = open(Audio599895.class, 6).get();
        checked(third, R.id.shuffle_mode_off, R.id.repeat_mode_single);
        ImageView thirdRepeat = third.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(thirdRepeat.getDrawable()).getCreatedFromResId());
        select(third, R.id.shuffle_mode_on);
        select(third, R.id.repeat_mode_all);
        // Reopening the first screen after the changes made elsewhere shows that the modes persist
        // across activities.
        checked(open(Audio599893.class, 3).get(), R.id.shuffle_mode_on, R.id.repeat_mode_all);
    }

    /**
     * The local screen has no refresh; an expandable one expands and saves its list, saves it
     * on stop, loads a saved list less than a day old on restart, expands it again on refresh, and
     * expands again on start when the saved list is older than a day.
     */
    @Test
    public void refreshSavesAndReloadsExpandablePlaylists() throws IOException {
        // The local screen's options menu has no refresh item at all, so findItem gives null.
        assertNull(menu(open(Audio599893.class, 3).get()).findItem(R.id.refresh));
        refresh(Audio599894.class, 5, "Audio599894_playlist.json", Audio599894_PlaylistManager::readStatus);
        refresh(Audio599895.class, 6, "Audio599895_playlist.json", Audio599895_PlaylistManager::readStatus);
    }

    /**
     * Runs the save and reload sequence for one expandable screen: tracks is its full list size,
     * name its saved file, and status reads the save state from a context. The screen judges a
     * saved list's age by the file's modification time, so the steps set that time directly: first
     * 1000 ms after the epoch, to detect a save on stop, and then, through writeMarker, a one-row
     * list that is either fresh or 25 hours old.
     */
    private void refresh(Class<? extends Activity> screen, int tracks, String name,
            Function<ContextWrapper, PlaylistStatus> status) throws IOException {
        ActivityController<? extends Activity> controller = open(screen, tracks);
        File file = host.app.getFileStreamPath(name);
        // Opening saves the expanded list once; waiting for SAVED keeps the stop below from
        // overlapping that first write.
        assertTrue(host.until(() -> status.apply(host.app) == PlaylistStatus.SAVED));
        // Backdates the file so that a save on stop shows as a modification time later than 1000.
        assertTrue(file.setLastModified(1000));
        controller.pause().stop();
        assertTrue(host.until(() -> file.lastModified() > 1000 && status.apply(host.app) == PlaylistStatus.SAVED));
        assertEquals(tracks, read(name).size());

        // A fresh one-row list: the restart must load it instead of expanding, so the list drops
        // to exactly 1 row.
        writeMarker(name, 0);
        Activity activity = controller.restart().start().resume().get();
        assertTrue(host.until(() -> rows(activity) == 1));
        // Refresh ignores the fresh saved list, expands again to all the tracks and saves them.
        select(activity, R.id.refresh);
        assertTrue(host.until(() -> rows(activity) == tracks && status.apply(host.app) == PlaylistStatus.SAVED));
        assertEquals(tracks, read(name).size());

        controller.pause().stop();
        assertTrue(host.until(() -> status.apply(host.app) == PlaylistStatus.SAVED));
        // 25 hours is more than a day, so the next open expands again; open itself asserts the
        // full row count.
        writeMarker(name, 25 * 3600 * 1000L);
        open(screen, tracks);
    }

    /**
     * Reads a saved file from the app's files directory with the app's own loader, so the test
     * sees what the screen wrote.
     */
    private Playlist read(String name) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(host.app, name);
        return loader.read(host.app);
    }

    /** Replaces the saved list by one of a single track, saved age milliseconds ago. */
    private void writeMarker(String name, long age) throws IOException {
        // The saved id and title are kept so that only the tracks differ; the single track lets
        // rows == 1 tell the saved list apart from the expanded one.
        Playlist saved = read(name);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(saved.id, saved.title);
        builder.addTracks(new String[] {"http://localhost:8765/files/marker.ogg"}, new String[] {"Marker"},
                new String[] {""}, new String[] {"remote"});
        new Playlist.PlaylistLoader(builder.build()).write(host.app, name);
        // The modification time is set after the write, because writing the file sets it to now.
        assertTrue(host.app.getFileStreamPath(name).setLastModified(System.currentTimeMillis() - age));
    }

    /** Rotation keeps the title, the track-info dialog, a pending info request and the list position. */
    @Test
    public void stateSurvivesRotation() {
        rotate(Audio599893.class, 3);
        rotate(Audio599894.class, 5);
        rotate(Audio599895.class, 6);
    }

    /**
     * Plays the first track and asks for the last row's info, since that row is the live stream.
     * It then recreates the activity twice, first with the info dialog showing and then with only
     * the request pending. Finally it recreates a new screen whose request is for row 0.
     */
    private void rotate(Class<? extends Activity> screen, int tracks) {
        ActivityController<? extends Activity> controller = open(screen, tracks);
        Activity activity = controller.get();
        ((TrackListAdapter.TrackClickListener) activity).onTrackClick(0);
        host.run();
        String playing = title(activity);
        assertNotEquals("No track", playing);
        // With the list 300 px high, scrolling to row 1 makes it the first whole row; after
        // rotation the same row must come back without any scrolling.
        assertEquals(1, firstRow(activity, 1));
        int stream = tracks - 1; // each list ends with its live stream
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        String streamTitle = ((AudioItem) adapter.getItem(stream)).title;
        askTrackInfo(activity, stream);
        // The request first shows a progress dialog; the title is read only once a showing dialog
        // has a title view.
        assertTrue(host.until(() -> infoTitle() != null));
        String info = infoTitle();
        assertTrue(info, info.startsWith(streamTitle));

        controller.recreate();
        Activity rotated = controller.get();
        assertTrue(host.until(() -> rows(rotated) == tracks));
        rotated.showDialog(2); // Android reopens the dialog that was showing
        assertEquals(info, infoTitle());
        assertEquals(playing, title(rotated));
        // -1 lays the list out without scrolling, so row 1 comes first only if the position was
        // restored.
        assertEquals(1, firstRow(rotated, -1));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Asks again and recreates before the answer comes, so only the progress dialog and its
        // pending request cross the recreation.
        askTrackInfo(rotated, stream);
        controller.recreate();
        Activity again = controller.get();
        again.showDialog(3); // the progress dialog comes back, and the request with it
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits for the progress dialog to be replaced by a showing dialog with a title.
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != progress && infoTitle() != null));
        assertTrue(infoTitle().startsWith(streamTitle));

        // An asset's request comes back too, before an expandable playlist has loaded again.
        ActivityController<? extends Activity> asset = open(screen, tracks);
        askTrackInfo(asset.get(), 0);
        asset.recreate();
        asset.get().showDialog(3);
        // The expected title is taken for row 0 from the first activity's adapter.
        String assetTitle = ((AudioItem) adapter.getItem(0)).title;
        assertTrue(host.until(() -> infoTitle() != null && infoTitle().startsWith(assetTitle)));
    }

    /**
     * Builds the row's context menu through the screen's own listener and selects every item in
     * group 6, the track info group, which starts the info request.
     */
    private static void askTrackInfo(Activity screen, int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((TrackListAdapter.TrackMenuListener) screen).onCreateTrackMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /**
     * Gives null unless the latest dialog is showing and has a title view, so a progress dialog or
     * a dismissed dialog yields null.
     */
    private static String infoTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.title_text);
        return title == null ? null : title.getText().toString();
    }

    /** Lays the list out 300 px high, scrolled to row scrollTo when it is not -1, and gives its first whole row. */
    private static int firstRow(Activity screen, int scrollTo) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // -1 skips scrolling, so a restored position is measured as it is.
        if (scrollTo != -1) {
            layout.scrollToPositionWithOffset(scrollTo, 0);
        }
        // The list is measured and laid out by hand at 320 by 300 px, which fixes how many rows
        // fit and so which row is first.
        list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 300);
        return layout.findFirstCompletelyVisibleItemPosition();
    }

    /** Go to current track answers with its message on each screen. */
    @Test
    public void gotoCurrentTrackAnswers() {
        // No track has been started in this test, so every screen must answer with the no-track
        // message.
        Activity[] screens = {open(Audio599893.class, 3).get(), open(Audio599894.class, 5).get(), open(Audio599895.class, 6).get()};
        for (Activity screen : screens) {
            // Clearing the toasts makes each screen's message its own and not the previous
            // screen's.
            ShadowToast.reset();
            select(screen, R.id.goto_current_track);
            assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Launches the screen as the launcher would, runs it through setup and asserts that host.until
     * sees the given row count; callers rely on this to know that loading or expansion has
     * finished.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, int tracks) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(host.app, screen));
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        assertTrue(host.until(() -> rows(controller.get()) == tracks));
        return controller;
    }

    /**
     * Gives -1 while no adapter is set, which never equals a track count, so a wait keeps going.
     */
    private static int rows(Activity screen) {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /**
     * A fresh menu that has gone through both create and prepare, so its checked items show the
     * current modes.
     */
    private static Menu menu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(Activity screen, int item) {
        screen.onOptionsItemSelected(menu(screen).findItem(item));
    }

    private static void checked(Activity screen, int... items) {
        Menu menu = menu(screen);
        for (int item : items) {
            MenuItem menuItem = menu.findItem(item);
            // The item's title is the failure message, so a failure names the mode that is not
            // checked.
            assertTrue(menuItem.getTitle().toString(), menuItem.isChecked());
        }
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }
}
