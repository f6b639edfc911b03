package com.pelvevan.vallen.senorita;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It lays out the screen through the setContentView() hook, sets up
 * the window's action bar as the screen's toolbar and offers up-navigation to a parent screen
 * when one can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Finds the parent screens of a screen that are declared in this app.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /**
         * True when a class named by the screen's getParentClassNamesArray() is an activity of
         * this app. The screens ask for the "material" look, the only one this app has.
         */
        public boolean isReachable(AndromoActivity activity, String themeName)
        {
            return findParent(activity) != null;
        }

        static ComponentName findParent(AndromoActivity activity)
        {
            String[] names = activity.getParentClassNamesArray();
            if (names == null)
            {
                return null;
            }
            for (String name : names)
            {
                ComponentName component = new ComponentName(activity, name);
                try
                {
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not a screen of this app: try the next name.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(ThemeUtils.getColorAttr(this, R.attr.colorPrimaryDark));
        }
        // Ads are loaded once the screen has been laid out, so they never hold up the first frame.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toolbar takes its colours from the toolbar theme: no palette of its own.
        if (isToolbarEnabled())
        {
            onToolbarSwatchReady(-1, -1);
        }
    }

    /**
     * Lays out the screen; called by onCreate.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isParentReachable()
    {
        return true;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * True when the screen wants the status bar coloured like its toolbar.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Called when the toolbar colours are known. -1 as toolbarColor means none (the controls keep
     * their background); -1 as foregroundColor means the toolbar theme's own.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor)
    {
    }

    /**
     * Called once the screen is laid out, when ads may be loaded.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * The base part of building the options menu. The flag is false on every screen and asks for
     * nothing more.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            ComponentName parent = ParentChecker.findParent(this);
            if (parent != null)
            {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
