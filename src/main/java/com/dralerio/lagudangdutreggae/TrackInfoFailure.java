/*
 * Works on the activity's fields in a fixed order: reset and prepare its track-info state, fill
 * the fields, refresh the display, then mark the dialog as showing and show it.
 */
package com.dralerio.lagudangdutreggae;

/**
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast empty.
 */
final class TrackInfoFailure implements Runnable {
    final Audio599895 activity;
    final AudioItem item;

    TrackInfoFailure(Audio599895 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        // The flag is set before showDialog(2), so it is already true while the dialog is created.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
