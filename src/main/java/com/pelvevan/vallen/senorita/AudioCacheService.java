/*
 * Keeps the in-memory cache map for the current cache file of downloaded audio and runs the work
 * around it through other services: AudioCacheSaver, AudioCacheLoader, FileDownloader and
 * AudioCacheUpdater. Requests arrive through onStartCommand or through public methods on the bound
 * service. They become explicit intents to those services, and the results come back as local
 * broadcasts to four inner receivers, which update the map and send this service's own broadcasts.
 * savingFilename and loadingFilename stop a second save or load of the same name, and
 * pendingDownloads with activeDownloads decide when foreground mode ends. lastChangeTime against
 * lastSaveTime decides whether a save is needed, and the static cacheMaps makes maps reachable by
 * filename.
 */
package com.pelvevan.vallen.senorita;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pelvevan.vallen.senorita.AudioCacheMap.DeleteListener;
import com.pelvevan.vallen.senorita.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started through onStartCommand for intent-driven requests and bound through onBind for direct
 * calls. Both paths act on the same audioCacheMap field.
 */
public class AudioCacheService extends Service implements AudioCacheObserver
{
    /**
     * Counts downloads that hold the service in the foreground. startDownload raises it, and each
     * finished, cancelled or failed pending download lowers it. It is clamped at zero, and on
     * reaching zero the map is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Stamped by mapStatusListener and after each completed load. hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when a matching SAVED result arrives. A cancelled or failed save
     * leaves it untouched, so the changes still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Taken when startSave hands the work to the saver. It is copied into lastSaveTime only once
     * that save reports success.
     */
    private long saveStartTime;
    /**
     * Empty means no cache file has been chosen yet. changeCache then merges the entries gathered
     * so far into the first file chosen.
     */
    private String currentFilename = "";
    /**
     * Checked after every save result and by startLoad. It is cleared as soon as a load for that
     * name starts.
     */
    private String pendingLoadFilename = "";
    /**
     * Called after the status broadcast has gone out. When null, only the broadcast happens.
     */
    private Listener statusListener;

    /**
     * Uris with a download in flight. The set is dropped back to null each time it empties, and
     * isPending treats null as containing nothing.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when there is none. Save results whose filename differs
     * from it are ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty when there is none. startLoad refuses a second load of
     * the same name while it is set.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static, so it is shared by every instance and reachable through putMap and getMap by
     * filename. It is created lazily as a ConcurrentHashMap on the first putMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Built once and reused, so progress updates and startForeground all post the same
     * notification content under one id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Turns the map's delete results into a DELETED broadcast, or into an error broadcast with a
     * message naming the path.
     */
    private DeleteListener mapListener = new DeleteListener()
    {
        @Override
        public void onDeleteResult(String key, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Exists from construction so calls before onCreate have a map. onCreate replaces it when it
     * is null or the EMPTY sentinel.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(mapListener);
    /**
     * Stamps lastChangeTime before anything else, so hasChanges turns true for any status change.
     * It then broadcasts the change and forwards it to statusListener.
     */
    private Listener mapStatusListener = new Listener()
    {
        @Override
        public void onStatusChanged(String key, Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Set in onCreate. Every broadcast here is sent and received through this local manager, so it
     * stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    public AudioCacheService()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on, and the foreground notification posts on
        // this one. Low importance, no badge, no lights and no vibration keep download progress
        // quiet, and the secret visibility hides it on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map from the constructor is kept. Only a missing map or the EMPTY sentinel gets
        // replaced.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY)
        {
            audioCacheMap = new AudioCacheMap(mapListener);
        }

        // Attached here as well as in switchCache, so every map that becomes current reports
        // changes to lastChangeTime.
        audioCacheMap.statusListener = mapStatusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so a later onCreate registers it once again.
        if (downloaderReceiver == null)
        {
            // An incoming intent matches only if each of its categories is in the filter. Listing
            // CATEGORY_DEFAULT lets intents that carry it through.
            final IntentFilter filter = new IntentFilter(FILE_DOWNLOADED_ACTION);
            filter.addAction(FILE_DOWNLOADING_ACTION);
            filter.addAction(FILE_DOWNLOAD_PROGRESS_ACTION);
            filter.addAction(FILE_DOWNLOAD_CANCELLED_ACTION);
            filter.addAction(FILE_DOWNLOADER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(SAVED_ACTION);
            filter.addAction(AudioCacheSaverReceiver.CANCELLED_ACTION);
            filter.addAction(AudioCacheSaverReceiver.ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any save marker so that no old name blocks the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(LOADED_ACTION);
            filter.addAction(AudioCacheLoaderReceiver.FILE_NOT_FOUND_ACTION);
            filter.addAction(AudioCacheLoaderReceiver.CANCELLED_ACTION);
            filter.addAction(AudioCacheLoaderReceiver.ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            // This SAVED_ACTION is the updater's own constant, which differs from the saver's
            // SAVED_ACTION on the outer class, so each receiver gets only its own results.
            final IntentFilter filter = new IntentFilter(AudioCacheUpdaterReceiver.SAVED_ACTION);
            filter.addAction(AudioCacheUpdaterReceiver.CANCELLED_ACTION);
            filter.addAction(AudioCacheUpdaterReceiver.ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START and SET_ITEM do nothing beyond starting the service. Any other action falls
        // through to the return with no effect.
        final String action = intent.getAction();

        if (action.equals(START_ACTION))
        {
        }
        else if (action.equals(SAVE_CACHE_ACTION))
        {
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // An absent or empty filename falls back to currentFilename. If both are empty,
            // startSave returns early and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // When false, the save runs unconditionally. When true, it needs lastChangeTime to be
            // later than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);

            if (!onlyIfChanged || hasChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(LOAD_CACHE_ACTION))
        {
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Uses the same fallback as for saving. startLoad ignores an empty name, as well as a
            // name that is already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            startLoad(filename);
        }
        else if (action.equals(SET_ITEM_ACTION))
        {
        }
        else if (action.equals(DOWNLOAD_ACTION))
        {
            final String uri = intent.getStringExtra(FROM_URI_EXTRA);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
            // This pending intent may be absent. It is then simply not passed on to the
            // downloader.
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(DELETE_ACTION))
        {
            final String uri = intent.getStringExtra(FROM_URI_EXTRA);
            deleteCache(uri);
        }
        // START_NOT_STICKY tells the platform not to recreate the service after it is killed
        // unless new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs when the last active download ends and in onDestroy. It always saves under
     * currentFilename.
     */
    private void saveIfChanged()
    {
        if (hasChanges())
        {
            startSave(currentFilename, audioCacheMap);
        }
    }

    private void saveCache(String filename)
    {
        startSave(filename, audioCacheMap);
    }

    /**
     * The save intent carries only the filename. The map is therefore published under that name in
     * cacheMaps first, where getMap can find it.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length()==0 || map == null) return;

        // A second save of the same name while one is in flight is dropped, not queued. Saving
        // another name replaces savingFilename, so the earlier save's result no longer matches and
        // is ignored.
        if (filename.equals(savingFilename)) return;

        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        putMap(filename, map);
        saveIntent.putExtra(FILENAME_EXTRA, filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service so it can run while the app is in the background. On API
        // 26 and later, the started service has to call startForeground promptly.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Uses the same duplicate guard as startSave. The load runs as a plain started service, and
     * its result arrives at AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename)
    {
        if (filename == null || filename.length()==0) return;
        if (filename.equals(loadingFilename)) return;

        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadingFilename = filename;
        startService(loadIntent);
        // Clears a waiting request for the same name, so a later save result cannot start it a
        // second time.
        if (filename.equals(pendingLoadFilename))
        {
            pendingLoadFilename = "";
        }
    }

    /**
     * Passing a null map removes the entry for that name. An empty or null filename is ignored.
     */
    public static void putMap(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() == 0) return;

        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null)
        {
            if (map != null)
            {
                cacheMaps.put(filename, map);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, when nothing has been put yet, or when no map is held under
     * that name.
     */
    public static AudioCacheMap getMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file with the merge flag set. The LOADED result then
     * folds that file into the current map and deletes it. Names marked not found, and the current
     * name, are skipped.
     */
    public final void mergeAndDeleteCache(String filename)
    {
        if (filename.length() <= 0) return;

        boolean notFound = false;
        if (filename.length()>0)
        {
            // Same preferences file and "notfound_" key prefix that markNotFound writes.
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_"+filename, false);
            }
        }

        if (!notFound && !filename.equals(currentFilename))
        {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(FILENAME_EXTRA, filename);
            loadIntent.putExtra(MERGE_AND_DELETE_EXTRA, true);
            startService(loadIntent);
        }
    }

    /**
     * When no map is held for the filename, a new map is registered under it and a load is
     * started. Otherwise the held map gets this service's listeners. Either map, if asked, takes
     * in the entries of the previous current map. currentFilename changes in both cases.
     */
    private void switchCache(String filename, boolean mergeFromCurrent)
    {
        AudioCacheMap map = getMap(filename);
        if (map == null)
        {
            // The old map is captured before the field is replaced, because mergeFrom has to read
            // the entries held before the switch.
            final AudioCacheMap previous = audioCacheMap;
            audioCacheMap = new AudioCacheMap(mapListener);
            audioCacheMap.statusListener = mapStatusListener;
            if (mergeFromCurrent) audioCacheMap.mergeFrom(previous);
            putMap(filename, audioCacheMap);
            // If that name is already loading, startLoad returns early because of its duplicate
            // guard.
            startLoad(filename);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = mapStatusListener;
            // The identity check stops a map from merging into itself when the held map is already
            // current.
            if (mergeFromCurrent && audioCacheMap != null && map != audioCacheMap)
            {
                map.mergeFrom(audioCacheMap);
            }
            audioCacheMap = map;
        }

        currentFilename = filename;

    }

    /**
     * Same name: nothing happens. Current name set: the current map is published and saved, then
     * the switch runs without merging. No current name: the switch merges, so entries gathered
     * with no file chosen go into the new file. Example: currentFilename is empty and downloads
     * made entries, then changeCache("a") runs switchCache("a", true) and "a" gets them.
     */
    public final void changeCache(String filename)
    {
        if (filename.length() <= 0) return;

        if (audioCacheMap != null)
        {
            if (filename.equals(currentFilename)) return;

            if (currentFilename != null && currentFilename.length()>0)
            {
                putMap(currentFilename, audioCacheMap);
                saveCache(currentFilename);
            }
            else
            {
                switchCache(filename, true);
                return;
            }
        }

        switchCache(filename, false);
    }

    private boolean hasChanges()
    {
        // Strictly greater, so a change stamped in the same millisecond as the save start counts
        // as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String uri)
    {
        if (pendingDownloads == null)
        {
            // A set, so adding a uri twice, here and again on the DOWNLOADING broadcast, keeps one
            // entry.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri)
    {
        // False for a null uri and when nothing is pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean download(final String uri)
    {
        // Downloads without overwriting and without autoplay.
        return startDownload(uri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Ongoing and alert-once, so repeated progress updates change the bar without sounding
            // again. Every use sets its own content text.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true without starting anything when the uri is already pending. Every call that
     * queues a download raises activeDownloads and puts the service in the foreground with the
     * shared notification, using the same id each time.
     */
    public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked before the uri is validated. isPending(null) is false, so a null uri goes on to
        // the false return.
        if (isPending(uri)) return true;

        // Built before validation and also used by the early returns. The builder keeps this empty
        // text until a progress update replaces it.
        final Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        if (audioCacheMap == null || uri == null || uri.length() == 0)
        {
            return false;
        }

        // Counts as a cache hit only when overwrite is false, the map has the item and the file at
        // its path exists. The status is then set to READY and ALREADY_IN_CACHE is broadcast, with
        // no foreground start and no counter change.
        if (!overwrite && audioCacheMap.containsItem(uri))
        {
            final String path = audioCacheMap.getPath(uri);
            if (new File(path).exists())
            {
                audioCacheMap.setStatus(uri, Status.READY);
                final Intent intent = new Intent();
                intent.setAction(ALREADY_IN_CACHE_BROADCAST_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FROM_URI_EXTRA, uri);
                intent.putExtra(TO_PATH_EXTRA, path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // If CachePreferences.canDownload() returns false, nothing is queued and the counter is
        // left alone.
        if (!CachePreferences.canDownload()) return false;
        // Raised before startForeground, and matched by exactly one decrement when the downloader
        // or updater reports an outcome for a pending uri.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        audioCacheMap.setStatus(uri, Status.QUEUED);
        // Makes the map's directory so the downloader can write into it. The result of mkdirs is
        // not checked.
        final File mapDir = new File(audioCacheMap.getDirectory());
        mapDir.mkdirs();
        // A new path is made and stored for every download, even on overwrite. The intent then
        // reads it back from the map.
        final String unique = audioCacheMap.createPath(uri);
        audioCacheMap.setPath(uri, unique);
        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(FROM_URI_EXTRA, uri);
        downloadIntent.putExtra(TO_PATH_EXTRA, audioCacheMap.getPath(uri));
        downloadIntent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
        downloadIntent.putExtra(AUTOPLAY_EXTRA, autoplay);
        // Tags the download with the cache file current at this moment. FileDownloaderReceiver
        // uses the tag to tell whether the result still belongs to the current map after a switch.
        downloadIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
        downloadIntent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
        if (autoplayIntent != null)
        {
            downloadIntent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
        }
        // The overwrite argument only decides whether a cache hit is skipped above. The downloader
        // always gets false here.
        downloadIntent.putExtra(OVERWRITE_EXTRA, false);

        final ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        downloadIntent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA, list);
        startService(downloadIntent);
        // Recorded after the service start. The DOWNLOADING broadcast adds the uri again, which
        // the set ignores.
        addPending(uri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The downloader's CANCELLED broadcast then
     * sets the status and releases the counter.
     */
    public final void cancelDownload(String uri)
    {
        if (audioCacheMap == null || uri == null || uri.length() <= 0) return;
        Status status = audioCacheMap.getStatus(uri);
        if (status != Status.QUEUED && status != Status.DOWNLOADING) return;
        final Intent intent = new Intent(
                FILE_DOWNLOAD_CANCEL_ACTION, null, getApplicationContext(), FileDownloader.class
        );
        intent.putExtra(FROM_URI_EXTRA, uri);
        intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
        intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
        startService(intent);
    }

    /**
     * Returns false for no map, no uri, the download gate or an unknown item. It returns true when
     * there is no path to delete, or once deletion is started or done.
     */
    public final boolean deleteCache(final String uri)
    {
        if (audioCacheMap == null || uri == null || uri.length() <= 0) return false;

        if (!CachePreferences.canDownload()) return false;
        if (!audioCacheMap.containsItem(uri)) return false;
        final String path = audioCacheMap.getPath(uri);
        // An item with no path has no file, so it counts as success without a status change.
        if (path == null || path.length() <=0) return true;

        // An existing file is deleted asynchronously, and state and broadcast follow in the
        // callback. A missing file resets flagged and status at once, with no DELETED broadcast.
        if (new File(path).exists())
        {
            new FileDeleteTask(new FileDeleteTask.Callback()
            {
                @Override
                public void onResult(boolean success)
                {
                    if (success)
                    {
                        audioCacheMap.setFlagged(uri, false);
                        audioCacheMap.setStatus(uri, Status.READY);
                        broadcastDeleted(uri, path);
                    }
                    else
                    {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        }
        else
        {
            audioCacheMap.setFlagged(uri, false);
            audioCacheMap.setStatus(uri, Status.READY);
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getCacheItem(String key)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.getItem(key);
        }
        else return CacheItem.empty();
    }

    /**
     * False when no map is current.
     */
    public final boolean hasEntry(final String key)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.hasEntry(key);
        }
        else
        {
            return false;
        }
    }

    public final boolean containsItem(final String key)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.containsItem(key);
        }
        else
        {
            return false;
        }
    }

    /**
     * Without a current map the call does nothing. The same holds for setProgress and setStatus
     * below.
     */
    public final void setFlagged(String key, boolean flagged)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setFlagged(key, flagged);
        }
    }

    public final void setProgress(String key, int progress)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, Status status)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setStatus(key, status);
        }
    }

    /**
     * Returns an empty string rather than null when no map is current.
     */
    public final String getPath(String key)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no broadcast arrives while the service tears down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs under currentFilename if anything changed since the last successful
        // save.
        saveIfChanged();

        // The map may live on in the static cacheMaps. Detaching both listeners stops it from
        // calling back into this destroyed service.
        if (audioCacheMap != null)
        {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent i)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent i)
    {
        // Returning true makes the platform call onRebind when clients bind again.
        return true;
    }

    /**
     * Every broadcast method below adds CATEGORY_DEFAULT, so receivers whose filters list that
     * category still match.
     */
    final void broadcastDownloading(String uri, String path)
    {
        final Intent intent = new Intent();
        intent.setAction(DOWNLOADING_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, uri);
        intent.putExtra(TO_PATH_EXTRA, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        final Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, uri);
        intent.putExtra(TO_PATH_EXTRA, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string and the key under FILE_EXTRA. A null status would
     * fail on name().
     */
    final void broadcastStatusChange(String key, Status status)
    {
        final Intent intent = new Intent();
        intent.setAction(STATUS_CHANGED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILE_EXTRA, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        final Intent intent = new Intent();
        intent.setAction(DELETED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, uri);
        intent.putExtra(TO_PATH_EXTRA, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE_EXTRA and no message, so listeners cannot tell which item failed.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_EXTRA, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message)
    {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE_EXTRA, message);
        intent.putExtra(FILE_EXTRA, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Remembers that a cache file is gone so it is not merged again
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) return;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_"+filename, true);
                // apply writes asynchronously. The in-memory preferences show the marker at once,
                // so an immediate mergeAndDeleteCache already sees it.
                editor.apply();
            }
        }
    }

    /**
     * Each outcome acts only when its filename matches savingFilename. All three clear
     * savingFilename and then start a waiting load, so a load asked for during a save runs after
     * it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        private static final String CANCELLED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheSaver.broadcast.CANCELLED";
        private static final String ERROR_ACTION = "com.pelvevan.vallen.senorita.AudioCacheSaver.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (SAVED_ACTION.equals(action))
            {
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFilename))
                {
                    // lastSaveTime is when the save was asked for, not when its result arrives. If a
                    // save starts at t=1000, a status change comes at t=1500 and SAVED arrives at
                    // t=2000, hasChanges() stays true, so that change is written later.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if (CANCELLED_ACTION.equals(action))
            {
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save leaves lastSaveTime unchanged, so hasChanges stays true and
                    // a later saveIfChanged writes again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if (ERROR_ACTION.equals(action))
            {
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFilename))
                {
                    // Sends the generic error without a key, because a save failure concerns the
                    // whole file.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for normal loads and for merge-and-delete loads, told apart by
     * MERGE_AND_DELETE_EXTRA.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        private static final String FILE_NOT_FOUND_ACTION = "com.pelvevan.vallen.senorita.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        private static final String CANCELLED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheLoader.broadcast.CANCELLED";
        private static final String ERROR_ACTION = "com.pelvevan.vallen.senorita.AudioCacheLoader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (LOADED_ACTION.equals(action))
            {
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
                    if (mergeAndDelete)
                    {
                        // The loaded map takes the current map's entries and replaces it, still
                        // published under the current name. Example: current "b", merge load "a":
                        // map "a" receives b's entries, becomes current under "b", and file "a" is
                        // deleted. When no map is held under the loaded name, nothing happens.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            final AudioCacheMap map = getMap(filename);
                            if (map != null)
                            {
                                if (map != null)
                                {
                                    map.deleteListener = mapListener;
                                    map.statusListener = mapStatusListener;
                                    if (map != audioCacheMap && audioCacheMap != null)
                                    {
                                        map.mergeFrom(audioCacheMap);
                                    }
                                    audioCacheMap = map;
                                    putMap(currentFilename, audioCacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file itself is held.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // The delete result is ignored. The not-found marker below is
                                    // written whether or not the deletion works.
                                    new FileDeleteTask(new FileDeleteTask.Callback()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                        }
                                    }).execute(path);
                                }
                                // Marks the name so that mergeAndDeleteCache never loads it again.
                                // Removing it from cacheMaps drops the merged-away map.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(filename);
                                }
                                // The merged entries are not on disk under the current name yet,
                                // so stamping a change lets the next saveIfChanged write them.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        // A normal load result counts only for the name that is still current.
                        // Results for another name are ignored here.
                        if (filename.equals(currentFilename))
                        {
                            // currentFilename equals filename, so switchCache finds the loaded map
                            // and merges in the entries held before the load. If no map is found,
                            // its startLoad hits the loadingFilename guard and returns.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename))
                            {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared after switchCache, so the guard is still in place for the
                            // startLoad inside it.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if (CANCELLED_ACTION.equals(action))
            {
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(loadingFilename))
                {
                    // Only the load still in flight is reported. Cancelled loads of other names
                    // are ignored.
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if (FILE_NOT_FOUND_ACTION.equals(action))
            {
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
                // In a merge run, a missing file is marked not found instead of being reported.
                // Later mergeAndDeleteCache calls then skip it.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if (ERROR_ACTION.equals(action))
            {
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
                // A failed merge load is dropped silently and writes no marker, so a later
                // mergeAndDeleteCache for that name tries again.
                if (mergeAndDelete)
                {
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads in a cache file other than
     * the current one. Uris and paths arrive under KEY_EXTRA and PATH_EXTRA.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        private static final String SAVED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheUpdater.broadcast.SAVED";
        private static final String CANCELLED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheUpdater.broadcast.CANCELLED";
        private static final String ERROR_ACTION = "com.pelvevan.vallen.senorita.AudioCacheUpdater.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (SAVED_ACTION.equals(action))
            {
                final String uri = intent.getStringExtra(KEY_EXTRA);
                if (uri != null && uri.length() > 0)
                {
                    String path = intent.getStringExtra(PATH_EXTRA);

                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                    if (autoplay)
                    {
                        // A pending intent that has been cancelled throws CanceledException, which
                        // is swallowed so that the bookkeeping below still runs.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Only a uri this service still counts as pending releases the counter.
                    // Otherwise just the DOWNLOADED broadcast goes out.
                    if (isPending(uri))
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        // Clamped so that an extra decrement cannot leave it negative.
                        // stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if (CANCELLED_ACTION.equals(action))
            {
                String uri = intent.getStringExtra(KEY_EXTRA);

                if (uri != null && uri.length() > 0)
                {
                    if (isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // Cancellation releases the counter exactly like success, with no
                        // DOWNLOADED broadcast.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (ERROR_ACTION.equals(action))
            {
                String uri = intent.getStringExtra(KEY_EXTRA);

                if (uri != null && uri.length() > 0)
                {
                    if (isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. isCurrentCache is computed once from the cache file tag that
     * startDownload attached.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

            if (FILE_DOWNLOADING_ACTION.equals(action))
            {
                final String uri = intent.getStringExtra(FROM_URI_EXTRA);
                if (uri != null && uri.length() > 0)
                {
                    // Acts when the download was tagged with the current file, or when the current
                    // map already knows the uri.
                    boolean hasEntry = (isCurrentCache || audioCacheMap.hasEntry(uri));

                    if (hasEntry)
                    {
                        final String path = intent.getStringExtra(TO_PATH_EXTRA);
                        audioCacheMap.setStatus(uri, Status.DOWNLOADING);
                        // Recorded again here, so a download started elsewhere for the current map
                        // is still tracked. The set ignores the repeat.
                        addPending(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if (FILE_DOWNLOADED_ACTION.equals(action))
            {
                String uri = intent.getStringExtra(FROM_URI_EXTRA);
                if (uri != null && uri.length() > 0)
                {
                    boolean hasEntry = (isCurrentCache || audioCacheMap.hasEntry(uri));
                    if (hasEntry)
                    {
                        final String path = intent.getStringExtra(TO_PATH_EXTRA);
                        // The item is flagged and marked DOWNLOADED before autoplay fires, so a
                        // player started by the pending intent sees the final state.
                        audioCacheMap.setFlagged(uri, true);
                        audioCacheMap.setStatus(uri, Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // Read before the uri is removed from the set, because after removal
                        // isPending would be false. Downloads tagged with the current cache always
                        // count as pending.
                        boolean isPending = (isCurrentCache || isPending(uri));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (isPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file; let the updater record it there
                    if (!isCurrentCache)
                    {
                        final String path = intent.getStringExtra(TO_PATH_EXTRA);
                        if (filename != null && !filename.isEmpty())
                        {
                            if (uri != null && !uri.isEmpty())
                            {
                                if (path != null && !path.isEmpty())
                                {
                                    final Intent updateIntent = new Intent(
                                            SET_DOWNLOADED_ACTION,
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );
                                    if (intent != null)
                                    {
                                        // putExtras copies every extra of the downloader's
                                        // broadcast, including autoplay and timestamp. The three
                                        // lines after it set the values the updater reads.
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, filename);
                                    updateIntent.putExtra(KEY_EXTRA, uri);
                                    updateIntent.putExtra(PATH_EXTRA, path);
                                    // Started as a foreground service, like the saver, so the
                                    // update can run from the background.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if (FILE_DOWNLOAD_PROGRESS_ACTION.equals(action))
            {
                final String uri = intent.getStringExtra(FROM_URI_EXTRA);
                if (uri != null && uri.length() > 0)
                {
                    boolean hasEntry = (isCurrentCache || audioCacheMap.hasEntry(uri));
                    if (hasEntry)
                    {
                        // A missing extra reads as 0. setProgress takes ints, so the byte counts
                        // are narrowed, and values above 2147483647 do not keep their size through
                        // the cast.
                        long done = intent.getLongExtra(PROGRESS_BYTES_EXTRA, 0);
                        long total = intent.getLongExtra(TOTAL_BYTES_EXTRA, 0);
                        String path = intent.getStringExtra(TO_PATH_EXTRA);
                        // show only the file name part of the path
                        if (path != null)
                        {
                            // Takes the text after the last slash, or after the last backslash if
                            // there is no slash. Example: "music/a/song.mp3" shows "song.mp3", and
                            // a path with no separator is shown whole.
                            int j = path.lastIndexOf('/');
                            if (j < 0)
                            {
                                j = path.lastIndexOf('\\');
                            }
                            if (j >= 0)
                            {
                                path = path.substring(j + 1);
                            }
                        }
                        else path="";

                        final android.app.Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)total, (int)done, false).build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated rather than a second one posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if (FILE_DOWNLOAD_CANCELLED_ACTION.equals(action))
            {
                final String uri = intent.getStringExtra(FROM_URI_EXTRA);
                if (uri != null && uri.length() > 0)
                {
                    boolean hasEntry = (isCurrentCache || audioCacheMap.hasEntry(uri));
                    if (hasEntry)
                    {
                        // The status is set even when the uri is not pending. The counter is
                        // released only for pending or current-cache downloads.
                        audioCacheMap.setStatus(uri, Status.CANCELLED);
                        boolean isPending = (isCurrentCache || isPending(uri));
                        if (isPending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if (FILE_DOWNLOADER_ERROR_ACTION.equals(action))
            {
                final String uri = intent.getStringExtra(FROM_URI_EXTRA);
                if (uri != null && uri.length() > 0)
                {
                    boolean hasEntry = (isCurrentCache || audioCacheMap.hasEntry(uri));
                    if (hasEntry)
                    {
                        audioCacheMap.setStatus(uri, Status.ERROR);
                        // A message from the downloader is passed on with the uri as key. Without
                        // one, the generic error with an empty key is sent.
                        String message = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                        if (message != null && message.length() > 0)
                        {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(ERROR_BROADCAST_ACTION);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(ERROR_MESSAGE_EXTRA, message);
                            errorIntent.putExtra(FILE_EXTRA, uri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Same release rule as the cancelled case, so a failed download also lets
                        // the foreground notification go when it was the last one.
                        boolean isPending = (isCurrentCache || isPending(uri));
                        if (isPending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used both as the id of the channel created in onCreate and for the notification builder, so
     * both must match.
     */
    private static final String AUDIO_CACHE_CHANNEL = "audio_cache";
    private static final String START_ACTION = "com.pelvevan.vallen.senorita.AudioCache.action.START";
    private static final String SAVE_CACHE_ACTION = "com.pelvevan.vallen.senorita.AudioCache.action.SAVE_CACHE";
    private static final String LOAD_CACHE_ACTION = "com.pelvevan.vallen.senorita.AudioCache.action.LOAD_CACHE";
    private static final String SET_ITEM_ACTION = "com.pelvevan.vallen.senorita.AudioCache.action.SET_ITEM";
    /**
     * The saver's success action. The updater receiver has its own SAVED_ACTION with another
     * prefix.
     */
    private static final String SAVED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheSaver.broadcast.SAVED";
    private static final String DOWNLOAD_ACTION = "com.pelvevan.vallen.senorita.AudioCache.action.DOWNLOAD";
    private static final String DELETE_ACTION = "com.pelvevan.vallen.senorita.AudioCache.action.DELETE";
    private static final String LOADED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheLoader.broadcast.LOADED";

    /**
     * Prefix of the broadcasts this service sends out. Incoming actions use the prefixes of the
     * services that send them.
     */
    private static final String BROADCAST_PREFIX = "com.pelvevan.vallen.senorita.AudioCache.broadcast";
    private static final String DOWNLOADING_BROADCAST_ACTION = BROADCAST_PREFIX+".DOWNLOADING";
    private static final String STATUS_CHANGED_BROADCAST_ACTION = BROADCAST_PREFIX+".STATUS_CHANGE";
    private static final String DOWNLOADED_BROADCAST_ACTION = BROADCAST_PREFIX+".DOWNLOADED";
    private static final String LOADED_BROADCAST_ACTION = BROADCAST_PREFIX+".LOADED";
    private static final String SAVED_BROADCAST_ACTION = BROADCAST_PREFIX+".SAVED";
    private static final String CANCELLED_BROADCAST_ACTION = BROADCAST_PREFIX+".CANCELLED";
    private static final String DELETED_BROADCAST_ACTION = BROADCAST_PREFIX+".DELETED";
    private static final String ERROR_BROADCAST_ACTION = BROADCAST_PREFIX+".ERROR";
    private static final String ALREADY_IN_CACHE_BROADCAST_ACTION = BROADCAST_PREFIX+".ALREADY_IN_CACHE";

    private static final String FILENAME_EXTRA = "com.pelvevan.vallen.senorita.extra.FILENAME";
    private static final String FILE_EXTRA = "com.pelvevan.vallen.senorita.extra.FILE";
    private static final String FROM_URI_EXTRA = "com.pelvevan.vallen.senorita.extra.FROM_URI";
    private static final String TO_PATH_EXTRA = "com.pelvevan.vallen.senorita.extra.TO_PATH";
    private static final String STATUS_EXTRA = "com.pelvevan.vallen.senorita.extra.STATUS";
    private static final String OVERWRITE_EXTRA = "com.pelvevan.vallen.senorita.extra.OVERWRITE";
    private static final String ERROR_MESSAGE_EXTRA = "com.pelvevan.vallen.senorita.extra.ERROR_MESSAGE";
    private static final String ONLY_IF_CHANGED_EXTRA = "com.pelvevan.vallen.senorita.extra.ONLY_IF_CHANGED";
    private static final String AUTOPLAY_EXTRA = "com.pelvevan.vallen.senorita.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA = "com.pelvevan.vallen.senorita.extra.AUTOPLAY_INTENT";
    private static final String MERGE_AND_DELETE_EXTRA = "com.pelvevan.vallen.senorita.extra.MERGE_AND_DELETE";
    private static final String ACCEPT_HEADER_EXTRA = "com.pelvevan.vallen.senorita.extra.ACCEPT_HEADER";
    private static final String AUDIO_CACHE_FILENAME_EXTRA = "com.pelvevan.vallen.senorita.extra.AUDIO_CACHE_FILENAME";
    private static final String TIMESTAMP_EXTRA = "com.pelvevan.vallen.senorita.extra.TIMESTAMP";
    private static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.pelvevan.vallen.senorita.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String PROGRESS_BYTES_EXTRA = "com.pelvevan.vallen.senorita.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES_EXTRA = "com.pelvevan.vallen.senorita.extra.TOTAL_BYTES";

    /**
     * Actions broadcast by FileDownloader, which FileDownloaderReceiver listens for.
     */
    private static final String FILE_DOWNLOADED_ACTION = "com.pelvevan.vallen.senorita.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADING_ACTION = "com.pelvevan.vallen.senorita.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOAD_PROGRESS_ACTION = "com.pelvevan.vallen.senorita.FileDownloader.broadcast.PROGRESS";
    private static final String FILE_DOWNLOAD_CANCELLED_ACTION = "com.pelvevan.vallen.senorita.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_DOWNLOADER_ERROR_ACTION = "com.pelvevan.vallen.senorita.FileDownloader.broadcast.ERROR";
    /**
     * An action sent to FileDownloader, not a broadcast. cancelDownload uses it to ask that a
     * download be stopped.
     */
    private static final String FILE_DOWNLOAD_CANCEL_ACTION = "com.pelvevan.vallen.senorita.FileDownloader.action.CANCEL";

    /**
     * Action of the AudioCacheUpdater start intent. KEY_EXTRA and PATH_EXTRA carry the uri and
     * path both there and back in its results.
     */
    private static final String SET_DOWNLOADED_ACTION = "com.pelvevan.vallen.senorita.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String KEY_EXTRA = "com.pelvevan.vallen.senorita.extra.KEY";
    private static final String PATH_EXTRA = "com.pelvevan.vallen.senorita.extra.PATH";
}
