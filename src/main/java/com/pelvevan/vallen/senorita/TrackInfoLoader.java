package com.pelvevan.vallen.senorita;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags at the start of a remote audio file over HTTP.
 */
public class TrackInfoLoader extends MetadataTask<Object, Id3Metadata>
{
    public interface ILoadListener
    {
        void onLoadFinished(TrackInfoLoader loader);
    }

    private static final int TIMEOUT_MS = 10000;

    private final ILoadListener listener;
    private Id3Metadata metadata = new Id3Metadata();

    public TrackInfoLoader(ILoadListener listener)
    {
        this.listener = listener;
    }

    /**
     * The tags read; empty fields when there were none or they could not be read.
     */
    public Id3Metadata getId3Metadata()
    {
        return metadata;
    }

    /**
     * Opens the start of the file the task was given.
     */
    protected InputStream open(Object source) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL((String) source).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code / 100 != 2)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection.getInputStream();
    }

    @Override
    protected Id3Metadata doInBackground(Object... params)
    {
        try (InputStream in = open(params[0]))
        {
            return Id3Metadata.read(in);
        }
        catch (IOException | RuntimeException e)
        {
            return new Id3Metadata();
        }
    }

    @Override
    protected void onPostExecute(Id3Metadata result)
    {
        metadata = result;
        listener.onLoadFinished(this);
    }
}
