package com.mivorio.dev698216.app739285;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. It travels in Bundles and Intents (the screen keeps the item whose info
 * is loading across a rotation; ringtone and play requests carry it), hence Parcelable.
 */
public class AudioItem implements Parcelable
{
    /**
     * Kind of a track, named in lower case in a screen's track types array: "asset", "url",
     * "stream" or "podcast".
     */
    public enum TrackType
    {
        /**
         * A file in the app's assets, under the playlist's folder when it has one.
         */
        ASSET,
        /**
         * An audio file at a web address; it can be downloaded to the cache.
         */
        URL,
        /**
         * A live stream at a web address; it has no end and is never downloaded.
         */
        STREAM,
        /**
         * A podcast feed at a web address. Expanding a playlist replaces it with the feed's
         * episodes (see Playlist.PlaylistBuilder).
         */
        PODCAST;

        boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String typeName = in.readString();
            AudioItem item = new AudioItem(uri, title, description, typeName != null ? TrackType.valueOf(typeName) : null);
            item.artist = in.readString();
            item.album = in.readString();
            item.shoutcastTitle = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    /**
     * Address of the track: an asset file name, or a web address for the other types.
     */
    String uri;
    String title;
    /**
     * Text shown below the title.
     */
    String description;
    String artist;
    String album;
    /**
     * Title a live stream reports for what it plays now.
     */
    String shoutcastTitle;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no address, which is the same as no other item.
     */
    static AudioItem empty()
    {
        return new AudioItem(null, null, null, null);
    }

    /**
     * Null-safe form of {@link #isSameAs(AudioItem)}: false when the first item is null.
     */
    static boolean areSame(AudioItem first, AudioItem second)
    {
        return first != null && first.isSameAs(second);
    }

    /**
     * Two items are the same track when they have the same address and the same title.
     */
    boolean isSameAs(AudioItem other)
    {
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * Only audio files at a web address go to the download cache.
     */
    boolean isDownloadable()
    {
        return type == TrackType.URL;
    }

    /**
     * Every track that is not an asset has a web address worth sharing.
     */
    boolean hasShareableUrl()
    {
        return type != TrackType.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type != null ? type.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(shoutcastTitle);
    }
}
