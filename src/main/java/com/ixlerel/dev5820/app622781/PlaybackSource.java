package com.ixlerel.dev5820.app622781;

/**
 * Where podcast tracks play from.
 */
public enum PlaybackSource {
    STREAM
}
