/*
 * Values come in families: a loading, expanding or saving state, each followed by its outcomes,
 * such as an error.
 */
package com.dralerio.lagudangdutreggae;

/**
 * State of a playlist manager's last request, kept in its field and its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
