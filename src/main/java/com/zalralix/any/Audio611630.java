/*
 * Binds the shared AudioActivity flow to Audio611630_PlaylistManager and returns the four
 * Audio611630 helpers for one track. The helpers fill the info fields below, call updateInfoText,
 * and then set infoRequested, which isInfoReady reports, so dialog 2 and the info menu check show
 * the newest values.
 */
package com.zalralix.any;

import android.content.Intent;

/**
 * Audio screen 611630 with its playlist from Audio611630_PlaylistManager.
 */
public class Audio611630 extends AudioActivity {

    /**
     * The fields start as empty strings, so the first format contains no null.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoPath = "";
    /**
     * Becomes true once a listener or clear task has run; nothing shown here sets it back to
     * false.
     */
    boolean infoRequested;
    String lastErrorMessage;

    @Override
    String getManagerPrefix() {
        // The dot is appended here, so the broadcast actions take the form name +
        // ".broadcast.PLAYLIST_LOADED"; for a prefs name p, the prefix is "p.".
        return Audio611630_PlaylistManager.getPrefsName() + ".";
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio611630_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio611630_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio611630_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistRequest.PlaylistCallback createTrackCallback(AudioItem item) {
        return new Audio611630_TrackLoadCallback(this, item);
    }

    @Override
    InfoLoadListener createInfoListener(AudioItem item) {
        return new Audio611630_TrackInfoListener(this, item);
    }

    @Override
    Runnable createClearInfoTask(AudioItem item) {
        return new Audio611630_ClearTrackInfoTask(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audio611630_ToastErrorTask(this);
    }

    @Override
    boolean isInfoReady() {
        return infoRequested;
    }

    @Override
    String getLastErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    void updateInfoText() {
        // The six fields fill the format arguments in this order; onPrepareDialog copies infoText
        // into dialog 2.
        infoText = getString(R.string.info_611630, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }
}
