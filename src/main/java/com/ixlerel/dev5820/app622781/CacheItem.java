package com.ixlerel.dev5820.app622781;

/**
 * One entry of an AudioCacheMap: the cached file of a track URI and its download state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String uri;
    public String fileName;
    public boolean cached;
    public int size;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }
}
