package com.zalralix.any;

final class Audio611630_TrackLoadCallback implements PlaylistRequest.PlaylistCallback
{
	final Audio611630 activity;
	final AudioItem item;

	Audio611630_TrackLoadCallback(Audio611630 audio611630, AudioItem audioitem)
	{
		activity = audio611630;
		item = audioitem;
	}

	@Override
	public final void onError(String message, int i)
	{
		// Only codes -3 and -1 keep the message. Any other code leaves lastErrorMessage unchanged.
		if (i == -3 || i == -1)
		{
			activity.lastErrorMessage = message;
		}
	}

	@Override
	public final void onResult(PlaylistResult playlistresult)
	{
		// Both the item and the result are handed back to the activity.
		activity.onTrackLoaded(item, playlistresult);
	}
}
