/*
 * Checks the offline actions of a screen's row context menu against a 40000-byte file served over
 * loopback, once for each screen class. Each test opens the screen and loads a two-track playlist
 * whose second row is the served URL. It then picks context items by group id and polls the bound
 * cache service's entry for that URL until its status or flag changes. A static MediaPlayer create
 * listener records every player, so a test can read the data source of the latest one. tearDown
 * closes the HTTP server first, then hands the support its cleanup.
 */
package com.pelvevan.vallen.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Offline copies from a row's context menu (groups 11-19), with the screen's cache service bound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenOfflineTest
{
    /**
     * Each test runs once for every screen class the support lists, named after that class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenTestSupport.screens();
    }

    /**
     * Position of the served track, which open puts second after the bundled one.
     */
    private static final int ROW = 1;
    /**
     * A new support per test instance, so each test gets fresh services and its own proxy setup.
     */
    private final ScreenTestSupport s;
    private final TestHttpServer server = new TestHttpServer();
    private final List<MediaPlayer> players = new ArrayList<>();
    private String url;

    public ScreenOfflineTest(Class<? extends AndromoActivity> screen) throws IOException
    {
        s = new ScreenTestSupport(screen);
        // The listener is static and is set again by each instance, so players only ever holds the
        // players created during the current test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown()
    {
        server.close();
        s.close();
    }

    /** Opens the screen, then hands it a bundled track and, in ROW, a file served on 127.0.0.1. */
    private void open(CountDownLatch gate)
    {
        // A null gate lets the server answer at once; the cancel test passes a latch that it
        // counts down only after the cancel.
        url = server.serve("/song.mp3", "audio/mpeg", new byte[40000], gate);
        s.open(null);
        // The four arrays run in parallel, so the first track is the asset track1.mp3 and the
        // second is the URL with type url, both with empty descriptions.
        s.load(new Playlist.PlaylistExpander(s.screen.getName(), s.tracks().folder).expand(new String[] {"track1.mp3", url},
                new String[] {"Bundled", "Served"}, new String[] {"", ""}, new String[] {"asset", "url"}).build());
    }

    private CacheItem entry()
    {
        // The cache service keys its entries by the URL string, so the same url gives the same
        // entry across calls.
        return s.cacheService.getCacheItem(url);
    }

    private void download()
    {
        s.pickContextItem(ROW, 12);
        // waitFor idles the main looper and sleeps 10 ms between checks for at most 3000 rounds,
        // about 30 seconds.
        ScreenTestSupport.waitFor(() -> entry().status == CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsCachedFile()
    {
        open(null);
        s.pickContextItem(ROW, 11);
        ScreenTestSupport.waitFor(() -> entry().status == CacheItem.Status.DOWNLOADED);
        // Delivers the service commands the finished download started, so playback begins before
        // the asserts.
        s.serve();

        String path = s.cacheService.getPath(url);
        assertEquals(40000, new File(path).length());
        assertTrue(s.audioService.isPlaying());
        // The newest player must have been fed the cached file's path, not the URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    @Test
    public void cancelDownloadStopsARunningDownload()
    {
        CountDownLatch gate = new CountDownLatch(1);
        open(gate);
        s.pickContextItem(ROW, 12);
        // The held gate keeps the transfer open, so the entry stays DOWNLOADING long enough for
        // the cancel to land.
        ScreenTestSupport.waitFor(() -> entry().status == CacheItem.Status.DOWNLOADING);
        s.pickContextItem(ROW, 13);
        // Releasing the server after the cancel lets its thread finish instead of blocking
        // teardown.
        gate.countDown();

        ScreenTestSupport.waitFor(() -> entry().status == CacheItem.Status.CANCELLED);
        assertFalse(new File(s.cacheService.getPath(url)).exists());
    }

    @Test
    public void replayRewindsAndPauseAndStopActOnlyOnTheCurrentTrack()
    {
        open(null);
        s.pickContextItem(ROW, 14);
        // Group 14 must have made this track current, since the rewind below is measured on the
        // audio service.
        s.audioService.seekTo(30000);
        s.serve();
        // Stores 30000 as the entry's progress, so the replay can be seen to reset it to 0.
        s.cacheService.setProgress(url, 30000);
        assertTrue(s.audioService.getPosition() >= 30000);
        s.pickContextItem(ROW, 18);
        assertTrue(s.audioService.getPosition() < 1000);
        assertEquals(0, entry().progress);

        // Row 0 is not the current track, so pausing and stopping from its menu must leave
        // playback running.
        s.pickContextItem(0, 16);
        s.pickContextItem(0, 17);
        assertTrue(s.audioService.isPlaying());
        s.pickContextItem(ROW, 16);
        assertTrue(s.audioService.isPaused());
        s.pickContextItem(ROW, 17);
        assertTrue(s.audioService.isStopped());
    }

    @Test
    public void downloadLandsTheFileAndDeleteRemovesIt()
    {
        open(null);
        download();
        File file = new File(s.cacheService.getPath(url));
        assertEquals(40000, file.length());

        s.pickContextItem(ROW, 19);
        // The entry is unflagged on the main thread once the file is gone.
        ScreenTestSupport.waitFor(() -> !entry().flagged);
        assertFalse(file.exists());
    }

    @Test
    public void refreshTaskOnReconnectUnflagsAnEntryWhoseFileIsGone()
    {
        open(null);
        download();
        // The short-circuit means the file is deleted only when the entry is flagged, and the
        // assert fails if either part does not hold.
        assertTrue(entry().flagged && new File(s.cacheService.getPath(url)).delete());

        // Takes the activity through pause, stop, restart and resume, which this test relies on to
        // start the refresh.
        s.controller.pause().stop().restart().resume();
        s.serve();
        ScreenTestSupport.waitFor(() -> !entry().flagged);
    }
}
