/*
 * Tests the per-screen playlist managers through the intents the screens send: EXPAND builds a
 * list from resource arrays and podcast feeds, SAVE and LOAD write and read the screen's JSON
 * file, and CANCEL stops an expansion. Each test calls onHandleIntent directly on a thread it
 * controls, then idles the main looper so the manager's local broadcasts reach the receivers made
 * by listen. Feeds come from a loopback HttpServer, or, for https feeds, the JDK proxy properties
 * send the request to a loopback socket that either refuses it or accepts and holds it. The
 * listen, idle, expandIntent and skeleton helpers are also used by AudioServiceTest.
 */
package com.pelvevan.vallen.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix for every manager, while actions and broadcasts carry the
     * screen name.
     */
    static final String X = "com.pelvevan.vallen.senorita.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns a live list that the receiver fills as broadcasts arrive; the default category is
     * added so intents carrying it still match.
     */
    static List<Intent> listen(Context context, String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
        return got;
    }

    /**
     * Runs everything posted to the main looper, such as the managers' broadcasts.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The screens' EXPAND intent, after they put a skeleton playlist in the manager's slot. */
    static Intent expandIntent(String screen, boolean save) {
        Intent intent = new Intent("com.pelvevan.vallen.senorita." + screen + ".PlaylistManager.action.EXPAND");
        try {
            for (String a : new String[] {"files", "titles", "descriptions", "types"}) {
                // Looks up R.array fields named after the screen, e.g. Audio551269_track_files;
                // "types" maps to the TRACK_TYPES_RES_ID extra, the others to their upper-case
                // name, and a missing array fails the test.
                int id = R.array.class.getField(screen + "_track_" + a).getInt(null);
                intent.putExtra(X + (a.equals("types") ? "TRACK_TYPES" : a.toUpperCase()) + "_RES_ID", id);
            }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        // The file is named after the screen, e.g. Audio551269_playlist.json.
        return intent.putExtra(X + "FILENAME", screen + "_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    static Playlist skeleton(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // substring(5) drops the first five characters, so "Audio551269" gives
        // "Audio551269/playlist_993712_245788_551269".
        expander.path = screen + "/playlist_993712_245788_" + screen.substring(5);
        expander.playlistId = screen;
        return expander.build();
    }

    @Test
    public void expandBuildsTheListFromTheResourceArraysAndSavesIt() {
        String p = "com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.";
        List<Intent> got = listen(app, p + "PLAYLIST_EXPANDED", p + "PLAYLIST_SAVED", p + "ERROR");
        // The skeleton is put in the manager's slot first, as the screens do before expanding.
        Audio551269_PlaylistManager.setCurrentPlaylist(skeleton("Audio551269"));
        Intent intent = expandIntent("Audio551269", true);
        Robolectric.buildService(Audio551269_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        idle();

        // EXPANDED arrives first, then SAVED, since the intent asked to save after expanding.
        assertEquals(p + "PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals(p + "PLAYLIST_SAVED", got.get(1).getAction());
        Playlist list = Audio551269_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio551269/playlist_993712_245788_551269", list.folder);
        assertEquals(4, list.size());
        assertEquals(AudioItem.SourceType.ASSET, list.getItem(0).source);
        assertEquals(AudioItem.SourceType.REMOTE_FILE, list.getItem(2).source);
        assertTrue(list.getItem(3).source.isLive());
        assertTrue(app.getFileStreamPath("Audio551269_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio551269_PlaylistManager.getStatus(app));
    }

    @Test
    public void podcastEntryBecomesItsEpisodes() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Two items, each with an audio enclosure, which the feed entry must be replaced by.
            byte[] body = ("<rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Two</title><description>Second</description><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            Playlist list = new Playlist.PlaylistExpander("id", "folder").expand(new String[] {"track1.mp3", feed},
                    new String[] {"Tone", "Feed"}, new String[] {"", ""}, new String[] {"asset", "podcast"}).build();

            // One asset plus the two episodes that took the feed entry's place; item 2 is the
            // second episode.
            assertEquals(3, list.size());
            assertEquals("http://127.0.0.1/2.mp3", list.getItem(2).url);
            assertEquals("Two", list.getItem(2).title);
            assertEquals("Second", list.getItem(2).description);
            assertTrue(list.getItem(1).isDownloadable());
        } finally {
            server.stop(0);
        }
    }

    /** The shipped feed is https: the JDK's https proxy setting keeps its request on loopback. */
    static ServerSocket proxyFeeds() throws Exception {
        // Port 0 with a backlog of one, bound to loopback only.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // These JVM-wide properties affect every https request in the run, so each test clears
        // them in a finally block through unproxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        return proxy;
    }

    static void unproxy(ServerSocket proxy) throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        proxy.close();
    }

    @Test
    public void unreachableFeedEndsInErrorExpanding() throws Exception {
        ServerSocket proxy = proxyFeeds();
        // Closing at once leaves nothing listening on the proxy port, so the feed request fails.
        proxy.close();
        try {
            String p = "com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.";
            List<Intent> got = listen(app, p + "PLAYLIST_EXPANDED", p + "ERROR");
            Audio551267_PlaylistManager.setLoadedPlaylist(skeleton("Audio551267"));
            Intent intent = expandIntent("Audio551267", true);
            Robolectric.buildService(Audio551267_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            idle();

            // Exactly one broadcast, an ERROR with status ERROR_EXPANDING; no EXPANDED follows it.
            assertEquals(1, got.size());
            assertEquals(p + "ERROR", got.get(0).getAction());
            assertEquals("ERROR_EXPANDING", got.get(0).getStringExtra(X + "STATUS"));
        } finally {
            unproxy(proxy);
        }
    }

    @Test
    public void cancelDuringExpansionReportsCancelledExpanding() throws Exception {
        ServerSocket proxy = proxyFeeds();
        try {
            List<Intent> got = listen(app, Audio551369_PlaylistManager.ACTION_PLAYLIST_EXPANDED, Audio551369_PlaylistManager.ACTION_ERROR);
            Audio551369_PlaylistManager.setCurrentPlaylist(skeleton("Audio551369"));
            Intent intent = expandIntent("Audio551369", false);
            var controller = Robolectric.buildService(Audio551369_PlaylistManager.class, intent).create();
            // The handler blocks on the held feed request, so it runs on its own thread while this
            // one sends the cancel.
            Thread worker = new Thread(() -> controller.get().onHandleIntent(intent));
            worker.start();
            // Bounds the wait for the request so the test fails instead of hanging.
            proxy.setSoTimeout(20000);
            try (Socket feedRequest = proxy.accept()) {
                // Sent while the worker waits on the accepted connection; closing the socket
                // afterwards ends that request.
                controller.withIntent(new Intent(Audio551369_PlaylistManager.ACTION_CANCEL)).startCommand(0, 2);
            }
            // A bounded join so a worker that ignores the cancel cannot hang the run.
            worker.join(10000);
            idle();

            assertEquals(1, got.size());
            assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(Audio551369_PlaylistManager.EXTRA_STATUS));
        } finally {
            unproxy(proxy);
        }
    }

    @Test
    public void cancelBeforeAQueuedExpandIsReportedOnce() throws Exception {
        Audio551267_PlaylistManager.setLoadedPlaylist(skeleton("Audio551267"));
        Audio551269_PlaylistManager.setCurrentPlaylist(skeleton("Audio551269"));
        Audio551270_PlaylistManager.setCurrentPlaylist(skeleton("Audio551270"));
        Audio551369_PlaylistManager.setCurrentPlaylist(skeleton("Audio551369"));
        for (String screen : new String[] {"Audio551267", "Audio551269", "Audio551270", "Audio551369"}) {
            String p = "com.pelvevan.vallen.senorita." + screen + ".PlaylistManager.";
            List<Intent> got = listen(app, p + "broadcast.ERROR", p + "broadcast.PLAYLIST_EXPANDED");
            Class<? extends IntentService> cls = Class.forName("com.pelvevan.vallen.senorita." + screen + "_PlaylistManager")
                    .asSubclass(IntentService.class);
            Intent expand = expandIntent(screen, false);
            var controller = Robolectric.buildService(cls, expand).create();
            // The CANCEL is handled before the EXPAND runs, as when a cancel arrives while the
            // expand waits in the IntentService queue.
            controller.withIntent(new Intent(p + "action.CANCEL")).startCommand(0, 1);
            // cls is only typed as an IntentService subclass, whose onHandleIntent is protected,
            // so it is called reflectively.
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), expand);
            idle();

            // The screen name labels the message, naming the manager that failed.
            assertEquals(screen, 1, got.size());
            assertEquals(screen, "CANCELLED_EXPANDING", got.get(0).getStringExtra(X + "STATUS"));
        }
    }

    @Test
    public void saveThenLoadGivesAnEqualList() {
        String p = "com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withTracks(app, R.array.Audio551270_track_files,
                R.array.Audio551270_track_titles, R.array.Audio551270_track_descriptions, R.array.Audio551270_track_types);
        expander.playlistId = "Audio551270";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = expander.build();
        // A current index other than 0, so the round trip must keep it.
        saved.setCurrentIndex(2);
        Audio551270_PlaylistManager.setCurrentPlaylist(saved);
        List<Intent> got = listen(app, p + "broadcast.PLAYLIST_SAVED", p + "broadcast.PLAYLIST_LOADED");
        Intent save = new Intent(p + "action.SAVE").putExtra(X + "FILENAME", "Audio551270_playlist.json");
        Robolectric.buildService(Audio551270_PlaylistManager.class, save).create().get().onHandleIntent(save);
        Intent load = new Intent(p + "action.LOAD").putExtra(X + "FILENAME", "Audio551270_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        Robolectric.buildService(Audio551270_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();

        assertEquals(2, got.size());
        assertEquals(p + "broadcast.PLAYLIST_LOADED", got.get(1).getAction());
        Playlist loaded = Audio551270_PlaylistManager.getCurrentPlaylist();
        // A new instance whose content matches the saved one, repeat mode included.
        assertTrue(loaded != saved && loaded.matches(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Just saved, so the file is within its maximum age.
        assertEquals(PlaylistStatus.FRESH, Audio551270_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadOfAStaleMissingOrDamagedFileIsNotLoaded() throws Exception {
        String p = "com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.";
        List<Intent> got = listen(app, p + "broadcast.PLAYLIST_NOT_LOADED", p + "broadcast.PLAYLIST_LOADED");
        Intent load = new Intent(p + "action.LOAD").putExtra(X + "FILENAME", "Audio551270_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        File file = app.getFileStreamPath("Audio551270_playlist.json");
        new Playlist.PlaylistLoader(skeleton("Audio551270")).save(app, file.getName());
        // 90,000,000 ms is 25 hours, past the 24-hour limit, so the first load reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 90000000L));
        // Each load gets a fresh manager instance and idles so its broadcast is delivered before
        // the next step.
        Runnable loadNow = () -> {
            Robolectric.buildService(Audio551270_PlaylistManager.class, load).create().get().onHandleIntent(load);
            idle();
        };
        loadNow.run();
        assertTrue(file.delete());
        loadNow.run();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio551270_PlaylistManager.getStatus(app));
        // Truncated JSON for the third load.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write("{\"items\":".getBytes()); }
        loadNow.run();

        // Three attempts, three broadcasts, none of them PLAYLIST_LOADED.
        assertEquals(3, got.size());
        assertEquals(p + "broadcast.PLAYLIST_NOT_LOADED", got.get(2).getAction());
        assertEquals("STALE", got.get(0).getStringExtra(X + "STATUS"));
        assertEquals("NOT_FOUND", got.get(1).getStringExtra(X + "STATUS"));
        // A damaged file is not loaded and ends in ERROR_LOADING, so the screens don't wait on it.
        assertEquals("ERROR_LOADING", got.get(2).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio551270_PlaylistManager.getStatus(app));
    }
}
