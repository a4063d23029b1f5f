/*
 * Turns a stream URI into its server's root 7.html address, fetches that page off the main thread
 * and parses the body. Each failure goes through fail, which stores a code in error and returns
 * null. onPostExecute reports that code with the URI before it passes the result on, so onError
 * always comes before its onMetadata(null).
 */
package com.mivorio.dev130378.app146691;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the SHOUTCAST v1 status page (7.html) of a stream's server.
 */
public class ShoutcastTask extends TrackInfoTask<String, ShoutcastInfo> {
	/** Page unreachable: bad URI, unknown host, refused connection or an HTTP error status. */
	private static final int ERROR_UNREACHABLE = -1;
	/** Timeout or other interrupted transfer; worth retrying. */
	private static final int ERROR_TRANSIENT = -2;
	/** The reply is not a 7.html body. */
	private static final int ERROR_NOT_7HTML = -3;

	private static final int TIMEOUT_MS = 10000;

	/** Receives on the main thread an error (if any) and then the result, null after an error. */
	public interface MetadataCallback {
		void onMetadata(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private final MetadataCallback callback;
	private String uri;
	private int error;

	public ShoutcastTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params) {
		// Kept in a field because onPostExecute passes it to onError; AsyncTask makes this write
		// visible on the main thread.
		uri = params[0];
		HttpURLConnection connection = null;
		try {
			URI stream = new URI(uri);
			String scheme = stream.getScheme() == null ? "" : stream.getScheme().toLowerCase(Locale.US);
			if (stream.getHost() == null || !(scheme.equals("http") || scheme.equals("https"))) {
				return fail(ERROR_UNREACHABLE);
			}
			// The stream's path is dropped; getPort is -1 when there is no explicit port, and URL
			// turns that into the scheme's default port.
			URL page = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return fail(ERROR_UNREACHABLE);
			}
			ShoutcastInfo info = parse(read(connection.getInputStream()));
			return info != null ? info : fail(ERROR_NOT_7HTML);
		} catch (URISyntaxException | MalformedURLException | IllegalArgumentException | UnknownHostException
				| ConnectException | NoRouteToHostException e) {
			// The listed IOException subtypes are caught ahead of the general IOException, so host
			// and connection failures count as unreachable, while a timeout reaches the
			// IOException branch and counts as transient.
			return fail(ERROR_UNREACHABLE);
		} catch (IOException e) {
			return fail(ERROR_TRANSIENT);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (error != 0) {
			callback.onError(uri, error);
		}
		callback.onMetadata(info);
	}

	private ShoutcastInfo fail(int code) {
		error = code;
		return null;
	}

	private String read(InputStream in) throws IOException {
		try (InputStream body = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int n;
			// Checking isCancelled between reads stops the copy early; whatever has arrived so far
			// is then decoded and returned.
			while (!isCancelled() && (n = body.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}

	/** The body "current,status,peak,max,unique,bitrate,songtitle" or null when the page is not a 7.html. */
	private static ShoutcastInfo parse(String html) {
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		if (start < 0) {
			return null;
		}
		int end = lower.indexOf("</body>", start);
		String body = html.substring(start + "<body>".length(), end < 0 ? html.length() : end);
		// The limit of 7 keeps any further commas inside the title, so "5,1,10,100,4,128,A, B"
		// gives the title "A, B".
		String[] parts = body.split(",", 7);
		if (parts.length < 7) {
			return null;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				values[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], parts[6].trim());
	}
}
