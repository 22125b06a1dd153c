package com.zalralix.any;

import android.widget.Toast;

final class Audio611625_ToastErrorTask implements Runnable {

    final Audio611625 audio;

    Audio611625_ToastErrorTask(Audio611625 audio611625)
    {
        audio = audio611625;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
