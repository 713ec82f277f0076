/*
 * Contract for a cancel flag: cancel sets it and isCancelled reads it.
 */
package com.ixlerel.dev5820.app622781;

public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
