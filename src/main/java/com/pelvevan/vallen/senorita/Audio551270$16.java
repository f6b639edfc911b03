package com.pelvevan.vallen.senorita;

/**
 * Forwards metadata results to the activity and keeps the failing page only for some error states.
 */
final class Audio551270$16 implements TrackMetadataSearch.LoadListener {
    final Audio551270 this$0;
    final AudioItem val$i;

    Audio551270$16(Audio551270 audio551270, AudioItem audioItem) {
        this.this$0 = audio551270;
        this.val$i = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        Audio551270.accessOnTrackInfoReady(this.this$0, this.val$i, trackMetadata);
    }

    @Override
    public final void onError(String html, int searchState) {
        // Only states -3 and -1 keep the html. Other error states are ignored.
        if (searchState == -3 || searchState == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
