/*
 * Loads a tab-separated cache file from private storage into a fresh AudioCacheMap and, unless the
 * service is being destroyed, registers it with AudioCacheService under the file name. read is the
 * parser, and AudioCacheUpdater also calls it directly. onHandleIntent runs it on the worker
 * thread and always ends with a local broadcast. The broadcast's action ends in LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR, and it carries FILENAME and MERGE_AND_DELETE back.
 */
package com.zalralix.any;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache file from the app's private files into a new map and registers it with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the lines AudioCacheSaver.write makes: key, flag, path, size and state, split by tabs,
     * which URIs cannot hold unescaped.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map has no delete callback, so an eviction during loading still deletes the evicted
        // item's file but reports it to no one.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // A line with fewer than five fields, a bad number or an unknown state name throws
                // a RuntimeException, which onHandleIntent turns into ERROR.
                String[] fields = line.split("\t", -1);

                CacheItem item = CacheItem.createDefault();
                item.flag = Boolean.parseBoolean(fields[1]);
                item.path = fields[2];
                item.size = Integer.parseInt(fields[3]);
                item.state = CacheItem.CacheState.valueOf(fields[4]);

                // Lines are put in file order, and write emits the least recently used item first,
                // so the access order is rebuilt as it was saved.
                cache.items.put(fields[0], item);
            }
        }

        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");
        String result;

        try {
            AudioCacheMap cache = read(this, filename);

            // The file has already been read in full at this point; a cancel only keeps the result
            // from being registered.
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e) {
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.zalralix.any.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalralix.any.extra.FILENAME", filename);
        resultIntent.putExtra("com.zalralix.any.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zalralix.any.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
