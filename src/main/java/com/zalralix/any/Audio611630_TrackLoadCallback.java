/*
 * Connects a PlaylistRequest for one item to Audio611630. A result goes to onTrackLoaded to be
 * played, and onError may keep a message that requestTrack toasts right after this call returns.
 */
package com.zalralix.any;

final class Audio611630_TrackLoadCallback implements PlaylistRequest.PlaylistCallback
{
	final Audio611630 activity;
	final AudioItem item;

	Audio611630_TrackLoadCallback(Audio611630 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep the message. Any other code leaves lastErrorMessage unchanged.
		if (code == -3 || code == -1)
		{
			activity.lastErrorMessage = message;
		}
	}

	@Override
	public final void onResult(PlaylistResult result)
	{
		// Both the item and the result are handed back to the activity.
		activity.onTrackLoaded(item, result);
	}
}
