package com.pelvevan.vallen.senorita;

// Referenced classes of package com.pelvevan.vallen.senorita:
//            Audio551369, MetadataFetchTask, AudioItem, TrackMetadata

final class Audio551369$16
    implements MetadataFetchTask.LoadListener
{

    final Audio551369 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; all other errors are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    Audio551369$16(Audio551369 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
