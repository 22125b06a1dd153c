/*
 * Binds the shared AudioActivity flow to Audio611610_PlaylistManager and returns the four
 * Audio611610 helpers that act for one track. Those helpers write the info fields below directly
 * into this activity, call updateInfoText, then set infoReady, so dialog 2 and the info menu check
 * follow the latest values.
 */
package com.zalralix.any;

import android.content.Intent;

/**
 * Audio screen 611610 with its playlist from Audio611610_PlaylistManager.
 */
public class Audio611610 extends AudioActivity {

    /**
     * The info fields start as empty strings, so text formatted before any load contains no null.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoDescription = "";
    String infoNotes = "";
    String infoSource = "";
    /**
     * Stays false until a listener or clear task finishes; the shown code never resets it to
     * false.
     */
    boolean infoReady;
    /**
     * Set only by Audio611610_TrackLoadCallback for codes -3 and -1, and null until then;
     * requestTrack reads it to decide whether to toast.
     */
    String loadErrorMessage;

    @Override
    String getManagerPrefix() {
        return Audio611610_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio611610_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio611610_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio611610_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistRequest.PlaylistCallback createTrackCallback(AudioItem item) {
        return new Audio611610_TrackLoadCallback(this, item);
    }

    @Override
    InfoLoadListener createInfoListener(AudioItem item) {
        return new Audio611610_TrackInfoListener(this, item);
    }

    @Override
    Runnable createClearInfoTask(AudioItem item) {
        return new Audio611610_ClearTrackInfoTask(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audio611610_ToastErrorTask(this);
    }

    @Override
    boolean isInfoReady() {
        return infoReady;
    }

    @Override
    String getLastErrorMessage() {
        return loadErrorMessage;
    }

    @Override
    void updateInfoText() {
        // The six fields fill the resource's format arguments in this order; onPrepareDialog
        // copies infoText into dialog 2.
        infoText = getString(R.string.info_611610, infoTitle, infoArtist, infoAlbum, infoDescription, infoNotes, infoSource);
    }
}
