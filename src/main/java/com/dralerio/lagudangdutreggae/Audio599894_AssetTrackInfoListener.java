/*
 * Serves as the InfoCallback for Audio599894 once an asset's tags have been read. It removes
 * dialog 3, resets and refills the activity's track info fields from the item and the tags,
 * refreshes the display and sets showingTrackInfo. It shows dialog 2 last, so the dialog opens on
 * the new values.
 */
package com.dralerio.lagudangdutreggae;

/**
 * Fills the track fields from the info result and the item, then shows dialog 2.
 */
final class Audio599894_AssetTrackInfoListener implements InfoCallback {
    Audio599894_AssetTrackInfoListener(Audio599894 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadataRetrieved(TrackInfo info) {
        this.activity.removeDialog(3);
        // The reset runs before any field is written, so it cannot undo the writes below.
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        // With null info, the artist, album and year are blanked, so no values from an earlier
        // track remain.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, even when info is present.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
    
    final Audio599894      activity;
    final AudioItem item;
}
