/*
 * Closes the loading dialog and shows a long toast after reading the track info threw;
 * trackInfoLoaded and the track fields stay as they were.
 */
package com.zalralix.any;

import android.widget.Toast;

final class Audio611625_ToastErrorTask implements Runnable {

    final Audio611625 audio;

    Audio611625_ToastErrorTask(Audio611625 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
