package com.zenremex.zayn.malik.songs;

// Listens to an audio cache.
public interface CacheListener {

    // Told of each status that an AudioCacheMap sets for a cache key.
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
