/*
 * Copies artist, album and description from a TrackInfo into the activity and shows them in dialog
 * 2, running on the UI thread. Title and source always come from the bound item, and notes are
 * always cleared.
 */
package com.zalralix.any;

final class Audio611616_TrackInfoListener
        implements InfoLoadListener {

    @Override
    public final void onInfoLoaded( final TrackInfo track) {

        // Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.stopProgressAnimation();

        // loadTrackInfo sends a null read result to the clear task, so on that path this listener
        // only gets non-null info.
        outer.infoTitle = audioItem.title;

        // A null track leaves artist, album and description as empty strings rather than null.
        if (track != null) {
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
            outer.infoDescription = track.description;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoDescription = "";
        }

        outer.infoNotes = "";
        outer.infoSource = audioItem.location;

        // This must come after all the assignments, because onPrepareDialog puts this text into
        // dialog 2.
        outer.updateInfoText();
        // All info fields are assigned before infoReady is set and dialog 2 is shown.
        outer.infoReady = true;
        // Lets onPrepareOptionsMenu check the info item again now that infoReady is true.
        outer.invalidateOptionsMenu();
        outer.showDialog(2);
    }

    final AudioItem audioItem;
    final Audio611616 outer;

    Audio611616_TrackInfoListener( final Audio611616 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }
}
