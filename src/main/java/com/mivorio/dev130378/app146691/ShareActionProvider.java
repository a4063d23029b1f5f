/*
 * Adds nothing to the ActionBarSherlock share provider; its constructor only passes the context
 * up.
 */
package com.mivorio.dev130378.app146691;

import android.content.Context;

/**
 * The share item's action provider, as the screens' menus name it.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
	public ShareActionProvider(Context context) {
		super(context);
	}
}
