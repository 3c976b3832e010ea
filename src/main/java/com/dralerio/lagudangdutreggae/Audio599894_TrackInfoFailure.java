package com.dralerio.lagudangdutreggae;

/**
 * Has the same outcome as a null info result in Audio599894_AssetTrackInfoListener. The only
 * difference is that prepareTrackInfoDialog runs before the fields are set.
 */
final class Audio599894_TrackInfoFailure implements Runnable {
    Audio599894_TrackInfoFailure(Audio599894 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoDisplay();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
    
    final Audio599894      this$0;
    final AudioItem item;
}
