/*
 * Closes the loading dialog and toasts the failure after reading the track info threw;
 * infoRequested and the info fields are left as they were.
 */
package com.zalralix.any;

import android.widget.Toast;

final class Audio611630_ToastErrorTask
	implements Runnable
{

	final Audio611630 activity;

	Audio611630_ToastErrorTask(Audio611630 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
