package com.dralerio.lagudangdutreggae;

/**
 * Fills the track fields from the info result and the item, then shows dialog 2.
 */
final class Audio599894_AssetTrackInfoListener implements InfoCallback {
    Audio599894_AssetTrackInfoListener(Audio599894 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadataRetrieved(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        this.this$0.trackInfoTitle = this.item.title;
        // With null info, the artist, album and year are blanked, so no values from an earlier
        // track remain.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, even when info is present.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoDisplay();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
    
    final Audio599894      this$0;
    final AudioItem item;
}
