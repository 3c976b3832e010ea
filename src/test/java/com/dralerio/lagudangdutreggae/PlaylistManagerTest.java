/*
 * Starts each of three playlist-manager services with LOAD, EXPAND, SAVE and CANCEL intents and
 * checks the local broadcast each one answers with. One receiver registered in setUp collects
 * every report into reports; request clears that list, starts the service, waits for the first
 * report and turns it into a "BROADCAST STATUS" string, so each assertion compares plain text. The
 * playlist file is written either as raw text or through Playlist.PlaylistLoader, and its
 * last-modified time is moved back to test the age limit.
 */
package com.dralerio.lagudangdutreggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL branches, and Playlist's loader and builder. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "test_playlist.json";
    /**
     * One day in milliseconds, the max age most LOAD requests pass.
     */
    private static final long DAY = 86400000L;

    @Rule
    public final AppHost host = new AppHost();
    /**
     * Filled by the receiver from setUp; request clears it before each request, so reports.get(0)
     * is that request's answer.
     */
    private final List<Intent> reports = new ArrayList<>();

    /** One manager: its class, the prefix of its actions, the prefix of its extras and its playlist setter. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String actions;
        final String extras;
        /**
         * A static setter for the manager's current playlist, as the Consumer method reference
         * requires; passing null clears it for the error cases.
         */
        final Consumer<Playlist> current;

        Manager(Class<? extends Service> type, String domain, Consumer<Playlist> current) {
            this.type = type;
            // Action names use the class's simple name with its underscores turned into dots:
            // Audio599894_PlaylistManager under com.dralerio.lagudangdutreggae gives
            // com.dralerio.lagudangdutreggae.Audio599894.PlaylistManager., to which action. or
            // broadcast. and a name are added.
            this.actions = domain + "." + type.getSimpleName().replace("_", ".") + ".";
            // Extras share one prefix per domain, without the class name.
            this.extras = domain + ".PlaylistManager.extra.";
            this.current = current;
        }
    }

    /**
     * The first manager's names are under com.example.lagudangdutreggae, the other two under
     * com.dralerio.lagudangdutreggae.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio599893_PlaylistManager.class, "com.example.lagudangdutreggae", Audio599893_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio599894_PlaylistManager.class, "com.dralerio.lagudangdutreggae", Audio599894_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio599895_PlaylistManager.class, "com.dralerio.lagudangdutreggae", Audio599895_PlaylistManager::setCurrentPlaylist),
    };

    @Before
    public void setUp() throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (Manager manager : MANAGERS) {
            // One receiver listens to all five report actions of every manager, so a report from
            // any manager lands in reports.
            for (String report : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(manager.actions + "broadcast." + report);
            }
        }
        // A filter matches only broadcasts whose categories it holds in full, so adding the
        // default category keeps reports that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** Sends a request and gives back the manager's report: "BROADCAST STATUS". */
    private String request(Manager manager, String action, Object... extras) {
        Intent intent = new Intent(manager.actions + "action." + action, null, host.app, manager.type);
        // extras alternate key and value, with keys given without the extras prefix; an odd count
        // would read past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            String key = manager.extras + extras[i];
            Object value = extras[i + 1];
            // putExtra is overloaded by type and the overload is chosen at compile time, so each
            // boxed value is cast back to pick the matching one; anything else is taken as a
            // String.
            if (value instanceof Long) {
                intent.putExtra(key, (long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (int) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        reports.clear();
        host.app.startService(intent);
        // The action name is the assertion message, so a timeout names the request that got no
        // answer.
        assertTrue(action, host.until(() -> !reports.isEmpty()));
        Intent report = reports.get(0);
        String status = report.getStringExtra(manager.extras + "STATUS");
        // Strips the action prefix and broadcast.: a report ending in
        // broadcast.PLAYLIST_NOT_LOADED with STATUS STALE becomes PLAYLIST_NOT_LOADED STALE, and
        // with no STATUS only the broadcast name is left.
        return report.getAction().substring(manager.actions.length() + "broadcast.".length()) + (status == null ? "" : " " + status);
    }

    private String load(Manager manager, long maxAge) {
        return request(manager, "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", maxAge);
    }

    private void write(String text, long age) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Backdates the file by age milliseconds; setLastModified returns false when it fails,
        // which would leave the age checks testing nothing, so the result is asserted.
        assertTrue(host.app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - age));
    }

    /**
     * A two-track list whose second track is remote with a null description, with shuffle, repeat
     * one and a creator set, so the file round trip covers each of those fields.
     */
    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test/list", "Test list");
        builder.addTracks(new String[] {"a.ogg", "http://localhost:8765/files/b.ogg"}, new String[] {"A", "B"},
                new String[] {"first", null}, new String[] {"asset", "remote"});
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.creator = "Creator";
        return builder.build();
    }

    /** LOAD: a missing, stale or corrupt file is not loaded (the screen then expands); a fresh one is. */
    @Test
    public void loadTellsMissingStaleCorruptAndFreshFiles() throws IOException {
        for (Manager manager : MANAGERS) {
            // Deleting first keeps the NOT_FOUND case apart from whatever the previous manager
            // left behind.
            host.app.deleteFile(FILE);
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(manager, DAY));
            write("{ not json", 0);
            // Unparsable text must not load; only the broadcast name is checked here, not its
            // status.
            assertTrue(load(manager, DAY).startsWith("PLAYLIST_NOT_LOADED"));
            write("{}", 0);
            // Valid JSON without any playlist fields is reported as a load error, not as a missing
            // file.
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(manager, DAY));

            new Playlist.PlaylistLoader(playlist()).write(host.app, FILE);
            assertEquals("PLAYLIST_LOADED", load(manager, DAY));
            assertEquals("test/list", reports.get(0).getStringExtra(manager.extras + "PLAYLIST_ID"));
            // Backdated by one day and one hour, the file is past the one-day max age and is
            // reported STALE.
            assertTrue(host.app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - DAY - 3600000));
            assertEquals("PLAYLIST_NOT_LOADED STALE", load(manager, DAY));
            // No max age: any age is loaded.
            assertEquals("PLAYLIST_LOADED", load(manager, 0L));
        }
    }

    /**
     * EXPAND hands a player waiting for the playlist the expanded one. It needs a current playlist and
     * a reachable list; SAVE needs a playlist; CANCEL cancels what follows.
     */
    @Test
    public void expandSaveAndCancelReportTheirErrors() {
        // The Audio599894 resource arrays, the file name and the save-after flag go with every
        // EXPAND; with SAVE_AFTER_EXPANDING true, a successful expand is followed by a save.
        Object[] expand = {"FILES_RES_ID", R.array.Audio599894_track_files, "TITLES_RES_ID", R.array.Audio599894_track_titles,
            "DESCRIPTIONS_RES_ID", R.array.Audio599894_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio599894_track_types,
            "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true};
        for (Manager manager : MANAGERS) {
            String id = manager.type.getSimpleName();
            // A player is started first and asked for track 3 of the playlist with this id, the
            // same id the manager's empty current list gets next, so the expanded list can reach
            // that player.
            host.app.startService(new Intent("com.dralerio.lagudangdutreggae.audio.action.PLAY", null, host.app, AudioService.class)
                    .putExtra("com.dralerio.lagudangdutreggae.extra.PLAYLIST_ID", id)
                    .putExtra("com.dralerio.lagudangdutreggae.extra.TRACK_INDEX", 3));
            manager.current.accept(new Playlist.PlaylistBuilder(id, "Test list").build());
            assertEquals("PLAYLIST_EXPANDED", request(manager, "EXPAND", expand));
            // the save that follows reports before the next manager's request
            assertTrue(host.until(() -> reports.stream().anyMatch(r -> r.getAction().endsWith("PLAYLIST_SAVED"))));
            // The waiting player then plays index 3 of the expanded list, whose URI ends in
            // /sunset_dub.ogg.
            assertTrue(host.until(() -> host.audio.isPlaying() && host.audio.getCurrentItem().uri.endsWith("/sunset_dub.ogg")));
        }
        host.close(); // the list server is gone
        for (Manager manager : MANAGERS) {
            host.app.deleteFile(FILE);
            // With no current playlist, both EXPAND and SAVE must fail.
            manager.current.accept(null);
            assertEquals("ERROR ERROR_EXPANDING", request(manager, "EXPAND", expand));
            assertEquals("ERROR ERROR_SAVING", request(manager, "SAVE", "FILENAME", FILE));

            // With a playlist but no list server, the expand still fails, the report carries the
            // playlist's id, and nothing is written to the file.
            manager.current.accept(playlist());
            assertEquals("ERROR ERROR_EXPANDING", request(manager, "EXPAND", expand));
            assertEquals("test/list", reports.get(0).getStringExtra(manager.extras + "PLAYLIST_ID"));
            assertFalse(host.app.getFileStreamPath(FILE).exists());

            // CANCEL is sent without waiting for a report; the LOAD and EXPAND after it must
            // report the cancelled status.
            host.app.startService(new Intent(manager.actions + "action.CANCEL", null, host.app, manager.type));
            assertEquals("ERROR CANCELLED_LOADING", load(manager, DAY));
            assertEquals("ERROR CANCELLED_EXPANDING", request(manager, "EXPAND", expand));
        }
    }

    /** PlaylistLoader gives back what it wrote; PlaylistBuilder.fromResources leaves the "list" entries out. */
    @Test
    public void playlistFileRoundTripAndResourceBuild() throws IOException {
        Playlist written = playlist();
        // The current index and the two optional track fields are set so the read-back covers them
        // too.
        written.setCurrentIndex(1);
        written.getItem(0).artist = "Artist";
        written.getItem(0).year = "1999";
        new Playlist.PlaylistLoader(written).write(host.app, FILE);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(host.app, FILE);
        // The loader's timestamp must equal the file's last-modified time.
        assertEquals(host.app.getFileStreamPath(FILE).lastModified(), loader.timestamp);
        Playlist read = loader.read(host.app);
        assertTrue(read.matches(written));
        assertEquals("Test list", read.title);
        assertEquals("Creator", read.creator);
        // The folder was never set on the builder, so audio is the value a list gets by default,
        // and it survives the file.
        assertEquals("audio", read.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        AudioItem first = read.getItem(0);
        // The fields are joined into one string so a single assertion shows which one differs; the
        // type appears by its enum name.
        assertEquals("A first Artist 1999 ASSET", first.title + " " + first.description + " " + first.artist + " " + first.year + " " + first.type);
        assertNull(first.album);
        // The remote track's null description stays null instead of turning into text.
        assertNull(read.getItem(1).description);
        assertEquals(AudioItem.TrackType.REMOTE, read.getItem(1).type);

        // Built from the Audio599894 arrays, the list holds two entries, an asset and a stream,
        // once the list entries are left out.
        Playlist local = new Playlist.PlaylistBuilder(host.app).fromResources(host.app, R.array.Audio599894_track_files,
                R.array.Audio599894_track_titles, R.array.Audio599894_track_descriptions, R.array.Audio599894_track_types).build();
        assertEquals(2, local.size());
        assertEquals("Palm Shade", local.getItem(0).title);
        assertEquals(AudioItem.TrackType.ASSET, local.getItem(0).type);
        assertEquals("Dangdut Radio", local.getItem(1).title);
        assertEquals(AudioItem.TrackType.STREAM, local.getItem(1).type);
    }
}
