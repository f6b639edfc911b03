package com.pelvevan.vallen.senorita;

import android.widget.Toast;

// Closes the loading dialog and reports that no track info could be fetched.
final class Audio551267$19 implements Runnable
{
    final Audio551267     owner;


    Audio551267$19(Audio551267 owner)
    {
        this.owner = owner;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Toast needs a thread with a Looper, so this Runnable belongs on the main thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
