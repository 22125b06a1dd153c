/*
 * Reads a track's tags through MediaMetadataRetriever. value turns each missing tag into an empty
 * string, so the five tags can be joined and tested at once, and callers never see null in them.
 * The description comes from the AudioItem, not from the file.
 */
package com.zalralix.any;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Metadata of a track. Values that the file does not hold are empty.
 */
final class TrackInfo {

    String title;
    String artist;
    String album;
    String genre;
    String year;
    String description;

    /**
     * Reads the metadata of the item's file. Returns null when the file holds none, and throws a
     * RuntimeException when it cannot be read.
     */
    static TrackInfo read(AudioItem item) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.location);
            final TrackInfo info = new TrackInfo();
            info.title = value(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = value(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = value(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = value(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = value(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // This is true only when all five tags are empty: a file with just a year of 1999
            // still yields a TrackInfo whose other tags are empty.
            if ((info.title + info.artist + info.album + info.genre + info.year).isEmpty()) {
                return null;
            }
            info.description = item.description == null ? "" : item.description;
            return info;
        } finally {
            // release sits in finally, so the retriever is freed even when setDataSource fails. An
            // error from release is dropped, so it cannot replace the result or the first
            // exception.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static String value(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
