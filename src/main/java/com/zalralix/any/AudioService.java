package com.zalralix.any;

import android.app.Service;
import android.media.MediaPlayer;

public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /** The playlist that playback skips through, as the last PlaylistManager handed it over. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist original) {
        playlist = original;
    }
}
