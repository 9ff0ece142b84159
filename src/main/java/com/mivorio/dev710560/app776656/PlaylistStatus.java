package com.mivorio.dev710560.app776656;

/**
 * The state of a PlaylistManager's last job, kept in preferences by name.
 */
public enum PlaylistStatus
{
	/**
	 * Saved by name: renaming a constant orphans names already stored.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
