package com.dralerio.lagudangdutreggae;

/**
 * Keeps the stream URL for the activity only on status codes -3 and -1.
 */
final class Audio599894_FetchTrackInfoListener implements Fetcher.FetchListener {
    Audio599894_FetchTrackInfoListener(Audio599894 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.item = audioItem;
    }
    
    @Override
    public final void onFetched(FetchResult lastFetchResult) {
        this.this$0.showTrackInfo(this.item, lastFetchResult);
    }
    
    @Override
    public final void onError(String lastBadHtml, int statusCode) {
        // Any other status code leaves the previously stored lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
    
    final Audio599894   this$0;
    final AudioItem item;
}
