/*
 * Opens GET connections with timeouts, checks the reply's media type and streams a reply body to a
 * file with per-chunk progress callbacks. download() owns the connection it is given: it always
 * disconnects, and it deletes dest unless the whole body was copied. The caller's listener can
 * stop a transfer after any chunk.
 */
package com.mivorio.dev130378.app146691;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP GET helpers for FileDownloader.
 */
public final class HttpUtil {
	/** Told of each read during download; returning true from onBytesRead stops it. */
	public interface ProgressListener {
		void addBytes(long bytes);
		boolean onBytesRead(long bytesRead);
	}

	private HttpUtil() {
	}

	/**
	 * Opens a GET request, not yet connected. accept, when not null, is sent as the Accept header;
	 * the third argument is not used.
	 */
	public static HttpURLConnection openConnection(String url, String accept, Object unused, int connectMs, int readMs) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// Schemes such as file: give connections that are not HTTP. They are rejected here, so the
		// cast below cannot fail.
		if (!(connection instanceof HttpURLConnection)) throw new IOException("Not an HTTP URL: " + url);
		connection.setConnectTimeout(connectMs);
		connection.setReadTimeout(readMs);
		if (accept != null) connection.setRequestProperty("Accept", accept);
		return (HttpURLConnection) connection;
	}

	/** Whether the reply's Content-Type, without parameters and ignoring case, is one of types. */
	public static boolean isContentTypeIn(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null) return false;
		// Keeps only the media type: "audio/mpeg; charset=x" becomes "audio/mpeg" before the
		// case-insensitive compare.
		contentType = contentType.split(";", 2)[0].trim();
		for (String type : types) {
			if (contentType.equalsIgnoreCase(type)) return true;
		}
		return false;
	}

	/**
	 * Copies the reply body to dest and disconnects. A cancel (onBytesRead true) or an error deletes
	 * the partial file; an error is thrown on.
	 */
	public static void download(HttpURLConnection connection, File dest, ProgressListener listener) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			// Becomes true only when the read loop reaches end of stream. A cancel return or an
			// exception leaves it false, so the finally deletes the partial file.
			boolean complete = false;
			try (OutputStream out = new FileOutputStream(dest)) {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					// Each chunk of up to 16384 bytes reaches addBytes and then onBytesRead after
					// it is written. A true return stops the copy, and the file is then deleted.
					listener.addBytes(n);
					if (listener.onBytesRead(n)) return;
				}
				complete = true;
			} finally {
				// A try-with-resources closes its resources before its finally runs, so out is
				// already closed when the file is deleted.
				if (!complete) dest.delete();
			}
		} finally {
			// Runs after in is closed, on success, cancel and error alike.
			connection.disconnect();
		}
	}
}
