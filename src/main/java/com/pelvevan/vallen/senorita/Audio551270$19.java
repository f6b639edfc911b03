package com.pelvevan.vallen.senorita;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audio551270$19 implements Runnable {
    final Audio551270 this$0;

    Audio551270$19(Audio551270 audio551270) {
        this.this$0 = audio551270;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
