/*
 * Phases of loading, expanding and saving a playlist; renaming a constant breaks names already
 * stored in preferences.
 */
package com.zalralix.any;

/**
 * Status of a PlaylistManager. The managers store its name in their shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
