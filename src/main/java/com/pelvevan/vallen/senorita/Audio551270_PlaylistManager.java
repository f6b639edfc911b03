/*
 * Loads, expands and saves one playlist as queued intents on this IntentService's worker thread,
 * and reports each outcome to the UI through local broadcasts. The static currentPlaylist links
 * the actions: a successful LOAD sets it, EXPAND reads it and replaces it with the expanded
 * result, and SAVE writes it out. So LOAD, or setCurrentPlaylist, must come before EXPAND or SAVE.
 * CANCEL is caught in onStartCommand on the main thread and sets volatile fields that the worker
 * checks. Each status change is kept in a field and also committed to SharedPreferences, so other
 * components can read it through the static getters.
 */
package com.pelvevan.vallen.senorita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551270_PlaylistManager extends IntentService {

    /*
     * The "current" playlist, shared statically.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE works on without running a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Fields.
     */
    private volatile Playlist.PlaylistLoader storage;       // helper for loading and saving

    /**
     * Volatile like storage, because the worker thread assigns it and onStartCommand and onDestroy
     * read it on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;    // turns the resource string arrays
                                                            // into an expanded playlist

    private volatile boolean cancelled;     // set when a CANCEL action arrives

    /**
     * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
     * either is sent.
     */
    private volatile PlaylistStatus status   // also stored in shared preferences
        = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, before any intent is handled, so the worker thread can always use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;   // for sending messages back to UI

    /*
     * Get the action prefix.
     */
    public static String getActionPrefix() {
        // The trailing dot lets callers append "action.LOAD", "broadcast.ERROR" and similar names.
        // The same string without the dot names the preferences file.
        return "com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.";
    }

    /*
     * Configuration options.
     */
    private static final long MILLISECS_PER_SECOND = 1000;
    private static final long SECONDS_PER_MINUTE = 60;
    private static final long MINUTES_PER_HOUR = 60;
    /**
     * Works out to 24 * 60 * 60 * 1000 = 86,400,000 ms. LOAD uses it as the maximum age when the
     * intent carries no MAX_AGE_MILLISECS extra.
     */
    private static final long TWENTY_FOUR_HOURS_MILLISECS = (24 * MINUTES_PER_HOUR * SECONDS_PER_MINUTE) * MILLISECS_PER_SECOND;

    /*
     * Constructor uses the Intent Service.
     */
    public Audio551270_PlaylistManager() {
        super("Audio551270_PlaylistManager");
    }

    /*
     * Lifecycle event callbacks.
     */
    @Override
    public void onCreate () {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks unfinished loader and expander work as cancelled when the service is torn down.
     */
    @Override
    public void onDestroy() {
        /* cancel any unfinished operations */
        if(this.status != PlaylistStatus.SAVING) {
            // This block is skipped while the status is SAVING, so a save in progress is not
            // marked CANCELLED.
            if(storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if(expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier LOAD or EXPAND.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            // After this, cancelled stays true for the life of this service instance. Any later
            // LOAD or EXPAND it handles then reports a cancelled status.
            if((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if(storage != null) {
                    storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Handle the intents as appropriate in here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME");
                // For example, with the default of 86,400,000, a stored file 90,000,000 ms old is
                // reported as STALE.
                long maxAgeMillis = intent.getLongExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", TWENTY_FOUR_HOURS_MILLISECS);
                Playlist playList = null;

                // A null or empty filename ends the load with ERROR_LOADING. An empty name still
                // goes into the ERROR broadcast, but a null one is left out.
                if(filename != null && !"".equals(filename)) {
                    playList = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancel is checked first, so a playlist that finished loading is dropped if a
                // CANCEL arrived meanwhile.
                if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playList != null) {
                    if(playList != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast goes out, so a receiver
                        // that calls getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playList;
                        broadcastIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.PLAYLIST_ID", playList.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);    
                    }
                } else {
                    // The STATUS extra tells the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader failed without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);    
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;

                Playlist newPlaylist = null;
                Playlist storedPlaylist = null;

                // Expanding needs a current playlist. Without one it ends at once with
                // ERROR_EXPANDING and no filename or id.
                if((storedPlaylist = currentPlaylist) != null) {
                    playlistId = storedPlaylist.playlistId;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four array resource ids must be supplied, because 0 names no resource.
                int filesResId = intent.getIntExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME");

                // A null filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, storedPlaylist.playlistId);
                    return;
                } else if (storedPlaylist != null) {
                    Resources res = getResources();

                    if(res != null) {
                        // Assigned to the field before expanding, so a CANCEL or onDestroy during
                        // expand can reach it.
                        expander = new Playlist.PlaylistExpander(storedPlaylist.playlistId, storedPlaylist.folder);

                        if(expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            // Copying these fields means the expanded playlist keeps the stored
                            // playlist's author, title, description and creation time.
                            expander.author = storedPlaylist.author;
                            expander.title = storedPlaylist.title;
                            expander.description = storedPlaylist.description;
                            expander.createdTime = storedPlaylist.createdTime;

                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion wins over any result that expand still built.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast and before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if(newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);    
                    }

                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /*
     * Responsibility for restoring the playlist from local storage lies in here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playList = null;
        // Kept in the field so onStartCommand and onDestroy can mark this load as cancelled.
        storage = new Playlist.PlaylistLoader();

        if(storage != null) {
            try {
                // The time is taken before load, so time spent loading does not add to the file's
                // age.
                final long timeNow = System.currentTimeMillis();

                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long fileAge = timeNow - storage.lastModified;

                    // A maxAgeInMillis of 0 or less turns the check off. A negative age means the
                    // file's timestamp is later than timeNow, and that also counts as stale.
                    if (maxAgeInMillis > 0 && (fileAge < 0 || fileAge > maxAgeInMillis)) {
                        /*
                         * We are looking for a fresh playlist with age less than maxAgeInMillis;
                         * yet the age of the stored playlist is unsuitable so treat it as not having
                         * loaded a playlist.
                         */
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is turned into a Playlist, and AudioService is told
                        // before it is returned.
                        playList = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playList);
                    }
                }
            } catch (FileNotFoundException e) {
                // Each failure leaves playList null, so onHandleIntent sends PLAYLIST_NOT_LOADED
                // with the status set here.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playList;
    }

    /*
     * Responsibility for storing the playlist in local storage lies in here.
     */
    private void savePlaylist(Playlist playList, String filename) {
        // Rejects bad input before any loader is made, so the storage field from an earlier load
        // stays in place.
        if (playList == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the storage field, so a CANCEL during the save marks this saver, not the
        // earlier loader.
        storage = new Playlist.PlaylistLoader(playList);

        if(storage == null) {
            return;
        }

        try {
            // SAVED and the PLAYLIST_SAVED broadcast happen only if save returns without an
            // IOException.
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /*
     * Update the status.
     */
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so a getStatus call after this returns sees the new value.
        // This runs on the worker thread. Preferences name example:
        // "com.pelvevan.vallen.senorita.Audio551270.PlaylistManager".
        this.status = status;

        // getStatus builds the same file name, so the two must stay in step.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /*
     * Read status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the service has not yet stored any status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS")) {
            // The stored text must be one of the PlaylistStatus constant names, because valueOf
            // only accepts those.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /*
     * Utility methods to examine current status (not used internally by this service).
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING is not counted as busy here.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * Utility method to help with creating the LOAD intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio551270_PlaylistManager.class);
        loadIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the freshness check, so any stored playlist is accepted,
        // unlike the 24-hour default used when this extra is absent.
        loadIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /*
     * Utility method to broadcast an error, as it's used in several places.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always sent, while FILENAME and PLAYLIST_ID are added only when they are not
        // null.
        broadcastIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.STATUS", status.name());

        if(filename != null) {
            broadcastIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            broadcastIntent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);    
    }
}
