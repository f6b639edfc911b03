package com.pelvevan.vallen.senorita;

/**
 * Receives the result of a track info request for an audio item.
 */
final class Audio551269$16 implements callbacks.ResultCallback
{
    final Audio551269     owner;
    final AudioItem        item;


    Audio551269$16(Audio551269 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        owner.onTrackInfoLoaded(item, trackInfo);
    }


    @Override
    public final void onError(String bad, int code)
    {
        // Codes -3 and -1 alone store the returned text in lastBadHtml; other error codes leave
        // nothing behind.
        if ((code == -3) || (code == -1))
            owner.lastBadHtml = bad;
    }
}
