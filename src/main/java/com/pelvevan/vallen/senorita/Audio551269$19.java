package com.pelvevan.vallen.senorita;

import android.widget.Toast;

// Closes the loading dialog and reports that no track info could be fetched.
final class Audio551269$19 implements Runnable
{
    final Audio551269     owner;


    Audio551269$19(Audio551269 owner)
    {
        this.owner = owner;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Toast requires a Looper thread, so this Runnable has to run on the main thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
