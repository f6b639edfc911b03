package com.pelvevan.vallen.senorita;

/**
 * One entry of an audio cache map: the cache and play status of a track, its cached file and
 * whether it is kept offline.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public Status status = Status.NONE;
    /**
     * Absolute path of the cached file; the empty string means none.
     */
    public String fileName = "";
    public boolean flagged;
    /**
     * Playback bookmark in ms.
     */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
