package com.zalralix.any;

final class Audio611625_TrackInfoListener implements InfoLoadListener {

    final Audio611625 audio;

    final AudioItem item;

    Audio611625_TrackInfoListener(Audio611625 audio611625, AudioItem audioitem)
    {
        audio = audio611625;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.stopProgressAnimation();
        audio.trackFile = item.location;
        // Without track info, the text fields are cleared rather than kept from the previous
        // track.
        if (trackinfo != null)
        {
            audio.trackTitle = trackinfo.title;
            audio.trackArtist = trackinfo.artist;
            audio.trackDescription = trackinfo.description;
        } else
        {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackDescription = "";
        }
        audio.trackType = "";
        // The duration always comes from the item, and trackType is always empty.
        audio.trackDuration = item.duration;
        audio.updateInfoText();
        // Set after all fields are filled and before dialog 2 is shown.
        audio.trackInfoLoaded = true;
        audio.invalidateOptionsMenu();
        audio.showDialog(2);
    }
}
