/*
 * Runs as a Runnable when reading an item's track info fails. It still opens the info dialog of
 * Audio599894, with the item's title and description and with blank tags.
 */
package com.dralerio.lagudangdutreggae;

/**
 * Has the same outcome as a null info result in Audio599894_AssetTrackInfoListener. The only
 * difference is that prepareTrackInfoDialog runs before the fields are set.
 */
final class Audio599894_TrackInfoFailure implements Runnable {
    Audio599894_TrackInfoFailure(Audio599894 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        // This call sees the fields as clearTrackInfoState left them, before the title and the
        // blanks below are written; the display is refreshed only after they are.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
    
    final Audio599894      activity;
    final AudioItem item;
}
