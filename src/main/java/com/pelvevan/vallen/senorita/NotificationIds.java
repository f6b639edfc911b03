package com.pelvevan.vallen.senorita;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on every call, so PendingIntents never replace each other.
 */
public final class NotificationIds
{
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds()
    {
    }

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
