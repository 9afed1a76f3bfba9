/*
 * Contract for cooperative cancellation: one thread calls cancel, and the running work polls
 * isCancelled.
 */
package com.mivorio.dev794332.app980307;

/**
 * Lets a long load or save be cancelled from another thread.
 */
public interface CancelToken
{
    void cancel();

    boolean isCancelled();
}
