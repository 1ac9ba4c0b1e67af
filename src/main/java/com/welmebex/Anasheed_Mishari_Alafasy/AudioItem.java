package com.welmebex.Anasheed_Mishari_Alafasy;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. uri is an asset path relative to the playlist's folder, a local file
 * path or a remote URL, as trackType says; duration is in seconds.
 */
public class AudioItem implements Parcelable {
    /** The kinds of entry in a PodcastNNNNN_track_types array; PODCAST is a feed to expand. */
    public enum TrackType {
        ASSET, FILE, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Parses an entry of a track-types array; case does not matter. */
        public static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String author;
    public String location;
    public String date;
    public int duration;
    public TrackType trackType = TrackType.REMOTE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item that matches no row: it has no uri. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null
                && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.FILE;
    }

    /** Remote files and live streams. */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(author);
        out.writeString(location);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.author = in.readString();
            item.location = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
