/*
 * Holds cache entries per URI in an access-ordered LinkedHashMap capped at a capacity, so the
 * least recently used entry is evicted and its file deleted in the background through
 * FileDeleteTask. All item access is synchronized on the map itself. Status changes go to
 * statusListener after the lock is released, and finished deletions go to deleteCallback on the
 * main thread. Setters create a default entry for an unknown key, while getters hand back a
 * detached default instead.
 */
package com.zalralix.any;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by URI, least recently used first. Once more than capacity entries are held, the
 * eldest is dropped and its file deleted; deleteCallback reports how that went.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With capacity 0, any entry put here is evicted again at once, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read into a local before each use, so the null check and the call see the same value.
     */
    volatile DeleteCallback deleteCallback;
    volatile AudioCacheApi.StatusListener statusListener;

    /**
     * Guarded by this map. The loader and saver reach it directly.
     */
    final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;

        // Access order true: get and put move a key to the end, so iteration runs from least to
        // most recently used; containsKey does not reorder.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert: with capacity 2, putting a third key evicts the first
                // and deletes its file.
                if (size() <= capacity) {
                    return false;
                }

                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // A null or empty path, or no file on disk, means nothing is deleted and the callback is
        // never called.
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            return;
        }

        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onDeleted(boolean success) {
                DeleteCallback callback = deleteCallback;

                if (callback != null) {
                    callback.onDelete(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Returns the entry for key, adding a default one first if there is none. The caller holds
     * the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        // This put may evict the eldest entry and start deleting its file.
        if (item == null) {
            item = CacheItem.createDefault();
            items.put(key, item);
        }

        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        AudioCacheApi.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onCacheStatusChange(key, state);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a new default item that is not stored, so changes made to it are
        // lost; for an existing key, get still refreshes its recency.
        return item != null ? item : CacheItem.createDefault();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    void setItemState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }

        // Called outside the lock, so the listener never runs while the map is held.
        notifyStatus(key, state);
    }

    synchronized void setItemFlag(String key, boolean flag) {
        obtain(key).flag = flag;
    }

    synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.size = size;
            item.state = state;
        }

        notifyStatus(key, state);
    }

    boolean isDownloaded(String key) {
        return getItem(key).flag;
    }

    String getCachedPath(String key) {
        String path = getItem(key).path;
        // Never returns null; an unknown key gives an empty string.
        return path != null ? path : "";
    }

    String getTempPath(String key) {
        // Same suffix that FileDownloader writes to: a path ending in a.mp3 gives a.mp3.part.
        return getCachedPath(key) + ".part";
    }

    /**
     * A fresh name in the cache directory with the URI's extension, e.g. ".mp3".
     */
    String getNewTempPath(String uri) {
        // Example: a URI ending in /song.mp3 gives ".mp3", and the file is named by a random UUID
        // plus ".mp3". A last segment without a dot, or no segment at all, gives no extension.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";

        return new File(getDirectory(), UUID.randomUUID().toString() + extension).getPath();
    }

    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Adds only keys this map lacks, so its own entries win. The added CacheItem objects are
     * shared with other, not copied, and each add may evict this map's eldest entry.
     */
    void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    if (!items.containsKey(entry.getKey())) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }
}
