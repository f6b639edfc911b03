package com.pelvevan.vallen.senorita;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags at the start of a track bundled with the app.
 */
public class AssetInfoLoader extends TrackInfoLoader
{
    public AssetInfoLoader(TrackInfoLoader.ILoadListener listener)
    {
        super(listener);
    }

    @Override
    protected InputStream open(Object source) throws IOException
    {
        return ((AssetFileDescriptor) source).createInputStream();
    }
}
