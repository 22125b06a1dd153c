/*
 * Links a PlaylistRequest for one tapped item back to the activity. A result is played through
 * onTrackLoaded, and onError may keep a message that requestTrack toasts right after this call
 * returns.
 */
package com.zalralix.any;

final class Audio611610_TrackLoadCallback
        implements PlaylistRequest.PlaylistCallback {

    @Override
    public final void onResult( final PlaylistResult loadResult) {
        // The result is forwarded together with the item bound when this callback was created.
        outer.onTrackLoaded(audioItem, loadResult);
    }

    @Override
    public final void onError( final String loadError, final int loadResultCode) {
        // Only result codes -3 and -1 record the message. Every other error code is ignored here.
        if (loadResultCode == -3 || loadResultCode == -1)
            outer.loadErrorMessage = loadError;
    }

    /**
     * Fixed at construction, so a later tap on another row does not change which title gets
     * played.
     */
    final AudioItem audioItem;
    final Audio611610 outer;

    Audio611610_TrackLoadCallback( final Audio611610 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }
}
