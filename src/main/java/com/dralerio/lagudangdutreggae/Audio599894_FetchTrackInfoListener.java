/*
 * Receives the outcome of a Fetcher request made for an item of Audio599894: a result goes with
 * the item to showTrackInfo, and an error can only record the failing URL in lastBadHtml.
 */
package com.dralerio.lagudangdutreggae;

/**
 * Keeps the stream URL for the activity only on status codes -3 and -1.
 */
final class Audio599894_FetchTrackInfoListener implements Fetcher.FetchListener {
    Audio599894_FetchTrackInfoListener(Audio599894 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onFetched(FetchResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(String url, int statusCode) {
        // Any other status code leaves the previously stored lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.activity.lastBadHtml = url;
        }
    }
    
    final Audio599894   activity;
    final AudioItem item;
}
