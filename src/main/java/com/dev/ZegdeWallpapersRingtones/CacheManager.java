/*
 * The calls a bound client makes on the current cache, each keyed by source URI; the test reaches
 * them by casting the binder to ServiceBinder<CacheManager>.
 */
package com.dev.ZegdeWallpapersRingtones;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client about the current cache.
 */
public interface CacheManager {
    String getCacheDirectory();
    CacheItem getItem(String fromUri);
    String getItemFilename(String fromUri);
    String getItemPath(String fromUri);
    boolean hasItem(String fromUri);
    boolean isCached(String fromUri);
    void setItemPinned(String fromUri, boolean pinned);
    void setItemValue(String fromUri, int value);
    void setItemStatusWithValue(String fromUri, int value, CacheItem.Status status);
    void setItemStatus(String fromUri, CacheItem.Status status);
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);
    /**
     * The test expects false when there is no network and true when the URI is already cached.
     */
    boolean startDownload(String fromUri);
    boolean deleteItem(String fromUri);
}
