package com.dralerio.lagudangdutreggae;

/**
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast empty.
 */
final class TrackInfoFailure implements Runnable {
    final Audio599895 this$0;
    final AudioItem val$aItem;

    TrackInfoFailure(Audio599895 audio599895, AudioItem audioitem) {
        this.this$0 = audio599895;
        val$aItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$aItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$aItem.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
