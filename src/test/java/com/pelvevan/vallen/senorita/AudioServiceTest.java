/*
 * Drives AudioService as the screens do: a START intent binds it to get the instance, then play,
 * pause, next, prev and stop start intents go to the same controller. ShadowMediaPlayer fakes
 * every source as a one-second track, so advancing the main looper clock plays a track to its end,
 * and each created player is recorded. STATE_CHANGED broadcasts are collected through
 * PlaylistManagerTest.listen and lastState reads the newest. The test playlist holds two bundled
 * assets and one remote url, covering the local and the streaming path. release clears the
 * statically held shared cache map and destroys the service.
 */
package com.pelvevan.vallen.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.pelvevan.vallen.senorita.";
    static final String REMOTE = "http://127.0.0.1/remote.mp3";
    final Application app = RuntimeEnvironment.getApplication();
    final List<MediaPlayer> players = new ArrayList<>();
    ServiceController<AudioService> controller;
    AudioService service;
    List<Intent> states;
    int startId;

    @Before
    public void bind() {
        // Every data source (the bundled assets, the test's remote and cached files) lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player the service creates, so a test can count them or inspect the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        states = PlaylistManagerTest.listen(app, P + "broadcast.STATE_CHANGED");
        Intent bind = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The same binder unwrapping as the screens: serviceReference holds the service instance.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
    }

    /** A list of the two bundled tracks of Audio551269 and a remote file. */
    static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio551269", "Audio551269/playlist_993712_245788_551269");
        // Parallel arrays of files, titles, descriptions and types, where index i of each
        // describes track i; the "url" type marks the remote track.
        return expander.expand(new String[] {"track1.mp3", "track2.mp3", REMOTE}, new String[] {"Morning Tone", "Evening Tone", "Remote"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "url"}).build();
    }

    void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", trackIndex);
        app.startService(intent);
        // startService only queues the intent; it is taken from the queue and delivered to the
        // existing instance with a new start id, then idle runs the preparation and broadcasts it
        // posted.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        PlaylistManagerTest.idle();
    }

    String lastState() {
        // The STATE extra of the newest STATE_CHANGED broadcast.
        return states.get(states.size() - 1).getStringExtra(P + "extra.STATE");
    }

    /** Lets the current one-second track play to its end. */
    void complete() {
        // Advancing the clock by the one-second duration lets completion fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsPausesResumesAndStopsTrackN() {
        List<Intent> texts = PlaylistManagerTest.listen(app, P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        service.setPlaylist(playlist());
        service.startPosition = 0;
        service.setStartPlaying(false);
        // Index 1 is the second bundled track, "Evening Tone".
        start(service.getPlayAction(), 1);

        // The first broadcast is Preparing; after the looper idles the state is Playing.
        assertEquals("Preparing", states.get(0).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", lastState());
        assertEquals("Evening Tone", texts.get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        start(service.getPauseAction(), 0);
        assertEquals("Paused", lastState());
        start(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals(1, players.size()); // resumed, not started again

        start(service.getStopAction(), 0);
        assertEquals("Stopped", lastState());
        // Stop also drops the current track.
        assertFalse(service.hasTrack());

        // A pause while the track is still preparing holds it paused once it is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 500));
        start(service.getPlayAction(), 0);
        start(service.getPauseAction(), 0);
        // The provider's second value, 500, is the preparation delay, so advancing 500 ms lets
        // preparation finish while the pause stands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Paused", lastState());
        assertFalse(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void nextPrevAndCompletionFollowTheModes() {
        Playlist list = playlist();
        service.setPlaylist(list);
        // Index 2 is the remote url, so it streams.
        start(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        complete(); // OFF: stops after the last track
        assertEquals("Stopped", lastState());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        start(service.getPlayAction(), 2);
        complete(); // ALL_TRACKS: wraps to the first
        assertEquals("Morning Tone", service.getNowPlayingText());
        start(service.getPrevAction(), 0); // ALL_TRACKS: wraps to the last
        assertEquals(2, list.getCurrentIndex());
        // Steps back to index 1, the track the ONE_TRACK checks below expect.
        start(service.getPrevAction(), 0);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        complete(); // ONE_TRACK: plays the track again
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Playing", lastState());
        start(service.getNextAction(), 0); // next moves on even then
        assertEquals(2, list.getCurrentIndex());

        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        AudioItem current = list.getCurrentItem();
        // Reshuffling keeps the current item current.
        list.shuffle();
        assertTrue(list.getCurrentItem() == current);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The expected next item follows the current one in list order, wrapping over three items:
        // current index 2 gives item 0.
        AudioItem next = list.getItem((list.getCurrentIndex() + 1) % 3);
        start(service.getNextAction(), 0);
        assertTrue(service.getCurrentItem() == next);
    }

    @After
    public void release() {
        // Clears the statically held shared cache so the fake download of one test is not seen by
        // another.
        AudioCacheService.putMap("audio_cache.dat", null);
        controller.destroy();
    }

    @Test
    public void downloadAndPlayLoadsTheListThroughTheManagerAndPlaysTheCachedFile() throws Exception {
        // The shared cache as a finished download leaves it.
        AudioCacheMap cache = new AudioCacheMap(null);
        String path = cache.createPath(REMOTE);
        new File(path).getParentFile().mkdirs();
        // createPath only names the file; the parent folders and an empty file make it exist on
        // disk.
        new FileOutputStream(path).close();
        cache.setPath(REMOTE, path);
        cache.setFlagged(REMOTE, true);
        cache.setStatus(REMOTE, CacheItem.Status.DOWNLOADED);
        // Installed as the shared cache, so the service finds REMOTE already downloaded.
        AudioCacheService.putMap("audio_cache.dat", cache);
        Playlist saved = playlist();
        saved.playlistId = "com.pelvevan.vallen.senorita.Audio551267";
        // Saved under Audio551267's file name and id, the list the click asks for.
        new Playlist.PlaylistLoader(saved).save(app, "Audio551267_playlist.json");
        // The service holds a different screen's skeleton, so the click must make it load the
        // saved list.
        service.setPlaylist(PlaylistManagerTest.skeleton("Audio551269"));

        Intent load = Audio551267_PlaylistManager.createLoadIntent(app, "Audio551267_playlist.json");
        // The click carries the playlist id, the manager's action prefix and a load intent, which
        // together let the service have the right manager load the list.
        Intent click = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", saved.playlistId)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio551267_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The cache service sends this once the download is done.
        PendingIntent.getService(app, 2, click, PendingIntent.FLAG_IMMUTABLE).send();
        // Delivers the click; the load intent the service starts in response is the next queued
        // service.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        Intent loadIntent = shadowOf(app).getNextStartedService();
        // Runs the manager's handler directly on this thread so the list is loaded before idling.
        Robolectric.buildService(Audio551267_PlaylistManager.class, loadIntent).create().get().onHandleIntent(loadIntent);
        PlaylistManagerTest.idle();

        assertEquals(saved.playlistId, service.getPlaylist().playlistId);
        assertEquals("Playing", lastState());
        // The player reads the cached file, not the remote url.
        assertEquals(DataSource.toDataSource(path), shadowOf(players.get(0)).getDataSource());
        assertFalse(service.isStreaming());
    }
}
