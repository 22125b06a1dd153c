/*
 * Plain data holder for one playlist track; AudioService.skip reads its location and title.
 */
package com.zalralix.any;

/**
 * One track of a Playlist.
 */
public class AudioItem {

    /** File name, path or URL of the track. */
    String location;
    String title;
    String description;
    String type;
    /** Length in milliseconds, 0 when unknown. */
    long duration;

    /**
     * duration is left at 0, meaning unknown.
     */
    AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
