package com.dralerio.lagudangdutreggae;

final class FetchTrackInfoListener implements Fetcher.FetchListener {
    final Audio599895 this$0;
    final AudioItem val$aItem;

    FetchTrackInfoListener(Audio599895 audio599895, AudioItem audioitem) {
        this.this$0 = audio599895;
        val$aItem = audioitem;
    }

    @Override
    public final void onFetched(FetchResult fetchresult) {
        this$0.showTrackInfo(val$aItem, fetchresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text in lastFetchedHtml; other errors are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.lastFetchedHtml = s;
        }
    }
}
