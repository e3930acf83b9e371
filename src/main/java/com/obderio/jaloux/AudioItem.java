/*
 * a plain value: seven public fields, equals and hashCode over all of them, and a Parcel form that
 * writes and reads them in the same order. The package constructor and Builder set only uri,
 * title, description and type; artist, album and year start as "" and are set through the public
 * fields. Type travels as its name, and null is allowed.
 */
package com.obderio.jaloux;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * one track of a playlist. Parcelable, so the screen can keep it in its saved state and hand it
 * to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    /**
     * the names are what R.array.Audio452224_track_types holds. ASSET: a file in the APK's assets
     * (under the playlist folder when that is set); URL: a remote file; LIVE_STREAM: a SHOUTCAST
     * stream.
     */
    public enum Type {
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = "";
        this.album = "";
        this.year = "";
    }

    /**
     * this must read in exactly the order writeToParcel writes, since a Parcel has no field names;
     * a new field needs the same position in both.
     */
    protected AudioItem(final Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // a null name stands for a null type, matching writeToParcel.
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * remote content: a file or a stream.
     */
    public boolean isUrl() {
        return type == Type.URL || type == Type.LIVE_STREAM;
    }

    /**
     * only a remote file can be downloaded; a stream has no end.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public static boolean isSame(final AudioItem a, final AudioItem b) {
        // compares all seven fields, so two items with the same uri but different titles are not
        // the same.
        return ObjectUtils.areEqual(a, b);
    }

    /**
     * one shared item with empty fields, for "no item".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * trimmed and without a trailing '/', so "http://host/" and " http://host" compare equal.
     */
    public static String normalizeUri(final String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // all seven fields take part, and hashCode below uses the same seven, so equal items
        // always hash alike.
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode accepts null elements, so a null field does not throw.
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        // 0: no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    /**
     * used by Parcel readers such as getParcelable to rebuild the items.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        /**
         * fields left unset reach the constructor as null; artist, album and year are ""
         * afterwards.
         */
        public AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }
}
