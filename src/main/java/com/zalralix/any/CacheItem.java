/*
 * Mutable record of one cached URI, created with state READY, flag false, an empty path and size
 * 0; callers change its public fields directly.
 */
package com.zalralix.any;

/**
 * One cached URI: its download state, whether its file is on disk (flag), where, and its size.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public boolean flag;
    public String path = "";
    public int size;

    public static CacheItem createDefault() {
        return new CacheItem();
    }
}
