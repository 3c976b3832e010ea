/*
 * An AsyncTask that, in doInBackground, turns a stream URL into its status-page URL, downloads
 * that page as text and parses its body into a FetchResult; onPostExecute then hands the result to
 * the listener. readStatusPage and parse are static and keep no state, so the listener is the only
 * state an instance holds.
 */
package com.dralerio.lagudangdutreggae;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its SHOUTcast v1 status page, scheme://host:port/7.html,
 * whose body is "CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE". The listener always gets exactly one
 * onFetched on the main thread, with FetchResult.empty() on failure. Before that, a page that
 * cannot be read reports onError(url, -1), and a page that cannot be parsed onError(url, -3).
 */
class Fetcher extends AsyncTask<String, Void, FetchResult> implements TrackInfoTask {
    interface FetchListener {
        void onFetched(FetchResult result);

        default void onError(String url, int code) {
        }
    }

    private final FetchListener listener;

    Fetcher(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... urls) {
        // Only the first URL is used, and execute needs at least one.
        String url = urls[0];
        String page;
        try {
            page = readStatusPage(url);
        } catch (IOException e) {
            e.printStackTrace();
            // onError runs here on the worker thread, before onFetched reaches the main thread.
            listener.onError(url, -1);
            return FetchResult.empty();
        }
        FetchResult result = parse(page);
        if (result == null) {
            listener.onError(url, -3);
            return FetchResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        // Main thread; the result is either the parsed page or FetchResult.empty().
        listener.onFetched(result);
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the scheme, host and port and replaces the path; a URL with no port gives -1,
        // which URL reads as the scheme's default port.
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        // SHOUTcast v1 servers answer 7.html only to a browser; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole page is buffered in memory and then decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null when the page is not a status page. The title is the rest of the body, so it
     * may hold commas.
     */
    private static FetchResult parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // Also rejects pages where </body> is missing or comes before <body>.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "<body>12,1,40,500,30,128,Live,
        // Now</body>" gives 12 current listeners, status 1 and the title "Live, Now".
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than six commas means the page is malformed.
        if (values.length < 7) {
            return null;
        }
        FetchResult result = new FetchResult(values[6]);
        try {
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.serverStatus = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }
}
