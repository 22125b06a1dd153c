/*
 * Turns a track location into one that can be played. Plain locations go straight back through
 * onResult. For .m3u and .pls locations, start downloads the file on a new thread, firstEntry
 * picks out the first entry, and the outcome is posted to the main looper as either onResult or
 * onError.
 */
package com.zalralix.any;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

/**
 * Resolves a track's location to the location to play. A .m3u or .pls playlist is fetched off
 * the main thread and its first entry is the result. Any other location is the result as it is.
 * The callback runs on the main thread.
 */
final class PlaylistRequest {

    interface PlaylistCallback {

        void onResult(PlaylistResult result);

        /** Code -1: the playlist cannot be read. Code -3: it has no entry. */
        void onError(String message, int code);
    }

    private final Context context;
    private final String location;
    private final PlaylistCallback callback;

    PlaylistRequest(Context context, String location, PlaylistCallback callback) {
        this.context = context;
        this.location = location;
        this.callback = callback;
    }

    void start() {
        // The match is case-insensitive and on the end of the whole string, so LIST.PLS counts but
        // list.m3u?x=1 is treated as plain. Plain locations call back synchronously, on the
        // caller's thread.
        final String lower = location.toLowerCase(Locale.ROOT);
        final boolean pls = lower.endsWith(".pls");
        if (!pls && !lower.endsWith(".m3u")) {
            callback.onResult(new PlaylistResult(location));
            return;
        }
        // The handler is bound to the main looper, so the post below runs the callback there
        // whatever thread called start.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String entry = null;
                String message = null;
                int code = 0;
                try {
                    entry = firstEntry(pls);
                    if (entry == null) {
                        message = context.getString(R.string.playlist_empty, location);
                        code = -3;
                    }
                } catch (IOException e) {
                    message = context.getString(R.string.playlist_unreadable, location);
                    code = -1;
                }
                // These are copied into finals for the posted Runnable; exactly one of result and
                // error is non-null.
                final String result = entry;
                final String error = message;
                final int errorCode = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onResult(new PlaylistResult(result));
                        } else {
                            callback.onError(error, errorCode);
                        }
                    }
                });
            }
        }).start();
    }

    /** The first entry of the playlist, resolved against its location, or null. */
    private String firstEntry(boolean pls) throws IOException {
        // A malformed URL or a failed fetch throws an IOException, which start reports as code -1.
        final URL url = new URL(location);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                final int equals = line.indexOf('=');
                if (pls && line.regionMatches(true, 0, "File", 0, 4) && equals > 0) {
                    return new URL(url, line.substring(equals + 1).trim()).toString();
                }
                if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                    return new URL(url, line).toString();
                }
            }
        }
        return null;
    }
}
