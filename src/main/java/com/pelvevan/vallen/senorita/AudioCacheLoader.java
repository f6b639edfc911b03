/*
 * Loads a saved audio cache map from a file in the app's private files on the IntentService worker
 * thread, hands it to AudioCacheService under its file name and reports the outcome in a local
 * broadcast. The caller's MERGE_AND_DELETE flag goes back unchanged with the file name, so the
 * receiver decides what to do with the loaded map; this service never merges or deletes anything
 * itself. onDestroy sets the volatile cancelled flag, which is checked after the read, so a map
 * finished after a stop is not published.
 */
package com.pelvevan.vallen.senorita;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and publishes its map with
 * AudioCacheService.putMap. Replies LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped
 * first) or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        final File file = getFileStreamPath(filename);
        String action;
        try
        {
            if (!file.exists())
            {
                action = FILE_NOT_FOUND_ACTION;
            }
            else
            {
                // Bad JSON, a missing key or an unknown status name all throw, and so reach the
                // ERROR reply below; an unknown status name throws IllegalArgumentException from
                // Enum.valueOf.
                final AudioCacheMap map = AudioCacheMap.readFrom(file);
                if (cancelled)
                {
                    action = CANCELLED_ACTION;
                }
                else
                {
                    AudioCacheService.putMap(filename, map);
                    action = LOADED_ACTION;
                }
            }
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            action = ERROR_ACTION;
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FILENAME_EXTRA, filename);
        // Echoed back as given, false when the request had no such extra.
        reply.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    private static final String LOADED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheLoader.broadcast.LOADED";
    private static final String FILE_NOT_FOUND_ACTION = "com.pelvevan.vallen.senorita.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String CANCELLED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ERROR_ACTION = "com.pelvevan.vallen.senorita.AudioCacheLoader.broadcast.ERROR";
    private static final String FILENAME_EXTRA = "com.pelvevan.vallen.senorita.extra.FILENAME";
    private static final String MERGE_AND_DELETE_EXTRA = "com.pelvevan.vallen.senorita.extra.MERGE_AND_DELETE";
}
