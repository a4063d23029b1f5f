/*
 * Splits seconds by integer division into minutes and zero-padded seconds; minutes never roll over
 * into hours, so 3600 gives "60:00".
 */
package com.mivorio.dev130378.app146691;

import java.util.Locale;

/**
 * Formats playback positions for the time text.
 */
public final class TimeFormatter {
	private TimeFormatter() {}

	/** Seconds as "m:ss": 0 gives "0:00", 65 gives "1:05", 600 gives "10:00". */
	public static String format(int seconds) {
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
