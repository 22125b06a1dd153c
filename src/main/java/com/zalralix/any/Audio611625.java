/*
 * Binds the shared AudioActivity flow to Audio611625_PlaylistManager and returns the four
 * Audio611625 helpers for one track. The helpers set trackFile from the item's location and
 * trackDuration from its duration, fill the rest, call updateInfoText, and then set
 * trackInfoLoaded, so dialog 2 and the info menu check use the newest values.
 */
package com.zalralix.any;

import android.content.Intent;

/**
 * Audio screen 611625 with its playlist from Audio611625_PlaylistManager.
 */
public class Audio611625 extends AudioActivity {

    /**
     * The string fields start empty, so a format done before any load contains no null.
     */
    String trackFile = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackDescription = "";
    String trackType = "";
    /**
     * Copied from AudioItem.duration by both the listener and the clear task; it is 0 until the
     * first info load.
     */
    long trackDuration;
    /**
     * Becomes true after a listener or clear task runs; the shown code never resets it.
     */
    boolean trackInfoLoaded;
    String errorMessage;

    @Override
    String getManagerPrefix() {
        return Audio611625_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio611625_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio611625_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio611625_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistRequest.PlaylistCallback createTrackCallback(AudioItem item) {
        return new Audio611625_TrackLoadCallback(this, item);
    }

    @Override
    InfoLoadListener createInfoListener(AudioItem item) {
        return new Audio611625_TrackInfoListener(this, item);
    }

    @Override
    Runnable createClearInfoTask(AudioItem item) {
        return new Audio611625_ClearTrackInfoTask(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audio611625_ToastErrorTask(this);
    }

    @Override
    boolean isInfoReady() {
        return trackInfoLoaded;
    }

    @Override
    String getLastErrorMessage() {
        return errorMessage;
    }

    @Override
    void updateInfoText() {
        // trackDuration is passed as a long, so the resource's format specifier for it must accept
        // one.
        infoText = getString(R.string.info_611625, trackFile, trackTitle, trackArtist, trackDescription, trackType, trackDuration);
    }
}
