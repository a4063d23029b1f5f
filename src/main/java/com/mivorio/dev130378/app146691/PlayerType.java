/*
 * STREAM is the only constant, so valueOf on any other stored name throws
 * IllegalArgumentException.
 */
package com.mivorio.dev130378.app146691;

/**
 * How a track is played; stored by name as the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
	STREAM
}
