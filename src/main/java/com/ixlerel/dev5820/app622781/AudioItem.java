package com.ixlerel.dev5820.app622781;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, FILE, STREAM, PODCAST, PLAYLIST;

        /**
         * Only STREAM counts as live, and AudioService reports no duration for it.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    /** Asset path (relative to the playlist folder) or http(s) URL. */
    public String uri;
    public String title;
    public String description;
    /** Filled only by playlist expansion. */
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same, a null and a non-null are not, and otherwise isSameTrack
        // decides.
        return a == null ? b == null : a.isSameTrack(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean shouldShareUri() {
        return isRemote();
    }

    public boolean isSameTrack(AudioItem other) {
        // Title and type are ignored, and an item with a null uri matches nothing, not even
        // itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    private boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set last, after the strings are read back in write
            // order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
