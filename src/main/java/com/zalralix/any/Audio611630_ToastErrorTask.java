package com.zalralix.any;

import android.widget.Toast;

final class Audio611630_ToastErrorTask
	implements Runnable
{

	final Audio611630 activity;

	Audio611630_ToastErrorTask(Audio611630 audio611630)
	{
		activity = audio611630;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
