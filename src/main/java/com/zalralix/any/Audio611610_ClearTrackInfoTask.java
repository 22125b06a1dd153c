/*
 * Runs on the UI thread through runOnUiThread when TrackInfo.read returns null for the item: it
 * hides dialog 3 and the progress view, then shows dialog 2. updateInfoText must come before
 * showDialog(2), because onPrepareDialog reads infoText when the dialog is shown.
 */
package com.zalralix.any;

final class Audio611610_ClearTrackInfoTask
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
    final Audio611610 outer;

    Audio611610_ClearTrackInfoTask( final Audio611610 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }
}
