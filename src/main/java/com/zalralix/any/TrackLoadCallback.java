/*
 * Passes a playlist request's result for one audio item to the owning activity, and stores the
 * message as the activity's last error when the error code is -3 or -1.
 */
package com.zalralix.any;

/**
 * Callback for track loading.
 */
final class TrackLoadCallback implements PlaylistRequest.PlaylistCallback {

	TrackLoadCallback(Audio611622 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(PlaylistResult result) {
		activity.onTrackLoaded(item,result);
	}

	@Override
	public void onError(String message, int code) {
		// Any other error code is dropped, leaving lastErrorMessage unchanged.
		if (code==-3) {
			activity.lastErrorMessage = message;
		} else if (code==-1) {
			activity.lastErrorMessage = message;
		}
	}

	/** Owning activity. */
	final Audio611622 				activity;
	/** Item the request was made for. */
	final AudioItem 				item;
}
