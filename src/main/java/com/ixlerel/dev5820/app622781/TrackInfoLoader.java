package com.ixlerel.dev5820.app622781;

/**
 * A running track-info lookup that can be cancelled.
 */
public interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
