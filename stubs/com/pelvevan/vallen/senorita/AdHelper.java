package com.pelvevan.vallen.senorita;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which cannot be had here. It shows no ads: the content ad area
 * stays empty and hidden.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Would show the content ad in adLayout; there is no ad, so the area is hidden.
     */
    public static void load(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
        {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Would refresh the ads; there are none.
     */
    public static void resume()
    {
    }
}
