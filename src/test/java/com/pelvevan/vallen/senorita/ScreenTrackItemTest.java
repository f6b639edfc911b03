/*
 * Robolectric tests, run once for each screen class that ScreenTestSupport.screens returns, that
 * check what a track row's context menu does: showing track info (also after the activity is
 * recreated) and setting a track as a ringtone. Before each test, a loopback HttpServer serves the
 * bytes of the asset track2.mp3 at /remote.mp3 and, while statusPage is non-null, that page at
 * /7.html; every other path, including /stream, gets a 404. openWithLocalTracks points
 * downloadable and live items at this server before the screen loads its playlist. trackInfo and
 * field then drive and read the info dialog, and stopServer shuts the server and the support
 * object down after each test.
 */
package com.pelvevan.vallen.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/** What a row's context menu does with its track: track info (its dialog kept on recreation) and ringtones. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackItemTest
{
    /**
     * The name pattern "{0}" labels each parameterized run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenTestSupport.screens();
    }

    private final ScreenTestSupport s;
    private HttpServer server;
    private byte[] remoteTrack;
    /**
     * Written on the test thread and read by the server's handler thread, so it is volatile and
     * the handler sees each new page or null.
     */
    private volatile String statusPage;

    public ScreenTrackItemTest(Class<? extends AndromoActivity> screen)
    {
        s = new ScreenTestSupport(screen);
    }

    @Before
    public void serveFiles() throws Exception
    {
        // The asset is read once per test, and the handler sends these exact bytes as the remote
        // file.
        try (InputStream in = s.app.getAssets().open(s.tracks().folder + "/track2.mp3"))
        {
            remoteTrack = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port; openWithLocalTracks reads the chosen one back
        // from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // /7.html is served only while statusPage is set; with statusPage null it falls
            // through to 404 like any unknown path.
            byte[] body = path.equals("/remote.mp3") ? remoteTrack
                    : path.equals("/7.html") && statusPage != null ? statusPage.getBytes(StandardCharsets.UTF_8) : null;
            // A length of -1 tells HttpExchange that no body follows, so a 404 has an empty
            // response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the response stream ends the exchange, even when nothing was written.
            try (OutputStream out = exchange.getResponseBody())
            {
                if (body != null)
                {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
        s.close();
    }

    /** Opens the screen, then gives it its tracks with the remote file and stream served here. */
    private void openWithLocalTracks()
    {
        // The screen is opened first so its tracks exist, and their URLs are rewritten before load
        // hands the playlist back.
        s.open(null);
        Playlist playlist = s.tracks();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < playlist.size(); i++)
        {
            AudioItem item = playlist.getItem(i);
            if (item.isDownloadable())
            {
                // Downloadable is tested before live, so an item that is both gets the remote file
                // URL; items that are neither, such as asset tracks, keep their URLs.
                item.url = base + "/remote.mp3";
            }
            else if (item.source.isLive())
            {
                item.url = base + "/stream";
            }
        }
        s.load(playlist);
    }

    private int rowOf(AudioItem.SourceType source)
    {
        Playlist playlist = s.tracks();
        for (int i = 0; i < playlist.size(); i++)
        {
            if (playlist.getItem(i).source == source)
            {
                return i;
            }
        }
        // Failing with the source's name makes a screen without that kind of track fail clearly.
        throw new AssertionError("no " + source + " track");
    }

    private String field(int id)
    {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden views give null, so asserting null checks that a field is hidden; a visible view
        // must be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Asks for a row's track info and waits for the info dialog to show the expected title. */
    private void trackInfo(int row, String title)
    {
        // Robolectric prepares a managed dialog only when it creates it (Android does on every
        // show): removing the last one lets the next show prepare it again, as on a device.
        s.controller.get().removeDialog(2);
        s.pickContextItem(row, 6);
        // Requiring both a showing dialog and the expected title means a dialog left over from an
        // earlier call with another title does not end the wait.
        ScreenTestSupport.waitFor(() ->
        {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && title.equals(field(R.id.title_text));
        });
    }

    private void assertTags(String title)
    {
        assertEquals(title, field(R.id.title_text));
        assertEquals(s.name + " Artist", field(R.id.artist_text));
        assertEquals(s.name + " Album", field(R.id.album_text));
        assertEquals("2024", field(R.id.year_text));
    }

    @Test
    public void trackInfoOfAssetRemoteFileAndLiveStream()
    {
        openWithLocalTracks();
        trackInfo(0, "Morning Tone");
        assertTags("Morning Tone");
        trackInfo(rowOf(AudioItem.SourceType.REMOTE_FILE), "Evening Tone");
        assertTags("Evening Tone");

        int stream = rowOf(AudioItem.SourceType.LIVE_STREAM);
        String streamTitle = s.tracks().getItem(stream).title;
        // The expected title is the stream's title, two platform line separators, then the song
        // read from the status page.
        String eol = System.getProperty("line.separator");
        // Traced through the assertions: 12 listeners and 9 unique, peak 30, max 100, bitrate 128,
        // and the text after the sixth comma is kept whole as the song "Song A, Part 2".
        statusPage = "<html><body>12,1,30,100,9,128,Song A, Part 2</body></html>";
        trackInfo(stream, streamTitle + eol + eol + "Song A, Part 2");
        String statistics = field(R.id.shoutcast_text);
        for (String line : new String[] {s.app.getString(R.string.metadata_status_online), "Listeners: 12 (9 unique)",
                "Peak listeners: 30", "Max listeners: 100", "Bitrate: 128 kbps"})
        {
            assertTrue(statistics, statistics.contains(line));
        }
        // Reopening an asset track checks that the stream's statistics are not carried over into
        // its dialog.
        trackInfo(0, "Morning Tone");
        assertEquals("no statistics of the stream before", null, field(R.id.shoutcast_text));
        assertEquals(s.tracks().getItem(0).description, field(R.id.description_text));

        // With no page, /7.html returns 404, so the stream's dialog shows only its own title and
        // hides the statistics and artist.
        statusPage = null;
        trackInfo(stream, streamTitle);
        assertEquals(null, field(R.id.shoutcast_text));
        assertEquals(null, field(R.id.artist_text));
    }

    @Test
    public void openTrackInfoIsShownAgainAfterRecreation()
    {
        s.open(null);
        trackInfo(0, "Morning Tone");
        // trackInfo is not called after recreate, so the latest dialog must be the one the
        // recreated activity showed again.
        s.recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTags("Morning Tone");
    }

    private void allowWriteSettings(int mode)
    {
        AppOpsManager appOps = s.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAfterWriteSettingsAndStoragePermission() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access starts out denied, so setting a ringtone has to go through the
        // system settings screen first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Activity activity = s.open(null);
        s.pickContextItem(0, 1);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.serve();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Access is granted before the result is delivered, so the activity sees it allowed when
        // it returns from settings.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Once write-settings access is allowed, the activity asks for storage permission;
        // granting it lets the ringtone copy go ahead.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        s.serve();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = s.app.getContentResolver().openInputStream(ringtone))
        {
            assertEquals(8619, copy.readAllBytes().length);
        }

        // Setting the live stream as the notification sound is refused with a toast, and no
        // notification sound is set.
        s.pickContextItem(rowOf(AudioItem.SourceType.LIVE_STREAM), 2);
        assertEquals(s.app.getString(R.string.unable_to_set_live_stream, s.app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));

        // With no phone radio, row 0's context menu must not contain any item in group 1; the loop
        // ORs the check over every item.
        shadowOf(s.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Menu menu = s.contextMenu(0);
        boolean ringtoneItem = false;
        for (int i = 0; i < menu.size(); i++)
        {
            ringtoneItem |= menu.getItem(i).getGroupId() == 1;
        }
        assertFalse(ringtoneItem);
    }
}
