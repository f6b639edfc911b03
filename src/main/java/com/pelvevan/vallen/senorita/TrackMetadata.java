package com.pelvevan.vallen.senorita;

/**
 * Listener statistics of a live stream, as its server's status page tells them.
 */
public class TrackMetadata
{
    private static final TrackMetadata EMPTY = new TrackMetadata("", "", "", 0, 0, 0, 0, 0, 0);

    public final String title;
    public final String stationName;
    private final String songTitle;
    public final int bitrate;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int currentListeners;
    /**
     * Non-zero when the stream is online.
     */
    public final int online;

    public TrackMetadata(String title, String stationName, String songTitle, int bitrate, int peakListeners,
            int maxListeners, int uniqueListeners, int currentListeners, int online)
    {
        this.title = title;
        this.stationName = stationName;
        this.songTitle = songTitle;
        this.bitrate = bitrate;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.currentListeners = currentListeners;
        this.online = online;
    }

    /**
     * The one instance that stands for "nothing was read".
     */
    public static TrackMetadata empty()
    {
        return EMPTY;
    }

    /**
     * The song the stream plays now, "" if none.
     */
    public String getSongTitle()
    {
        return songTitle == null ? "" : songTitle;
    }
}
