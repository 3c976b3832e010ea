/*
 * Drives the download cache from each of the three screens through AppHost. Rows are found by
 * title in a laid-out list, their context menus are built as a long press builds them, and items
 * are chosen by group id. Several tests hold the LocalBroadcastManager's receiver map as a lock,
 * which freezes the FileDownloader thread inside a broadcast, and detect that state from the
 * thread's stack. Other tests use AudioCacheMap and FileFetcher directly. Every file is served
 * from stubs/media on AppHost.PORT.
 */
package com.dralerio.lagudangdutreggae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Downloads into the cache from each screen's context menu, and the kept cache index. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Same host and port as AppHost.PORT; each name below it is a file in stubs/media.
     */
    private static final String FILES = "http://localhost:8765/files/";
    /**
     * The name every screen's cache index is saved under.
     */
    private static final String INDEX = "audio_cache.dat";
    @Rule
    public final AppHost host = new AppHost();

    /** Download and play plays the downloaded copy; restart rewinds it; delete removes the file. */
    @Test
    public void downloadAndPlayThenRestartAndDeleteOnEachScreen() throws IOException {
        // Each screen shows a different title for its file, and each run ends by deleting the
        // file, so nothing is cached when the next run starts.
        downloadPlayRestartDelete(host.launch(Audio599893.class), "Island Breeze", "island_breeze.ogg");
        downloadPlayRestartDelete(host.launch(Audio599894.class), "night_market", "night_market.ogg");
        downloadPlayRestartDelete(host.launch(Audio599895.class), "Sunset Dub", "sunset_dub.ogg");
    }

    private void downloadPlayRestartDelete(Activity screen, String title, String name) throws IOException {
        String url = FILES + name;
        assertTrue(host.until(() -> row(screen, title) != null));
        // An uncached track offers groups 11, 12 and 15; group 11 starts the download and play.
        assertEquals(Arrays.asList(11, 12, 15), cacheGroups(screen, title));
        choose(screen, title, 11);
        // Read right after the choice, while the download still holds the foreground.
        Notification notification = shadowOf(host.cache).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.status_downloading),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(host.until(() -> host.audio.isPlaying() && url.equals(host.audio.getCurrentItem().uri)));
        File file = new File(host.cache.getCacheDirectory(), name);
        assertArrayEquals(Files.readAllBytes(new File("stubs/media", name).toPath()), Files.readAllBytes(file.toPath()));
        // The current item keeps the remote URL, so only isStreaming shows that the player was
        // handed the local copy.
        assertFalse("plays the downloaded copy", host.audio.isStreaming());
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        // A cached track offers groups 16 to 19 instead; 18 and 19 are used below.
        assertEquals(Arrays.asList(16, 17, 18, 19), cacheGroups(screen, title));
        // A download of a cached file fetches nothing and leaves no notification.
        assertTrue(host.cache.queueDownload(url));
        assertTrue(shadowOf(host.cache).isForegroundStopped());

        // A track lasts 10000 ms under AppHost's media info, so 6000 lies inside it.
        host.audio.seekTo(6000);
        host.run();
        assertTrue(host.audio.getPosition() >= 6000);
        choose(screen, title, 18);
        host.run();
        assertTrue("back at the start", host.audio.getPosition() < 1000);

        choose(screen, title, 19);
        // Deletion goes through the services, so the test waits until the file and the cached flag
        // are both gone.
        assertTrue(host.until(() -> !file.exists() && !host.cache.isCached(url)));
        // After deletion, 11 and 12 are offered again alongside 16, 17 and 18.
        assertEquals(Arrays.asList(11, 12, 16, 17, 18), cacheGroups(screen, title));
    }

    /**
     * A download that the downloader has taken up is cancelled from the row's menu; the one
     * waiting behind it goes on. A cancel with no extras cancels whatever runs.
     */
    @Test
    public void cancelDownloadOnEachScreen() throws Exception {
        cancel(host.launch(Audio599893.class), "Island Breeze", "island_breeze.ogg", false);
        cancel(host.launch(Audio599894.class), "night_market", "night_market.ogg", false);
        cancel(host.launch(Audio599895.class), "Sunset Dub", "sunset_dub.ogg", false);

        String url = FILES + "island_breeze.ogg";
        // Here the cancel goes straight to FileDownloader as an intent with no extras while the
        // download is frozen.
        synchronized (receivers().get(LocalBroadcastManager.getInstance(host.app))) {
            host.cache.queueDownload(url);
            assertTrue(host.until(() -> downloader(Thread.State.BLOCKED)));
            host.app.startService(new Intent("com.example.lagudangdutreggae.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
            host.run();
        }
        // After the lock is released, the downloader finishes its work and waits for the next;
        // only then is the status checked.
        assertTrue(host.until(() -> downloader(Thread.State.WAITING)));
        host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cache.getCacheItem(url).status);
        assertFalse(new File(host.cache.getCacheDirectory(), "island_breeze.ogg").exists());
    }

    /**
     * mReceivers is private; the map is the monitor that sendBroadcast synchronizes on.
     */
    private static Field receivers() throws NoSuchFieldException {
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return receivers;
    }

    /** A download still waiting behind another is cancelled from the row's menu and never fetched. */
    @Test
    public void cancelWaitingDownloadOnEachScreen() throws Exception {
        cancel(host.launch(Audio599893.class), "Island Breeze", "island_breeze.ogg", true);
        cancel(host.launch(Audio599894.class), "night_market", "night_market.ogg", true);
        cancel(host.launch(Audio599895.class), "Sunset Dub", "sunset_dub.ogg", true);
    }

    /** Cancels the row's download, taken up or waiting behind another download that then finishes. */
    private void cancel(Activity screen, String title, String name, boolean waiting) throws Exception {
        // The other download must be a different file; Audio599895's own file is sunset_dub.ogg,
        // so night_market.ogg is used there.
        String otherName = name.equals("sunset_dub.ogg") ? "night_market.ogg" : "sunset_dub.ogg";
        String other = FILES + otherName;
        File file = new File(host.cache.getCacheDirectory(), name);
        assertTrue(host.until(() -> row(screen, title) != null));
        // The downloader's broadcasts wait for this lock, so the first download stays where it was taken up.
        synchronized (receivers().get(LocalBroadcastManager.getInstance(host.app))) {
            // When waiting is set, the other file is queued first, so this row's download waits
            // behind it; otherwise this row's download is taken up first.
            if (waiting) {
                host.cache.queueDownload(other);
            }
            choose(screen, title, 12);
            // In both cases the downloader is held in a broadcast for the first download it took
            // up.
            assertTrue(host.until(() -> downloader(Thread.State.BLOCKED)));
            if (!waiting) {
                host.cache.queueDownload(other);
                host.run();
            }
            // Either way the row shows queued and offers groups 13 and 15.
            assertEquals(host.app.getString(R.string.audio_row_status_queued), status(screen, title));
            assertEquals(Arrays.asList(13, 15), cacheGroups(screen, title));
            ShadowService downloader = shadowOf(host.service(FileDownloader.class));
            // Until the lock goes only the cancel runs on the downloader, and it must not stop the
            // service: that would drop the download that waits.
            ReflectionHelpers.setField(downloader, "selfStopped", false);
            choose(screen, title, 13);
            host.run();
            // The cancel is recorded at once, although the downloader is still held.
            assertEquals(CacheItem.CacheStatus.CANCELLED, host.cache.getCacheItem(FILES + name).status);
            assertEquals("", status(screen, title));
            assertEquals(Arrays.asList(11, 12, 15), cacheGroups(screen, title));
            assertFalse("the queue is kept", downloader.isStoppedBySelf());
        }
        // Once the lock is released, the other download completes and the downloader goes idle.
        assertTrue(host.until(() -> host.cache.isCached(other) && downloader(Thread.State.WAITING)));
        host.run();
        // The cancelled status survives the downloader's resumption, and nothing of this row's
        // file is kept.
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cache.getCacheItem(FILES + name).status);
        assertFalse(host.cache.isCached(FILES + name));
        assertFalse(file.exists());
        // Gone from the disk, the other file is downloaded anew on the next screen.
        new File(host.cache.getCacheDirectory(), otherName).delete();
    }

    /** BLOCKED counts only inside a broadcast, where the test's lock holds the downloader, not on its queue's monitor. */
    private static boolean downloader(Thread.State state) {
        // The downloader is found by the name of its IntentService thread.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().equals("IntentService[FileDownloader]") && thread.getKey().getState() == state
                    && (state != Thread.State.BLOCKED
                        || Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("sendBroadcast")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first screen loads audio_cache.dat and merges its old per-screen file, which is then
     * deleted; every screen shows the kept downloads; the index is saved under audio_cache.dat.
     */
    @Test
    public void cacheIndexIsLoadedMergedAndSaved() throws IOException {
        // The shared index holds sunset_dub.ogg and the old per-screen file holds
        // island_breeze.ogg, with both files on disk.
        saveIndex(INDEX, "sunset_dub.ogg");
        saveIndex("Audio599893_cache.dat", "island_breeze.ogg");
        String downloaded = host.app.getString(R.string.audio_row_status_downloaded);
        // A record made before any screen selects the index is kept.
        host.cache.setItemStatus(FILES + "night_market.ogg", CacheItem.CacheStatus.PAUSED);

        Activity first = host.launch(Audio599893.class);
        // The first screen shows the merged entry as downloaded, and the old per-screen file has
        // been deleted.
        assertTrue(host.until(() -> downloaded.equals(status(first, "Island Breeze"))
                && !host.app.getFileStreamPath("Audio599893_cache.dat").exists()));
        // The later screens show both kept files, each under that screen's own title.
        Activity second = host.launch(Audio599895.class);
        assertTrue(host.until(() -> downloaded.equals(status(second, "Sunset Dub"))
                && downloaded.equals(status(second, "island_breeze"))));
        Activity third = host.launch(Audio599894.class);
        assertTrue(host.until(() -> downloaded.equals(status(third, "sunset_dub"))
                && downloaded.equals(status(third, "island_breeze"))));

        // until retries the load, so the save may complete after onDestroy returns.
        host.cache.onDestroy();
        assertTrue(host.until(() -> {
            try {
                AudioCacheMap saved = AudioCacheMap.load(host.app, INDEX);
                return saved.isCached(FILES + "island_breeze.ogg") && saved.isCached(FILES + "sunset_dub.ogg")
                        && saved.getStatus(FILES + "night_market.ogg") == CacheItem.CacheStatus.PAUSED;
            } catch (IOException e) {
                return false;
            }
        }));
    }

    /** An index entry whose downloaded file is in the cache directory. */
    private void saveIndex(String index, String name) throws IOException {
        // Capacity 10 and no eviction listener.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(FILES + name, map.createPath(FILES + name));
        map.setDownloaded(FILES + name, true);
        map.setStatus(FILES + name, CacheItem.CacheStatus.DOWNLOADED);
        map.save(host.app, index);
        // The cache directory may not exist yet, so it is created before the copy.
        new File(map.getDirectory()).mkdirs();
        // Files.copy without options fails if the target already exists.
        Files.copy(new File("stubs/media", name).toPath(), new File(map.getPath(FILES + name)).toPath());
    }

    /**
     * A download whose file went while the app was not running is dropped once the screen has
     * loaded the index, and the row offers the download again.
     */
    @Test
    public void missingFileIsReconciledOnEachScreen() throws IOException {
        reconcile(Audio599893.class, "Island Breeze", "island_breeze.ogg");
        reconcile(Audio599894.class, "night_market", "night_market.ogg");
        reconcile(Audio599895.class, "Sunset Dub", "sunset_dub.ogg");
    }

    private void reconcile(Class<? extends Activity> type, String title, String name) throws IOException {
        saveIndex(INDEX, name);
        // The file is removed while the index still lists it as downloaded.
        new File(host.cache.getCacheDirectory(), name).delete();
        Activity screen = host.launch(type);
        // Reconciled means the item stays known to the cache but is no longer cached.
        assertTrue(host.until(() -> host.cache.containsItem(FILES + name) && !host.cache.isCached(FILES + name)));
        assertEquals("", status(screen, title));
        assertEquals(Arrays.asList(11, 12, 15), cacheGroups(screen, title));
        // The app ends, and starts again for the next screen.
        host.close();
        host.before();
    }

    /** The row's cache items follow its kind and its cache state. */
    @Test
    public void rowMenuFollowsTrackKindAndCacheState() {
        Activity screen = host.launch(Audio599893.class);
        assertTrue(host.until(() -> row(screen, "Reggae Radio") != null));
        // Sunrise offers only 14 and Reggae Radio only 15, so neither gets the download items.
        assertEquals(Collections.singletonList(14), cacheGroups(screen, "Sunrise"));
        assertEquals(Collections.singletonList(15), cacheGroups(screen, "Reggae Radio"));
        String url = FILES + "island_breeze.ogg";
        // A paused item adds 18 to the uncached items.
        host.cache.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
        host.run();
        assertEquals(Arrays.asList(11, 12, 15, 18), cacheGroups(screen, "Island Breeze"));
        // An error status drops 18 again and shows the failed status on the row.
        host.cache.setItemStatus(url, CacheItem.CacheStatus.ERROR);
        host.run();
        assertEquals(host.app.getString(R.string.audio_row_status_download_failed), status(screen, "Island Breeze"));
        assertEquals(Arrays.asList(11, 12, 15), cacheGroups(screen, "Island Breeze"));
    }

    /** A refused MIME type and a 404 fail with no file left; a listener's stop leaves no partial file. */
    @Test
    public void fileFetcherLeavesNoPartialFile() throws IOException {
        File to = new File(host.app.getFilesDir(), "fetched");
        Stopper stopper = new Stopper();
        // Both calls must throw, and neither may leave the target file behind.
        for (String url : new String[] {"http://localhost:8765/7.html", FILES + "missing.ogg"}) {
            try {
                FileFetcher.download(url, to, "audio/*", Collections.singletonList("text/html"), stopper);
                fail(url);
            } catch (IOException expected) {
                assertFalse(to.exists());
            }
        }
        // No type filters; the Stopper stops the fetch after its first buffer.
        FileFetcher.download(FILES + "island_breeze.ogg", to, null, null, stopper);
        // A single report of 1024 bytes shows the fetch ended at the first buffer, and the partial
        // file was removed.
        assertEquals(Collections.singletonList(1024L), stopper.reports);
        assertFalse(to.exists());
    }

    private static final class Stopper implements FileFetcher.ProgressListener {
        final List<Long> reports = new ArrayList<>();

        @Override
        public int getBufferSize() {
            // Sets the read size, so the single report is exactly 1024 bytes.
            return 1024;
        }

        @Override
        public boolean reportProgress(long currentBytes) {
            reports.add(currentBytes);
            // Returning true asks the fetcher to stop.
            return true;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
        }
    }

    /** Eviction past the capacity deletes the file and tells the listener; merging; a clashing file name. */
    @Test
    public void cacheMapEvictsMergesAndNamesFiles() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 1, so a second entry evicts the first; the listener records the key and whether
        // the delete succeeded.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key + " " + ok));
        String a = "http://a/x/song.ogg";
        String b = "http://b/y/song.ogg";
        map.setPath(a, map.createPath(a));
        assertEquals("song.ogg", map.getFileName(a));
        // Both URLs end in song.ogg, so b's file name is prefixed with its URL's hash in hex and
        // does not clash with a's.
        assertEquals(Integer.toHexString(b.hashCode()) + "_song.ogg", new File(map.createPath(b)).getName());
        map.setDownloaded(a, true);
        new File(map.getDirectory()).mkdirs();
        File file = new File(map.getPath(a));
        assertTrue(file.createNewFile());
        // Adding b takes the map past one entry, which evicts a and deletes its file.
        map.setStatus(b, CacheItem.CacheStatus.QUEUED);
        assertFalse(map.contains(a));
        assertFalse(file.exists());
        assertEquals(Collections.singletonList(a + " true"), deleted);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(b, CacheItem.CacheStatus.DOWNLOADED);
        other.setDownloaded(b, true);
        AudioCacheMap merged = new AudioCacheMap(10, null);
        merged.setStatus(a, CacheItem.CacheStatus.ERROR);
        merged.setStatus(b, CacheItem.CacheStatus.QUEUED);
        // The merge takes b's downloaded record from other and keeps a, which other lacks.
        merged.mergeFrom(other);
        assertEquals(CacheItem.CacheStatus.ERROR, merged.getStatus(a));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, merged.getStatus(b));
        assertTrue(merged.isCached(b));
    }

    /** A download that ends after the cache file changed is recorded in the file it was asked under. */
    @Test
    public void downloadFinishedUnderAnotherFileIsRecordedThere() throws IOException {
        String url = FILES + "night_market.ogg";
        // The selection is handled by run, so the download below is asked under other.dat.
        host.cache.selectFile("other.dat");
        host.run();
        assertTrue(host.cache.queueDownload(url));
        // The index is switched back before the download finishes; the finished download must
        // still be recorded in other.dat.
        host.cache.selectFile(INDEX);
        assertTrue(host.until(() -> {
            try {
                return AudioCacheMap.load(host.app, "other.dat").isCached(url);
            } catch (IOException e) {
                return false;
            }
        }));
        assertTrue(new File(host.cache.getCacheDirectory(), "night_market.ogg").exists());
        // The index now selected stays without the entry, although the file is in the shared
        // directory.
        assertFalse(host.cache.isCached(url));
    }

    private View row(Activity screen, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Only laid-out rows are children, so a row below the 1920-pixel height counts as absent.
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(text(row, R.id.row_title))) {
                return row;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String status(Activity screen, String title) {
        View row = row(screen, title);
        // Null when the row is not laid out.
        return row != null ? text(row, R.id.row_status) : null;
    }

    private Menu menu(Activity screen, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Throws if the row is not laid out, which fails the test.
        row(screen, title).createContextMenu(menu);
        return menu;
    }

    /** The groups of the row's cache and playback items (11–19), in menu order. */
    private List<Integer> cacheGroups(Activity screen, String title) {
        List<Integer> groups = new ArrayList<>();
        Menu menu = menu(screen, title);
        for (int i = 0; i < menu.size(); i++) {
            // Group ids below 11 belong to other items and are left out.
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    private void choose(Activity screen, String title, int group) {
        Menu menu = menu(screen, title);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The screen must report the item as handled.
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        fail("no item " + group + " for " + title);
    }
}
