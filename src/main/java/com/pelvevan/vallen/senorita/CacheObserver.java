package com.pelvevan.vallen.senorita;

/**
 * Type of a screen's cache observer, dropped when the cache service disconnects.
 */
public interface CacheObserver
{
}
