package com.zalralix.any;

import android.widget.Toast;

/**
 * Task that shows the track info error message.
 */
final class ToastErrorTask implements Runnable {

	ToastErrorTask(Audio611622 activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		// Only dismisses dialog 3 and shows the message. The track fields and trackInfoReady are
		// left as they were.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


	/** Owning activity. */
	final Audio611622 activity;
}
