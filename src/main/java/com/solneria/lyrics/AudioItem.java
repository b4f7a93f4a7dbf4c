/*
 * A Parcelable track record. The constructor replaces null strings with "", so uri and title
 * comparisons never meet null. The type decides asset or live handling, while remoteness is judged
 * from the uri's scheme. writeToParcel and CREATOR must keep the same field order.
 */
package com.solneria.lyrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an episode of a podcast feed, a remote audio file, a file bundled in
 * the app's assets or a live stream. The uri is the cache key, the address to play and, for an
 * asset, the file name inside the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry in a section's track arrays; the text is the entry of the types array. */
    public enum Type {
        /**
         * Each text is matched without regard to case by Type.of.
         */
        PODCAST("podcast"),
        REMOTE("remote"),
        ASSET("asset"),
        LIVE_STREAM("live");

        public final String text;

        Type(String text) {
            this.text = text;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named by a types-array entry; with no known name, the file tells. */
        public static Type of(String text, String uri) {
            for (Type type : values()) {
                if (type.text.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return isWebUri(uri) ? REMOTE : ASSET;
        }
    }

    /**
     * One shared instance that empty() returns every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String date = "";
    /** In seconds; 0 when not known. */
    public int duration;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        // A null argument becomes "", and type is kept as given, which may be null.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // Only uri and title are compared, so two items that differ only in type or description
        // match.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    static boolean isWebUri(String uri) {
        // Only the http and https prefixes count, matched with case.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isRemote() {
        return isWebUri(uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Its uri names a file on the device. */
    public boolean isDownloaded() {
        // The uri is an absolute path or a "file:" uri.
        return uri.startsWith("/") || uri.startsWith("file:");
    }

    /** It plays from the device: bundled with the app, or a file on the device. */
    public boolean isLocal() {
        return isAsset() || isDownloaded();
    }

    /** A live stream can only be streamed, never downloaded. */
    public boolean isStreamOnly() {
        return type == Type.LIVE_STREAM;
    }

    public boolean isDownloadable() {
        // An item counts as remote by its uri, so a podcast episode with an https uri is
        // downloadable, while a live stream with an https uri is not.
        return isRemote() && !isStreamOnly();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        // The type is written by name and read back with Type.valueOf, so renaming a constant
        // breaks parcels written earlier.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The fields are read in writeToParcel's order. The type is passed as null here and
            // set from the parcel below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
