/*
 * Robolectric tests of AudioCacheService that do the framework's part by hand. start calls
 * onStartCommand directly. next and run take the IntentService starts the service queued, such as
 * FileDownloader, AudioCacheLoader or AudioCacheUpdater, and run them on the test thread. idle
 * drains the main looper so local broadcasts get delivered. A recorder receiver keeps every
 * broadcast in events, and last finds the newest of one kind. Checks go through the AudioCacheApi
 * taken from the service's binder, and a local HttpServer serves the files to download.
 */
package com.zalralix.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String X = "com.zalralix.any.extra.";
    private static final String A = "com.zalralix.any.AudioCache.action.";
    /**
     * Served for every URL. Its 17 bytes are what the download test expects in the cached file and
     * as the final progress value.
     */
    private static final byte[] BODY = "not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> events = new ArrayList<>();
    /**
     * Read inside the receiver at each PROGRESS broadcast, so the test checks the notification as
     * it stood then, not at the end of the test.
     */
    private Notification progressNotification;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;
    private HttpServer server;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        api = (AudioCacheApi) ((LocalBinder<?>) service.onBind(new Intent())).getService();
        // registered after the service, so it sees each broadcast after the service has handled it
        IntentFilter filter = new IntentFilter("com.zalralix.any.FileDownloader.broadcast.PROGRESS");
        // Every broadcast the tests read must be listed here; last returns null for an action the
        // filter leaves out.
        for (String event : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED STATUS_CHANGE".split(" ")) {
            filter.addAction("com.zalralix.any.AudioCache.broadcast." + event);
        }
        // Lets broadcasts that carry the default category match; a filter without that category
        // rejects them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) {
            server.stop(0);
        }
    }

    /** A URI on a local server: "error" names answer 500, "page" names text/html, others audio. */
    private String url(String name) throws Exception {
        // The server starts lazily on port 0, so the system picks a free port, and later calls in
        // the same test reuse it.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // url("error.mp3") answers 500 with audio/mpeg, url("page.mp3") answers 200 with
                // text/html, and any other name answers 200 with audio/mpeg.
                exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(path.contains("error") ? 500 : 200, BODY.length);
                exchange.getResponseBody().write(BODY);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent last(String event) {
        for (int i = events.size() - 1; i >= 0; i--) {
            // Matching with the dot keeps last("LOADED") from returning a DOWNLOADED broadcast,
            // since that action ends with DOWNLOADED but not with .LOADED. Scanning backward gives
            // the newest match; null means none arrived.
            if (events.get(i).getAction().endsWith("." + event)) {
                return events.get(i);
            }
        }
        return null;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, bounded, for work done on a background thread. */
    private void await(String event) throws InterruptedException {
        // Waits at most 100 rounds of 50 ms, about 5 seconds. It returns quietly on timeout, and
        // the assertions that follow fail instead.
        for (int i = 0; i < 100 && last(event) == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private void start(Intent intent) {
        // Uses flags 0 and start id 1; the intent reaches the service without the framework.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** Takes the next start of cls, skipping starts of other services. */
    private Intent next(Class<?> cls) {
        // Starts of other services are consumed and lost. If no start of cls is queued, the shadow
        // returns null and the loop fails with a NullPointerException.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    private <T extends IntentService> void run(Class<T> cls) {
        // handleIntent runs the service's work synchronously on the test thread, and idle then
        // delivers the broadcasts that work sent.
        Robolectric.buildIntentService(cls, next(cls)).create().handleIntent();
        idle();
    }

    @Test
    public void downloadFetchesTheFileOnceAndAutoplays() throws Exception {
        String uri = url("song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play);
        // The DOWNLOAD start only queues FileDownloader; nothing is fetched until run executes it.
        start(download);
        run(FileDownloader.class);

        assertEquals(uri, last("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        Intent downloaded = last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals(api.getCachedPath(uri), downloaded.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(api.getCachedPath(uri)).toPath()));
        assertTrue(api.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, api.getCacheItem(uri).state);
        assertEquals(BODY.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        // The autoplay PendingIntent, sent once the download finishes, is the first broadcast the
        // shadow application recorded.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second DOWNLOAD of the same URI is answered from the cache at once, with no downloader
        // run, and ends foreground mode.
        start(download);
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void serverErrorsAndHtmlEndInError() throws Exception {
        for (String name : new String[] {"error.mp3", "page.mp3"}) {
            String uri = url(name);
            start(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", uri));
            run(FileDownloader.class);

            assertNotNull(last("ERROR"));
            assertEquals(CacheItem.CacheState.ERROR, api.getCacheItem(uri).state);
            assertFalse(api.isDownloaded(uri));
            // Cleared so that the second name's ERROR check cannot pass on the first name's
            // broadcast.
            events.clear();
        }
    }

    @Test
    public void cancelDownloadStopsTheDownloader() {
        String uri = "http://localhost/cancelled.mp3";
        api.downloadFile(uri);
        api.cancelDownload(uri);
        // Nothing serves this URI. Two FileDownloader starts are queued: the first builds the
        // service, and the second goes through onStartCommand before handleIntent runs the first.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, next(FileDownloader.class)).create();
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        downloader.handleIntent();
        idle();

        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals(CacheItem.CacheState.CANCELLED, api.getCacheItem(uri).state);
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() throws Exception {
        String uri = "http://localhost/deleted.mp3";
        api.downloadFile(uri);
        File file = new File(api.getCachedPath(uri));
        // The test writes the cached file itself, since this URI was never downloaded.
        Files.write(file.toPath(), BODY);
        api.setItemFlag(uri, true);

        start(new Intent(A + "DELETE").putExtra(X + "FROM_URI", uri));
        // Awaited rather than idled once, because the deletion finishes on a background thread.
        await("DELETED");

        assertEquals(uri, last("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(api.isDownloaded(uri));
    }

    @Test
    public void cacheFilesAreSavedLoadedAndMerged() throws Exception {
        String a = "http://localhost/a.mp3";
        String b = "http://localhost/b.mp3";
        api.setItemFlag(a, true);
        start(new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "one.cache"));
        run(AudioCacheSaver.class);
        assertEquals("one.cache", last("SAVED").getStringExtra(X + "FILENAME"));

        // After one.cache is registered and selected, and before the loader runs, a is not
        // reported as downloaded; run then executes that loader.
        AudioCacheService.registerCache("one.cache", null);
        api.selectCacheFile("one.cache");
        assertFalse(api.isDownloaded(a));
        run(AudioCacheLoader.class);
        assertEquals("one.cache", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(api.isDownloaded(a));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemFlag(b, true);
        // two.cache is written straight to disk and then merged. The merge keeps a and adds b, and
        // the service later removes the merged file, which is polled here for up to 5 seconds.
        AudioCacheSaver.write(app, "two.cache", other);
        api.mergeCacheFile("two.cache");
        run(AudioCacheLoader.class);
        assertEquals("two.cache", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(api.isDownloaded(a) && api.isDownloaded(b));
        File two = app.getFileStreamPath("two.cache");
        for (int i = 0; i < 100 && two.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(two.exists());

        start(new Intent(A + "LOAD_CACHE").putExtra(X + "FILENAME", "missing.cache"));
        run(AudioCacheLoader.class);
        assertNotNull(last("ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        String uri = url("other.mp3");
        api.selectCacheFile("other.cache");
        start(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", uri));
        // The selection changes after the download starts but before it runs, so the result must
        // reach other.cache through AudioCacheUpdater; it is checked by reading that file from
        // disk.
        api.selectCacheFile("main.cache");
        run(FileDownloader.class);
        run(AudioCacheUpdater.class);

        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        CacheItem item = AudioCacheLoader.read(app, "other.cache").getItem(uri);
        assertTrue(item.flag);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(item.path).exists());
    }

    @Test
    public void droppedItemsAreDeletedFromDisk() throws Exception {
        String dropped = "http://localhost/dropped.mp3";
        String stuck = "http://localhost/stuck.mp3";
        api.downloadFile(dropped);
        api.downloadFile(stuck);
        File file = new File(api.getCachedPath(dropped));
        File dir = new File(api.getCachedPath(stuck));
        Files.write(file.toPath(), BODY);
        // dropped has a plain file at its cached path and stuck has a non-empty directory, so
        // deleting dropped succeeds and deleting stuck fails.
        new File(dir, "inside").mkdirs();

        // Adding as many READY items as the default cache size pushes both earlier items out of
        // the cache, which starts their deletion in the background.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            api.setItemState("http://localhost/" + i + ".mp3", CacheItem.CacheState.READY);
        }
        await("DELETED");
        await("ERROR");

        assertFalse(api.isInCache(dropped) || api.isInCache(stuck));
        assertEquals(dropped, last("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
                last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        // The directory the service could not delete is removed by hand.
        new File(dir, "inside").delete();
        dir.delete();
    }
}
