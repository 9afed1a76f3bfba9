/*
 * Holds one playlist track as public mutable fields and converts it to and from JSON and Parcel.
 * JSON stores the type in lower case through toString, and the Parcel stores it in upper case
 * through name().
 */
package com.mivorio.dev794332.app980307;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: an asset path or an http(s) URL, with its texts and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of the screens' track_types arrays, in lower case.
     */
    public enum TrackType {
        ASSET, URL, STREAM, FEED;

        static TrackType parse(String value) {
            // Upper-casing with Locale.US makes "url" parse as URL whatever the device locale; an
            // unknown value throws IllegalArgumentException from valueOf.
            return valueOf(value.toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            // Only STREAM counts as live; FEED does not.
            return this == STREAM;
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * The one shared instance that empty() returns; its empty uri means isSameAs never matches it,
     * not even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument is never the same as anything, not even a null second one.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Both uri and type must match, so an asset and a URL with the same path are different
        // tracks; an empty or null uri matches nothing.
        return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("type", type.toString()).put("title", title)
                .put("description", description).put("artist", artist).put("album", album).put("year", year);
    }

    /**
     * getString throws JSONException for any missing key, so every field written by toJson must be
     * present.
     */
    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.getString("uri"), json.getString("title"),
                json.getString("description"), TrackType.parse(json.getString("type")));
        item.artist = json.getString("artist");
        item.album = json.getString("album");
        item.year = json.getString("year");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // The type is passed as null and set last because it comes last in the parcel.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.type = TrackType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
