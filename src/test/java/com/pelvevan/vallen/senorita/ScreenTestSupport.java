package com.pelvevan.vallen.senorita;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Opens a screen as a person would (launcher intent) and does the host's part for the services it
 * binds and starts: the bound AudioService, and every started service (IntentServices run their
 * intent on the test thread).
 */
final class ScreenTestSupport
{
    static final String X = "com.pelvevan.vallen.senorita.";

    /** The screens the screen tests run on. */
    static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{Audio551267.class}, {Audio551269.class}, {Audio551270.class}, {Audio551369.class}});
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends AndromoActivity> screen;
    final String name;
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<Class<?>, Service> running = new HashMap<>();
    ActivityController<? extends AndromoActivity> controller;

    private final ProxySelector hostSelector = ProxySelector.getDefault();

    ScreenTestSupport(Class<? extends AndromoActivity> screen)
    {
        this.screen = screen;
        this.name = screen.getSimpleName();
        noOutsideNetwork();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Connections to anything but loopback are refused at once (a shipped example.com address
     * never leaves the machine).
     */
    private static void noOutsideNetwork()
    {
        ProxySelector.setDefault(new ProxySelector()
        {
            @Override
            public List<Proxy> select(URI uri)
            {
                boolean local = "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
                return Collections.singletonList(local ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e)
            {
            }
        });
    }

    /** Gives the JVM its own proxy selection back and drops the statics the screen's services share (call after each test). */
    void close()
    {
        ProxySelector.setDefault(hostSelector);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    int array(String kind)
    {
        try
        {
            return R.array.class.getField(name + "_track_" + kind).getInt(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The screen's tracks from its arrays (a podcast feed has no row until it is expanded). */
    Playlist tracks()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app)
                .withTracks(app, array("files"), array("titles"), array("descriptions"), array("types"));
        expander.path = name + "/playlist_993712_245788_" + name.substring(5);
        expander.playlistId = screen.getName();
        return expander.build();
    }

    /** Writes the playlist as the screen's saved playlist file, the one its manager loads. */
    void save(Playlist playlist)
    {
        try
        {
            new Playlist.PlaylistLoader(playlist).save(app, name + "_playlist.json");
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Hands the screen a playlist the test built, through its saved file and its manager's LOAD. */
    void load(Playlist playlist)
    {
        save(playlist);
        controller.get().startService(new Intent(X + name + ".PlaylistManager.action.LOAD")
                .setClassName(app, X + name + "_PlaylistManager")
                .putExtra(X + "PlaylistManager.extra.FILENAME", name + "_playlist.json")
                .putExtra(X + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        serve();
    }

    /** Opens the screen from the launcher (with extras, if any), its tracks saved beforehand. */
    AndromoActivity open(Intent extras)
    {
        save(tracks());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        if (extras != null)
        {
            launcher.putExtras(extras);
        }
        controller = Robolectric.buildActivity(screen, launcher).setup();
        serve();
        return controller.get();
    }

    AndromoActivity recreate()
    {
        controller.recreate();
        serve();
        return controller.get();
    }

    /** Runs every service the app started, until none is left. */
    void serve()
    {
        for (int round = 0; round < 20; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
            {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("services keep starting");
    }

    private void deliver(Intent intent)
    {
        try
        {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class)
            {
                audioService.onStartCommand(intent, 0, 1);
                return;
            }
            if (cls == AudioCacheService.class)
            {
                if (intent.getAction() != null) // not the binding
                {
                    cacheService.onStartCommand(intent, 0, 1);
                }
                return;
            }
            // One instance a service, so a later command (a download's cancel) reaches the running one.
            Service service = running.computeIfAbsent(cls,
                    c -> Robolectric.buildService(c.asSubclass(Service.class), intent).create().get());
            if (service instanceof IntentService)
            {
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else
            {
                service.onStartCommand(intent, 0, 1);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Waits for background work (AsyncTasks, HTTP) whose results arrive on the main looper. */
    static void waitFor(BooleanSupplier done)
    {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    <V extends View> V view(int id)
    {
        return controller.get().findViewById(id);
    }

    String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    RecyclerView list()
    {
        RecyclerView list = view(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    View row(int position)
    {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The menu of the screen's toolbar, as the person sees it. */
    Menu menu()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return findToolbar(controller.get().getWindow().getDecorView()).getMenu();
    }

    private static Toolbar findToolbar(View view)
    {
        if (view instanceof Toolbar)
        {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The context menu a long press on the row opens. */
    ContextMenuBuilder contextMenu(int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the item of the given group in a row's context menu, as the window hands it over. */
    void pickContextItem(int position, int group)
    {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                controller.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                serve();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** Picks a menu item as a tap would, through the menu's own dispatch to the screen. */
    void pick(Menu menu, int id)
    {
        menu.performIdentifierAction(id, 0);
        serve();
    }
}
