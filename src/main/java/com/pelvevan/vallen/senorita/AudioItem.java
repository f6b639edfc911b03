package com.pelvevan.vallen.senorita;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a bundled asset's file name, a file path or a web address,
 * and is the track's cache key.
 */
public class AudioItem implements Parcelable
{
    public enum SourceType
    {
        ASSET, FILE, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive()
        {
            return this == LIVE_STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public SourceType source;

    public AudioItem(String url, String title, String description, SourceType source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in)
    {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = SourceType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    /**
     * An item that matches no track: it stands for "nothing playing".
     */
    public static AudioItem empty()
    {
        return new AudioItem(null, "", "", SourceType.FILE);
    }

    public boolean isAsset()
    {
        return source == SourceType.ASSET;
    }

    /**
     * A remote file, which can be copied to the offline cache. A live stream can't.
     */
    public boolean isDownloadable()
    {
        return source == SourceType.REMOTE_FILE;
    }

    /**
     * Web items have an address worth sharing.
     */
    public boolean showUrl()
    {
        return source == SourceType.REMOTE_FILE || source == SourceType.LIVE_STREAM;
    }

    public boolean isSameTrack(AudioItem other)
    {
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }
}
