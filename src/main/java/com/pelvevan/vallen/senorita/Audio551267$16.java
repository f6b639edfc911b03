package com.pelvevan.vallen.senorita;

/**
 * Receives the result of a track info request for an audio item.
 */
final class Audio551267$16 implements callbacks.ResultCallback
{
    final Audio551267     owner;
    final AudioItem       item;


    Audio551267$16(Audio551267 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        owner.fetchTrackInfo(item, trackInfo);
    }


    @Override
    public final void onError(String bad, int code)
    {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; any other code is
        // dropped without a trace.
        if ((code == -3) || (code == -1))
            owner.lastBadHtml = bad;
    }
}
