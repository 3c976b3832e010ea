/*
 * Hands out codes from one process-wide atomic counter, so concurrent callers get distinct values,
 * the first being 1.
 */
package com.dralerio.lagudangdutreggae;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so two PendingIntents that differ
 * only in their extras never resolve to the same instance.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
