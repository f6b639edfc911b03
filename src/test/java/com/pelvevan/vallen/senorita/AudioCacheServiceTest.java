/*
 * Exercises the offline audio cache through the entry points the screens use: a bound
 * AudioCacheService switched to the shared cache file, DOWNLOAD and DELETE start intents, and
 * direct calls on the bound instance. A local TestHttpServer serves the audio bodies, and a
 * LocalBroadcastManager receiver collects every cache broadcast in arrival order for the helpers
 * to search. Robolectric does not run started services by itself, so runStarted plays the host: it
 * drains the main looper and the started-service queue, runs the cache services and keeps any
 * other started intent for assertions. Downloads finish asynchronously, so await polls a condition
 * while pumping both queues. tearDown destroys the services and clears the static singletons so
 * each test starts empty.
 */
package com.pelvevan.vallen.senorita;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvevan.vallen.senorita.CacheItem.Status;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The offline cache as the screens use it: bound AudioCacheService, DOWNLOAD/DELETE intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.pelvevan.vallen.senorita.";
    /**
     * OLD is a second cache file; tests switch to it to check merging and that a download stays
     * recorded in the cache it began in.
     */
    private static final String SHARED = "audio_cache.dat", OLD = "Audio551267_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; last() searches it from the end, so a repeated
     * action yields its newest intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents for services outside the cache group, such as an autoplay PLAY sent to
     * AudioService; they are kept unrun so tests can assert on them.
     */
    private final List<Intent> others = new ArrayList<>();
    /**
     * Controllers of the long-lived (non-IntentService) services, keyed by class name, so repeated
     * commands reach one instance and tearDown can destroy them all.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private TestHttpServer server;
    private AudioCacheService acs;
    /**
     * Incremented for every command so each startCommand gets a distinct start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        IntentFilter filter = new IntentFilter();
        // The four outcomes the cache reports; any other action is not recorded.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // A filter rejects an intent that lists a category the filter lacks, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        connect();
    }

    @After
    public void tearDown() {
        // Destroys every service instance the test created, including ones started only through
        // runStarted.
        running.values().forEach(ServiceController::destroy);
        server.close();
        // Dropping the singleton makes the next test build a fresh LocalBroadcastManager for its
        // own application, without this test's receiver.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache maps are held statically; clearing them stops entries of one test from showing
        // up in the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Binds as a screen does and, as its onServiceConnected does, switches to the shared cache. */
    private void connect() throws Exception {
        // Only created, never started: the test reaches it through its binder as a screen does.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), c);
        // onBind returns a ServiceBinder whose serviceReference holds the service, giving the test
        // the instance itself.
        acs = (AudioCacheService) ((ServiceBinder<?>) c.get().onBind(new Intent())).serviceReference.get();
        // changeCache may start cache services, so runStarted runs them; the broadcasts they cause
        // are then cleared so each test sees only its own.
        acs.changeCache(SHARED);
        runStarted();
        broadcasts.clear();
    }

    /** The host's part: the cache services get their commands, IntentServices handle them at once. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // Idling first runs posted work that may start services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns; a command that starts further
        // services adds to the queue, and the same loop picks those up until it is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // A final copy for the lambda below, since the loop variable changes on every pass.
            final Intent intent = i;
            String name = i.getComponent().getClassName();
            // Only class names ending in AudioCache… or FileDownloader are run: AudioCacheService
            // matches, while AudioService does not and goes to others.
            if (!name.matches(".*\\.(AudioCache\\w*|FileDownloader)")) {
                others.add(i);
                continue;
            }
            Class<?> cls = Class.forName(name);
            // An IntentService gets a fresh instance that handles the intent synchronously on this
            // thread and is destroyed, as the platform does after its queue empties.
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<IntentService>) cls, i).create().handleIntent().destroy();
            } else {
                // Other services are built once per class name and reused, so their state carries
                // over between commands; withIntent sets the intent startCommand delivers.
                running.computeIfAbsent(name, n -> Robolectric.buildService((Class<Service>) cls, intent).create())
                        .withIntent(i).startCommand(0, ++startId);
            }
            // Delivers broadcasts and posts this command caused before the next queued intent
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // A 30-second limit: the assertion fails with "timed out" instead of letting a stuck
        // download hang the run.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Each pass pumps both queues, because progress can depend on started services or
            // main-looper posts.
            runStarted();
        }
    }

    private void start(String action, String url) throws Exception {
        // An explicit intent to AudioCacheService; the action and the FROM_URI extra name are
        // built on the shared package prefix.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        runStarted();
    }

    private String download(String url) throws Exception {
        start("DOWNLOAD", url);
        // Waits for either end state, so a refused download returns too; the result is the path
        // the cache holds for the url.
        await(() -> acs.getCacheItem(url).status == Status.DOWNLOADED || acs.getCacheItem(url).status == Status.ERROR);
        return acs.getPath(url);
    }

    private Intent last(String broadcast) {
        // Matches on the action's suffix: "DOWNLOADED" finds ….broadcast.DOWNLOADED but not
        // ALREADY_IN_CACHE; null when no such broadcast arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + broadcast)) return broadcasts.get(i);
        }
        return null;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(P + "extra." + name);
    }

    private static byte[] body(int size) {
        byte[] b = new byte[size];
        // Non-repeating bytes make a shifted or truncated copy fail assertArrayEquals; the cast
        // wraps, e.g. i = 9 gives 279, stored as 23.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31);
        return b;
    }

    @Test
    public void downloadLandsAtEntryPathOnceAndHtmlIsRefused() throws Exception {
        byte[] body = body(100000);
        String url = server.serve("/a.mp3", "audio/mpeg", body);
        // Served under an .mp3 name, so only its HTML content type tells it apart from audio.
        String page = server.serve("/b.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());

        String path = download(url);
        CacheItem item = acs.getCacheItem(url);
        assertEquals(Status.DOWNLOADED, item.status);
        assertTrue(item.flagged);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // The server records each path's Accept header; the download asks for any audio type.
        assertEquals("audio/*", server.accept.get("/a.mp3"));
        assertEquals(url, extra(last("DOWNLOADED"), "FROM_URI"));
        assertEquals(path, extra(last("DOWNLOADED"), "TO_PATH"));

        // A second DOWNLOAD of a finished url is answered with ALREADY_IN_CACHE, and nothing stays
        // in the foreground.
        start("DOWNLOAD", url);
        assertEquals(url, extra(last("ALREADY_IN_CACHE"), "FROM_URI"));
        assertTrue("no download holds the foreground", shadowOf(acs).isForegroundStopped());

        download(page);
        assertEquals(Status.ERROR, acs.getCacheItem(page).status);
        // The refused page left no file behind: the folder holds only the first download.
        assertArrayEquals(new String[] {"a.mp3"}, new File(path).getParentFile().list());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The gate holds the response back until counted down, keeping the download in DOWNLOADING
        // long enough to cancel it.
        String url = server.serve("/slow.mp3", "audio/mpeg", body(200000), gate);
        start("DOWNLOAD", url);
        await(() -> acs.getCacheItem(url).status == Status.DOWNLOADING);
        acs.cancelDownload(url);
        // Runs whatever the cancel started while the server is still blocked, so the cancel lands
        // mid-download.
        runStarted();
        gate.countDown();
        await(() -> acs.getCacheItem(url).status == Status.CANCELLED);
        // The partial file is gone: the download folder is empty.
        assertArrayEquals(new String[0], new File(acs.getPath(url)).getParentFile().list());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        String a = server.serve("/a.mp3", "audio/mpeg", body(1000));
        String b = server.serve("/b.mp3", "audio/mpeg", body(1000));
        String pathA = download(a), pathB = download(b);
        File folder = new File(pathB);
        // Replaces b's file with a directory holding a child, which File.delete cannot remove, so
        // deleting b fails while a succeeds.
        assertTrue(folder.delete() && new File(folder, "x").mkdirs());

        start("DELETE", a);
        start("DELETE", b);
        // Both deletes must finish: a back to READY and an ERROR broadcast for b.
        await(() -> acs.getCacheItem(a).status == Status.READY && last("ERROR") != null);
        assertFalse(new File(pathA).exists());
        assertFalse(acs.getCacheItem(a).flagged);
        assertEquals(pathA, extra(last("DELETED"), "TO_PATH"));
        // The error text is the unable_to_delete_file string formatted with b's path.
        assertEquals(app.getString(R.string.unable_to_delete_file, pathB), extra(last("ERROR"), "ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheIsLoadedByANewInstanceAndAnOldOneMergedIn() throws Exception {
        // The first download is recorded in the OLD cache, with a progress of 1234.
        acs.changeCache(OLD);
        String a = server.serve("/a.mp3", "audio/mpeg", body(1000));
        String pathA = download(a);
        acs.setProgress(a, 1234);
        acs.changeCache(SHARED);
        String b = server.serve("/b.mp3", "audio/mpeg", body(1000));
        String pathB = download(b);
        Thread.sleep(2);
        acs.setStatus(b, Status.PLAYING);
        // Writes the shared cache to its file, so the new instance below can read it back.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", SHARED).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        runStarted();

        // Destroying the instance and clearing the static maps forces the reconnected service to
        // read the cache from disk.
        running.remove(AudioCacheService.class.getName()).destroy();
        runStarted();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        connect();
        // Merges the OLD cache into the shared one, which removes OLD's file; the wait below ends
        // once it is gone.
        acs.mergeAndDeleteCache(OLD);
        File old = app.getFileStreamPath(OLD);
        await(() -> !old.exists());

        assertEquals(Status.PLAYING, acs.getCacheItem(b).status);
        assertEquals(pathB, acs.getPath(b));
        assertTrue(acs.getCacheItem(a).flagged);
        assertEquals(pathA, acs.getPath(a));
        assertEquals(1234, acs.getCacheItem(a).progress);
        // Once merged, the OLD map is no longer kept statically.
        assertNull(AudioCacheService.getMap(OLD));
    }

    @Test
    public void entriesRecordedBeforeAnyCacheFileIsChosenAreKept() throws Exception {
        // Created but never switched to a cache file, so the entry below is recorded before any
        // file is chosen.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        running.put("unnamed", c);
        String url = "http://example.com/a.mp3";
        c.get().setProgress(url, 1234);
        // Choosing a cache afterwards must keep the entry made earlier.
        c.get().changeCache(OLD);
        runStarted();
        assertEquals(1234, c.get().getCacheItem(url).progress);
    }

    @Test
    public void downloadOfAnotherCacheIsRecordedThereAndAutoplays() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        String url = server.serve("/c.mp3", "audio/mpeg", body(100000), gate);
        // The PLAY intent to send once the download is done; runStarted routes it to others, since
        // AudioService is not a cache service.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(P + "audio.action.PLAY")
                .setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        acs.startDownload(url, false, true, play);
        runStarted();
        // Switching caches while the server holds the download back, so it finishes under OLD.
        acs.changeCache(OLD);
        runStarted();
        gate.countDown();
        await(() -> !others.isEmpty());

        assertEquals(P + "audio.action.PLAY", others.get(0).getAction());
        // Reads the shared cache file directly to see where the finished download was recorded.
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath(SHARED));
        assertEquals(Status.DOWNLOADED, saved.getStatus(url));
        assertTrue(saved.getItem(url).flagged);
        assertTrue(new File(saved.getPath(url)).exists());
        // The cache active at the end has no entry for the url.
        assertFalse(acs.hasEntry(url));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void mergeKeepsTheNewerFileAndDeletesTheOther() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The older map's callback records each deleted file as "key path success".
        AudioCacheMap older = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        AudioCacheMap newer = new AudioCacheMap(null);
        // Two urls with the same file name in different folders, so their cache paths must not
        // clash.
        String u = "http://example.com/a/t.mp3", v = "http://example.com/b/t.mp3";
        new File(older.getDirectory()).mkdirs();
        String p1 = older.createPath(u);
        older.setPath(u, p1);
        assertTrue(new File(p1).createNewFile());
        String p2 = newer.createPath(u);
        newer.setPath(u, p2);
        assertTrue(new File(p2).createNewFile());
        String p3 = older.createPath(v);
        older.setPath(v, p3);
        assertTrue(new File(p3).createNewFile());
        // For v, the newer map has only a status and no file.
        newer.setStatus(v, Status.PLAYING);

        // u has a file in both maps: the newer path p2 wins and p1 is deleted through the
        // callback; v keeps p3, since the newer map has no file for it.
        older.mergeFrom(newer);
        // The deletion is reported asynchronously, hence the wait.
        await(() -> !deleted.isEmpty());
        assertEquals(p2, older.getPath(u));
        assertEquals(Arrays.asList(u + " " + p1 + " true"), deleted);
        assertFalse(new File(p1).exists());
        assertEquals(p3, older.getPath(v));
        assertTrue(new File(p3).exists());
    }
}
