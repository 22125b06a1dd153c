package com.zalralix.any;

/**
 * Listens for the completion of track info loading and shows the info dialog.
 */
final class TrackInfoListener implements InfoLoadListener {

	TrackInfoListener(Audio611622 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.stopProgressAnimation();
		activity.trackTitle = item.title;
		// With null info the fields are blanked. Title and location always come from the item.
		if (info!=null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackLocation = item.location;
		activity.updateInfoText();
		// trackInfoReady is set before the menu is invalidated, so the rebuilt menu sees the info
		// as ready.
		activity.trackInfoReady = true;
		activity.invalidateOptionsMenu();
		activity.showDialog(2);
	}

	/** Owning activity. */
	final Audio611622 			activity;
	/** Item whose info is shown. */
	final AudioItem 			item;
}
