package com.pelvevan.vallen.senorita;

// Referenced classes of package com.pelvevan.vallen.senorita:
//            Audio551369, AudioItem

final class Audio551369$18
    implements Runnable
{

    final Audio551369 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description; artist, album, year and
        // shoutcast are cleared.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio551369$18(Audio551369 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
