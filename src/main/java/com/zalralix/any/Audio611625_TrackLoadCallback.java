package com.zalralix.any;

/**
 * Passes the loader callbacks to audio, bound to the given item.
 */
final class Audio611625_TrackLoadCallback implements PlaylistRequest.PlaylistCallback {

    final Audio611625 audio;

    final AudioItem item;

    Audio611625_TrackLoadCallback(Audio611625 audio611625, AudioItem audioitem)
    {
        audio = audio611625;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult playlistresult)
    {
        audio.onTrackLoaded(item, playlistresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store their text in errorMessage; other codes are ignored.
        if (i == -3 || i == -1)
            audio.errorMessage = s;
    }
}
