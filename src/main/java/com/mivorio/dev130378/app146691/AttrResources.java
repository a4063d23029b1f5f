/*
 * Gives the custom views a named holder for the generated SlidingPanel styleable attribute array.
 */
package com.mivorio.dev130378.app146691;

/**
 * Styleable attribute arrays used by the app's custom views.
 */
public final class AttrResources {
	private AttrResources() {}

	public static final class StyleableIds {
		private StyleableIds() {}

		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
