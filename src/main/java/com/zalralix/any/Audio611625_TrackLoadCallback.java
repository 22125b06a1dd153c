/*
 * One instance serves one tapped item: requestTrack forwards the request's result and errors here,
 * then toasts errorMessage if it is non-null once onError returns.
 */
package com.zalralix.any;

/**
 * Passes the loader callbacks to audio, bound to the given item.
 */
final class Audio611625_TrackLoadCallback implements PlaylistRequest.PlaylistCallback {

    final Audio611625 audio;

    final AudioItem item;

    Audio611625_TrackLoadCallback(Audio611625 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result)
    {
        // The item is the one fixed at construction, so the played title matches the tapped row.
        audio.onTrackLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store their text in errorMessage; other codes are ignored.
        if (code == -3 || code == -1)
            audio.errorMessage = message;
    }
}
