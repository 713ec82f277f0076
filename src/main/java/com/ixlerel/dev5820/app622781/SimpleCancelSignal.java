/*
 * A one-way cancel flag; volatile makes a cancel from any thread visible to readers.
 */
package com.ixlerel.dev5820.app622781;

public class SimpleCancelSignal implements CancelSignal {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
