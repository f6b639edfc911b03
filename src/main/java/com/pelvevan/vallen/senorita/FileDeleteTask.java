/*
 * Deletes each path given to execute off the main thread, then hands one combined result to the
 * optional callback on the main thread.
 */
package com.pelvevan.vallen.senorita;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // Every path is tried even after a failure; the result is true only if all deletes
            // succeed, or if no path was given.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
        {
            callback.onResult(success);
        }
    }
}
