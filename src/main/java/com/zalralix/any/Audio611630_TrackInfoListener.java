/*
 * Copies artist, album and year from a TrackInfo into the activity and shows the result in dialog
 * 2 on the UI thread. Title and path come from the bound item, and comment is always emptied.
 */
package com.zalralix.any;

final class Audio611630_TrackInfoListener implements InfoLoadListener
{

	final Audio611630 activity;
	final AudioItem item;

	Audio611630_TrackInfoListener(Audio611630 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown below.
		activity.removeDialog(3);
		activity.stopProgressAnimation();
		activity.infoTitle = item.title;
		// With no track info, the fields are blanked so the dialog shows no values left from a
		// previous item.
		if (info != null)
		{
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.location;
		// infoText is built only after every field is set, since onPrepareDialog copies it into
		// dialog 2.
		activity.updateInfoText();
		// This is set before showDialog(2), the last step.
		activity.infoRequested = true;
		// Lets onPrepareOptionsMenu check the info item again now that infoRequested is true.
		activity.invalidateOptionsMenu();
		activity.showDialog(2);
	}
}
