package com.zenremex.zayn.malik.songs;

// One entry of an AudioCacheMap: the file that holds the key's audio data, whether it has been
// downloaded, its status and its progress.
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // The name of the file in AudioCacheMap.getDirectory(), or empty.
    public String fileName = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    // Returns an item with no file, not downloaded and READY.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
