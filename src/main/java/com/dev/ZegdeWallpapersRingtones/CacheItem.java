/*
 * Plain mutable fields that AudioCacheMap changes in place; an empty path means no file, and a new
 * item is READY, unpinned, value 0.
 */
package com.dev.ZegdeWallpapersRingtones;

/**
 * One cache entry: where its file is, its status, whether eviction spares it and a caller's value.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public String path = "";
    public Status status = Status.READY;
    public boolean pinned;
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
