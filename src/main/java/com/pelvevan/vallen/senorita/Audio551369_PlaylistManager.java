/*
 * Runs playlist load, expand and save requests on a background worker, one at a time, and reports
 * each outcome through local broadcasts. onHandleIntent() dispatches on the intent action. Loading
 * and saving go through Playlist.PlaylistLoader; expanding feeds four string-array resources into
 * Playlist.PlaylistExpander. A static current playlist is set after a successful load or expand,
 * and the later EXPAND and SAVE requests read it, so one of those must come first. Each status
 * change is also written to SharedPreferences, so other components can query it without this
 * service. Cancel requests arrive through onStartCommand() and set volatile flags that the worker
 * checks.
 */
package com.pelvevan.vallen.senorita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, intents queued together are handled in arrival order on a single worker
 * thread, so a SAVE sent after a LOAD sees the playlist that the load produced.
 */
public class Audio551369_PlaylistManager extends IntentService {

    /**
     * Every request action and broadcast action starts with this prefix, but the extras use the
     * separate EXTRA_PREFIX below.
     */
    private static final String ACTION_PREFIX = "com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent(); CANCEL does its work in
     * onStartCommand() before the intent is queued.
     */
    public static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
    // Broadcast action sent when a playlist was loaded
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel, with EXTRA_STATUS set to
     * whatever loadPlaylist() left, such as STALE or NOT_FOUND.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Every error broadcast carries EXTRA_STATUS, and it carries the filename or playlist id only
     * when the caller passes a non-null value.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Added to every broadcast this service sends, so receivers can filter on the default
     * category.
     */
    public static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    /**
     * Key under which setStatus() stores the status name and getStatus() reads it back.
     */
    public static final String STATUS_NAME = "STATUS";

    public static final String EXTRA_PREFIX = "com.pelvevan.vallen.senorita.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it is widened, so the product
     * cannot overflow.
     */
    public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Used only when a LOAD intent has no max-age extra; createLoadIntent() always passes 0, which
     * turns the age check off.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

    private static final String PREFS_NAME = "com.pelvevan.vallen.senorita.Audio551369.PlaylistManager";

    // Volatile because onStartCommand() cancels the loader from a different thread
    // than the one running onHandleIntent().
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * A new expander is created for each EXPAND request and kept here so onStartCommand() or
     * onDestroy() can cancel it while it is expanding.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Set from onStartCommand() and checked in onHandleIntent().
    private volatile boolean cancelRequested;

    /**
     * This in-memory copy starts as UNKNOWN for each service instance, while the copy persisted by
     * setStatus() can be older.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Instance of LocalBroadcastManager so this IntentService can broadcast messages that can be
    // received by any subscribing Activity
    private LocalBroadcastManager localBroadcastManager;

    // PlaylistManager keeps track of the "current" playlist it knows about. This can be null.
    private static Playlist currentPlaylist;

    /**
     * Set the "current" playlist. This is separate from a playlist that is in the process of
     * being loaded or expanded.
     *
     * @param playlist The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // The field is static, so a playlist set during one service run is still visible to a
        // later run in the same process after this instance is destroyed.
        currentPlaylist = playlist;
    }

    /**
     * @return The "current" playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio551369_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio551369_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be obtained here, before any intent
        // is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save that is under way is left to finish. Only a loader that is still loading or saving is
     * marked cancelled, and the expander only while pending or expanding.
     */
    @Override
    public void onDestroy() {
        // This reads the in-memory status, so a loader that is saving is left alone, but a loader
        // that is loading is still cancelled.
        if (status == PlaylistStatus.SAVING) {
            // Let a save in progress finish
        } else {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() ||
                        playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }
            }
        }

        // The expander check sits outside the SAVING test, so a pending or running expansion is
        // cancelled even while a save is under way.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isExpanding()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread as soon as the intent arrives, so a cancel
        // reaches the running loader or expander without waiting behind queued work.
        if (intent != null){
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)){
                // Flag the cancel request; onHandleIntent() checks it after the queued work.
                cancelRequested = true;

                if (playlistLoader != null){
                    playlistLoader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still passed to IntentService and queued, where it reaches the
        // empty CANCEL branch of onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get extras indicating:
                // how old is too old
                // the filename to store it in locally

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default, while an explicit 0 or negative value
                // disables the age check in loadPlaylist().
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading, sets ERROR_LOADING, and sends an error
                // broadcast without a filename when the filename is null.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // This is checked only after loadPlaylist() returns, so a cancel from any of
                    // the three sources discards even a playlist that did load.
                    boolean isCancelled =
                            cancelRequested ||
                                    isPlaylistLoaderCancelled() ||
                                    isPlaylistExpanderCancelled();

                    if (isCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent playlistLoadedIntent = new Intent();

                                playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(BROADCAST_CATEGORY);

                                // The playlist is stored before the broadcast is sent, so a
                                // receiver that looks up getCurrentPlaylist() by the broadcast id
                                // finds it.
                                setCurrentPlaylist(loadedPlaylist);

                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                                // Only the id is sent; the playlist itself is kept as the current playlist
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);

                                localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // Here the load returned null without a cancel: the file was stale,
                            // was not found, hit an I/O error, or the loader reported failure.
                            Intent playlistNotLoadedIntent = new Intent();

                            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(BROADCAST_CATEGORY);

                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // setCurrentPlaylist() might have been called.
                Playlist playlist = currentPlaylist;

                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist();
                // without one the status becomes ERROR_EXPANDING and the broadcast carries neither
                // a filename nor an id.
                if (playlist != null) {
                    String playlistId = playlist.playlistId;

                    // A missing extra gives 0, which is not a valid resource id, so all four ids
                    // must be supplied for getStringArray() below to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save flag is still honoured, and
                    // savePlaylist() then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist;
                    // A cancel flagged before expansion starts returns here, before any expander
                    // is created.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                playlistExpander =
                                        new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);

                                if (playlistExpander != null) {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypesStrings[] = resources.getStringArray(trackTypesResId);

                                    // Copy the existing playlist's title, author, description
                                    // and creation time.
                                    playlistExpander.title =
                                            playlist.title;
                                    playlistExpander.author =
                                            playlist.author;
                                    playlistExpander.description =
                                            playlist.description;
                                    playlistExpander.createdTime =
                                            playlist.createdTime;

                                    // The four resource arrays are passed as parallel lists, in
                                    // the same order as the extras that named them.
                                    expandedPlaylist = playlistExpander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypesStrings).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // A cancel that arrives during expand() takes priority, even if a playlist was
                    // built.
                    if (isPlaylistExpanderCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told about the expanded playlist before the
                            // broadcast is sent and before any save.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent playlistExpandedIntent = new Intent();

                                playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(BROADCAST_CATEGORY);

                                setCurrentPlaylist(expandedPlaylist);

                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

                                localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                            }

                            // The save runs right away on the same worker thread, after the
                            // EXPANDED broadcast, and moves the status on to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the current playlist; savePlaylist() sets SAVING again and
                // turns a null playlist or empty filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do; the cancel was handled in onStartCommand().
            }
        }
    }

    /**
     * Loads a playlist file.
     *
     * @param filename
     *            Name of the playlist file.
     * @param maxAgeMillisecs
     *            Maximum age of the playlist file. If its timestamp is older
     *            than <code>maxAgeMillisecs</code>, don't use it. A value of 0
     *            or less disables the check.
     * @return A Playlist object if successful.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        // The new loader replaces the field before loading, so onStartCommand() or onDestroy() can
        // cancel this particular load.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before the load, so the age is measured from the moment the
                // request began.
                long millisecsNow = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // When the load was cancelled or failed, the method returns null and leaves the
                // status at LOADING, and the caller then tells a cancel apart from a failure.
                if (playlistLoader.isCancelled() ||
                        playlistLoader.hasFailed()) {
                    // Bail if cancelled or failed
                } else {
                    long ageMillisecs = millisecsNow - playlistLoader.lastModified;

                    // Example: with maxAge 86,400,000 and a file modified 90,000,000 ms ago, the
                    // age exceeds the limit and the result is STALE. A lastModified in the future
                    // gives a negative age, which is also STALE, and maxAge 0 accepts any age.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean doneSaving = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced with a loader wrapping the playlist, so a later cancel or
            // onDestroy() targets this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // SAVED and the saved broadcast happen only if save() returns without
                    // throwing.
                    setStatus(PlaylistStatus.SAVED);

                    doneSaving = true;

                    Intent playlistSavedIntent = new Intent();

                    playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(BROADCAST_CATEGORY);

                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(playlistSavedIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Any path that did not finish saving, whether from a null playlist, a bad filename or an
        // IOException, ends with ERROR_SAVING and an error broadcast.
        if (!doneSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }
    private boolean isPlaylistLoaderCancelled() {
        return playlistLoader != null && playlistLoader.isCancelled();
    }

    private boolean isPlaylistExpanderCancelled() {
        return playlistExpander != null && playlistExpander.isCancelled();
    }

    private void setStatus(PlaylistStatus status){
        // The field is updated first because broadcastError() and the not-loaded broadcast read
        // this.status rather than the stored preference.
        this.status = status;

        SharedPreferences managerPrefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (managerPrefs != null) {
            SharedPreferences.Editor managerPrefsEditor = managerPrefs.edit();

            if (managerPrefsEditor != null) {
                managerPrefsEditor.putString(STATUS_NAME, status.name());
                // commit() writes synchronously on the worker thread, so a getStatus() call made
                // after this returns sees the new value.
                managerPrefsEditor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences managerPrefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((managerPrefs != null) && (managerPrefs.contains(STATUS_NAME))) {
            // Stored values always come from status.name() in setStatus(), so valueOf() maps them
            // back to the same constant.
            status = PlaylistStatus.valueOf(managerPrefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These predicates read the persisted status, so callers need only a context and not a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename){
        // The intent names this service class explicitly, and the max age of 0 makes any saved
        // file acceptable regardless of its age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551369_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * The status extra comes from the current field, so every caller sets the status before it
     * calls this method.
     */
    private void broadcastError(String filename, String playlistId){
        Intent playlistErrorIntent = new Intent();

        playlistErrorIntent.setAction(ACTION_ERROR);
        playlistErrorIntent.addCategory(BROADCAST_CATEGORY);

        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(playlistErrorIntent);
    }
}
