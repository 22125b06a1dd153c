/*
 * Holds a playlist's metadata and tracks and moves it between forms: PlaylistBuilder turns string
 * arrays into a Playlist, and PlaylistFile writes a Playlist as line-per-object JSON in private
 * storage or reads one back. Each PlaylistFile is used one way: built with a playlist and then
 * save is called, or built empty and then open is called, followed by getPlaylist. Both helpers
 * keep a volatile state that their loops poll, so another thread can stop them by setting
 * CANCELLED.
 */
package com.zalralix.any;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. PlaylistFile reads and writes it in the app's private
 * files, and PlaylistBuilder makes it from the string arrays of a screen.
 */
public class Playlist {

    /**
     * Absent metadata stays null or zero. save leaves null strings out of the JSON, getPlaylist's
     * null fallbacks bring them back as null, and missing numbers read as 0.
     */
    String id;
    String name;
    int version;
    int flags;
    String description;
    String tags;
    String location;
    String cover;
    String mode;
    String category;
    String source;
    String baseUri;
    String thumbnailUri;
    String defaultTrackType;
    String author;
    long created;
    long modified;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The new Playlist gets its own track list, but the AudioItem objects are shared with other,
     * so editing an item shows in both.
     */
    private Playlist(Playlist other) {
        this(other.id, other.name);
        version = other.version;
        flags = other.flags;
        description = other.description;
        tags = other.tags;
        location = other.location;
        cover = other.cover;
        mode = other.mode;
        category = other.category;
        source = other.source;
        baseUri = other.baseUri;
        thumbnailUri = other.thumbnailUri;
        defaultTrackType = other.defaultTrackType;
        author = other.author;
        created = other.created;
        modified = other.modified;
        tracks.addAll(other.tracks);
    }

    /**
     * A playlist file holds one JSON object a line: the playlist's fields first, then one line a
     * track. A read or write checks the state before each line, so a CANCELLED state set from
     * another thread stops it.
     */
    static class PlaylistFile {

        enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile PlaylistFileState state = PlaylistFileState.PENDING;

        /** Modification time of the file read by open. */
        long lastModified;

        private final Playlist playlist;

        /**
         * open fills this in file order and getPlaylist parses it, so open must run first; nothing
         * clears it, so a second open appends to the lines of the first.
         */
        private final List<String> lines = new ArrayList<>();

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException.
         */
        void open(Context context, String name) throws IOException {
            // A cancelled open returns normally, with the state CANCELLED and only the lines read
            // so far, so callers check isCancelled before calling getPlaylist.
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.RUNNING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
                lastModified = context.getFileStreamPath(name).lastModified();
                for (String line; (line = reader.readLine()) != null; ) {
                    if (isCancelled()) {
                        return;
                    }
                    lines.add(line);
                }
                state = PlaylistFileState.DONE;
            } catch (IOException e) {
                // FAILED is set before rethrowing, so hasFailed is true for a missing file as
                // well.
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /**
         * Makes the Playlist from what open read.
         */
        Playlist getPlaylist(Context context) throws IOException {
            try {
                // The first stored line is the header. With no lines this throws
                // IndexOutOfBoundsException, which leaves as an IOException with the state FAILED.
                final JSONObject o = new JSONObject(lines.get(0));
                final Playlist p = new Playlist(o.optString("id", null), o.optString("name", null));
                p.version = o.optInt("version");
                p.flags = o.optInt("flags");
                p.description = o.optString("description", null);
                p.tags = o.optString("tags", null);
                p.location = o.optString("location", null);
                p.cover = o.optString("cover", null);
                p.mode = o.optString("mode", null);
                p.category = o.optString("category", null);
                p.source = o.optString("source", null);
                p.baseUri = o.optString("baseUri", null);
                p.thumbnailUri = o.optString("thumbnailUri", null);
                p.defaultTrackType = o.optString("defaultTrackType", null);
                p.author = o.optString("author", null);
                p.created = o.optLong("created");
                p.modified = o.optLong("modified");
                // Every later line is one track, in saved order; a file with only a header gives a
                // playlist with no tracks.
                for (String line : lines.subList(1, lines.size())) {
                    final JSONObject t = new JSONObject(line);
                    final AudioItem item = new AudioItem(t.optString("location", null), t.optString("title", null),
                            t.optString("description", null), t.optString("type", null));
                    item.duration = t.optLong("duration");
                    p.tracks.add(item);
                }
                return p;
            } catch (JSONException | IndexOutOfBoundsException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor. A cancelled write throws
         * InterruptedIOException.
         */
        void save(Context context, String name) throws IOException {
            // RUNNING is set without a check, so a CANCELLED set before the call is replaced; only
            // a cancel seen between tracks stops the write.
            state = PlaylistFileState.RUNNING;
            // MODE_PRIVATE replaces an existing file of that name, so the old playlist is gone
            // even if this write then fails.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8")) {
                final Playlist p = playlist;
                // Android's JSONObject.put drops a key whose value is null, so null metadata is
                // absent from the header line.
                writer.write(new JSONObject().put("id", p.id).put("name", p.name).put("version", p.version)
                        .put("flags", p.flags).put("description", p.description).put("tags", p.tags)
                        .put("location", p.location).put("cover", p.cover).put("mode", p.mode)
                        .put("category", p.category).put("source", p.source).put("baseUri", p.baseUri)
                        .put("thumbnailUri", p.thumbnailUri).put("defaultTrackType", p.defaultTrackType)
                        .put("author", p.author).put("created", p.created).put("modified", p.modified) + "\n");
                for (AudioItem t : p.tracks) {
                    // The check runs only before each track, so a cancel that arrives after the
                    // last check still ends in DONE.
                    if (isCancelled()) {
                        throw new InterruptedIOException("cancelled");
                    }
                    writer.write(new JSONObject().put("location", t.location).put("title", t.title)
                            .put("description", t.description).put("type", t.type).put("duration", t.duration) + "\n");
                }
                state = PlaylistFileState.DONE;
            } catch (IOException | JSONException e) {
                // A cancel's InterruptedIOException also lands here; the state stays CANCELLED
                // rather than FAILED, and a JSONException is wrapped in an IOException.
                if (!isCancelled()) {
                    state = PlaylistFileState.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Makes a Playlist with the given id and name, the metadata set on the builder, and the tracks
     * of setTracks.
     */
    static class PlaylistBuilder extends Playlist {

        volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.PENDING;

        PlaylistBuilder(String id, String name) {
            super(id, name);
        }

        boolean isPending() {
            return state == PlaylistFile.PlaylistFileState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.PlaylistFileState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFile.PlaylistFileState.CANCELLED;
        }

        void cancel() {
            state = PlaylistFile.PlaylistFileState.CANCELLED;
        }

        /**
         * Adds one track for each entry of the four arrays.
         */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = PlaylistFile.PlaylistFileState.RUNNING;
            }
            // Every array must be at least as long as files: three files with two titles throws
            // ArrayIndexOutOfBoundsException at the third. A cancel between entries keeps the
            // tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        Playlist build() {
            // The copy keeps later additions to the builder out of the result. A cancelled builder
            // still returns its partial playlist and keeps CANCELLED.
            final Playlist playlist = new Playlist(this);
            if (!isCancelled()) {
                state = PlaylistFile.PlaylistFileState.DONE;
            }
            return playlist;
        }
    }
}
