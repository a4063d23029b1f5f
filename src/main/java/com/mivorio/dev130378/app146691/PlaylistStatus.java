/*
 * Lists status constants in three phase groups, loading, expanding and saving, after UNKNOWN.
 * name() and valueOf convert them for storage.
 */
package com.mivorio.dev130378.app146691;

/**
 * Where a playlist manager is in loading, expanding or saving a playlist; stored and broadcast by name.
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
