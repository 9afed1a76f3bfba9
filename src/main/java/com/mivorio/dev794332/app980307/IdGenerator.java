/*
 * Process-wide counter: each call to next atomically returns the last value plus one, so
 * concurrent callers get distinct codes.
 */
package com.mivorio.dev794332.app980307;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Seeded from the clock in seconds, so a restarted process does
 * not hand out the codes of an earlier one again.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    static int next() {
        return lastId.incrementAndGet();
    }
}
