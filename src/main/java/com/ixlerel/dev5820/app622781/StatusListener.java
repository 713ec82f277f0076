/*
 * Callback interface passing a string key and a CacheItem.CacheState.
 */
package com.ixlerel.dev5820.app622781;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
