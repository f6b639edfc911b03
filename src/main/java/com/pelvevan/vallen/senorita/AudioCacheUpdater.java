/*
 * Marks one downloaded track in a given cache file on the IntentService worker thread. The entry
 * for KEY gets the download's path, is flagged for offline use and is set to DOWNLOADED, and then
 * the whole map is written back. A map that AudioCacheService already holds is changed in place,
 * so its listeners and its later saves see the change. Otherwise the file is read, or a fresh
 * empty map is used when the file does not exist yet. The reply starts as ERROR and changes only
 * when the write succeeds or the service was stopped first.
 */
package com.pelvevan.vallen.senorita;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: in the map AudioCacheService holds for it, else in the map read
 * from the file, and then in the file. Replies SAVED with KEY, PATH and the autoplay extras,
 * CANCELLED (the service was stopped first) or ERROR, with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Set from onDestroy on another thread. It is checked after the map is changed but before the
     * file is written.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is ignored and gets no reply at all.
        if (!SET_DOWNLOADED_ACTION.equals(intent.getAction())) return;

        final String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
        final String key = intent.getStringExtra(KEY_EXTRA);
        final String path = intent.getStringExtra(PATH_EXTRA);
        final Intent reply = new Intent(ERROR_ACTION);
        try
        {
            final File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
            {
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // setPath comes first, so the map deletes any older file the entry pointed to when it
            // differs from path. The status is set last, so its listener sees an entry whose path
            // and flag are already set.
            map.setPath(key, path);
            map.setFlagged(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // When cancelled, a map held by AudioCacheService already carries the change, but the
            // file is left as it was.
            if (cancelled)
            {
                reply.setAction(CANCELLED_ACTION);
            }
            else
            {
                map.writeTo(file);
                // The autoplay flag and PendingIntent are passed through untouched for the
                // receiver to act on.
                final PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                reply.setAction(SAVED_ACTION);
                reply.putExtra(PATH_EXTRA, path);
                reply.putExtra(AUTOPLAY_EXTRA, intent.getBooleanExtra(AUTOPLAY_EXTRA, false));
                reply.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
            }
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
        }
        // KEY goes on every reply, ERROR included, so the receiver can match the reply to its
        // download.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(KEY_EXTRA, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    private static final String SET_DOWNLOADED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String SAVED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheUpdater.broadcast.SAVED";
    private static final String CANCELLED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ERROR_ACTION = "com.pelvevan.vallen.senorita.AudioCacheUpdater.broadcast.ERROR";
    private static final String AUDIO_CACHE_FILENAME_EXTRA = "com.pelvevan.vallen.senorita.extra.AUDIO_CACHE_FILENAME";
    private static final String KEY_EXTRA = "com.pelvevan.vallen.senorita.extra.KEY";
    private static final String PATH_EXTRA = "com.pelvevan.vallen.senorita.extra.PATH";
    private static final String AUTOPLAY_EXTRA = "com.pelvevan.vallen.senorita.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA = "com.pelvevan.vallen.senorita.extra.AUTOPLAY_INTENT";
}
