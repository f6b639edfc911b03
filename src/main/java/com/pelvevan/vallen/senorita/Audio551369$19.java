package com.pelvevan.vallen.senorita;

import android.widget.Toast;

// Referenced classes of package com.pelvevan.vallen.senorita:
//            Audio551369

final class Audio551369$19
    implements Runnable
{

    final Audio551369 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Removes dialog 3 first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio551369$19(Audio551369 audio)
    {
        this$0 = audio;
    }
}
