/*
 * Saves a registered AudioCacheMap to the private file it is registered under, one tab-separated
 * line per item, as a foreground IntentService. onStartCommand promotes the service to the
 * foreground before each intent is queued. onHandleIntent fetches the map from AudioCacheService,
 * writes it with write, and always broadcasts an action ending in SAVED, CANCELLED or ERROR, with
 * FILENAME. AudioCacheUpdater also uses write and startForeground.
 */
package com.zalralix.any;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * One line per item, least recently used first: key, flag, path, size and state, split by tabs.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content, so the file holds exactly the map's current
        // entries.
        try (Writer writer = new BufferedWriter(
                new OutputStreamWriter(context.openFileOutput(filename, MODE_PRIVATE), "UTF-8"))) {
            // The lock is held for the whole loop, because another thread changing the
            // access-ordered map during iteration would break it; entrySet iteration itself leaves
            // the order untouched.
            synchronized (cache) {
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    CacheItem item = entry.getValue();

                    writer.write(entry.getKey() + "\t" + item.flag + "\t" + item.path + "\t" + item.size
                            + "\t" + item.state.name() + "\n");
                }
            }
        }
    }

    /**
     * Started with startForegroundService, so every start must be answered with startForeground.
     * The saver (2) and updater (3) keep ids apart from AudioCacheService's notification, so
     * stopping one does not take down another's.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done before super queues the intent, so the foreground requirement is met even when the
        // intent waits behind others.
        startForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";

        // A cancel seen before writing leaves the file unchanged.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (cache == null) {
            // If no map is registered under this name, the result is ERROR and the file is not
            // touched.
            result = "ERROR";
        }
        else {
            try {
                write(this, filename, cache);
            }
            catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent("com.zalralix.any.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalralix.any.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
