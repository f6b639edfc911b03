/*
 * Plays a playlist with one MediaPlayer at a time, on the main thread. onStartCommand turns the
 * play, pause, stop, next and prev actions into calls to play, stop or the player itself. The
 * MediaPlayer callbacks then move the state from Preparing to Playing or Paused, and at a track's
 * end on to the next track or to Stopped. Each state change is copied into the playlist and
 * broadcast locally, along with notices of track, title, seek and errors. A play request for a
 * playlist it does not hold waits in the pending fields while a manager loads that playlist
 * through a PendingIntent; the static callbacks reach the instance through runningService and post
 * back to the main looper.
 */
package com.pelvevan.vallen.senorita;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given, bound by the screens for its getters and started
 * with the play, pause, stop, next and prev actions. It reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Position and duration are read from the player only in Playing or Paused; in the other
     * states there may be no prepared player.
     */
    public enum State
    {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Offset in ms where the next track the service starts begins playing.
     */
    public int startPosition;

    /**
     * The running service, which the playlist managers hand their playlists to.
     */
    private static AudioService runningService;

    /**
     * Main-looper handler that brings manager callbacks from their worker threads onto the thread
     * that owns player and the pending fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True while the current track is read from a network address rather than from an asset, a
     * local file or a cached copy.
     */
    private boolean streaming;
    /**
     * Taken from EXTRA_PLAYER_TYPE and echoed in every state broadcast; a request without the
     * extra keeps the last value.
     */
    private int playerType;
    /**
     * A play request waiting for its playlist manager to load the playlist with this id.
     */
    private String pendingPlaylistId;
    /**
     * Track index of the waiting request. startPlaying can be cleared by setStartPlaying(false),
     * so a load that arrives late does not start playback.
     */
    private int pendingIndex;
    private boolean startPlaying;
    /**
     * Pause was asked for while the track was still preparing.
     */
    private boolean pauseWhenPrepared;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The newest instance wins; onDestroy clears the field only while it still points to this
        // instance.
        runningService = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (runningService == this)
        {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index the current track is played again, or -1 is used when there is no
            // playlist, which play() rejects.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Only taken when the request names a playlist other than the one held and brings a
            // way to load it; otherwise the index applies to the held playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId)))
            {
                // The manager loads the playlist and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                startPlaying = true;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // The load cannot start, so the request is dropped instead of being left
                    // waiting.
                    pendingPlaylistId = null;
                }
            }
            else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)
                    && AudioItem.areSame(currentItem, playlist.getItem(index)))
            {
                // Same index and same track while paused, so the player resumes where it stopped
                // instead of starting the track over.
                player.start();
                setState(State.Playing);
            }
            else
            {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            if (state == State.Playing)
            {
                player.pause();
                setState(State.Paused);
            }
            // Remembered so that onPrepared stays paused. A pause in any other state, Playing
            // included, clears the flag.
            pauseWhenPrepared = state == State.Preparing;
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action) && playlist != null)
        {
            // The playlist picks the next index, and play() then starts that track from its
            // beginning.
            playlist.advance(Playlist.AdvanceType.MANUAL);
            play(playlist.getCurrentIndex());
        }
        else if (ACTION_PREV.equals(action) && playlist != null)
        {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // The system will not restart the service after killing it, so playback then needs a new
        // play request.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index from its start: an asset from the playlist's folder, a remote file
     * from its downloaded copy when there is one, else from the network.
     */
    private void play(int index)
    {
        // An invalid index leaves the current player and state untouched.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        // The old player is released before a new one is made, so at most one player exists at a
        // time.
        releasePlayer();
        // A pause asked for during the previous track's preparation does not carry over to this
        // one.
        pauseWhenPrepared = false;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            streaming = false;
            String cached = cachedFile(currentItem.url);
            if (currentItem.isAsset())
            {
                // An asset is a slice of a larger file, so its offset and length go with the
                // descriptor, which try-with-resources closes once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url))
                {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else if (cached != null)
            {
                player.setDataSource(cached);
            }
            else
            {
                // A FILE source played by its path is not streaming; a remote file or a live
                // stream is.
                streaming = currentItem.source != AudioItem.SourceType.FILE;
                player.setDataSource(currentItem.url);
            }
            // Preparing and the track notices go out before prepareAsync, so listeners learn of
            // the new track before its Playing state.
            setState(State.Preparing);
            send(new Intent(BROADCAST_TRACK_CHANGED));
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Setup failures, such as a missing asset, end in the same stop and error broadcast as
            // a player error.
            fail();
        }
    }

    /**
     * The downloaded copy of a track held in the shared cache, null when there is none. A
     * finished download is flagged as available offline; the status changes as it plays.
     */
    private static String cachedFile(String url)
    {
        AudioCacheMap map = AudioCacheService.getMap(SHARED_CACHE_FILENAME);
        // Only a flagged entry counts, and only while offline use is on. A flagged entry whose
        // file has since been deleted returns null, so the track is played from its url.
        if (map == null || !CachePreferences.isOfflineEnabled() || !map.getItem(url).flagged)
        {
            return null;
        }
        String path = map.getPath(url);
        return new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // startPosition is used once: it is cleared after the first prepare, whether or not it was
        // above zero.
        if (startPosition > 0)
        {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (pauseWhenPrepared)
        {
            pauseWhenPrepared = false;
            setState(State.Paused);
            return;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * ONE_TRACK plays the track again, ALL_TRACKS goes on past the last track to the first, OFF
     * stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // With OFF and 5 tracks, the end of index 4 stops playback, while the end of index 2
        // advances to the next track.
        if (playlist == null || (playlist.repeatMode == Playlist.RepeatMode.OFF
                && playlist.getCurrentIndex() == playlist.size() - 1))
        {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceType.AUTOMATIC);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail()
    {
        // The title is read before stop() clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title)));
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null)
        {
            // Copied so the playlist object that screens hold also carries the current state.
            playlist.state = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A manager loaded a saved playlist (on its worker thread). A play request waiting for it
     * plays its track, unless a screen has since taken over with setStartPlaying(false).
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        // Read once, so a callback that comes after the service is gone, or with no playlist, does
        // nothing.
        final AudioService service = runningService;
        if (service == null || playlist == null)
        {
            return;
        }
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked on the main thread, where the pending fields change, so a load for an
                // older request whose id has since been replaced is ignored.
                if (service.startPlaying && playlist.playlistId != null && playlist.playlistId.equals(service.pendingPlaylistId))
                {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * A manager expanded the playlist it held (given as expanded). The saved file was not
     * usable, so a play request waiting for that playlist is dropped: the screen that asked for
     * the expansion hands the new list over itself.
     */
    public static void onPlaylistExpanded(final Playlist playlist)
    {
        final AudioService service = runningService;
        if (service == null || playlist == null)
        {
            return;
        }
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the waiting request is cleared; the held playlist and current playback stay
                // as they are.
                if (playlist.playlistId != null && playlist.playlistId.equals(service.pendingPlaylistId))
                {
                    service.pendingPlaylistId = null;
                }
            }
        });
    }

    public void setStartPlaying(boolean startPlaying)
    {
        this.startPlaying = startPlaying;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public State getState()
    {
        return state;
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isStreaming()
    {
        return currentItem != null && streaming;
    }

    public int getPosition()
    {
        // -1 whenever no prepared player is playing or paused.
        return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int positionMs)
    {
        // Seeks in any other state are dropped and produce no broadcast.
        if (state == State.Playing || state == State.Paused)
        {
            player.seekTo(positionMs);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, positionMs));
        }
    }

    public String getNowPlayingText()
    {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode()
    {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    private static final String PREFIX = "com.pelvevan.vallen.senorita.";
    /**
     * The cache file whose map, held by AudioCacheService, cachedFile looks up for downloaded
     * copies.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
}
