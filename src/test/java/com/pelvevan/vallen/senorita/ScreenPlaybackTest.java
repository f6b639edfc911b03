/*
 * Drives each screen class through its UI as a user would: row taps, transport buttons, the seek
 * bar, the toolbar menu, a row's context menu and the launcher extras. Every tap is followed by
 * serve, which runs the services the screen started, so the asserts see both the views and the
 * bound audio service after the command lands. The support's media info gives every source 90000
 * ms, and the expected "1:30" total and seek times follow from that. Shuffle and repeat are
 * checked three ways at once: the menu's checked items, the indicator tint compared with the play
 * button's, and the repeat icon's resource.
 */
package com.pelvevan.vallen.senorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collection;

/** Playback, shuffle and repeat, the options menu, sharing and autoplay of a screen, through the screen as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest
{
    /**
     * The screen list comes from the support, so every test here runs once per screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenTestSupport.screens();
    }

    private final ScreenTestSupport s;

    public ScreenPlaybackTest(Class<? extends AndromoActivity> screen)
    {
        s = new ScreenTestSupport(screen);
    }

    @After
    public void close()
    {
        // Restores the JVM's proxy selector and clears the statics the services share, so the next
        // screen starts from nothing.
        s.close();
    }

    private void click(int id)
    {
        // Without serve, a command the click sends to a service would stay queued and the service
        // state would not change.
        s.view(id).performClick();
        s.serve();
    }

    private void assertNowPlaying(String title)
    {
        // The title view and the service's current item must agree, which catches a UI that
        // updates without the service or the reverse.
        assertEquals(title, s.text(R.id.track_title));
        assertEquals(title, s.audioService.getCurrentItem().title);
    }

    @Test
    public void opensWithTitleRowsAndIdleControls()
    {
        AndromoActivity activity = s.open(null);
        // The title string is looked up by the screen's simple name, for example
        // Audio551267_activity_title.
        int titleRes = s.app.getResources().getIdentifier(s.name + "_activity_title", "string", s.app.getPackageName());
        assertEquals(s.app.getString(titleRes), activity.getSupportActionBar().getTitle().toString());
        Playlist tracks = s.tracks();
        assertEquals(tracks.size(), s.list().getAdapter().getItemCount());
        for (int i = 0; i < tracks.size(); i++)
        {
            // Rows must show titles in the same order as the screen's arrays.
            assertEquals(tracks.getItem(i).title, ((TextView) s.row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("0:00", s.text(R.id.time_current));
        assertEquals("0:00", s.text(R.id.time_total));
        assertEquals(s.app.getString(R.string.no_track), s.text(R.id.track_title));
        assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
    }

    @Test
    public void tapARowThenPausePlayPrevNextAndSeek()
    {
        s.open(null);
        s.row(0).performClick();
        s.serve();
        assertTrue(s.audioService.isPlaying());
        assertNowPlaying(s.tracks().getItem(0).title);
        assertTrue("the current row is marked", s.row(0).isActivated() && !s.row(1).isActivated());
        // 90000 ms from the support's media info is 90 seconds, shown as 1:30.
        assertEquals("1:30", s.text(R.id.time_total));
        assertEquals(View.VISIBLE, s.view(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(s.audioService.isPaused());
        assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
        // Moves the main looper clock forward 600 ms so the blink of the paused time has run at
        // least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the paused time blinks", View.INVISIBLE, s.view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(s.audioService.isPlaying());
        assertEquals(View.VISIBLE, s.view(R.id.time_current).getVisibility());
        click(R.id.next);
        assertNowPlaying(s.tracks().getItem(1).title);
        click(R.id.prev);
        assertNowPlaying(s.tracks().getItem(0).title);

        SeekBar seekBar = s.view(R.id.seekbar);
        // Calls the listener straight, with fromUser true, to stand in for a drag; 30000 ms reads
        // back as 30 seconds and shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        s.serve();
        assertEquals(30, s.audioService.getPosition() / 1000);
        assertEquals("0:30", s.text(R.id.time_current));
    }

    private ColorFilter filter(int id)
    {
        // Tint is compared by filter equality: an indicator counts as on when its filter equals
        // the play button's.
        return ((ImageButton) s.view(id)).getColorFilter();
    }

    private void assertModes(boolean shuffle, int repeatItem)
    {
        // The menu is taken first, then invalidated and idled, so its checked states show the
        // current modes when read.
        Menu menu = s.menu();
        s.controller.get().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(repeatItem).isChecked());
        assertEquals(shuffle, filter(R.id.indicator_shuffle).equals(filter(R.id.play)));
        assertEquals(repeatItem != R.id.repeat_mode_off, filter(R.id.indicator_repeat).equals(filter(R.id.play)));
        // Single-track repeat shows the repeat-one icon; every other repeat mode, off included,
        // shows the plain repeat icon.
        assertEquals(repeatItem == R.id.repeat_mode_single ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageButton) s.view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKept()
    {
        s.open(null);
        assertModes(false, R.id.repeat_mode_off);
        // From the off state, one click on each indicator gives shuffle on and repeat single,
        // which the toasts confirm.
        click(R.id.indicator_shuffle);
        assertEquals(s.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(s.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertModes(true, R.id.repeat_mode_single);

        s.pick(s.menu().findItem(R.id.shuffle_mode).getSubMenu(), R.id.shuffle_mode_off);
        s.pick(s.menu().findItem(R.id.repeat_mode).getSubMenu(), R.id.repeat_mode_all);
        assertModes(false, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audioService.getRepeatMode());

        s.pick(s.menu().findItem(R.id.shuffle_mode).getSubMenu(), R.id.shuffle_mode_on);
        // Recreating the activity must keep both modes, so they have to live somewhere that
        // outlasts the activity.
        s.recreate();
        assertModes(true, R.id.repeat_mode_all);
    }

    @Test
    public void menuStopShareGoToCurrentAndRefresh()
    {
        AndromoActivity activity = s.open(null);
        s.row(0).performClick();
        s.serve();
        s.pick(s.menu(), R.id.share);
        // Sharing starts an ACTION_SEND activity whose text names the playing track.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(s.app.getString(R.string.listening_to, s.tracks().getItem(0).title), sent.getStringExtra(Intent.EXTRA_TEXT));

        s.pick(s.menu(), R.id.stop);
        assertTrue(s.audioService.isStopped());
        assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());

        // After stop there is no current track, so this item only shows a toast.
        s.pick(s.menu(), R.id.goto_current_track);
        assertEquals(s.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        MenuItem refresh = s.menu().findItem(R.id.refresh);
        // The refresh item exists only for playlists the expander can expand; for the rest, its
        // absence is the whole check.
        if (!Playlist.isExpandable(s.app, s.array("types"), s.array("files")))
        {
            assertNull(refresh);
            return;
        }
        // The action runs without serve, so the progress view is still expanded until the playlist
        // manager is run.
        s.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue("progress shows", refresh.isActionViewExpanded());
        s.serve();
        assertFalse("progress stops when the manager is done", refresh.isActionViewExpanded());
    }

    @Test
    public void shareOneTrackFromItsContextMenu()
    {
        AndromoActivity activity = s.open(null);
        // Context group 4 shares the track of the row it was opened on, here row 1.
        s.pickContextItem(1, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(s.app.getString(R.string.listening_to, s.tracks().getItem(1).title), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack()
    {
        // AutoPlayTrack is a track position; 1 plays the second track as soon as the screen opens.
        s.open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(s.audioService.isPlaying());
        assertNowPlaying(s.tracks().getItem(1).title);
        assertNotEquals(s.app.getString(R.string.no_track), s.text(R.id.track_title));

        s.pick(s.menu(), R.id.stop);
        // The launcher intent keeps its extra across recreation, so the screen must tell a
        // rotation from a first start.
        s.recreate();
        assertTrue("a rotation does not start the track again", s.audioService.isStopped());
    }
}
