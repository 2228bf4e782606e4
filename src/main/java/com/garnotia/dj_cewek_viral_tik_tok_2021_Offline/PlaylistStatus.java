/*
 * Steps of a playlist manager's load, expand and save runs, with UNKNOWN before any; a stored name
 * matches its constant only while the constant keeps that name.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

/**
 * The step a playlist manager is at, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
