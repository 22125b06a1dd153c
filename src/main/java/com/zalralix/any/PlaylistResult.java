/*
 * Immutable holder for the single location that PlaylistRequest passes to onResult.
 */
package com.zalralix.any;

/**
 * What a PlaylistRequest resolved for a track: the location to play.
 */
final class PlaylistResult {

    final String location;

    PlaylistResult(String location) {
        this.location = location;
    }
}
