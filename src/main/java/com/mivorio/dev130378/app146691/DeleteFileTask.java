/*
 * Runs one file deletion on an AsyncTask worker thread and passes the outcome to a callback on the
 * main thread.
 */
package com.mivorio.dev130378.app146691;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that is already absent counts as success: delete() returns false then, but
		// exists() is also false.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
