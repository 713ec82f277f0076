/*
 * Operations on the audio cache that clients bound to AudioCacheService call, almost all keyed by
 * a track's source URI.
 */
package com.ixlerel.dev5820.app622781;

import android.app.PendingIntent;

/**
 * What clients bound to AudioCacheService call on it.
 */
public interface AudioCacheApi {
    void selectCache(String fileName);

    void prefetchCache(String fileName);

    /**
     * These four setters take the same arguments as the AudioCacheMap setters of the same names.
     */
    void setItemWithStatus(String fromUri, int size, CacheItem.CacheState status);

    void setItemSize(String fromUri, int size);

    void setItemFlag(String fromUri, boolean flag);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    boolean startDownload(String fromUri);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getPath(String fromUri);

    String getItemName(String fromUri);
}
