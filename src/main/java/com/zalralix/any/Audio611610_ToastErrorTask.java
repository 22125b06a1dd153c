/*
 * Runs on the UI thread after TrackInfo.read threw a RuntimeException; the wrapper in
 * loadTrackInfo has already hidden the progress view.
 */
package com.zalralix.any;

import android.widget.Toast;

final class Audio611610_ToastErrorTask
        implements Runnable {

    @Override
    public final void run() {
        // Dialog 3 is closed and a long toast is shown. No info fields are changed.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio611610 outer;

    Audio611610_ToastErrorTask( final Audio611610 activity) {
        outer = activity;
    }
}
