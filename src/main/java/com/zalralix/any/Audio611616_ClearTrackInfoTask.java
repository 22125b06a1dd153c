/*
 * Posted to the UI thread by loadTrackInfo when TrackInfo.read yields null for the item. It closes
 * dialog 3, hides the progress view and shows dialog 2. updateInfoText has to run before
 * showDialog(2), since onPrepareDialog copies infoText then.
 */
package com.zalralix.any;

final class Audio611616_ClearTrackInfoTask
        implements Runnable {

    @Override
    public final void run() {

        // This fills only title and source from the item and clears the other info fields.
        // invalidateOptionsMenu runs here before the fields are assigned.
        outer.removeDialog(3);
        outer.stopProgressAnimation();
        outer.invalidateOptionsMenu();
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoDescription = "";
        outer.infoNotes = "";
        outer.infoSource = audioItem.location;
        outer.updateInfoText();
        outer.infoReady = true;
        outer.showDialog(2);
    }

    final AudioItem audioItem;
    final Audio611616 outer;

    Audio611616_ClearTrackInfoTask( final Audio611616 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }
}
