/*
 * Entries are addressed by key for lookup, download and deletion, but by source URI for
 * setItemState, setItemSize and setItemSizeAndState. StatusListener receives an entry's name
 * together with its new CacheItem.CacheState. Cache files are switched with selectCacheFile or
 * combined with mergeCacheFile.
 */
package com.zalralix.any;

/**
 * What clients bound to AudioCacheService may call on it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onCacheStatusChange(String name, CacheItem.CacheState state);
    }

    void selectCacheFile(String filename);

    void mergeCacheFile(String filename);

    boolean downloadFile(String key);

    boolean deleteCachedFile(String key);

    boolean isDownloaded(String key);

    boolean isInCache(String key);

    String getCachedPath(String key);

    String getTempPath(String key);

    CacheItem getCacheItem(String key);

    String getCacheDirectory();

    void cancelDownload(String key);

    void setItemState(String fromUri, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);

    void setItemSize(String fromUri, int size);

    /**
     * Sets the size and the state in one call instead of two separate setter calls.
     */
    void setItemSizeAndState(String fromUri, int size, CacheItem.CacheState state);
}
