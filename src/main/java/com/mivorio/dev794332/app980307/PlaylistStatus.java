/*
 * Job states of loading, expanding and saving a playlist, from start through success, failure or
 * cancel.
 */
package com.mivorio.dev794332.app980307;

/**
 * Progress of a playlist manager's job. The names are stored in preferences and sent in broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
