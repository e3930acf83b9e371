/*
 * hands out ints counting up from 1 through one atomic counter, so concurrent callers get distinct
 * values until it overflows.
 */
package com.obderio.jaloux;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    /**
     * a new int on each call in this process, e.g. for PendingIntent request codes.
     */
    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
