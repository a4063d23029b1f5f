/*
 * Checks the small UI helpers. These are time formatting, colour parsing, the default options menu
 * handled by ThemeHelper, and PlaylistAdapter rows. The menu test drives a minimal
 * SherlockListActivity whose dialog 0 comes from DialogFactory. The test builds the menu by hand
 * rather than through the activity's own callbacks. Robolectric shadows record started activities
 * and shown dialogs so they can be inspected.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
	/** A list screen that hands dialog 0 to DialogFactory, as the station screens do. */
	public static class Screen extends SherlockListActivity {
		@Override
		protected Dialog onCreateDialog(int id) {
			// Only id 0 yields a dialog, and every other id gives null.
			return id == 0 ? DialogFactory.create(this) : null;
		}
	}

	@Test
	public void formatsSecondsAsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 65 seconds is 1 minute and 5 seconds, and the seconds are padded to two digits.
		assertEquals("1:05", TimeFormatter.format(65));
		// Minutes are neither padded nor capped, so 600 seconds gives "10:00".
		assertEquals("10:00", TimeFormatter.format(600));
	}

	@Test(expected = IllegalArgumentException.class)
	public void badColourThrowsIllegalArgument() {
		// The last character 'z' is not a hex digit.
		ColorParser.parse("#bebebz");
	}

	@Test
	public void defaultMenuOpensSettingsShowsAboutAndLeavesOtherItems() {
		// setup runs the activity through create, start and resume, so its menu inflater is ready.
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		MenuBuilder menu = new MenuBuilder(screen);
		screen.getSupportMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
		// Both menus go into one MenuBuilder, so shuffle_mode_on from the list menu sits beside
		// settings and about from the default menu.
		screen.getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);

		assertTrue(ThemeHelper.handleOptionsItem(screen, menu.findItem(R.id.settings)));
		// The shadow records the started intent instead of opening the preferences screen.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		assertTrue(ThemeHelper.handleOptionsItem(screen, menu.findItem(R.id.about)));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());

		// An item that ThemeHelper does not handle returns false, which leaves it to the screen.
		assertFalse(ThemeHelper.handleOptionsItem(screen, menu.findItem(R.id.shuffle_mode_on)));
	}

	@Test
	public void rowsShowTitlesAndMarkTheCurrentTrackWithItsState() {
		Playlist playlist = new Playlist.PlaylistExpander("ui", "UI")
				.addTracks(new String[] {"http://localhost:8000/a/live", "http://localhost:8000/a/track.mp3"},
						new String[] {"A live", "A track"}, new String[] {"", ""}, new String[] {"stream", "file"})
				.build();
		// Marking track 1 as current and paused means only the second row shows a state.
		playlist.setCurrentIndex(1);
		playlist.setPlaybackState(AudioService.PlaybackState.Paused);
		PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), playlist, R.layout.audio_list_row_radio3389);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

		assertEquals(2, adapter.getCount());
		View first = adapter.getView(0, null, parent);
		assertEquals("A live", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.row_state).getVisibility());
		View current = adapter.getView(1, null, parent);
		TextView state = (TextView) current.findViewById(R.id.row_state);
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals("Paused", state.getText().toString());

		// A null playlist gives zero rows rather than failing.
		adapter.setPlaylist(null);
		assertEquals(0, adapter.getCount());
	}
}
