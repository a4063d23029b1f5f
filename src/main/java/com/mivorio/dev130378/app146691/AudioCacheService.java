/*
 * Runs an Android service that keeps a map of audio cache entries keyed by remote URI, and hands
 * file work to three other services: a downloader, a cache saver and a cache loader. Start intents
 * and public methods begin that work, and results come back as broadcasts caught by the three
 * receivers registered in onCreate, which update the map and re-broadcast app-level events. The
 * savingFile, loadingFile and pendingLoad fields coordinate switching cache files: setItem saves
 * the current file, and the saver's outcome triggers the load of the pending one. Each map state
 * change is relayed through a wrapper listener that broadcasts it and forwards it to the listener
 * given to setListener.
 */
package com.mivorio.dev130378.app146691;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev130378.app146691.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheManager by delegating each call to the current cacheManager, so callers can
 * treat the service itself as the cache while the map behind it is swapped on every load.
 */
public class AudioCacheService extends Service implements CacheManager {
	private final Handler handler = new Handler();
	/** The created instance, null when none; PlaylistAdapter reads each row's cache state through it. */
	static AudioCacheService running;
	
	/**
	 * Name of the cache file whose contents the map holds, set only when the loader reports LOADED
	 * for the file being loaded; empty means none, so setItem loads directly and the save in
	 * onDestroy is skipped.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the current save ends; set by setItem, consumed by the saver receiver on
	 * any save outcome, and cleared when loadCache starts that file.
	 */
	private String pendingLoad = "";
	
	/**
	 * Replaced wholesale by the map in each LOADED broadcast and set to null in onDestroy, which
	 * is why every delegating method checks it; saveCache and the loader receiver cast it to
	 * AudioCacheMap.
	 */
	private CacheManager cacheManager = new AudioCacheMap();
	/**
	 * Kept on the service rather than the map, so it survives map replacement; the wrapper
	 * listeners read this field at call time.
	 */
	private CacheListener listener;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private boolean loading;
	/**
	 * Name of the file the loader is working on, empty when idle; loader broadcasts for any other
	 * name are ignored, and loadCache will not restart a load of the same name.
	 */
	private String loadingFile;
	private boolean saving;
	/**
	 * Same role as loadingFile for the saver: it filters saver broadcasts and stops a second save
	 * of the same file from starting.
	 */
	private String savingFile;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands out a ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}
	
	/**
	 * The service is starting, due to a call to {@link android.content.Context#startService Context.startService()}.
	 * The Intent is provided (as supplied to startService(Intent)).
	 * 
	 * Must not invoke any blocking or long running operations!
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// START and SET_ITEM run no code here; a start intent with either action only creates the
		// service if it is not running yet.
		String action = intent.getAction();		
		if (action.equals("com.mivorio.dev130378.app146691.AudioCache.action.START")) {
			
		}
		else if (action.equals("com.mivorio.dev130378.app146691.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FILENAME");
			if (filename==null||filename.length()==0) {
				// A missing or empty FILENAME extra falls back to this default cache file name;
				// LOAD_CACHE below uses the same default.
				filename = "com.mivorio.dev130378.app146691_cache.dat";
			}
			saveCache(filename);
		}
		else if (action.equals("com.mivorio.dev130378.app146691.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FILENAME");
			if (filename==null||filename.length()==0) {
				filename = "com.mivorio.dev130378.app146691_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev130378.app146691.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.mivorio.dev130378.app146691.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI");
			// OVERWRITE and AUTOPLAY default to false when the sender leaves them out.
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app146691.extra.OVERWRITE", false);
			boolean playAfterDownloaded = intent.getBooleanExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
			download(fromUri, overwrite, playAfterDownloaded);
		}
		else if (action.equals("com.mivorio.dev130378.app146691.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI");
			delete(fromUri);
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless new start intents are pending.
		return START_NOT_STICKY;
	}
	
	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
		running = this;
		
		// Ensures the service works on its own map instead of the shared EMPTY instance.
		if (cacheManager==null||cacheManager==AudioCacheMap.EMPTY) {
			cacheManager = new AudioCacheMap();
		}
			
		//pass through listener calls
		cacheManager.setListener(new CacheListener() {
			@Override
			public void onStateChanged(String fromUri, CacheState state) {
				// Every state change on the map becomes a STATUS_CHANGE broadcast first, then
				// reaches the external listener if one is set.
				broadcastStatus(fromUri, state);
				if (listener!=null) {
					listener.onStateChanged(fromUri, state);
				}	
			}
		});
		
		/* Register downloader receiver. */
		
		if (downloaderReceiver==null) {
			// Listens for the four downloader outcomes; FileDownloaderReceiver maps each to an
			// entry state.
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev130378.app146691.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev130378.app146691.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app146691.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver!=null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		/* Register saver receiver. */
		
		if (saverReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev130378.app146691.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app146691.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver!=null) {
				registerAppReceiver(saverReceiver, filter);
				// Registration also resets the save flags, so a new instance starts idle; the
				// loader block below does the same for loading.
				saving = false;
				savingFile = "";
			}
		}
		
		/* Register loader receiver. */
		
		if (loaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146691.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev130378.app146691.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app146691.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
		
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps from
		// reaching the receiver; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.
	 */
	@Override
	public void onDestroy() {
		// Clears the static only if it still points at this instance, so a newer instance is not
		// unpublished.
		if (running==this) running = null;
		
		if (downloaderReceiver!=null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver!=null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver!=null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		saveCache(loadedFile);
		
		if (cacheManager!=null) {
			// Detaches the wrapper so the map no longer calls back into the destroyed service.
			cacheManager.setListener(null);
		}
		cacheManager = null;
	}
	
	/* Broadcast receiver. */
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Each branch ignores a missing or empty URI and any URI the map does not contain, so
		 * downloads started outside this cache leave it untouched.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app146691.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI");
				if (fromUri!=null&&fromUri.length()>0&&cacheManager.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.TO_PATH");
					// Setting the state already broadcasts STATUS_CHANGE through the wrapper; the
					// separate DOWNLOADING broadcast adds the target path.
					cacheManager.setState(fromUri, CacheState.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}
			
			if ("com.mivorio.dev130378.app146691.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI");
				if (fromUri!=null&&fromUri.length()>0&&cacheManager.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.TO_PATH");
					// Marked cached before the state changes, so anything reacting to the
					// DOWNLOADED state already finds the entry cached.
					cacheManager.setCached(fromUri, true);
					cacheManager.setState(fromUri, CacheState.DOWNLOADED);
					// AUTOPLAY travels from download() through the downloader intent and back
					// here, so the listener knows whether to play.
					boolean playAfterDownloaded = intent.getBooleanExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", false);
					broadcastDownloaded(fromUri, toPath, playAfterDownloaded);
				}
			}
			else if ("com.mivorio.dev130378.app146691.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI");
				if (fromUri!=null&&fromUri.length()>0&&cacheManager.contains(fromUri)) {
					// A cancelled download only changes the entry state; the AudioCache CANCELLED
					// broadcast is used for save and load file names.
					cacheManager.setState(fromUri, CacheState.CANCELLED);
				}
			}
			else if ("com.mivorio.dev130378.app146691.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FROM_URI");
				if (fromUri!=null&&fromUri.length()>0&&cacheManager.contains(fromUri)) {
					cacheManager.setState(fromUri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE");
					// With a message the error broadcast carries the URI and text; without one it
					// falls back to a generic error with an empty FILE.
					if (errorMessage!=null&&errorMessage.length()>0) {
						broadcastErrorWithMessage(fromUri, errorMessage);
					} 
					else {
						broadcastError();
					}
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * All three save outcomes end the save and then start any pending load, so a file switch
		 * goes ahead even when saving failed or was cancelled; broadcasts for a file other than
		 * savingFile are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app146691.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FILENAME");
				if (filename!=null&&filename.equals(savingFile)) {
					
					broadcastSaved(filename);
					
					//not saving anymore
					saving = false;
					savingFile = "";
					
					if (pendingLoad!=null&&pendingLoad.length()>0) {
						// loadCache clears pendingLoad itself when it starts the load; the reset
						// below also covers the cases where it does not start, such as the same
						// file already loading.
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if ("com.mivorio.dev130378.app146691.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FILENAME");
				if (filename!=null&&filename.equals(savingFile)) {
					
					broadcastCancelled(filename);
					
					//not saving anymore
					saving = false;
					savingFile = "";
					
					if (pendingLoad!=null&&pendingLoad.length()>0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if ("com.mivorio.dev130378.app146691.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FILENAME");
				if (filename!=null&&filename.equals(savingFile)) {
					
					broadcastError();
					
					//not saving anymore
					saving = false;
					savingFile = "";
					
					if (pendingLoad!=null&&pendingLoad.length()>0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Only broadcasts for the file named in loadingFile are acted on; a LOADED result replaces
		 * the whole map, while cancel and error leave the previous map and loadedFile in use.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app146691.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FILENAME");
				if (filename!=null&&filename.equals(loadingFile)) {
					
					// Recorded so later setItem calls compare against it and onDestroy saves back
					// to it.
					loadedFile = filename;
					
					// The map from the broadcast replaces the current one, and it has no wrapper
					// until the setListener call below, so its state changes are only relayed
					// after that.
					cacheManager = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev130378.app146691.extra.AUDIO_CACHE");
					
					if (filename.equals(pendingLoad)) {
						pendingLoad = "";
					}
					
					//pass through listener calls
					cacheManager.setListener(new CacheListener() {
						@Override
						public void onStateChanged(String fromUri, CacheState state) {
							broadcastStatus(fromUri, state);
							if (listener!=null) {
								listener.onStateChanged(fromUri, state);
							}	
						}
					});
					
					// Sent after the new map is wired up, so a receiver that queries the cache on
					// LOADED sees the new entries and their changes.
					broadcastLoaded(filename);
					
					//not loading anymore
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev130378.app146691.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FILENAME");
				if (filename!=null&&filename.equals(loadingFile)) {
					
					broadcastCancelled(filename);
					
					//not loading anymore
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev130378.app146691.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146691.extra.FILENAME");
				if (filename!=null&&filename.equals(loadingFile)) {
					
					broadcastError();
					
					//not loading anymore
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	/* Audio cache methods. */
	
	private void saveCache(String filename) {
		// Does nothing for an empty name or when there is no map, as in onDestroy with nothing
		// loaded.
		if (filename!=null&&filename.length()>0&&cacheManager!=null) {
			
			// A second request for the file already being saved is dropped. Example: while "a.dat"
			// is saving, setItem("c.dat") asks to save "a.dat" again, which is skipped, but
			// pendingLoad now holds "c.dat", so only the latest target is loaded.
			if (!filename.equals(savingFile)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				// The whole map is parceled into the intent, so the saver writes a snapshot taken
				// at this moment.
				saverIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUDIO_CACHE", (AudioCacheMap)cacheManager);
				saverIntent.putExtra("com.mivorio.dev130378.app146691.extra.FILENAME", filename);
					
				saving = true;
				savingFile = filename;
					
				// Returns at once; the saver reports SAVED, CANCELLED or ERROR through
				// AudioCacheSaverReceiver.
				startService(saverIntent);
			}
		}
	}
	
	void loadCache(String filename) {
		if (filename!=null&&filename.length()>0&&cacheManager!=null) {
			
			if (!filename.equals(loadingFile)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				// No map is sent; the loader returns one in its LOADED broadcast.
				loaderIntent.putExtra("com.mivorio.dev130378.app146691.extra.FILENAME", filename);
			
				loading = true;
				loadingFile = filename;
			
				startService(loaderIntent);
				
				// Starting the pending file here means the saver receiver's own reset is only a
				// fallback.
				if (filename.equals(pendingLoad)) {
					pendingLoad = "";
				}
			}
		}
	}
	
	/* Interface methods. */
	
	@Override
	public String getCacheDirPath() {
		// Each delegating method below returns an empty default (empty string, empty item, false
		// or NONE) when there is no map, and each setter does nothing.
		if (cacheManager!=null) {
			return cacheManager.getCacheDirPath();
		}
		return "";
	}
	
	@Override
	public CacheItem getItem(String fromUri) {
		if (cacheManager!=null) {
			return cacheManager.getItem(fromUri);
		}
		// Callers get the empty item rather than null while no map exists.
		return CacheItem.empty();
	}
	
	@Override
	public boolean contains(String fromUri) {
		if (cacheManager!=null) {
			return cacheManager.contains(fromUri);
		}
		return false;
	}
	
	@Override
	public boolean isCached(String fromUri) {
		if (cacheManager!=null) {
			return cacheManager.isCached(fromUri);
		}
		return false;
	}
	
	@Override
	public void setCached(String fromUri, boolean isCached) {
		if (cacheManager!=null) {
			cacheManager.setCached(fromUri, isCached);
		}
	}
	
	@Override
	public void setProgress(String fromUri, int progress) {
		if (cacheManager!=null) {
			cacheManager.setProgress(fromUri, progress);
		}
	}
	
	@Override
	public CacheState getState(String fromUri) {
		if (cacheManager!=null) {
			return cacheManager.getState(fromUri);
		}
		return CacheState.NONE;
	}
	
	@Override
	public void setState(String fromUri, CacheState cacheState) {
		if (cacheManager!=null) {
			cacheManager.setState(fromUri, cacheState);
		}
	}
	
	@Override
	public void setStateAndProgress(String fromUri, int progress,
			CacheState cacheState) {
		if (cacheManager!=null) {
			cacheManager.setStateAndProgress(fromUri, progress, cacheState);
		}
	}
	
	@Override
	public void setPath(String fromUri, String filePath) {
		if (cacheManager!=null) {
			cacheManager.setPath(fromUri, filePath);
		}
	}
	
	@Override
	public String getPath(String fromUri) {
		if (cacheManager!=null) {
			return cacheManager.getPath(fromUri);
		}
		return "";
	}
	
	@Override
	public String getLocalName(String fromUri) {
		if (cacheManager!=null) {
			return cacheManager.getLocalName(fromUri);
		}
		return "";
	}
	
	@Override
	public String generatePath(String fromUri) {
		if (cacheManager!=null) {
			return cacheManager.generatePath(fromUri);
		}
		return "";
	}

	@Override
	public void setListener(CacheListener listener) {
		// Stored on the service, not passed to the map, so it stays attached across map
		// replacements.
		this.listener = listener;
	}

	/**
	 * Selects the cache file to use. If another cache file is loaded, it is saved first and
	 * the requested one is loaded once saving has finished.
	 * @param fromUri The name of the cache file.
	 */
	public final void setItem(String fromUri) {
		
		// A null or empty name is ignored.
		if (fromUri!=null&&fromUri.length()>0) {	
			// Nothing loaded yet, so there is nothing to save first.
			if (loadedFile==null||loadedFile.length()==0) {
				loadCache(fromUri);
			}
			else {
				if (!fromUri.equals(loadedFile)) {
					// Switching files: e.g. loadedFile "a.dat", setItem("b.dat") sets pendingLoad
					// to "b.dat" and saves "a.dat"; when the saver reports on "a.dat", the
					// receiver calls loadCache("b.dat").
					pendingLoad = fromUri;
					saveCache(loadedFile);
				}
				else {
					// Asking for the file already loaded cancels a queued switch: setItem("b.dat")
					// then setItem("a.dat") before the save ends lets the save finish with no load
					// afterwards.
					pendingLoad = "";
				}
			}
		}
	}
	
	/**
	 * Starts downloading the specified fromUri into the cache, or broadcasts that it is already
	 * cached when not overwriting. Returns false if the fromUri is invalid or the download can't start.
	 * @param fromUri The remote address.
	 * @param overwrite Whether to download again even if the file is already cached.
	 * @param playAfterDownloaded Whether the file should be played once available.
	 * @return Whether the item is already cached or the download has been started.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean playAfterDownloaded) {
		
		if (cacheManager!=null&&fromUri!=null&&fromUri.length()>0) {
			
			/* If not overwriting, check if the file already exists in cache. */
			
			if (!overwrite&&cacheManager.isCached(fromUri)) {
				
				// The cached flag alone is not trusted; if the file at the recorded path is gone,
				// control falls through to a fresh download.
				String localPath = cacheManager.getPath(fromUri);
				File localFile = new File(localPath);
				
				if (localFile.exists()) {
					
					// READY plus an ALREADY_IN_CACHE broadcast with the path and autoplay flag
					// lets a listener play the local file without waiting.
					cacheManager.setState(fromUri, CacheState.READY);
					
					Intent alreadyCachedIntent = new Intent();
					alreadyCachedIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyCachedIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", fromUri);
					alreadyCachedIntent.putExtra("com.mivorio.dev130378.app146691.extra.TO_PATH", localPath);
					alreadyCachedIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", playAfterDownloaded);
					sendBroadcast(alreadyCachedIntent);
					
					return true;
				}
			}
			
			/* Only download if the cache is enabled. */
				
			if (CachePrefs.isCacheEnabled()) {
				
				// When the cache is disabled the method returns false and the entry state is not
				// touched.
				cacheManager.setState(fromUri, CacheState.QUEUED);
					
				/* Make sure the path to the file exists. */
				
				File localDir = new File(cacheManager.getCacheDirPath());
				// The result of mkdirs is not checked; an existing directory is fine.
				localDir.mkdirs();
					
				/* Generate a path for this file. */
					
				String localPath = cacheManager.generatePath(fromUri);
				// A new path is generated for every download and stored before the intent below
				// reads it back.
				cacheManager.setPath(fromUri, localPath);
			
				/* Start downloading the file. */
				
				Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloaderIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.mivorio.dev130378.app146691.extra.TO_PATH", cacheManager.getPath(fromUri));
				// The downloader asks for audio and is told to reject text/html responses; the
				// overwrite argument only decides whether the cached-file check above runs, while
				// the downloader always receives OVERWRITE false.
				downloaderIntent.putExtra("com.mivorio.dev130378.app146691.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", playAfterDownloaded);
				downloaderIntent.putExtra("com.mivorio.dev130378.app146691.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.mivorio.dev130378.app146691.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloaderIntent);
				
				// True means the download was started, not finished; its outcome arrives through
				// FileDownloaderReceiver.
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Requests cancellation of the download for the specified fromUri, if it is currently being downloaded.
	 * @param fromUri The cache fromUri.
	 */
	public final void cancelDownload(String fromUri) {
		
		// Only an entry in DOWNLOADING state gets a cancel request; QUEUED entries are left alone
		// here.
		if (cacheManager!=null&&fromUri!=null&&fromUri.length()>0) {
			
			CacheState cacheState = cacheManager.getState(fromUri); 
			if (cacheState == CacheState.DOWNLOADING) {
				//send cancel signal to downloader
				Intent cancelIntent = new Intent("com.mivorio.dev130378.app146691.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				// The downloader answers with a CANCELLED broadcast, which sets the entry state in
				// FileDownloaderReceiver.
				cancelIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", fromUri);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Deletes the file associated with the URI from the cache, if downloaded already.
	 * @param fromUri The remote address.
	 * @return Whether the cache is enabled and the item is cached.
	 */
	public final boolean delete(String fromUri) {
		
		// Returns false when the map is missing, the URI is empty, the cache is disabled or the
		// entry is not cached.
		if (cacheManager!=null&&fromUri!=null&&fromUri.length()>0&&CachePrefs.isCacheEnabled()) {
			
			if (cacheManager.isCached(fromUri)) {
			
				/* Look up the local path of the cached file. */
				
				final String path = cacheManager.getPath(fromUri);
				// With no recorded path there is no file to remove; the entry stays cached and
				// true is returned.
				if (path==null||path.length()==0) {
					return true;
				}
				
				File cachedFile = new File(path);
				// An existing file is deleted on DeleteFileTask; the method returns true before
				// the deletion finishes, and the callback reports the result.
				if (cachedFile.exists()) {
					
					/* Asynchronously delete the file. */
					
					DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							// On success the entry is marked uncached and READY, then DELETED is
							// broadcast; on failure an error with a formatted message naming the
							// path is broadcast and the entry is unchanged.
							if (success) {
								AudioCacheService.this.setCached(fromUri, false);
								AudioCacheService.this.setState(fromUri, CacheState.READY);
								broadcastDeleted(fromUri, path);
							}
							else {
								broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					
					deleteTask.execute(path);
				} 
				else {
					// The file is already gone, so the entry is reset at once and no DELETED
					// broadcast is sent.
					cacheManager.setCached(fromUri, false);
					cacheManager.setState(fromUri, CacheState.READY);
				}
				return true;
			}
		}
		return false;
	}
	
	/* Broadcast helpers. */
	
	final void broadcastDownloading(String fromUri, String toPath) {
		// Each helper builds an AudioCache broadcast with CATEGORY_DEFAULT and sends it to every
		// matching registered receiver.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev130378.app146691.extra.TO_PATH", toPath);
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath, boolean playAfterDownloaded) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev130378.app146691.extra.TO_PATH", toPath);
		broadcastIntent.putExtra("com.mivorio.dev130378.app146691.extra.AUTOPLAY", playAfterDownloaded);
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastStatus(String fromUri, CacheState cacheState) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as its enum name, and the URI under FILE rather than FROM_URI, so
		// receivers must read those keys.
		statusIntent.putExtra("com.mivorio.dev130378.app146691.extra.STATUS", cacheState.name());
		statusIntent.putExtra("com.mivorio.dev130378.app146691.extra.FILE", fromUri);
		sendBroadcast(statusIntent);
	}
	
	final void broadcastSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.SAVED");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra("com.mivorio.dev130378.app146691.extra.FILENAME", filename);
		sendBroadcast(saveIntent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent loadIntent= new Intent();
		loadIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.LOADED");
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadIntent.putExtra("com.mivorio.dev130378.app146691.extra.FILENAME", filename);
		sendBroadcast(loadIntent);
	}
	
	final void broadcastCancelled(String fromUri) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The argument is stored under FILENAME; its callers pass cache file names from the save
		// and load receivers.
		broadcastIntent.putExtra("com.mivorio.dev130378.app146691.extra.FILENAME", fromUri);
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev130378.app146691.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev130378.app146691.extra.TO_PATH", toPath);
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE, so receivers cannot tell which item failed.
		errorIntent.putExtra("com.mivorio.dev130378.app146691.extra.FILE", "");
		sendBroadcast(errorIntent);
	}
	
	final void broadcastErrorForFile(String filename) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev130378.app146691.extra.FILE", filename);
		sendBroadcast(errorIntent);
	}
	
	final void broadcastErrorWithMessage(String filename, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev130378.app146691.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Download and delete errors pass the remote URI as the FILE value alongside the message.
		errorIntent.putExtra("com.mivorio.dev130378.app146691.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.mivorio.dev130378.app146691.extra.FILE", filename);
		sendBroadcast(errorIntent);
	}

}
