package com.pelvevan.vallen.senorita;

/**
 * The offline cache settings. They are static and need no Context, since the screens and
 * AudioCacheService read them from anywhere, including background tasks. Nothing in the app
 * changes them, so they hold the values the cache works with: cached files are used, downloads
 * and deletes are allowed, and a download that was queued but not finished is started again.
 */
public final class CachePreferences
{
    private static boolean offlineEnabled = true;
    private static boolean autoDownloadEnabled = true;
    private static boolean downloadAllowed = true;

    private CachePreferences()
    {
    }

    /**
     * Whether cached files may be used. When false the screens clear every flag.
     */
    public static boolean isOfflineEnabled()
    {
        return offlineEnabled;
    }

    /**
     * Whether entries left QUEUED are downloaded when the screens reconcile them.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return autoDownloadEnabled;
    }

    /**
     * Whether downloads and deletes may be started now.
     */
    public static boolean canDownload()
    {
        return downloadAllowed;
    }
}
