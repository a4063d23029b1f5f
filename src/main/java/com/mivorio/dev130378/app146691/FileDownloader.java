package com.mivorio.dev130378.app146691;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service which processes requests for downloading a file from a
 * remote URL and saving it to a local filename.<br />
 * Besides download requests, it handles the following action:<br />
 * <ul>
 * <li>com.mivorio.dev130378.app146691.FileDownloader.action.CANCEL</li>
 * </ul>
 */
public class FileDownloader extends IntentService {
	
	/**
	 * Set on the main thread by a cancel request or onDestroy, and read on the worker thread once
	 * the download returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread for each request and read on the main thread to decide whether
	 * a cancel request targets the current download.
	 */
	private volatile String fromUri;
	
	/**
	 * A new instance is made for each download, so its cancel flag and byte count start fresh;
	 * cancel requests reach the running transfer through it.
	 */
	DownloadListener activeDownload;

    public FileDownloader() {
        super("FileDownloader");
    }
    
    @Override
    public void onDestroy() {
    	cancelled = true;
    	if(activeDownload != null) activeDownload.cancelRequested = true;
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if(intent != null) {
    		final String action = intent.getAction();
	        if(action != null && action.equals(ACTION_CANCEL)) {
    			final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			// A cancel naming a URI applies only when it matches the current download, and an
    			// empty URI is ignored; a cancel without the extra stops whatever is running.
    			if(cancelFromUri != null && (cancelFromUri.length() <= 0 || !cancelFromUri.equals(fromUri)))
    				return super.onStartCommand(intent, flags, startId);
    			
    			cancelled = true;
    			if(activeDownload != null) activeDownload.cancelRequested = true;
    			broadcastCancelled(fromUri);
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// A cancel was handled in onStartCommand; it also arrives here and is not a download.
    	if(ACTION_CANCEL.equals(intent.getAction())) return;
    	// --- do requested tasks
    	fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    	final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    	final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    	final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    	// With no extra, an existing file is replaced.
    	final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    	
        // --- validate
        if(fromUri == null || toPath == null) {
        	broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        	return;
        }
        
        // --- do download
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        
        // --- broadcast
        if(cancelled) {
        	broadcastCancelled(fromUri);
        } else if(downloadedFile != null) {
        	final boolean auto = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        	final String downloadedFromUri = fromUri;
        	final String toFullPath = downloadedFile.getAbsolutePath();
        	final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, downloadedFromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toFullPath);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, auto);
        	sendBroadcast(broadcastIntent);
        }
    }
	
	/**
	 * Downloads a file from deviceRemoteUrl to a local file destFileName.
	 * @param deviceRemoteUrl The remote URL of the file to download.
	 * @param destFilename The local filename to save the file.  Use a directory to save into it under a filename detected from the URL.
	 * @param acceptHeader Use a specific HTTP Accept header
	 * @param unacceptableMimeTypes Terminate the connection if content-type matches any of these
	 * @param overwrite if false, will not overwrite existing downloaded file.
	 * @return The actual java.io.File that was downloaded, or null on error or missing parameters.
	 */
	private File downloadFile(final String deviceRemoteUrl, final String destFilename, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite) {
		// --- check required parameters
		if(deviceRemoteUrl == null || destFilename == null) return null;
		
		// --- construct the actual destination path
		File destFile = new File(destFilename);
		// For a directory, the file name is guessed from the URL alone; no Content-Disposition or
		// MIME type is given.
		if(destFile.isDirectory())
		{
			String detectedFilename = URLUtil.guessFileName(deviceRemoteUrl, null, null);
			// This is not an IOException, so the handler below does not catch it and it leaves
			// onHandleIntent.
			if(detectedFilename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			destFile = new File(destFile, detectedFilename);
		}
		
		// --- return existing download if not overwritting
		if(!overwrite && destFile.exists()) return destFile;
		
		// --- start download
		final WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
        {
        	// --- hold a WiFi lock
    		if(wifiLock != null) {
    			// Not reference counted, so the single release in the finally block frees the lock
    			// however many times it was acquired.
    			wifiLock.setReferenceCounted(false);
    			try {
	    			// If acquiring fails, the download goes ahead without the lock.
	    			wifiLock.acquire();
    			} catch (UnsupportedOperationException e) {
    				// acquiring the lock is not supported
    				e.printStackTrace();
    			}
    		}
    		
	        // --- broadcast downloading
	        final String destFullPath = destFile.getAbsolutePath();
	        final Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_FROM_URI, deviceRemoteUrl);
	        broadcastIntent.putExtra(EXTRA_TO_PATH, destFullPath);
	    	// Sent before the connection opens, carrying the resolved absolute path, including a
	    	// name guessed from the URL.
	    	sendBroadcast(broadcastIntent);
        	
			// --- do download
			activeDownload = new DownloadListener(deviceRemoteUrl);
			if(deviceRemoteUrl == null) throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpUtil.openConnection(deviceRemoteUrl, acceptHeader, null, 30000, 60000);
			if(connection != null) {
				if(unacceptableMimeTypes != null && HttpUtil.isContentTypeIn(connection, unacceptableMimeTypes))
					throw new FileNotFoundException("Unacceptable content-type.");
				HttpUtil.download(connection, destFile, activeDownload);
			}
        }
        catch(IOException e)
        {
        	e.printStackTrace();
        	
        	broadcastError(deviceRemoteUrl, e.getMessage());
        	return null;
        }
        finally
        {
        	// --- release the WiFi lock
        	if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
		
		return destFile;
    }

	/**
	 * Progress callback for one download; cancelRequested is set from the main thread and read
	 * during the transfer.
	 */
	final private class DownloadListener implements HttpUtil.ProgressListener {
		boolean cancelRequested;
		private String fromUri;
		private long bytesDone;

		DownloadListener(final String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final void addBytes(final long bytes) {
			bytesDone += bytes;
		}

		@Override
		public final boolean onBytesRead(final long bytesRead) {
			// No progress is broadcast once a cancel is requested; the flag is returned to the
			// caller after each read.
			if(!cancelRequested) broadcastProgress(fromUri, bytesRead, bytesDone);
			return cancelRequested;
		}
	}

	// --- Action Intent Constants
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146691.FileDownloader.action.";
	/**
	 * Send with EXTRA_FROM_URI to cancel only that download, or without it to cancel any active
	 * one.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	// --- Extras Intent extra data constants
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146691.extra.";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";

    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    
    // --- Broadcast Intent Constants
	private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app146691.FileDownloader.broadcast.";
	/**
	 * Every broadcast carries EXTRA_FROM_URI and CATEGORY_DEFAULT, so receivers can match on the
	 * URI.
	 */
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


	final void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes) {
    	final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    	sendBroadcast(broadcastIntent);
	}

    /**
     * From onStartCommand this can send a null URI when no download has started.
     */
    private void broadcastCancelled(final String fromUri) {
    	final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	sendBroadcast(broadcastIntent);
	}

    private void broadcastError(final String fromUri, final String errorMessage) {
    	final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    	sendBroadcast(broadcastIntent);
	}
}
