package com.pelvevan.vallen.senorita;

import android.content.Context;

/**
 * App-wide facts the screens show.
 */
public final class AppUtils
{
    private AppUtils()
    {
    }

    /**
     * The app's accent colour (colorAccent of its theme).
     */
    public static int getAccentColor(Context c)
    {
        return ThemeUtils.getColorAttr(c, R.attr.colorAccent);
    }

    /**
     * The app's name, shared when there is no track to name. The label is the same in every
     * accent colour.
     */
    public static String getAppLabel(Context c, int accentColor)
    {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
