/*
 * Binds the shared AudioActivity flow to Audio611616_PlaylistManager, whose prefix comes from
 * getPackagePrefix, and returns the four Audio611616 helpers for one track. Those helpers fill the
 * info fields below, call updateInfoText and then set infoReady, so dialog 2 and the info menu
 * check show the newest values.
 */
package com.zalralix.any;

import android.content.Intent;

/**
 * Audio screen 611616 with its playlist from Audio611616_PlaylistManager.
 */
public class Audio611616 extends AudioActivity {

    /**
     * The fields start empty, so a format done before any info load holds no null.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoDescription = "";
    String infoNotes = "";
    String infoSource = "";
    /**
     * False until a listener or clear task has finished; nothing shown here sets it back to false.
     */
    boolean infoReady;
    /**
     * Written only for codes -3 and -1 by Audio611616_TrackLoadCallback; requestTrack toasts it
     * whenever it is non-null.
     */
    String loadErrorMessage;

    @Override
    String getManagerPrefix() {
        return Audio611616_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio611616_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio611616_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio611616_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistRequest.PlaylistCallback createTrackCallback(AudioItem item) {
        return new Audio611616_TrackLoadCallback(this, item);
    }

    @Override
    InfoLoadListener createInfoListener(AudioItem item) {
        return new Audio611616_TrackInfoListener(this, item);
    }

    @Override
    Runnable createClearInfoTask(AudioItem item) {
        return new Audio611616_ClearTrackInfoTask(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audio611616_ToastErrorTask(this);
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
        // The arguments go into the string resource in this order; onPrepareDialog puts infoText
        // into dialog 2.
        infoText = getString(R.string.info_611610, infoTitle, infoArtist, infoAlbum, infoDescription, infoNotes, infoSource);
    }
}
