package com.pelvevan.vallen.senorita;

/**
 * Fills the track info fields from the item and any metadata, then shows dialog 2.
 */
final class Audio551269$17 implements MetadataCallback
{
    final Audio551269     owner;
    final AudioItem       item;


    Audio551269$17(Audio551269 owner, AudioItem item)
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
        // Without metadata, artist, album and year are cleared instead of keeping an earlier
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
