/*
 * Holds one track's display fields, its uri and its TrackType, and travels in Intents and Bundles
 * as a Parcelable. The type decides how the player gets the audio and whether the track may be
 * downloaded, while isSameItem compares tracks by uri alone.
 */
package com.dralerio.lagudangdutreggae;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is a file name under the playlist folder; a remote
 * file's or a live stream's uri is its http URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, from the screen's track types array ("asset", "remote", "stream").
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    String title;
    String artist;
    String album;
    String year;
    String uri;
    String description;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem() {
    }

    boolean isRemote() {
        // A live stream counts as remote too, so both come over the network, while only REMOTE is
        // downloadable.
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /**
     * Only a remote file goes to the download cache; a live stream never ends.
     */
    boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Two items are the same track when they have the same uri. The empty item matches none.
     */
    boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // The same object, or two nulls, count as the same track; a null first item with a
        // non-null second does not.
        return a == b || (a != null && a.isSameItem(b));
    }

    /**
     * An item with no fields set, standing for "no track".
     */
    static AudioItem empty() {
        return new AudioItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in a fixed order that createFromParcel reads back exactly, so
        // adding a field means changing both.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        // A null type is written as a null string and read back as null.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that TrackType does not have.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
