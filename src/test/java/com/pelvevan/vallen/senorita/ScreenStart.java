/*
 * Opens one screen from the launcher, with its services served by the support, and prints a text
 * description of what it shows, then saves a PNG of the window. The screen is picked by a system
 * property, and its class is loaded by name from the package prefix. The steps run in order:
 * title, screenshot, list rows, now-playing line, visible buttons, then the toolbar menu with each
 * submenu's choices and checked marks.
 */
package com.pelvevan.vallen.senorita;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: opens a screen (-Dscreen=Audio551267, the default) from the launcher
 * under Robolectric, with the host's part done for its services, prints what it shows and writes
 * target/SCREEN.png. Kept out of the plain test run by the pom.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenStart
{
    @Test
    public void start() throws Exception
    {
        // Without -Dscreen the Audio551267 screen is opened.
        String name = System.getProperty("screen", "Audio551267");
        ScreenTestSupport s = new ScreenTestSupport(
                Class.forName(ScreenTestSupport.X + name).asSubclass(AndromoActivity.class));
        AndromoActivity screen = s.open(null);

        StringBuilder out = new StringBuilder();
        out.append("Screen ").append(name).append(": \"").append(screen.getSupportActionBar().getTitle()).append("\"\n");
        View root = screen.getWindow().getDecorView();
        // The qualifiers give a 360dp by 640dp screen at xhdpi, where one dp is two pixels, and
        // the bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // The file is named after the screen, for example target/Audio551267.png, and is replaced
        // on each run.
        File png = new File("target", name + ".png");
        try (OutputStream file = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        // list() measures and lays out the recycler at 480 by 800 so that its view holders exist
        // before the rows are read.
        RecyclerView list = s.list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            out.append("  row ").append(i).append(": ")
                    .append(((TextView) s.row(i).findViewById(R.id.row_title)).getText()).append('\n');
        }
        out.append("Now playing: \"").append(s.text(R.id.track_title)).append("\"  ").append(s.text(R.id.time_current))
                .append(" / ").append(s.text(R.id.time_total)).append('\n');
        SeekBar seekBar = s.view(R.id.seekbar);
        out.append("Seek bar: ").append(seekBar.isEnabled() ? "enabled" : "disabled").append("; buttons shown:");
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat})
        {
            View button = s.view(id);
            // Only buttons the user can see are printed, so one of play and pause is usually left
            // out.
            if (button.getVisibility() == View.VISIBLE)
            {
                out.append(' ').append(button.getContentDescription());
            }
        }
        out.append("\nMenu:");
        Menu menu = s.menu();
        // The menu is invalidated and served after it is fetched, so its checked states match the
        // current modes when they are printed.
        screen.invalidateOptionsMenu();
        s.serve();
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            out.append(' ').append(item.getTitle());
            if (item.hasSubMenu())
            {
                for (int j = 0; j < item.getSubMenu().size(); j++)
                {
                    MenuItem choice = item.getSubMenu().getItem(j);
                    // A submenu prints its choices in parentheses, separated by commas, with [x]
                    // after each checked one, for example Title (A, B [x]);.
                    out.append(j == 0 ? " (" : ", ").append(choice.getTitle()).append(choice.isChecked() ? " [x]" : "");
                }
                out.append(')');
            }
            out.append(';');
        }

        out.append("\nScreenshot: ").append(png.getAbsolutePath()).append('\n');
        System.out.println(out);
    }
}
