package com.pelvevan.vallen.senorita;

import android.content.Context;

/**
 * Playback settings the screens read on every start.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The player the audio service uses; streaming is the only kind there is.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
