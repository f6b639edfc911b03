package com.pelvevan.vallen.senorita;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio551269$18 implements Runnable
{
    final Audio551269   owner;
    final AudioItem     item;


    Audio551269$18(Audio551269 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run()
    {
        // The album art cleanup is removed here before any field is set, unlike in the metadata
        // callback.
        owner.removeDialog(3);
        owner.removeCleanupOnReady();
        owner.removeAlbumArtCleanupOnReady();

        // Every field is overwritten, so nothing from an earlier track's metadata reaches dialog
        // 2.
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
