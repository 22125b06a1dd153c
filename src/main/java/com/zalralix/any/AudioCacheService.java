/*
 * Runs an Android service that owns the current audio cache map, tied to a cache file name, and
 * coordinates separate worker services that download files and load, save or update cache files.
 * Requests arrive as onStartCommand actions or through the AudioCacheApi methods. Work is handed
 * off by starting FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, whose
 * results return as local broadcasts to four inner receivers, which are registered in onCreate and
 * unregistered in onDestroy. Those receivers update item states in the current map, maintain a
 * count of active downloads and a set of pending URIs, and rebroadcast AudioCache events to
 * clients. When the count falls to zero, the service saves the map if it changed since the last
 * save and leaves the foreground. A static registry holds maps by file name so a map can be found
 * again from just its name.
 */
package com.zalralix.any;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide and created lazily by registerCache, so it stays null until the first non-empty
     * name is registered; getCache and the merge path check for null because of that.
     * ConcurrentHashMap rejects null keys and values, which registerCache avoids by returning
     * early on empty names and by removing the entry instead of storing a null map.
     */
    @SuppressWarnings({"StaticVariableMayNotBeInitialized", "StaticVariableUsedBeforeInitialization"})
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates: the
     * field initializer, onCreate and switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager: onCreate skips registration when the field is already set, and onDestroy
     * nulls it after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to, empty until switchCache assigns it.
     * Downloads started here carry it as AUDIO_CACHE_FILENAME, and the downloader receiver
     * compares that extra against it to decide whether an event belongs to the current map.
     */
    private String currentFileName = "";
    /**
     * Name of the file whose save is in flight, or empty. saveCache refuses a second save of the
     * same name while it is set, and saver replies are ignored unless their FILENAME matches it.
     */
    private String savingFileName;
    /**
     * Name of the file whose normal load is in flight, or empty. loadCacheFile returns early for
     * this same name, and loader replies for non-merge loads are acted on only when their FILENAME
     * matches, after which it is cleared.
     */
    private String loadingFileName;

    /**
     * Given to every map this service creates or adopts; it turns a map's delete result into a
     * DELETED broadcast on success, or on failure an ERROR broadcast whose message is the
     * localized unable_to_delete_file text filled with the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, msg);
            }
        }
    };

    /**
     * The map every AudioCacheApi call works on. switchCache and a merge-and-delete load replace
     * it; onDestroy detaches its listeners and sets it to null, after which the API methods fall
     * back to false, empty strings, a default item or no action.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener clientListener;
    /**
     * Attached to the current map, and to any map adopted by switchCache or a merge. Each state
     * change stamps lastChangeTime, which keeps hasUnsavedChanges true until a save that started
     * later completes, then broadcasts STATUS_CHANGE with the state's enum name and the cache
     * name.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        public void onCacheStatusChange(String cacheName, CacheItem.CacheState status) {

            // Stamped before broadcasting, so a listener that reacts by requesting a save with
            // ONLY_IF_CHANGED already sees the change as unsaved.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.zalralix.any.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zalralix.any.extra.STATUS", status.name());
            intent.putExtra("com.zalralix.any.extra.FILE", cacheName);

            localBroadcastManager.sendBroadcast(intent);

            if (clientListener != null) {
                clientListener.onCacheStatusChange(cacheName, status);
            }
        }
    };

    /**
     * All three hold System.currentTimeMillis values, and the cache counts as changed while
     * lastChangeTime is greater than lastSaveTime. Example: a save starts at 1000, so
     * saveStartTime is 1000; a change arrives at 1500; SAVED arrives at 2000 and sets lastSaveTime
     * to 1000; 1500 is greater than 1000, so the next saveIfChanged writes again.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Set in onCreate, and used by every broadcast helper, by the status listener and for receiver
     * registration, so none of these may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads the foreground notification is shown for. It is incremented only in
     * showForegroundNotification and decremented by terminal downloader or updater events that are
     * counted. Whenever it reaches zero or below it is clamped to 0, unsaved changes are saved and
     * the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URIs with a download started here or reported as running. It is set to null instead of being
     * left empty, so isPending can short-circuit on null, and each terminal handler removes its
     * URI and nulls the set when it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file name waiting for the current save to end. Each saver reply (saved, cancelled or
     * error) loads it when non-empty and then clears it. A matching LOADED reply and a matching
     * loadCacheFile call also clear it.
     */
    private String pendingFileName = "";

    /**
     * Builds the builder lazily and then reuses it for every notification, so setContentText and
     * setProgress change shared state that the next build carries over. It posts to channel
     * audio_cache, which onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                    .setContentTitle(getString(R.string.status_downloading))
                                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setTicker("")
                                    .setOnlyAlertOnce(true)
                                    .setOngoing(true)
                                    .setShowWhen(false)
                                    ;
        }

        return notificationBuilder;
    }

    /**
     * Counts one more download, then promotes the service. Every call and every progress update
     * uses the same notification id, so a new download replaces the visible notification instead
     * of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null cache removes the entry for the name, and a non-null
     * one replaces any map already stored under it.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(fileName, cache);
            }
            else {
                cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap result = null;

        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(fileName);
        }

        return result;
    }

    /**
     * Handles the five FileDownloader actions. An event concerns this service when its
     * AUDIO_CACHE_FILENAME equals currentFileName or when the current map already contains its
     * URI; events matching neither are ignored, except that DOWNLOADED from another cache file
     * still goes to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheKey = intent.getStringExtra("com.zalralix.any.extra.AUDIO_CACHE_FILENAME");
            // A download started here is tagged with the file name current at that moment, so
            // after a switch to another cache file its events no longer count as the current
            // cache.
            boolean isCurrentCache = (cacheKey != null && cacheKey.equals(currentFileName));

            if ("com.zalralix.any.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalralix.any.extra.FROM_URI");

                // Marking the URI pending lets its terminal event decrement the count through
                // isPending even when the event carries another cache file name.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.zalralix.any.extra.TO_PATH");

                    currentCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markPending(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zalralix.any.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.zalralix.any.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.zalralix.any.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.zalralix.any.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalralix.any.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.zalralix.any.extra.TO_PATH");

                        // The flag is set to true here and cleared by deleteCachedFile once the
                        // file is gone.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean decrement = false;
                        boolean autoplay = intent.getBooleanExtra("com.zalralix.any.extra.AUTOPLAY", false);

                        // The PendingIntent comes from the downloader's extras. A PendingIntent
                        // that was cancelled is ignored, and the rest of the handling still runs.
                        if (autoplay) {
                            PendingIntent playIntent =
                                    intent.getParcelableExtra("com.zalralix.any.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // The event reduces the count only for the current cache file or for a URI
                        // this service has pending; otherwise the count stays as it is.
                        if (isCurrentCache) {
                            decrement = true;
                        }
                        else if (isPending(fromUri)) {
                            decrement = true;
                        }

                        // Removal from the pending set happens whether or not the event is
                        // counted, unlike the CANCELLED and ERROR handlers, which remove the URI
                        // only when they count it.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads active, the first DOWNLOADED leaves 1 and
                        // the notification stays; the second leaves 0, so changes are saved if any
                        // and stopForeground(true) also removes the notification.
                        if (decrement) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The item belongs to another cache file, so AudioCacheUpdater is asked to
                    // record it there. This runs even when the current map does not contain the
                    // URI, but only when the cache name, URI and target path are all non-empty.
                    if (!isCurrentCache) {
                        // update the item in the cache file it belongs to

                        String toPath = intent.getStringExtra("com.zalralix.any.extra.TO_PATH");

                        if (cacheKey != null && cacheKey.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0)
                        {
                            Intent workIntent = new Intent("com.zalralix.any.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // The updater receives every extra the downloader sent, including
                                // any autoplay ones, and the three extras put afterwards override
                                // same-named ones.
                                workIntent.putExtras(intent.getExtras());
                            }

                            workIntent.putExtra("com.zalralix.any.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            workIntent.putExtra("com.zalralix.any.extra.KEY", fromUri);
                            workIntent.putExtra("com.zalralix.any.extra.PATH", toPath);

                            // ContextCompat calls startForegroundService on Android O and later
                            // and startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, workIntent);
                        }
                    }
                }

                // A DOWNLOADED event needs no further action checks.
                return;
            }

            // Progress updates only change the notification text and bar. The file name is the
            // text after the last '/' or, if there is none, after the last backslash:
            // "/cache/a.mp3" gives "a.mp3", and a path with neither separator is shown whole.
            if ("com.zalralix.any.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalralix.any.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.zalralix.any.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.zalralix.any.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.zalralix.any.extra.TO_PATH");

                        String filename = "";

                        if (path != null) {
                            filename = path;
                            int sepIdx = path.lastIndexOf('/');

                            if (sepIdx < 0) {
                                sepIdx = path.lastIndexOf('\\');
                            }

                            if (sepIdx >= 0) {
                                filename = path.substring(sepIdx + 1);
                            }
                        }

                        // setProgress takes ints, so the long byte counts are narrowed and keep
                        // their value only up to Integer.MAX_VALUE.
                        Notification notification =
                                getNotificationBuilder().setContentText(filename)
                                        .setProgress((int) total, (int) progress, false).build();
                        // Posting under the foreground notification's id updates it in place, and
                        // setOnlyAlertOnce keeps repeated updates silent.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.zalralix.any.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalralix.any.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        // The item is marked CANCELLED even when the event is not counted; pending
                        // removal and the decrement happen only when it is.
                        currentCache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean decrement = false;

                        if (isCurrentCache) {
                            decrement = true;
                        }
                        else if (isPending(fromUri)) {
                            decrement = true;
                        }

                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Sets the item to ERROR. When the downloader supplied a message, the message is
            // rebroadcast in the FILE extra; otherwise broadcastError sends an empty FILE.
            // Counting then follows the same rule as CANCELLED.
            if ("com.zalralix.any.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalralix.any.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        currentCache.setItemState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.zalralix.any.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.zalralix.any.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.zalralix.any.extra.FILE", errorMessage);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean decrement = false;

                        if (isCurrentCache) {
                            decrement = true;
                        }
                        else if (isPending(fromUri)) {
                            decrement = true;
                        }

                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies for two kinds of load: normal loads started by loadCacheFile and
     * tracked by loadingFileName, and merge-and-delete loads started by mergeCacheFile, which
     * carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalralix.any.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zalralix.any.extra.MERGE_AND_DELETE", false);

                    // A merge takes effect only when a map is registered under the loaded name;
                    // without one nothing changes and no LOADED broadcast is sent.
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // Excluding the current file keeps a map from being merged into itself and
                        // then having its own file deleted.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(filename);

                            if (cache != null) {
                                cache.deleteCallback = deleteListener;
                                cache.statusListener = cacheStatusListener;

                                // The loaded map absorbs the current map's items and then becomes
                                // current, so items added before the merge survive it.
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }

                                currentCache = cache;

                                // Re-registered under the current name so that later lookups and
                                // saves of the current file get the merged map.
                                registerCache(currentFileName, currentCache);

                                File toFile = getFileStreamPath(filename);
                                final String toPath = toFile.getAbsolutePath();

                                // The merged file is deleted in the background, and the result is
                                // ignored.
                                if (toFile.exists()) {
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                }
                                            });
                                    deleteTask.execute(toPath);
                                }

                                // Marked so that later mergeCacheFile calls skip this name, and
                                // its registry entry is dropped because the file is gone.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Stamping the change time makes the merged contents count as unsaved,
                            // so the next saveIfChanged writes them to the current file.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A normal load applies only if its file is still the current one. When no
                        // map is registered under the name, switchCache installs a fresh one, and
                        // its loadCacheFile call returns early because loadingFileName still holds
                        // this name until it is cleared afterwards.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
            }

            // Only the load in flight is reported as cancelled; replies for other names are
            // ignored.
            if ("com.zalralix.any.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            }

            // For a merge load, a missing file is only remembered so merges skip it. For a normal
            // load, the in-flight name produces a generic ERROR broadcast and frees
            // loadingFileName.
            if ("com.zalralix.any.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.zalralix.any.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            // Merge-load errors are dropped without marking the name, so a later mergeCacheFile
            // asks the loader for it again.
            if ("com.zalralix.any.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.zalralix.any.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the file name in the private preferences
     * "AudioCacheService"; apply updates the in-memory copy at once and writes to disk
     * asynchronously. Nothing in this class sets the key back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String key = "notfound_" + filename;

                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name that was never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;

        if (filename == null || filename.length() == 0) {
            return result;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if (prefs != null) {
            String key = "notfound_" + filename;

            result = prefs.getBoolean(key, false);
        }

        return result;
    }

    /**
     * Every matching saver outcome clears savingFileName and then starts any pending load. Only
     * SAVED advances lastSaveTime, so after a cancel or an error the changes stay unsaved and the
     * next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalralix.any.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped with the time the save started, so a change recorded while the saver
                    // was writing still counts as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zalralix.any.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zalralix.any.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared before the pending load starts, so a later saveCache of the same
                    // name is no longer blocked.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCacheFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.zalralix.any.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCacheFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.zalralix.any.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCacheFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater about one item written into another cache file. Each
     * reply with an empty KEY is ignored. A pending key is removed from the set and counted off
     * activeDownloads; SAVED is rebroadcast as DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalralix.any.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String itemKey = intent.getStringExtra("com.zalralix.any.extra.KEY");

                if (itemKey == null || itemKey.length() == 0) {
                    return;
                }

                String itemPath = intent.getStringExtra("com.zalralix.any.extra.PATH");

                // Autoplay is read from the reply's extras, which the updater request was given a
                // copy of.
                boolean doAutoPlay = intent.getBooleanExtra("com.zalralix.any.extra.AUTOPLAY", false);

                if (doAutoPlay) {
                    PendingIntent playIntent =
                            intent.getParcelableExtra("com.zalralix.any.extra.AUTOPLAY_INTENT");

                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                if (isPending(itemKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(itemKey);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(itemKey, itemPath);

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(itemKey, itemPath);
                }
            }

            // A cancelled update sends no broadcast and only adjusts the pending set and the
            // count.
            if ("com.zalralix.any.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String itemKey = intent.getStringExtra("com.zalralix.any.extra.KEY");

                if (itemKey == null || itemKey.length() == 0) {
                    return;
                }

                if (isPending(itemKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(itemKey);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // An updater error is handled like a cancellation: no broadcast, only the pending set
            // and the count change.
            if ("com.zalralix.any.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String itemKey = intent.getStringExtra("com.zalralix.any.extra.KEY");

                if (itemKey == null || itemKey.length() == 0) {
                    return;
                }

                if (isPending(itemKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(itemKey);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Order matters: the broadcast manager comes first because the status listener and the
     * receivers use it, and the notification channel must exist before the first foreground
     * notification posts to audio_cache. After that the current map gets the status listener, and
     * the four receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY one, so status changes are never attached to
        // the shared map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        currentCache.statusListener = cacheStatusListener;

        // register receivers

        if (downloaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.zalralix.any.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalralix.any.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalralix.any.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalralix.any.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalralix.any.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.zalralix.any.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalralix.any.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalralix.any.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // Registration starts with no save in flight, so the first saveCache call for any
                // name goes through.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.zalralix.any.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalralix.any.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalralix.any.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalralix.any.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.zalralix.any.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalralix.any.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalralix.any.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means that if the system kills the service, it is not restarted
     * unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, @SuppressWarnings("unused") int flags, @SuppressWarnings("unused") int startId) {
        String action = intent.getAction();

        if (action.equals("com.zalralix.any.AudioCache.action.START")) {
        }
        else if (action.equals("com.zalralix.any.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");

            // An empty FILENAME falls back to the current file; if both are empty, saveCache
            // returns without saving.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.zalralix.any.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only while lastChangeTime is newer than
            // lastSaveTime; without it, the save always runs.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.zalralix.any.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalralix.any.extra.FILENAME");

            // Same fallback as for saving; loadCacheFile ignores an empty name and a name that is
            // already loading.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            loadCacheFile(filename);
        }
        else if (action.equals("com.zalralix.any.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.zalralix.any.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zalralix.any.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalralix.any.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalralix.any.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.zalralix.any.extra.AUTOPLAY_INTENT");

            // The download result is discarded here; callers learn the outcome only from the
            // broadcasts.
            download(fromUri, overwrite, autoplay, playIntent);
        }
        else if (action.equals("com.zalralix.any.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zalralix.any.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so worker replies stop arriving, including the reply to
     * the save started just after. The map stays in the static registry, so its listeners are
     * detached to stop it calling back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        // unregister receivers

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    /**
     * With no map registered under the name, a fresh map is installed and registered and the file
     * is loaded into it; otherwise the registered map is adopted with this service's listeners
     * and, if merge is true, absorbs the current map's items. In both cases the name becomes
     * current last.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);

        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;

            registerCache(fileName, currentCache);

            loadCacheFile(fileName);
        }
        else {
            cache.deleteCallback = deleteListener;
            cache.statusListener = cacheStatusListener;

            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }

        currentFileName = fileName;
    }

    /**
     * Saves the current map under the current name only when lastChangeTime is newer than
     * lastSaveTime.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) {
            return;
        }

        saveCache(currentFileName, currentCache);
    }

    /**
     * loadingFileName is set before the loader starts, so a repeat call for the same name returns
     * early until a reply clears it. The loader receives only the file name.
     */
    final void loadCacheFile(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zalralix.any.extra.FILENAME", filename);

        loadingFileName = filename;

        startService(intent);

        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    private void saveFile(@SuppressWarnings("SameParameterValue") String filename) {
        saveCache(filename, currentCache);
    }

    /**
     * Ignores empty names, a null map and a name already being saved. The saver is given only the
     * file name, so the map is registered under that name first.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0 || cache == null) {
            return;
        }

        if (filename.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.zalralix.any.extra.FILENAME", filename);
        savingFileName = filename;
        // Recorded just before the saver starts; SAVED later copies it into lastSaveTime.
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started.
     * Returns false for a null or empty URI, no current map, or no network. The notification is
     * shown and counted only when a download is started.
     */
    public final boolean download(String fromUri, boolean clobber, boolean autoplay, PendingIntent playIntent) {
        // A URI already pending returns true at once, so repeated requests do not start a second
        // download or bump the count.
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // exists in cache and on disk

            if (!clobber && currentCache.isDownloaded(fromUri)) {
                String toPath = currentCache.getCachedPath(fromUri);
                File f = new File(toPath);

                if (f.exists()) {
                    currentCache.setItemState(fromUri, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(fromUri, toPath);

                    return true;
                }
            }

            // Without a network nothing is queued and the method returns false, leaving the item's
            // state unchanged.
            if (NetworkUtils.isAvailable()) {
                currentCache.setItemState(fromUri, CacheItem.CacheState.QUEUED);

                File f = new File(currentCache.getDirectory());
                f.mkdirs();

                // The temp path is stored as the item's path before TO_PATH is read back through
                // getCachedPath, so the downloader writes to whatever path the map now reports.
                String tempPath = currentCache.getNewTempPath(fromUri);
                currentCache.setItemPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zalralix.any.extra.FROM_URI", fromUri);
                intent.putExtra("com.zalralix.any.extra.TO_PATH", currentCache.getCachedPath(fromUri));
                intent.putExtra("com.zalralix.any.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zalralix.any.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.zalralix.any.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.zalralix.any.extra.TIMESTAMP", System.currentTimeMillis());

                if (playIntent != null) {
                    intent.putExtra("com.zalralix.any.extra.AUTOPLAY_INTENT", playIntent);
                }

                // The downloader is always told OVERWRITE false, whatever clobber was.
                intent.putExtra("com.zalralix.any.extra.OVERWRITE", false);

                // Lists text/html among the response types the downloader is told to refuse.
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra("com.zalralix.any.extra.UNACCEPTABLE_MIME_TYPES", types);

                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText("").build();
                // The notification is counted and shown before the downloader starts, and the URI
                // is marked pending last.
                showForegroundNotification(notification);
                startService(intent);
                markPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * ArraySet ignores duplicates, so marking a URI from both download() and a DOWNLOADING event
     * keeps a single entry.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Strictly newer: both timestamps start at 0, so a new service reports no changes until a
     * status change or a merge stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalralix.any.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralix.any.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalralix.any.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalralix.any.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralix.any.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalralix.any.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralix.any.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalralix.any.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralix.any.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalralix.any.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalralix.any.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralix.any.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalralix.any.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zalralix.any.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE, while broadcastErrorMessage puts the key in
        // FILE and the text in ERROR_MESSAGE; listeners must handle both layouts.
        intent.putExtra("com.zalralix.any.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.zalralix.any.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralix.any.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zalralix.any.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map under its name before saving it.
     */
    private void saveCurrent() {
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    // Implementation of AudioCacheApi:

    @Override
    public void selectCacheFile(String filename) {
        // Three cases: the same name does nothing; with no current name yet, the current map's
        // items are merged into the map for the new name; otherwise the current map is saved, then
        // the switch happens without merging. Example: current "a", selecting "b" saves "a" and
        // then adopts or loads "b".
        if (filename.length() > 0) {
            if (currentCache != null) {
                // same cache

                if (filename.equals(currentFileName)) {
                    return;
                }

                // no cache file selected yet: merge into the new one

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // save the current cache before switching

                saveCurrent();
            }

            switchCache(filename, false);
        }
    }


    @Override
    public void mergeCacheFile(String filename) {
        // Skips names marked not found and the current file. The loader reply is handled by the
        // merge branch of the loader receiver.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zalralix.any.extra.FILENAME", filename);
            intent.putExtra("com.zalralix.any.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    @Override
    public boolean downloadFile(String key) {
        // Plain download with no overwrite and no autoplay.
        return download(key, false, false, null);
    }

    @Override
    public boolean deleteCachedFile(final String key) {
        boolean success = false;

        // Returns true when the map reports the key as downloaded and a network is available, even
        // if the background delete fails later; that outcome arrives only as a DELETED or ERROR
        // broadcast. An empty cached path also returns true and changes nothing.
        if (currentCache != null && key != null && key.length() > 0) {
            if (NetworkUtils.isAvailable() && currentCache.isDownloaded(key)) {
                final String path = currentCache.getCachedPath(key);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        FileDeleteTask deleteTask =
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {
                                            // keep the item in the cache, just clear its flag

                                            currentCache.setItemFlag(key, false);
                                            currentCache.setItemState(key, CacheItem.CacheState.READY);

                                            broadcastDeleted(key, path);
                                        }
                                        else {
                                            String msg = getString(R.string.unable_to_delete_file, path);
                                            broadcastErrorMessage(key, msg);
                                        }
                                    }
                                });
                        deleteTask.execute(path);
                    }
                    else {
                        // keep the item in the cache, just clear its flag

                        currentCache.setItemFlag(key, false);
                        currentCache.setItemState(key, CacheItem.CacheState.READY);
                    }
                }

                success = true;
            }
        }

        return success;
    }

    @Override
    public boolean isDownloaded(String key) {
        // The lookups below fall back to false, an empty string or a default item once the current
        // map is null after onDestroy.
        return currentCache != null && currentCache.isDownloaded(key);
    }

    @Override
    public boolean isInCache(String key) {
        return currentCache != null && currentCache.contains(key);
    }

    @Override
    public String getCachedPath(String key) {
        return currentCache != null ? currentCache.getCachedPath(key) : "";
    }

    @Override
    public String getTempPath(String key) {
        return currentCache != null ? currentCache.getTempPath(key) : "";
    }

    @Override
    public CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }

        return CacheItem.createDefault();
    }

    @Override
    public String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are sent a CANCEL. The downloader's resulting CANCELLED
        // broadcast is what updates the state and the count.
        if (currentCache != null && key != null && key.length() > 0) {
            // only queued or running downloads can be cancelled

            CacheItem.CacheState state = currentCache.getState(key);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.zalralix.any.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.zalralix.any.extra.FROM_URI", key);
                cancelIntent.putExtra("com.zalralix.any.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.zalralix.any.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public void setItemState(String fromUri, CacheItem.CacheState state) {
        // The setters delegate to the current map and do nothing once onDestroy has cleared it;
        // the map's status listener then reports each state change.
        if (currentCache != null) {
            currentCache.setItemState(fromUri, state);
        }
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setItemFlag(key, flag);
        }
    }

    @Override
    public void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setItemSize(fromUri, size);
        }
    }

    @Override
    public void setItemSizeAndState(String fromUri, int size, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setItemSizeAndState(fromUri, size, state);
        }
    }
}
