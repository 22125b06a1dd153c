/*
 * Shows dialog 2 for an item whose TrackInfo.read returned null, filled only with the item's
 * location and duration. It runs on the UI thread through loadTrackInfo's runOnUiThread, so it can
 * handle the dialogs and progress view directly.
 */
package com.zalralix.any;

final class Audio611625_ClearTrackInfoTask implements Runnable {

    final Audio611625 audio;

    final AudioItem item;

    Audio611625_ClearTrackInfoTask(Audio611625 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same end state as a null result in Audio611625_TrackInfoListener, but here invalidateOptionsMenu runs before the
        // fields are reset.
        audio.removeDialog(3);
        audio.stopProgressAnimation();
        audio.invalidateOptionsMenu();
        audio.trackFile = item.location;
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackDescription = "";
        audio.trackType = "";
        audio.trackDuration = item.duration;
        // Must come before showDialog(2), which picks up infoText in onPrepareDialog.
        audio.updateInfoText();
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
