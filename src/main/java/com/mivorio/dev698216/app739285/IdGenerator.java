package com.mivorio.dev698216.app739285;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, such as PendingIntent request codes.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    /**
     * Returns the next id: 1, 2, 3 and so on.
     */
    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
