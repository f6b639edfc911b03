package com.pelvevan.vallen.senorita;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio551270$17 implements TrackInfoCallback {
    final Audio551270 this$0;
    final AudioItem val$i;

    Audio551270$17(Audio551270 audio551270, AudioItem audioItem) {
        this.this$0 = audio551270;
        this.val$i = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // The reset runs before the fields are set, so it cannot wipe them.
        Audio551270.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$i.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$i.description;
        Audio551270.refreshTrackInfoViews(this.this$0);
        // Set before showDialog so the dialog creation path sees it.
        this.this$0.showingTrackInfo = true;
        Audio551270.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
