/*
 * Serves as the InfoCallback of an asset tag read for Audio599895. It writes the title and
 * description from the AudioItem and the tags from the result into the activity's track info
 * fields, then swaps the waiting dialog for the info dialog.
 */
package com.dralerio.lagudangdutreggae;

/**
 * Replaces dialog 3 with dialog 2, filling the track info fields first. A null result leaves
 * artist, album and year as empty strings.
 */
final class AssetTrackInfoListener implements InfoCallback {
    final Audio599895 activity;
    final AudioItem item;

    AssetTrackInfoListener(Audio599895 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // Clearing comes first, so a field not written below keeps the value clearTrackInfoState
        // leaves, not one from the previous track.
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        // The fields and the display are updated before showDialog, so the dialog opens with the
        // new values.
        activity.showDialog(2);
    }
}
