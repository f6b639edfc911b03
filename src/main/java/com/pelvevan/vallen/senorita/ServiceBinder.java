package com.pelvevan.vallen.senorita;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients. It holds its service weakly, so a client that outlives the
 * service does not keep it alive.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
