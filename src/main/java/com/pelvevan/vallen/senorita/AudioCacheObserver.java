package com.pelvevan.vallen.senorita;

/**
 * Something that follows the status of the entries of an audio cache map.
 */
public interface AudioCacheObserver
{
    interface Listener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
