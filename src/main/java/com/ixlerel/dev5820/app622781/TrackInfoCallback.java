package com.ixlerel.dev5820.app622781;

/**
 * Receives the tags of a track on the main thread; info is null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
