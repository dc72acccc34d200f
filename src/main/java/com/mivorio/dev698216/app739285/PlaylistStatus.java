package com.mivorio.dev698216.app739285;

/**
 * Status of a PlaylistManager. Each manager stores it by name in its shared preferences and puts
 * it in the STATUS extra of its broadcasts, so every constant is read back with valueOf.
 */
public enum PlaylistStatus
{
    /**
     * Nothing stored yet.
     */
    UNKNOWN,
    LOADING,
    /**
     * The saved file was young enough and was loaded.
     */
    FRESH,
    /**
     * The saved file was older than the maximum age asked for, so it was not loaded.
     */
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
