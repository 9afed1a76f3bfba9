/*
 * One-way cancel flag; volatile lets a polling thread see cancel() without locking.
 */
package com.mivorio.dev794332.app980307;

public class SimpleCancelToken implements CancelToken
{
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
