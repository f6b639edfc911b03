package com.pelvevan.vallen.senorita;

/**
 * Opens the track info dialog with only the item's own title and description, with no lookup data.
 */
final class Audio551270$18 implements Runnable {
    final Audio551270 this$0;
    final AudioItem val$i;

    Audio551270$18(Audio551270 audio551270, AudioItem audioItem) {
        this.this$0 = audio551270;
        this.val$i = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio551270.resetTrackInfo(this.this$0);
        // Here the dialog is prepared before the fields are set. The listener in $17 prepares it
        // after refreshing the views.
        Audio551270.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$i.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$i.description;
        Audio551270.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
