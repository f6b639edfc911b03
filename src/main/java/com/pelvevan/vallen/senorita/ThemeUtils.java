package com.pelvevan.vallen.senorita;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads the colours of the current theme and derives control colours from them.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource a theme attribute points to (e.g. the toolbar style of R.attr.toolbar_theme),
     * 0 when the theme does not set it.
     */
    public static int resolveAttr(Context c, int attrRes)
    {
        TypedValue value = new TypedValue();
        if (!c.getTheme().resolveAttribute(attrRes, value, true))
        {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The background colour of the toolbar style themeRes; the theme's primary colour when the
     * style has none.
     */
    public static int getBackgroundColor(Context c, int themeRes)
    {
        TypedArray a = c.obtainStyledAttributes(themeRes, new int[] {android.R.attr.background});
        try
        {
            return a.getColor(0, getColorAttr(c, R.attr.colorPrimary));
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * A foreground colour that reads well on the background: white on dark, near-black on light.
     */
    public static int getForegroundColor(int background)
    {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance < 0.6 ? Color.WHITE : 0xDE000000;
    }

    /**
     * The colour halfway between the background and the foreground colour, for inactive indicators.
     */
    public static int blend(int background, int foregroundColor)
    {
        return Color.rgb((Color.red(background) + Color.red(foregroundColor)) / 2,
                (Color.green(background) + Color.green(foregroundColor)) / 2,
                (Color.blue(background) + Color.blue(foregroundColor)) / 2);
    }

    /**
     * The colour a theme attribute holds (a colour value or a colour resource), 0 when unset.
     */
    public static int getColorAttr(Context c, int attrRes)
    {
        TypedValue value = new TypedValue();
        if (!c.getTheme().resolveAttribute(attrRes, value, true))
        {
            return 0;
        }
        if (value.resourceId != 0)
        {
            return ContextCompat.getColor(c, value.resourceId);
        }
        return value.data;
    }
}
