package com.pelvevan.vallen.senorita;

import android.os.AsyncTask;

/**
 * A background read of a track's info; the screens hold the running one to cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
