package com.pelvevan.vallen.senorita;

// Referenced classes of package com.pelvevan.vallen.senorita:
//            Audio551369, AudioItem, TrackInfo

final class Audio551369$17
    implements TrackInfoCallback
{

    final Audio551369 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are blanked rather than left from an earlier
        // track.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        // Prepared after the fields and views are refreshed, so the dialog shows this item's
        // values.
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio551369$17(Audio551369 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
