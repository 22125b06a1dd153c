/*
 * Fills the activity's track fields from a TrackInfo and shows them in dialog 2, on the UI thread
 * after loadTrackInfo's worker thread has read the info. The file is taken from the item's
 * location, not from the info.
 */
package com.zalralix.any;

final class Audio611625_TrackInfoListener implements InfoLoadListener {

    final Audio611625 audio;

    final AudioItem item;

    Audio611625_TrackInfoListener(Audio611625 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
        // removeDialog discards dialog 3, so the next info request builds a new progress dialog in
        // onCreateDialog.
        audio.removeDialog(3);
        audio.stopProgressAnimation();
        audio.trackFile = item.location;
        // Without track info, the text fields are cleared rather than kept from the previous
        // track.
        if (info != null)
        {
            audio.trackTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackDescription = info.description;
        } else
        {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackDescription = "";
        }
        audio.trackType = "";
        // The duration always comes from the item, and trackType is always empty.
        audio.trackDuration = item.duration;
        // This must follow every assignment, because onPrepareDialog copies infoText into dialog
        // 2.
        audio.updateInfoText();
        // Set after all fields are filled and before dialog 2 is shown.
        audio.trackInfoLoaded = true;
        // Marks the menu as changed so that onPrepareOptionsMenu checks the info item against
        // trackInfoLoaded.
        audio.invalidateOptionsMenu();
        audio.showDialog(2);
    }
}
