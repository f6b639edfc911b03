package com.pelvevan.vallen.senorita;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio551267$18 implements Runnable
{
    final Audio551267     owner;
    final AudioItem       item;


    Audio551267$18(Audio551267 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run()
    {
        // Unlike the metadata callback, the album art cleanup is removed here before any field is
        // set.
        owner.removeDialog(3);
        owner.removeCleanupOnReady();
        owner.removeAlbumArtCleanupOnReady();

        // All six fields are overwritten, so no metadata from an earlier track survives into
        // dialog 2.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showTrackInfoImage();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
