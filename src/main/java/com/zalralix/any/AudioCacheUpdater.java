/*
 * Handles SET_DOWNLOADED: marks a key as downloaded, with its path, in a named cache map and
 * writes that map back to its file, running in the foreground like AudioCacheSaver. Any other
 * action is ignored and broadcasts nothing. Otherwise a broadcast ending in SAVED, CANCELLED or
 * ERROR carries all of the start intent's extras.
 */
package com.zalralix.any;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks an item downloaded in a cache file other than the one AudioCacheService has selected.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.zalralix.any.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("com.zalralix.any.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalralix.any.extra.KEY");
        String result = "SAVED";

        try {
            // the registered map is the newest copy; without one the file is read
            AudioCacheMap cache = AudioCacheService.getCache(filename);

            if (cache == null) {
                // A map read here is not registered, so it lives only until it is written. A
                // missing file throws FileNotFoundException and ends as ERROR.
                cache = AudioCacheLoader.read(this, filename);
            }

            // These setters add an unknown key, which may evict the map's eldest entry.
            cache.setItemFlag(key, true);
            cache.setItemPath(key, intent.getStringExtra("com.zalralix.any.extra.PATH"));
            cache.setItemState(key, CacheItem.CacheState.DOWNLOADED);

            // The map has already been changed when a cancel is seen; only the file write is
            // skipped.
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheSaver.write(this, filename, cache);
            }
        }
        catch (IOException | RuntimeException e) {
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.zalralix.any.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
