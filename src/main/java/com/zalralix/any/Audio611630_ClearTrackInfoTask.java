/*
 * Posted to the UI thread by loadTrackInfo when TrackInfo.read gives null for the item; it closes
 * dialog 3 and the progress view, then shows dialog 2. updateInfoText follows the assignments
 * because onPrepareDialog copies infoText when the dialog is shown.
 */
package com.zalralix.any;

final class Audio611630_ClearTrackInfoTask
	implements Runnable
{

	final Audio611630 activity;
	final AudioItem item;

	Audio611630_ClearTrackInfoTask(Audio611630 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This repeats the info path with every field blank except title and path.
		activity.removeDialog(3);
		activity.stopProgressAnimation();
		activity.invalidateOptionsMenu();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoPath = item.location;
		activity.updateInfoText();
		// This is set before showDialog(2), as in the info-loaded case.
		activity.infoRequested = true;
		activity.showDialog(2);
	}
}
