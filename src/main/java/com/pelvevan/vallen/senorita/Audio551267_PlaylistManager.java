/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a file through a PlaylistLoader, refuses
 * it when it is older than the allowed age, and keeps the result in the static loadedPlaylist.
 * EXPAND builds a new playlist from that stored one plus four string-array resources and may then
 * save it; SAVE writes the stored playlist. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, which other components poll through the static helpers.
 * CANCEL intents are handled on the calling thread in onStartCommand and flag the loader and
 * expander the worker thread is using.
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

public class Audio551267_PlaylistManager extends IntentService
{
    // MARK - properties and getters/setters

    // Last loaded or expanded playlist, shared with the rest of the app.
    private static Playlist loadedPlaylist = null;
    /**
     * Static, so the playlist stays available across intents and service instances within one
     * process. EXPAND and SAVE read it; a successful LOAD or EXPAND replaces it.
     */
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    // Kept as fields so that a cancel request can reach the running work.
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * It is only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus. broadcastError and the NOT_LOADED broadcast copy
     * its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast in this class goes through it and stays inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;


    // MARK - constructor

    public Audio551267_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio551267_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Done here rather than in a field initializer because the service's base context is
        // attached only after construction.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isExpanding() || playlistExpander.isPending())
                playlistExpander.cancel();
        }
 
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent. This lets
        // a CANCEL reach a LOAD or EXPAND already running on the worker thread instead of waiting
        // behind it in the queue.
        if ((intent != null) && Audio551267_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();

            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and the empty CANCEL branch of
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions in the background thread and
     * reports the outcome through local broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no action, so nothing is done.
        if (intent == null)
            return;

        String action = intent.getAction();
        if (Audio551267_PlaylistManager.ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(Audio551267_PlaylistManager.EXTRA_FILENAME);
            // Defaults to one day when the extra is absent. A value of 0 or less turns the age
            // test in loadPlaylist off, and createLoadIntent uses that.
            long maxAge = intent.getLongExtra(Audio551267_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    Audio551267_PlaylistManager.MAX_AGE_DAY);

            Playlist playlist = null;

            // A null or empty filename fails at once with ERROR_LOADING, before any loader is
            // created.
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else
            {
                playlist = loadPlaylist(filename, maxAge);
            }

            // Cancellation is checked only after loadPlaylist returns, because a CANCEL can arrive
            // in the middle. The expander test looks at whatever expander an earlier EXPAND left
            // in the field.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
               ((playlistExpander != null) && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            // We were able to successfully load the playlist!
            else if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent localIntent = new Intent();
                    localIntent.setAction(Audio551267_PlaylistManager.ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers can read it at once
                    // through getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    localIntent.putExtra(Audio551267_PlaylistManager.EXTRA_FILENAME, filename);
                    localIntent.putExtra(Audio551267_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(localIntent);
                }
                return;
            }
            else // Failed to load for some other reason.
            {
                // The status extra tells receivers why: STALE for a file that is too old,
                // NOT_FOUND for a missing one, ERROR_LOADING after another I/O error, or still
                // LOADING when the loader reported failure without throwing.
                Intent localIntent = new Intent();
                localIntent.setAction(Audio551267_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(Audio551267_PlaylistManager.EXTRA_STATUS, status.name());
                localIntent.putExtra(Audio551267_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            }
        }
        else if (Audio551267_PlaylistManager.ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Read once into a local, so a setLoadedPlaylist call from another thread cannot
            // change the source partway through the expansion.
            Playlist loadedPlaylist = Audio551267_PlaylistManager.loadedPlaylist;

            if (loadedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = loadedPlaylist.playlistId;

            // All four IDs must be supplied. 0 is not a valid resource ID, so getStringArray
            // throws when an extra is missing.
            int filesResId = intent.getIntExtra(Audio551267_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Audio551267_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Audio551267_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Audio551267_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Audio551267_PlaylistManager.EXTRA_FILENAME);
            // Saving happens only when the flag is true and the filename is not empty. A null
            // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (("".equals(filename)) ||
                    !intent.getBooleanExtra(Audio551267_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.playlistId);
                return;
            }
            else if (loadedPlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Kept in the field so that onStartCommand and onDestroy can cancel it. The
                    // header fields of the loaded playlist are copied onto it before expanding.
                    playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.folder);
   
                    if (playlistExpander != null)
                    {
                        String[] files  = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlistExpander.title = loadedPlaylist.title;
                        playlistExpander.author = loadedPlaylist.author;
                        playlistExpander.description = loadedPlaylist.description;
                        playlistExpander.createdTime = loadedPlaylist.createdTime;
                        // The built result becomes the new playlist. It is null-checked below, so
                        // a null result is reported as ERROR_EXPANDING.
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expand returns, since a cancel may land mid-expansion. In that case
            // any playlist it built is dropped.
            if ((playlistExpander != null) && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the new playlist before the broadcast. loadedPlaylist is
                // replaced before the broadcast for the same reason as in LOAD.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    Intent localIntent = new Intent();
                    localIntent.setAction(Audio551267_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio551267_PlaylistManager.loadedPlaylist = playlist;
                    localIntent.putExtra(Audio551267_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(localIntent);
                }
                // The save runs on the same worker thread after the EXPANDED broadcast, so status
                // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and receivers see
                // EXPANDED first.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        /**
         * Saves the currently loaded playlist to the given file.
         */
        else if (Audio551267_PlaylistManager.ACTION_SAVE.equals(action))
        {
            // Saves whatever loadedPlaylist holds. If nothing has been loaded yet, savePlaylist
            // fails with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(Audio551267_PlaylistManager.EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }
        // Cancellation is handled in onStartCommand().
        else if (Audio551267_PlaylistManager.ACTION_CANCEL.equals(action))
        {
        }
    }

    /**
     * Loads a playlist from the given file.  Returns null if it could not be
     * loaded or is older than maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Stored in the field, not a local, so a CANCEL or onDestroy can mark it cancelled while
        // load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null)
            return null;

        Playlist playlist = null;

        try
        {
            // The time is taken before loading, so the age is measured against the moment the
            // request started.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
                // For example, with maxAge 86,400,000 and a file last modified 90,000,000 ms
                // before now, the age is over the limit and the result is STALE with no playlist.
                // A negative age, meaning a modification time in the future, is also treated as
                // STALE.
                long age = now - playlistLoader.lastModified;

                if ((maxAge > 0)
                        && ((age < 0)
                        || (age > maxAge)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told only about a fresh playlist. Stale or failed loads
                    // never reach it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves a playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Missing input is reported through an error broadcast instead of an exception, so
        // EXPAND's save-after step can fail without ending the intent.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader in the field, so a CANCEL now targets this save.
            // onDestroy skips it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.save(this, filename);

                // SAVED is recorded before the broadcast, so a receiver that queries getStatus on
                // receipt sees it.
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(Audio551267_PlaylistManager.ACTION_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(Audio551267_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the status to the field and to preferences. commit writes synchronously, which is
     * acceptable here because every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(Audio551267_PlaylistManager.SHARED_PREFERENCES, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Reads the last status stored in the shared preferences.
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        // Returns UNKNOWN when nothing has been stored yet. The stored value outlives the service
        // and the process, so it shows the last recorded step, not necessarily work still running.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = wrapper.getSharedPreferences(Audio551267_PlaylistManager.SHARED_PREFERENCES, MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS"))
        {
            String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return (Audio551267_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * True for LOADING or EXPANDING only; SAVING and every finished or error status give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = Audio551267_PlaylistManager.getStatus(wrapper);

        if ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING))
        {
            return true;
        }
        else
            return false;
    }

    /**
     * True for SAVING or EXPANDING only; LOADING gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = Audio551267_PlaylistManager.getStatus(wrapper);

        if ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING))
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Sets the max age to 0, which turns off the staleness test, so any readable file loads
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio551267_PlaylistManager.ACTION_LOAD, null,
                context, Audio551267_PlaylistManager.class);
        intent.putExtra(Audio551267_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio551267_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                (long) 0);
        return intent;
    }

    /**
     * The current status name is always included so receivers can tell which step failed. Filename
     * and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audio551267_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio551267_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audio551267_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio551267_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Exposes the private prefix so receivers can match the action strings built from it.
     */
    public static String getActionPrefix()
    {
        return Audio551267_PlaylistManager.ACTION_PREFIX;
    }


    private static final String ACTION_PREFIX = "com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.";

    /**
     * Name of the private preferences file whose single key, STATUS, getStatus and setStatus
     * share.
     */
    private static final String SHARED_PREFERENCES = "com.pelvevan.vallen.senorita.Audio551267.PlaylistManager";

    public static final String ACTION_CANCEL        = Audio551267_PlaylistManager.ACTION_PREFIX + "action.CANCEL";


    // actions handled by onHandleIntent()
    static final String ACTION_LOAD   = Audio551267_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = Audio551267_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE   = Audio551267_PlaylistManager.ACTION_PREFIX + "action.SAVE";

    // broadcasts sent by this service
    static final String ACTION_PLAYLIST_LOADED     = Audio551267_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = Audio551267_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED   = Audio551267_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED      = Audio551267_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Spelled out in full, but equal to ACTION_PREFIX plus "broadcast.ERROR".
     */
    static final String ACTION_ERROR = "com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use their own namespace without the Audio551267 part. They only have to match between
     * the sender and the receiver of each intent.
     */
    static final String EXTRA_STATUS                         = "com.pelvevan.vallen.senorita.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME                       = "com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID                    = "com.pelvevan.vallen.senorita.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS              = "com.pelvevan.vallen.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING           = "com.pelvevan.vallen.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID                   = "com.pelvevan.vallen.senorita.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID                  = "com.pelvevan.vallen.senorita.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID            = "com.pelvevan.vallen.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID             = "com.pelvevan.vallen.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 86,400,000 ms is one day, the maximum age used when a LOAD intent has no max-age extra.
     */
    static final int MAX_AGE_DAY = 86400000; // 24 * 60 * 60 * 1000
}
