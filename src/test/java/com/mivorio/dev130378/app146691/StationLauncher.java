/*
 * Runs one station screen end to end and prints what it shows. The -Dstation value picks an
 * Activity subclass in this package by reflection, and ScreenDriver launches it and reads its
 * rows. The first row is tapped if there is one, and the window is drawn to a PNG. Standard output
 * and error are muted only while the screen runs. The report is printed afterwards through the
 * saved real stream, so host log lines never mix with it.
 */
package com.mivorio.dev130378.app146691;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (./start RadioNNNN): launches the station screen -Dstation names the way the launcher does,
 * with the station server running, prints its title, its rows and the now-playing text after tapping
 * the first row, and draws its window to target/RadioNNNN.png. Not a test: surefire's default
 * includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationLauncher {
	@Test
	public void start() throws Exception {
		String station = System.getProperty("station", "");
		// The pattern must cover the whole value, so an empty default, a lower-case "radio3389" or
		// "Radio" without digits stops here before any class is loaded.
		if (!station.matches("Radio\\d+")) {
			throw new IllegalArgumentException("usage: ./start RadioNNNN (got \"" + station + "\")");
		}
		// asSubclass throws ClassCastException when the named class exists but is not an Activity.
		Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + station)
				.asSubclass(Activity.class);
		File png = new File("target", station + ".png");
		PrintStream out = System.out, err = System.err;
		// The host's own log lines stay out of the start's output.
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		ScreenDriver d;
		List<String> rows;
		// If launching or drawing throws, the finally still restores both streams, and the
		// exception ends the run before anything is printed.
		try {
			d = ScreenDriver.launch(screen);
			rows = d.rows();
			// A screen with no rows is still drawn and reported, but nothing is tapped.
			if (!rows.isEmpty()) {
				d.tapRow(0);
			}
			draw(d.activity.getWindow().getDecorView(), png);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Written to the saved stream, because System.out pointed at the null stream until the
		// finally above.
		out.println("Title: " + d.activity.getTitle());
		for (int i = 0; i < rows.size(); i++) {
			out.println("Row " + (i + 1) + ": " + rows.get(i));
		}
		out.println("Now playing: " + d.nowPlaying() + " " + d.time());
		out.println("Window: " + png.getAbsolutePath());
	}

	private static void draw(View root, File png) throws Exception {
		// The decor view already has its size from the launch, and measuring and laying out at
		// exactly that size keeps the bitmap and the view the same. A zero width or height makes
		// createBitmap throw.
		int width = root.getWidth(), height = root.getHeight();
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The parent is always "target", which is created when missing.
		png.getParentFile().mkdirs();
		try (FileOutputStream file = new FileOutputStream(png)) {
			// PNG is lossless, so Android ignores the quality argument of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
	}
}
