/*
 * Drives one station screen in a Robolectric test the way the Android host would. launch starts
 * the station server, hooks Robolectric's media player and AsyncTask executor into this class's
 * statics, makes both services bindable and starts the screen from its launcher entry. Every user
 * action (tap, click, menu, context item, pass) ends in settle, which loops over the main looper,
 * the started service intents and the queued AsyncTasks until a round does no work. The static
 * fields are shared by every driver in the JVM, so each launch resets them, including for any
 * earlier driver. The query methods read the list, text views, dialogs and toasts without changing
 * any state.
 */
package com.mivorio.dev130378.app146691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Plays the Android host's part for one station screen under Robolectric: starts the station server,
 * launches the screen from its launcher entry, binds the real AudioService and AudioCacheService, runs
 * the services the app starts, waits for AsyncTasks and idles the main looper.
 */
public final class ScreenDriver {
	/** Context-menu groups, the same in every screen. */
	public static final int TRACK_INFO = 6, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, RESET = 18, DELETE = 19;
	/** What the stand-in media player reports for every track: 10 minutes, prepared at once. */
	private static final int TRACK_MS = 600000;
	/**
	 * The longest settle waits for the AsyncTasks in flight before it fails; at 10 ms per sleep
	 * that is about 2000 polls.
	 */
	private static final long WAIT_MS = 20000;
	/** The action every screen binds AudioService with. */
	private static final String BIND_ACTION = "com.mivorio.dev130378.app146691.audio.action.START";
	/**
	 * AsyncTasks wait here until the main thread is idle, as on a device where their results reach the
	 * main thread only after the work in hand (here, Robolectric may run the main looper inside a dialog's show).
	 */
	private static final Queue<Runnable> queuedTasks = new ConcurrentLinkedQueue<>();
	/**
	 * Counts the AsyncTasks handed to taskThreads that have not finished yet; settle blocks until
	 * it is back to zero.
	 */
	private static final AtomicInteger runningTasks = new AtomicInteger();
	/**
	 * A cached pool, so every queued task gets a thread at once and tasks that wait on each other
	 * cannot starve; the pool lives across drivers.
	 */
	private static final ExecutorService taskThreads = Executors.newCachedThreadPool();
	/** The network source the stand-in media player is reading, null when none. */
	private static HttpURLConnection playing;
	/**
	 * Shadow of the MediaPlayer constructed most recently, set by the create listener; open posts
	 * its I/O error to this player.
	 */
	private static ShadowMediaPlayer newestPlayer;

	/**
	 * The screen after Robolectric's setup, which has already taken it through create, start and
	 * resume.
	 */
	public final Activity activity;
	private final Application app;
	private final AudioService audioService;
	private final AudioCacheService cacheService;
	/**
	 * Holds real service starts only, since run skips bind intents; download scans just the part
	 * that one action added.
	 */
	private final List<Intent> started = new ArrayList<>();
	/**
	 * One counter across all services, so every onStartCommand gets a distinct, increasing start
	 * id beginning at 1.
	 */
	private int startId;

	private ScreenDriver(Activity activity, AudioService audioService, AudioCacheService cacheService) {
		this.activity = activity;
		this.app = RuntimeEnvironment.getApplication();
		this.audioService = audioService;
		this.cacheService = cacheService;
	}

	/** Launches the screen from its launcher entry (the MAIN intent), with both services bindable, and settles. */
	public static ScreenDriver launch(Class<? extends Activity> screen) {
		// Runs first so that the screen's first stream request finds the server.
		StationHost.ensureRunning();
		// Drops a stream connection left open by an earlier driver's playback.
		close();
		// Each new player's shadow is remembered so that open can post an error to it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> newestPlayer = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(ScreenDriver::open);
		// Tasks queued by an earlier screen are dropped here, so they never run against this one;
		// from now on AsyncTasks are only queued, and settle runs them.
		queuedTasks.clear();
		ShadowPausedAsyncTask.overrideExecutor(queuedTasks::add);
		Application app = RuntimeEnvironment.getApplication();
		// Stops Robolectric from calling onServiceDisconnected when the screen unbinds, which a
		// device does not do.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Each service is created once per launch; the intents the app later starts reach these
		// same instances through run.
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		bindable(app, audio, BIND_ACTION, audio.getPlayAction());
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The cast makes the varargs a one-element array holding null, so an action-less bind
		// intent is registered instead of none at all.
		bindable(app, cache, (String) null);
		// The package restricts the query to this app's own launcher activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ComponentName entry = null;
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(screen.getName())) {
				entry = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		// A screen with no MAIN/LAUNCHER entry fails here instead of being launched with an intent
		// the host would never send.
		if (entry == null) {
			throw new IllegalStateException(screen.getName() + " has no launcher entry");
		}
		// Clearing the package and setting the component gives the explicit intent a launcher
		// sends, with its task flags.
		main.setPackage(null);
		main.setComponent(entry).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, main);
		// Registered before setup so that dialogs shown during onCreate or onResume already get
		// the host's behaviour.
		HostActivity.hosted.add(controller.get());
		Activity activity = controller.setup().get();
		return new ScreenDriver(activity, audio, cache).settle();
	}

	/** Lets bindService reach the created service with an intent of one of the actions (null: no action), as the screens bind. */
	private static void bindable(Application app, Service service, String... actions) {
		// Each action gets its own explicit intent; a bindService from the screen reaches the
		// service only when its intent matches one of these.
		ComponentName name = new ComponentName(app, service.getClass());
		for (String action : actions) {
			Intent intent = new Intent(action).setComponent(name);
			// onBind runs once per action here, at launch, and not when the screen binds.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		}
	}

	/**
	 * Runs what is pending until nothing is: the main looper's due messages, the services the app started
	 * (the bound AudioService and AudioCacheService take their intents; any other service is created for
	 * its intent and, for an IntentService, its worker is awaited) and the running AsyncTasks.
	 */
	public ScreenDriver settle() {
		// Each round does all pending work once; if round 200 still does work, the screen keeps
		// posting work and the test fails.
		for (int round = 0; round < 200; round++) {
			// Runs only the messages already due; delayed messages wait for pass.
			shadowOf(Looper.getMainLooper()).idle();
			boolean worked = false;
			Intent intent;
			// Drains every recorded start and bind intent; starts that run makes in turn are
			// picked up by the same loop.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				run(intent);
				worked = true;
			}
			Runnable task;
			// Tasks reach threads only here, after the looper is idle, so their results are posted
			// to the main looper and handled in the next round.
			while ((task = queuedTasks.poll()) != null) {
				Runnable work = task;
				// Counted before execute, so the wait below cannot read zero before the thread has
				// begun.
				runningTasks.incrementAndGet();
				taskThreads.execute(() -> {
					try {
						work.run();
					} finally {
						runningTasks.decrementAndGet();
					}
				});
			}
			// Once these tasks finish, their results are on the looper, so the round counts as
			// work and another round follows.
			if (runningTasks.get() > 0) {
				long deadline = System.currentTimeMillis() + WAIT_MS;
				while (runningTasks.get() > 0) {
					if (System.currentTimeMillis() > deadline) {
						throw new IllegalStateException("an AsyncTask runs longer than " + WAIT_MS + " ms");
					}
					sleep();
				}
				worked = true;
			}
			// After AudioService reports it has stopped, the open stream is disconnected, so the
			// station server stops counting a listener.
			if (audioService.isStopped()) {
				close();
			}
			// Returns only when a round did no work and no due message is left on the main looper.
			if (!worked && shadowOf(Looper.getMainLooper()).isIdle()) {
				return this;
			}
		}
		throw new IllegalStateException("the screen does not settle");
	}

	/**
	 * Delivers one recorded service intent as the host would, skipping the ones that are binds.
	 */
	private void run(Intent intent) {
		String cls = intent.getComponent().getClassName();
		// Robolectric also records each bindService intent here; the host starts nothing for a bind.
		// The screens bind AudioService with START (which they never start) and AudioCacheService
		// without an action (they start it only with one).
		if (cls.equals(AudioService.class.getName()) ? BIND_ACTION.equals(intent.getAction())
				: cls.equals(AudioCacheService.class.getName()) && intent.getAction() == null) {
			return;
		}
		// Only real starts are recorded, so startedServices lists what the app started.
		started.add(intent);
		if (cls.equals(AudioService.class.getName())) {
			// The bound instances receive the start directly, so binding and starting share one
			// service as on a device.
			audioService.onStartCommand(intent, 0, ++startId);
		} else if (cls.equals(AudioCacheService.class.getName())) {
			cacheService.onStartCommand(intent, 0, ++startId);
		} else {
			ServiceController<? extends Service> service;
			try {
				// Any other service gets a fresh instance for each intent, built with that intent.
				service = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			service.create().startCommand(0, ++startId);
			if (service.get() instanceof IntentService) {
				// An IntentService handles its intent on its worker looper; idling that looper
				// runs the work, and destroy follows as when the service stops itself.
				Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
				shadowOf(worker).idle();
				service.destroy();
			}
		}
	}

	/**
	 * The stand-in media player's data source (set on the player just created): it opens a network
	 * source as the real player does (so the station counts a listener) and reads it while the track
	 * plays, or, when the source cannot be opened, reports an I/O error instead of preparing; every
	 * track lasts 10 minutes and is prepared at once.
	 */
	private static synchronized ShadowMediaPlayer.MediaInfo open(DataSource source) {
		// Keeps only one stream open: a new source ends the previous one.
		close();
		// Duration TRACK_MS and a preparation delay of 0, so prepare completes at once.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
		// Only string sources starting with http open a connection; any other source simply
		// prepares.
		Object uri = ReflectionHelpers.getField(source, "dataSource");
		if (uri instanceof String && ((String) uri).startsWith("http")) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL((String) uri).openConnection();
				// getInputStream sends the request, so a refused connection or an HTTP error
				// status throws here and takes the error branch.
				InputStream in = connection.getInputStream();
				playing = connection;
				// A separate thread keeps the stream being read while the test goes on; the loop
				// ends when read returns -1 or throws after close disconnects.
				Thread reader = new Thread(() -> {
					byte[] buffer = new byte[8192];
					try {
						while (in.read(buffer) >= 0) {
							// the audio itself is not played
						}
					} catch (IOException e) {
						// closed when the track ends
					}
				});
				// A daemon thread, so a stream that never ends cannot keep the JVM alive.
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				// A delay of -1 keeps the player from preparing, and the posted error reaches the
				// app's error listener instead.
				info.setPreparationDelay(-1);
				newestPlayer.postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,
						MediaPlayer.MEDIA_ERROR_IO));
			}
		}
		return info;
	}

	/**
	 * Synchronized with open, so a stop cannot interleave with the assignment of a new stream.
	 */
	private static synchronized void close() {
		if (playing != null) {
			playing.disconnect();
			playing = null;
		}
	}

	/**
	 * Restores the interrupt flag before failing, so the test thread does not lose its
	 * interruption.
	 */
	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	public ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The title each row shows. */
	public List<String> rows() {
		ListView list = list();
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<>();
		// A list without an adapter gives an empty list; each getView with a null convertView
		// builds a fresh row, so rows off screen are read too.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(text(adapter.getView(i, null, list).findViewById(R.id.row_title)));
		}
		return titles;
	}

	/** The whole text of a row (title, playback state, cache state), as shown. */
	public String row(int i) {
		ListView list = list();
		// The texts are joined with single spaces, so texts "a" and "b" give "a b".
		return String.join(" ", texts(list.getAdapter().getView(i, null, list)));
	}

	/** Taps the row, as the user does on the list. */
	public ScreenDriver tapRow(int i) {
		ListView list = list();
		// The row view passed is freshly built rather than the one on screen; the click listener
		// still gets the same position and id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		return settle();
	}

	/** Clicks a control of the screen; it must be on the screen and visible. */
	public ScreenDriver click(int viewId) {
		View view = activity.findViewById(viewId);
		// isShown also needs every ancestor to be visible, so a control inside a hidden panel
		// counts as missing.
		if (view == null || !view.isShown()) {
			throw new AssertionError("no visible view " + activity.getResources().getResourceEntryName(viewId));
		}
		view.performClick();
		return settle();
	}

	/** The now-playing title. */
	public String nowPlaying() {
		return text(activity.findViewById(R.id.track_title));
	}

	/** The play time shown. */
	public String time() {
		return text(activity.findViewById(R.id.time_current));
	}

	/**
	 * Opens the options menu as the host builds it (create, then prepare the panel) and picks the item,
	 * which may sit in a submenu; the item must be in the menu.
	 */
	public ScreenDriver menu(int itemId) {
		// A fresh menu on every call; create runs before prepare, as the host does, so prepare can
		// adjust the items it created, and findItem also searches submenus.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(itemId));
		}
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		return settle();
	}

	/**
	 * Checks the controls that step on from the current state: two clicks on the shuffle box end in
	 * SEQUENTIAL, three on the repeat box pass ONE_TRACK and ALL_TRACKS to OFF; go to current track
	 * selects the playing row 1 without a toast, and after stop shows the no_current_track toast.
	 */
	public void checkModesAndCurrentTrack() {
		// click returns the driver after settle, so the clicks can be chained.
		click(R.id.indicator_shuffle_box).click(R.id.indicator_shuffle_box);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
		List<Playlist.RepeatMode> repeat = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// The mode is read after each click, not only at the end, so the whole cycle is
			// checked in order.
			repeat.add(click(R.id.indicator_repeat_box).audioService.getPlaylist().getRepeatMode());
		}
		assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF), repeat);
		// Clears earlier toasts so the asserts below see only the ones from going to the current
		// track.
		ShadowToast.reset();
		// Tapping row 1 makes it the current track before going to it.
		tapRow(1).menu(R.id.goto_current_track);
		assertEquals(1, list().getSelectedItemPosition());
		assertNull(ShadowToast.getLatestToast());
		// After stop there is no current track, so the same menu item now shows the toast.
		menu(R.id.stop).menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** Lets the host's clock run on for the seconds: playback advances and timers fire. */
	public ScreenDriver pass(int seconds) {
		// idleFor advances the main looper's clock and runs the messages that fall due on the way;
		// settle then handles what they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		return settle();
	}

	/** The items of the row's context menu, as the screen adds them on a long press. */
	public List<MenuItem> contextMenu(int row) {
		ListView list = list();
		View view = list.getAdapter().getView(row, null, list);
		List<MenuItem> items = new ArrayList<>();
		// The proxy records add(group, id, order, title) calls as menu items; every other method
		// returns the proxy for chaining, or false, 0 or null.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
					if (method.getName().equals("add") && args != null && args.length == 4) {
						RoboMenuItem item = new RoboMenuItem(activity);
						item.setGroupId((Integer) args[0]);
						item.setItemId((Integer) args[1]);
						// The title is either a string resource id or text, matching the two add
						// overloads.
						if (args[3] instanceof Integer) {
							item.setTitle((Integer) args[3]);
						} else {
							item.setTitle((CharSequence) args[3]);
						}
						items.add(item);
						return item;
					}
					Class<?> type = method.getReturnType();
					return type == ContextMenu.class ? proxy : type == boolean.class ? Boolean.FALSE
							: type == int.class ? Integer.valueOf(0) : null;
				});
		// The menu info carries the row's view, position and id, as a long press on the list
		// would.
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(view, row, list.getAdapter().getItemId(row)));
		return items;
	}

	/** Picks the context-menu item of the group for the row; the row's menu must list it. */
	public ScreenDriver contextItem(int row, int group) {
		MenuItem picked = null;
		// When several items share the group, the last one added wins.
		for (MenuItem item : contextMenu(row)) {
			if (item.getGroupId() == group) {
				picked = item;
			}
		}
		if (picked == null) {
			throw new AssertionError("no context-menu item of group " + group + " for row " + row);
		}
		activity.onContextItemSelected(picked);
		return settle();
	}

	/** Opens the row's track info through its context menu and returns the dialog's text; then closes it with OK. */
	public String trackInfo(int row) {
		// Tags are loaded before the dialog opens, and only for downloadable items.
		AudioItem item = (AudioItem) list().getAdapter().getItem(row);
		if (item != null && item.isDownloadable()) {
			readTags(item.getUri());
		}
		contextItem(row, TRACK_INFO);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
			throw new AssertionError("no track info dialog");
		}
		// Read before pressing OK, which closes the dialog.
		String text = String.join("\n", texts(dialog.getWindow().getDecorView()));
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		return text;
	}

	/**
	 * Downloads the row's file through the context menu and returns the request that reached
	 * AudioCacheService: the screen's DOWNLOAD intent, or, with the cache bound, the downloader
	 * intent the cache service started for it.
	 */
	public Intent download(int row) {
		// Remembers how many starts existed, so only the intents from this download are searched.
		int from = started.size();
		contextItem(row, DOWNLOAD);
		// The first intent aimed at AudioCacheService or FileDownloader is returned; if neither
		// was started, the result is null.
		for (Intent intent : started.subList(from, started.size())) {
			String cls = intent.getComponent().getClassName();
			if (cls.equals(AudioCacheService.class.getName()) || cls.equals(FileDownloader.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Every service intent the app started, in order. */
	public List<Intent> startedServices() {
		// The live list rather than a copy; it grows as later actions settle.
		return started;
	}

	public AudioService audio() {
		return audioService;
	}

	public AudioCacheService cache() {
		return cacheService;
	}

	/**
	 * The media framework reads a remote file's tags when the app asks for them; the stand-in
	 * retriever gets the ID3v2 text frames (artist, album, year) of the file the server sends.
	 */
	private static void readTags(String uri) {
		byte[] data;
		// Reads the whole file; if it cannot be fetched, no tags are added.
		try (InputStream in = new URL(uri).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			data = out.toByteArray();
		} catch (IOException e) {
			return;
		}
		// An ID3v2 tag opens with "ID3" in a 10-byte header; shorter data or any other start means
		// there are no tags.
		if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
			return;
		}
		// The tag size is syncsafe, 7 bits per byte: the bytes 0, 0, 2, 1 give 2<<7|1 = 257, so
		// frames end at offset 267, counting the header.
		int end = 10 + ((data[6] & 127) << 21 | (data[7] & 127) << 14 | (data[8] & 127) << 7 | (data[9] & 127));
		HashMap<String, Integer> keys = new HashMap<>();
		keys.put("TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST);
		keys.put("TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM);
		keys.put("TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Metadata is stored under this source, built from the same uri with empty headers.
		DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
		// Each frame has a 10-byte header (4-byte id, 4-byte size, 2 flag bytes); the walk stops
		// at the end of the tag or of the data.
		for (int at = 10; at + 10 <= Math.min(end, data.length);) {
			String id = new String(data, at, 4, StandardCharsets.ISO_8859_1);
			// A plain big-endian size: the bytes 0, 0, 0, 6 give 6.
			int size = (data[at + 4] & 255) << 24 | (data[at + 5] & 255) << 16 | (data[at + 6] & 255) << 8 | (data[at + 7] & 255);
			// A size of zero or less (padding, for example) ends the walk.
			if (size <= 0) {
				break;
			}
			if (keys.containsKey(id)) {
				// Skips the header and the one-byte text encoding, so a frame of size 6 gives 5
				// characters, read as ISO-8859-1.
				String value = new String(data, at + 11, size - 1, StandardCharsets.ISO_8859_1);
				ShadowMediaMetadataRetriever.addMetadata(source, keys.get(id), value);
			}
			at += 10 + size;
		}
	}

	/**
	 * A missing view, or one that is not a TextView, gives null.
	 */
	private static String text(View view) {
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}

	/** The non-empty texts of the shown TextViews under the view, in layout order. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE hides its whole subtree, so the subtree is skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out so the joined text has no blank parts.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * The host's managed dialogs for the screens the driver launched (registered in this package's
	 * robolectric.properties): Robolectric's own ShadowActivity prepares a dialog only when it creates
	 * it and removeDialog leaves it showing; the host prepares it on every show and dismisses it on
	 * removal. Other activities keep Robolectric's behaviour.
	 */
	@Implements(Activity.class)
	public static class HostActivity extends ShadowActivity {
		/**
		 * Weak keys let finished activities be collected; membership decides which activities get
		 * the host's dialog behaviour.
		 */
		static final Set<Activity> hosted = Collections.newSetFromMap(new WeakHashMap<>());

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// For hosted screens the call goes to Activity's own method, bypassing the shadow.
			return hosted.contains(realActivity) ? host().showDialog(id, args) : super.showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			if (hosted.contains(realActivity)) {
				host().dismissDialog(id);
			} else {
				super.dismissDialog(id);
			}
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			if (hosted.contains(realActivity)) {
				host().removeDialog(id);
			} else {
				super.removeDialog(id);
			}
		}

		private ManagedDialogs host() {
			// The @Direct methods run Activity's real bodies instead of this shadow, so the
			// overrides above cannot call themselves.
			return Reflector.reflector(ManagedDialogs.class, realActivity);
		}
	}

	/**
	 * Reaches Activity's own managed-dialog methods for HostActivity.
	 */
	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
