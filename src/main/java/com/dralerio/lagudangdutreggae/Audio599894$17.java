package com.dralerio.lagudangdutreggae;

/**
 * Fills the track fields from the info result and the item, then shows dialog 2.
 */
final class Audio599894$17 implements InfoCallback {
    Audio599894$17(Audio599894 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.removeTrackInfoTimeout();
        this.this$0.trackTitle = this.item.title;
        // With null info, the artist, album and year are blanked, so no values from an earlier
        // track remain.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The shoutcast field is always cleared, even when info is present.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.createTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearSleepAlarmDialog();
        this.this$0.showDialog(2);
    }
    
    final Audio599894      this$0;
    final AudioItem item;
}
