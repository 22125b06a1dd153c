/*
 * Downloads one URI per queued intent into a temporary part file and renames it into place. Each
 * step is reported by a local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. Cancels arrive as CANCEL intents and are recorded at once in onStartCommand.
 * The worker checks them before connecting, between chunks and after the copy, by comparing each
 * download's TIMESTAMP with the URI's latest cancel time. Download intents carry no action; their
 * extras name the source, the target, an optional Accept header, the rejected MIME types and
 * whether to overwrite.
 */
package com.zalralix.any;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, through TO_PATH + ".part", one start intent at a time. Every
 * broadcast carries the start intent's extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.zalralix.any.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.zalralix.any.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.zalralix.any.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.zalralix.any.extra.TIMESTAMP";

    /**
     * URI to the time of its latest cancel. Written in onStartCommand on the main thread, read on
     * the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here, at once on the main thread; the intent still reaches
        // onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            if (fromUri != null) {
                // A cancel without a timestamp counts as issued now.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download is cancelled by any cancel of its URI issued at or after its own start time.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a download stamped 1000 is cancelled by a cancel at 1500 but not by one at 900.
        // A download without a timestamp reads as 0, so any recorded cancel of its URI stops it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(Intent source, String event, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras are copied first, so extras given here override any with the same name.
        intent.putExtras(source);

        if (extras != null) {
            intent.putExtras(extras);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent source, String message) {
        broadcast(source, "ERROR", new Intent().putExtra("com.zalralix.any.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads; CANCEL intents and null intents end here
        // with no broadcast.
        if (intent == null || intent.getAction() != null) {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra("com.zalralix.any.extra.TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File toFile = new File(toPath);
        File partFile = new File(toPath + ".part");

        // Catches a cancel queued while this download waited behind others.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }

        // Unless OVERWRITE is set, an existing target counts as already downloaded, and no
        // connection is made.
        if (!intent.getBooleanExtra("com.zalralix.any.extra.OVERWRITE", false) && toFile.exists()) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }

        broadcast(intent, "DOWNLOADING", null);

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();

            String accept = intent.getStringExtra("com.zalralix.any.extra.ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();

            // Any status outside 200 to 299, such as 404, ends with ERROR before the part file is
            // created.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }

            // "text/html; charset=utf-8" is matched as "text/html"
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.zalralix.any.extra.UNACCEPTABLE_MIME_TYPES");

            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType + ": " + fromUri);
                return;
            }

            // This is -1 when the server sends no length, and it is passed through as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long progress = 0;
            byte[] buffer = new byte[8192];
            int count;

            // The part file is opened fresh, replacing leftovers of an earlier attempt; both
            // streams close before the rename or delete below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel takes effect within one buffer of up
                    // to 8192 bytes.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }

                    out.write(buffer, 0, count);
                    progress += count;

                    Intent progressExtras = new Intent();
                    progressExtras.putExtra("com.zalralix.any.extra.PROGRESS_BYTES", progress);
                    progressExtras.putExtra("com.zalralix.any.extra.TOTAL_BYTES", total);
                    broadcast(intent, "PROGRESS", progressExtras);
                }
            }

            // Checked again because break only leaves the loop, and a cancel may also arrive after
            // the last chunk.
            if (isCancelled(fromUri, timestamp)) {
                partFile.delete();
                broadcast(intent, "CANCELLED", null);
            }
            else if (partFile.renameTo(toFile)) {
                broadcast(intent, "DOWNLOADED", null);
            }
            else {
                partFile.delete();
                broadcastError(intent, "Unable to rename " + partFile + " to " + toFile);
            }
        }
        catch (IOException e) {
            // Network and file errors drop the partial file and report the exception text.
            partFile.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            // Runs on every path, including the early returns after a bad status or content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
