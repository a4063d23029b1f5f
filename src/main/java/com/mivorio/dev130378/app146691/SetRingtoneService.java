/*
 * Handles one intent at a time on IntentService's worker thread. It reads the item, folder and
 * sound-type extras, copies the sound into MediaStore and makes it the default of that type. It
 * then broadcasts the outcome to this package only. copy picks the public directory and MediaStore
 * flags from the type and writes by one of two paths depending on the API level. A failed write
 * deletes the row it created.
 */
package com.mivorio.dev130378.app146691;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

/**
 * Copies a track to external storage and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefixes every extra name and result action, which keeps them distinct from other apps'
	 * names.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app146691.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/** Broadcasts RINGTONE_SET when the sound is the default of its type, ERROR otherwise. */
	@Override
	@SuppressWarnings("deprecation")
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means a phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		// Only assets and remote files are sound files; streams and playlists are not.
		if (item != null && (item.isAsset() || item.isDownloadable())) {
			try {
				Uri uri = copy(item, folder, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			} catch (IOException | SecurityException e) {
				// Not copied, or no permission to change the settings: set stays false.
			}
		}
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery to this app's own receivers.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	/** Copies the asset folder/uri, or the remote file, into MediaStore as a sound of the type. */
	@SuppressWarnings("deprecation")
	private Uri copy(AudioItem item, String folder, int type) throws IOException {
		// The last path segment becomes the display and file name: "sounds/bell.mp3" gives
		// "bell.mp3".
		String name = Uri.parse(item.getUri()).getLastPathSegment();
		// The MIME type comes from the URI's extension. An unknown extension falls back to
		// audio/mpeg below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.getUri()));
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// For the three known types exactly one of these flags is true. IS_MUSIC false marks the
		// entry as not a music track.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// The source opens first, so an item that cannot be read leaves no entry behind.
		InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri()) : new URL(item.getUri()).openStream();
		Uri uri = null;
		try {
			OutputStream out;
			// From API 29, RELATIVE_PATH places the file and the resolver supplies the stream.
			// Older releases write the public file directly and record its path in DATA.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = uri != null ? getContentResolver().openOutputStream(uri) : null;
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The result of mkdirs is not checked. A missing directory surfaces as
				// FileNotFoundException from FileOutputStream, which is an IOException.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
				out = uri != null ? new FileOutputStream(file) : null;
			}
			// insert returns null when MediaStore refuses the row. That becomes an IOException, so
			// onHandleIntent broadcasts ERROR.
			if (out == null) {
				throw new IOException("MediaStore refused " + name);
			}
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Closing before the uri is returned means the default is set only after the whole
				// content is written.
				out.close();
			}
			return uri;
		} catch (IOException e) {
			// Removes the row so no unfinished sound stays listed. uri stays null when insert
			// failed, and then there is nothing to delete.
			if (uri != null) {
				getContentResolver().delete(uri, null, null);
			}
			throw e;
		} finally {
			// The source is closed on success and on failure alike.
			in.close();
		}
	}
}
