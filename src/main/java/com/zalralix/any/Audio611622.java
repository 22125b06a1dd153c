/*
 * Binds the shared AudioActivity flow to Audio611622_PlaylistManager and returns this screen's
 * TrackLoadCallback, TrackInfoListener, ClearTrackInfoTask and ToastErrorTask for a track. The
 * track fields below are the six values formatted into infoText, and the ready flag and error
 * message are reported back to AudioActivity through isInfoReady and getLastErrorMessage.
 */
package com.zalralix.any;

import android.content.Intent;

/**
 * Audio screen 611622 with its playlist from Audio611622_PlaylistManager.
 */
public class Audio611622 extends AudioActivity {

    /**
     * The fields start as empty strings, so formatting before any load finds no null.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackLocation = "";
    /**
     * Returned by isInfoReady, which onPrepareOptionsMenu uses to check the info item.
     */
    boolean trackInfoReady;
    /**
     * Returned by getLastErrorMessage; requestTrack toasts it after an error whenever it is
     * non-null.
     */
    String lastErrorMessage;

    @Override
    String getManagerPrefix() {
        return Audio611622_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio611622_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio611622_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio611622_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistRequest.PlaylistCallback createTrackCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    InfoLoadListener createInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable createClearInfoTask(AudioItem item) {
        return new ClearTrackInfoTask(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new ToastErrorTask(this);
    }

    @Override
    boolean isInfoReady() {
        return trackInfoReady;
    }

    @Override
    String getLastErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    void updateInfoText() {
        // The order here sets each field's position in the format arguments; onPrepareDialog
        // copies infoText into dialog 2.
        infoText = getString(R.string.info_611622, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }
}
