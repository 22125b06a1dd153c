package com.zalralix.any;

/**
 * Task that clears track information and shows the info dialog.
 */
final class ClearTrackInfoTask implements Runnable {

	ClearTrackInfoTask(Audio611622 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public void run() {
		// Leaves the activity as TrackInfoListener does with null info: title and location from
		// the item, other fields blank.
		activity.removeDialog(3);
		activity.stopProgressAnimation();
		activity.invalidateOptionsMenu();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackLocation = item.location;
		activity.updateInfoText();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

	/** Owning activity. */
	final Audio611622 			activity;
	/** Item whose info is shown. */
	final AudioItem 			item;
}
