/*
 * Tests the Track info dialog and the Fetcher that reads a stream's status page. Tags for an asset
 * and for a remote file are registered with Robolectric's metadata shadow. An open connection to
 * the host's media server makes its stream count one listener. Each screen's dialogs are opened
 * through trackInfo, which waits until the progress dialog has been replaced. Fetcher runs against
 * a short-lived HttpServer and against a port where nothing listens. The last test stops
 * host.server; the server it starts later is kept in server so that tearDown can stop it after
 * closing the host.
 */
package com.dralerio.lagudangdutreggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Set only when a test starts its own media server, and null otherwise.
     */
    private MediaServer server;

    @After
    public void tearDown() {
        host.close();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The row's "Track info" shows a file's tags, and a live stream's listeners, bitrate and
     * title as the media server reports them, on each screen.
     */
    @Test
    public void eachScreenShowsFileTagsAndStreamStatus() throws Exception {
        // An asset is read through its descriptor (keyed by its place in the apk), a remote file by URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // The source is keyed by the asset's start offset through the transform above, so the tags
        // reach an app that reads the asset through its descriptor.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("audio/sunrise.ogg")) {
            tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        }
        // The remote file is keyed by its URL, with no headers.
        tag(DataSource.toDataSource("http://localhost:8765/files/island_breeze.ogg", new HashMap<>()));

        // Opening the stream and reading one byte makes the server count one listener, so the
        // status shows "Listeners: 1 (1 unique)".
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
        InputStream in = listener.getInputStream();
        assertTrue(in.read() >= 0);  // the server now plays its first file to one listener
        try {
            // Audio599893 prefers the file's own title; the other two keep the playlist's.
            check(host.launch(Audio599893.class), 0, "Morning Tone", 2, "Reggae Radio");
            // On this screen row 1 is the remote file, tagged by its URL, and its title stays the
            // playlist's name for it.
            check(host.launch(Audio599894.class), 1, "island_breeze", 4, "Dangdut Radio");
            check(host.launch(Audio599895.class), 0, "Sunrise", 5, "Reggae Radio");
        } finally {
            // The connection is closed even when a check fails.
            listener.disconnect();
        }
    }

    /**
     * The status page's seven fields, the title keeping its commas; a page that is no status page
     * or a server that can't be reached gives onError and then exactly one empty result.
     */
    @Test
    public void fetcherParsesTheStatusAndEndsAFailureWithOneEmptyResult() throws Exception {
        // A one-element array lets the handler lambda serve a page that the test changes later.
        String[] page = {"<html><body>3,1,5,32,4,128,Dub, Rock, and Reggae</body></html>"};
        // Port 0 takes a free port, so this server does not clash with the host's server.
        HttpServer status = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        status.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        status.start();
        // The fetcher is given the stream URL; the only handler is on /7.html, so the result shows
        // that it asks for the status page next to the stream.
        String url = "http://localhost:" + status.getAddress().getPort() + "/stream";
        try {
            FetchResult result = (FetchResult) fetch(url).get(0);
            assertEquals("Dub, Rock, and Reggae", result.getStreamTitle());
            // The six numeric fields in order: current listeners, server status, peak, max, unique
            // listeners and bitrate; only the title after them may contain commas.
            assertEquals("3 1 5 32 4 128", result.currentListeners + " " + result.serverStatus + " " + result.peakListeners
                    + " " + result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate);
            // A page without the seven fields gives onError with code -3 and then one empty
            // result.
            page[0] = "<html><body>Server full</body></html>";
            assertEquals(Arrays.asList(url + " -3", FetchResult.empty()), fetch(url));
        } finally {
            status.stop(0);
        }
        int closed;
        // Binding and then closing a socket gives a port where nothing listens, so the connection
        // fails with code -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        url = "http://localhost:" + closed + "/stream";
        assertEquals(Arrays.asList(url + " -1", FetchResult.empty()), fetch(url));
    }

    /** What a Fetcher tells its listener: "URL CODE" for each onError, the result for onFetched. */
    private List<Object> fetch(String url) {
        // Synchronized, because the listener may be called from the fetcher's thread while the
        // test polls the list.
        List<Object> calls = Collections.synchronizedList(new ArrayList<>());
        new Fetcher(new Fetcher.FetchListener() {
            @Override
            public void onFetched(FetchResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        }).execute(url);
        // Waits until a result arrives, since the test expects a result as the last call.
        assertTrue(host.until(() -> calls.stream().anyMatch(call -> call instanceof FetchResult)));
        host.run();
        return calls;
    }

    /**
     * A stream whose status could not be fetched is not fetched again: Audio599894 and Audio599895
     * keep its URL (lastBadHtml) and show it without status, even once the server is back.
     */
    @Test
    public void aStreamWhoseStatusFailedIsNotFetchedAgain() throws Exception {
        Activity[] screens = {host.launch(Audio599894.class), host.launch(Audio599895.class)};
        int[] streams = {4, 5};
        for (int i = 0; i < 2; i++) {
            host.contextItem(screens[i], streams[i], 6);  // both lists are loaded
        }
        // With the server stopped, the first status fetch for each stream fails and its URL is
        // remembered.
        host.server.stop();
        // Round 0 runs with no server; round 1 runs after a new server has started on the same
        // port, and the status must still stay hidden.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 2; i++) {
                Dialog info = trackInfo(screens[i], streams[i]);
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.run();
                // Removing dialog 2 makes the next request create it, and so prepare it, again.
                screens[i].removeDialog(2);
            }
            if (round == 0) {
                // Kept in server so that tearDown stops it.
                server = MediaServer.start(new File("stubs/media"), AppHost.PORT);
            }
        }
    }

    /**
     * Registers the same four tags for a data source; check reads them back as the title, artist,
     * album and year.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Roots Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harbour Dub");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
    }

    /**
     * file and stream are row positions; fileTitle is the expected title for the file row, and
     * streamTitle is the playlist title that opens the stream's title.
     */
    private void check(Activity screen, int file, String fileTitle, int stream, String streamTitle) {
        Dialog info = trackInfo(screen, file);
        assertEquals(fileTitle, text(info, R.id.title_text));
        assertEquals("Roots Band", text(info, R.id.artist_text));
        assertEquals("Harbour Dub", text(info, R.id.album_text));
        assertEquals("1979", text(info, R.id.year_text));
        // A file has no stream status, so that view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(info.isShowing());
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
        screen.removeDialog(2);

        info = trackInfo(screen, stream);
        // The title view holds the playlist title, a blank line and the server's current title,
        // joined with the platform's line separator.
        String line = System.getProperty("line.separator");
        // The stream title is the name of the file the server plays now.
        String shown = text(info, R.id.title_text);
        // Any of the three names is accepted because the stream loops over its files and which one
        // plays depends on timing.
        assertTrue(shown, shown.matches(streamTitle + line + line + "(island_breeze|night_market|sunset_dub)"));
        String status = text(info, R.id.shoutcast_text);
        // The one listener and one unique address come from the connection the test holds open.
        assertTrue(status, status.startsWith("Stream is online" + line + "Listeners: 1 (1 unique)"));
        assertTrue(status, status.matches("(?s).*Bitrate: [1-9]\\d* kbps"));
        // Stream info hides the tag fields.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** Picks "Track info" from the row's own context menu: a progress dialog shows, then the info dialog. */
    private Dialog trackInfo(Activity screen, int position) {
        // 6 is the group of the Track info item.
        screen.onContextItemSelected(host.contextItem(screen, position, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The request first shows a ProgressDialog; the info dialog takes its place as the latest
        // dialog once the answer comes.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != progress
                && ShadowDialog.getLatestDialog().isShowing()));
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Gives null for a view that is not visible, so a field that should show but does not fails
     * assertEquals against a string.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
