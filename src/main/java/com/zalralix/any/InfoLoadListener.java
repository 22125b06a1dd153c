/*
 * Callback interface that receives a TrackInfo once a track's metadata has loaded.
 */
package com.zalralix.any;

/**
 * Receives the metadata loaded for a track.
 */
interface InfoLoadListener {

    void onInfoLoaded(TrackInfo info);
}
