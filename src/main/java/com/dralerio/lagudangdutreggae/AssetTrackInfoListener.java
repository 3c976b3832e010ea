package com.dralerio.lagudangdutreggae;

/**
 * Replaces dialog 3 with dialog 2, filling the track info fields first. A null result leaves
 * artist, album and year as empty strings.
 */
final class AssetTrackInfoListener implements InfoCallback {
    final Audio599895 this$0;
    final AudioItem val$aItem;

    AssetTrackInfoListener(Audio599895 audio599895, AudioItem audioitem) {
        this.this$0 = audio599895;
        val$aItem = audioitem;
    }

    @Override
    public final void onMetadataRetrieved(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = val$aItem.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$aItem.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        // The fields and the display are updated before showDialog, so the dialog opens with the
        // new values.
        this$0.showDialog(2);
    }
}
