package com.pelvevan.vallen.senorita;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService holds under FILENAME to that file in the app's files, and
 * replies SAVED, CANCELLED (the service was stopped first) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        enterForeground(this);
    }

    /**
     * Puts a cache service started with startForegroundService in the foreground, on the audio
     * cache's notification channel. AudioCacheUpdater uses it too.
     */
    static void enterForeground(Service service)
    {
        service.startForeground(NotificationIds.next(), new NotificationCompat.Builder(service, AUDIO_CACHE_CHANNEL)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = ERROR_ACTION;
        try
        {
            if (cancelled)
            {
                action = CANCELLED_ACTION;
            }
            else if (map != null)
            {
                map.writeTo(getFileStreamPath(filename));
                action = SAVED_ACTION;
            }
        }
        catch (IOException | JSONException e)
        {
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FILENAME_EXTRA, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    private static final String AUDIO_CACHE_CHANNEL = "audio_cache";
    private static final String SAVED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheSaver.broadcast.SAVED";
    private static final String CANCELLED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ERROR_ACTION = "com.pelvevan.vallen.senorita.AudioCacheSaver.broadcast.ERROR";
    private static final String FILENAME_EXTRA = "com.pelvevan.vallen.senorita.extra.FILENAME";
}
