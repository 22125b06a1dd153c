package com.zalralix.any;

final class Audio611630_TrackInfoListener implements InfoLoadListener
{

	final Audio611630 activity;
	final AudioItem item;

	Audio611630_TrackInfoListener(Audio611630 audio611630, AudioItem audioitem)
	{
		activity = audio611630;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown below.
		activity.removeDialog(3);
		activity.stopProgressAnimation();
		activity.infoTitle = item.title;
		// With no track info, the fields are blanked so the dialog shows no values left from a
		// previous item.
		if (trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.location;
		activity.updateInfoText();
		// This is set before showDialog(2), the last step.
		activity.infoRequested = true;
		activity.invalidateOptionsMenu();
		activity.showDialog(2);
	}
}
