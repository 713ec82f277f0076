package com.ixlerel.dev5820.app622781;

import android.content.Context;

/**
 * Podcast settings. No preference screen exists, so tracks always stream.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackSource getPlaybackSource(Context c) {
        return PlaybackSource.STREAM;
    }
}
