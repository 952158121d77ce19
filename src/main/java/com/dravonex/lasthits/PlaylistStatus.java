/*
 * The states of loading, expanding and saving a playlist, stored by name, so renaming a constant
 * breaks statuses already saved under the old name.
 */
package com.dravonex.lasthits;

/**
 * Status of Audio539050_PlaylistManager, stored in its preferences by name.
 */
enum PlaylistStatus {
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
