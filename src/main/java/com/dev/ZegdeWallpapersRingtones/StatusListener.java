/*
 * Called by AudioCacheMap.setStatus after each change, with the map's lock held.
 */
package com.dev.ZegdeWallpapersRingtones;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
