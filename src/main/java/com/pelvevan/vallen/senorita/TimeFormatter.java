package com.pelvevan.vallen.senorita;

import java.util.Locale;

/**
 * Formats play times for the controls.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Formats a time in ms as "m:ss" ("h:mm:ss" from one hour on); 0 and negative times give
     * "0:00".
     */
    public static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
