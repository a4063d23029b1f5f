/*
 * Wraps Android's Color.parseColor in a static method. The private constructor stops anyone making
 * an instance.
 */
package com.mivorio.dev130378.app146691;

import android.graphics.Color;

/**
 * Parses colour strings for the screens' views.
 */
public final class ColorParser {
	private ColorParser() {}

	/** "#bebebe" gives 0xFFBEBEBE; throws IllegalArgumentException on a bad colour. */
	public static int parse(String color) {
		return Color.parseColor(color);
	}
}
