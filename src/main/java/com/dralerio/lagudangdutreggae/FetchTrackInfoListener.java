/*
 * Connects a Fetcher to the screen Audio599895: every result for item goes to showTrackInfo, and
 * the URLs of some failed fetches are kept in lastBadHtml.
 */
package com.dralerio.lagudangdutreggae;

final class FetchTrackInfoListener implements Fetcher.FetchListener {
    final Audio599895 activity;
    final AudioItem item;

    FetchTrackInfoListener(Audio599895 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        // Runs on the main thread, and also receives the empty result after a failure.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only error codes -3 and -1 keep the stream URL in lastBadHtml; other errors are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = url;
        }
    }
}
