package com.pelvevan.vallen.senorita;

/**
 * Fills the track info fields from the item and the optional metadata, then shows dialog 2.
 */
final class Audio551267$17 implements MetadataCallback
{
    final Audio551267     owner;
    final AudioItem       item;


    Audio551267$17(Audio551267 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onMetadata(TrackMetadata meta)
    {
        owner.removeDialog(3);
        owner.removeCleanupOnReady();

        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than keeping the previous
        // track's values.
        if (meta != null)
        {
            owner.trackInfoArtist = meta.artist;
            owner.trackInfoAlbum = meta.album;
            owner.trackInfoYear = meta.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showTrackInfoImage();
        owner.showingTrackInfo = true;
        owner.removeAlbumArtCleanupOnReady();
        owner.showDialog(2);
    }
}
