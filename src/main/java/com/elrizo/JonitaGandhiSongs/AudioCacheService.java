/*
 * Keeps an in-memory audio cache map for the current cache file and drives the helper services
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by starting them with
 * intents and listening for their local broadcasts. A download request marks the item QUEUED,
 * starts FileDownloader and puts the service in the foreground. The four inner receivers then
 * update item status, track pending and active downloads, save the map when it has changed and
 * leave the foreground after the last download. Saves and loads are started by file name. A static
 * registry maps those names to maps, and savingFile and loadingFile block a second request for the
 * same name. onCreate must run before any broadcast or receiver, because it sets broadcastManager
 * and registers the receivers.
 */
package com.elrizo.JonitaGandhiSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.elrizo.JonitaGandhiSongs.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Carries both the incoming helper broadcasts and the outgoing AudioCache broadcasts. It is
	 * set only in onCreate, so every broadcast method depends on onCreate having run.
	 */
	LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the cache file whose save is in flight. startSaver drops a second request for the
	 * same name, and the saver receiver acts only on broadcasts that carry this name, then clears
	 * it.
	 */
	private String savingFile;
	/**
	 * Name of the cache file being loaded. loadFile skips a request for the same name, and the
	 * loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
	 */
	private String loadingFile;
	/**
	 * Name of the cache file the in-memory map belongs to. It is the fallback for SAVE_CACHE and
	 * LOAD_CACHE intents that carry no file name, and every download is stamped with it.
	 * FileDownloaderReceiver compares that stamp with this field to tell current-cache results
	 * from others.
	 */
	String currentFile = "";
	/**
	 * File to load once the running save ends. The saver receiver loads it on SAVED, CANCELLED or
	 * ERROR, and loadFile clears it when it starts that same file.
	 */
	private String pendingFile = "";
	/**
	 * Optional extra listener; statusListener forwards every status change to it after
	 * broadcasting, and skips it when null.
	 */
	private AudioCacheController.StatusListener controllerListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads holding the service in the foreground. Each queued download adds one,
	 * and each finish, cancel or error for a pending or current-cache download takes one off. It
	 * is clamped at zero, and reaching zero triggers a save check and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * URIs queued or downloading. The set is created on first add and set back to null whenever it
	 * empties, so null simply means none; isPending handles both.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Start time of the last completed save, as sent back by AudioCacheSaver in its SAVED
	 * broadcast.
	 */
	private long lastSaveTime;
	/**
	 * Time of the last change to the map. For example, a change at 1000 ms followed by a save
	 * started at 1500 ms sets lastSaveTime to 1500, so hasChangedSinceSave is false; a change at
	 * 1600 ms during that save makes it true again.
	 */
	private long lastChangeTime;

	/**
	 * Static registry of maps keyed by cache file name, shared by every instance of the service.
	 * It stays null until the first registerCache call and is then a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Size argument given to every AudioCacheMap this service constructs.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * The counter goes up before startForeground. Every call uses the same notification id, so
	 * repeated downloads update one notification instead of posting new ones.
	 */
	private void startDownloadForeground(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Handed to each map this service uses; turns a deletion result into a DELETED broadcast on
	 * success or an ERROR broadcast carrying the path on failure.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fromUri, String toPath, boolean success) {
			if(success) {
				broadcastDeleted(fromUri, toPath);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * The field initializer builds a map before onCreate runs; onCreate replaces it only when it
	 * is null or EMPTY. onDestroy sets it to null, which is why every accessor below checks it.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Attached to the active map. It records lastChangeTime so the next save check sees unsaved
	 * work, broadcasts STATUS_CHANGE with the status name and file, and then forwards to
	 * controllerListener.
	 */
	private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheStatus newStatus) {
			lastChangeTime = System.currentTimeMillis();
			Intent localIntent = new Intent();
			localIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.STATUS", newStatus.name());
			localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FILE", filename);
			broadcastManager.sendBroadcast(localIntent);
			if(controllerListener != null) {
				controllerListener.onStatusChanged(filename, newStatus);
			}
		}
	};

	/**
	 * A null or empty file name is ignored. A null map removes the entry for that name instead of
	 * storing null, which ConcurrentHashMap would reject.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cache != null) {
				cacheMaps.put(filename, cache);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service; onUnbind returns true so
		// the system calls onRebind on later binds.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; this one uses the "audio_cache" id
		// that getNotificationBuilder also uses, with low importance, hidden on the lock screen,
		// and no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Keeps a map already set by the initializer, replacing only a missing or EMPTY one, so
		// onCreate never discards items already in memory.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		// Without this listener the map's status changes would produce no STATUS_CHANGE broadcasts
		// and would not advance lastChangeTime.
		cache.statusListener = statusListener;

		// Create and register a receiver for broadcasts from FileDownloader
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Create and register a receiver for broadcasts from AudioCacheSaver
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.JonitaGandhiSongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elrizo.JonitaGandhiSongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elrizo.JonitaGandhiSongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Resetting here lets the first save request for any name pass the duplicate check in
			// startSaver.
			savingFile = "";
		}

		// Create and register a receiver for broadcasts from AudioCacheLoader
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.JonitaGandhiSongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elrizo.JonitaGandhiSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.elrizo.JonitaGandhiSongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elrizo.JonitaGandhiSongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}

		// Create and register a receiver for broadcasts from AudioCacheUpdater
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.JonitaGandhiSongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.elrizo.JonitaGandhiSongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.elrizo.JonitaGandhiSongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Dispatches on the action string. START and SET_ITEM only get the service started, and
		// START_NOT_STICKY means the system does not restart it after killing it.
		String action = intent.getAction();

		if(action.equals("com.elrizo.JonitaGandhiSongs.AudioCache.action.START")) {
			// Do Nothing
		}
		else if(action.equals("com.elrizo.JonitaGandhiSongs.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME");
			// A request without a file name falls back to currentFile; when both are empty,
			// saveCache and loadFile ignore the request.
			if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED absent or false the save always runs; with it true the save
			// runs only when lastChangeTime is after lastSaveTime.
			if(!intent.getBooleanExtra("com.elrizo.JonitaGandhiSongs.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if(action.equals("com.elrizo.JonitaGandhiSongs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadFile(filename);
		}
		else if(action.equals("com.elrizo.JonitaGandhiSongs.AudioCache.action.SET_ITEM")) {
			// Do Nothing
		}
		else if(action.equals("com.elrizo.JonitaGandhiSongs.AudioCache.action.DOWNLOAD")) {

			// The request may carry a PendingIntent that is sent once the download completes and
			// AUTOPLAY is set.
			String fromUri = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.elrizo.JonitaGandhiSongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.elrizo.JonitaGandhiSongs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.JonitaGandhiSongs.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.elrizo.JonitaGandhiSongs.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI");
			deleteFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Needs a non-empty name and a map. The map is registered under the name before the saver
	 * starts, and the saver receives only the name and a timestamp. savingFile is set before the
	 * start, so a repeat call for the same name returns at once.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		if(fileName != null && fileName.length() > 0 && cache != null) {
			if(!fileName.equals(savingFile)) {
				// Start AudioCacheSaver to save the cache asynchronously
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(fileName, cache);
				intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME", fileName);
				// The saver sends this back with SAVED: changes made after it may not be written.
				intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.TIMESTAMP", System.currentTimeMillis());
				savingFile = fileName;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if(filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Records "notfound_" plus the file name as true in the service's private preferences; apply
	 * writes it in the background. It is static so the loader receiver can pass the service as its
	 * context.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves the active map to currentFile only if a change came after the last save; startSaver
	 * ignores an empty currentFile.
	 */
	private void saveIfChanged() {
		if(hasChangedSinceSave()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * A change and a save in the same millisecond count as unchanged, because the comparison is
	 * strict.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	// Hands a download that belongs to another cache file over to AudioCacheUpdater
	private void requestSetDownloaded(String cacheFilename, String key, String path, Intent source) {
		// All three values must be non-empty. The downloader's extras are copied first and the
		// three explicit extras are written after them, so those win over any same-named extras
		// from the source.
		if(cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent intent = new Intent("com.elrizo.JonitaGandhiSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if(source != null) {
				intent.putExtras(source.getExtras());
			}
			intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.KEY", key);
			intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.PATH", path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Do Nothing
	}

	@Override
	public void onDestroy() {

		// Unregister receivers and release the cache
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This must run before cache is set to null, because startSaver does nothing without a
		// map.
		saveIfChanged();
		// The map can stay in the static registry after the service is gone, so its listeners are
		// detached to stop it calling back into this instance.
		if(cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * Writes the active map under the given name, subject to the same duplicate check as every
	 * save.
	 */
	final void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Called with merge true by the loader receiver once the loader has registered the loaded map
	 * for currentFile. For example, if the active map A holds downloads made while file X was
	 * loading and the loader registered map B for X, then B.merge(A) is called and B becomes the
	 * active map.
	 */
	final void switchCache(String filename, boolean merge) {

		// Look up or create the AudioCacheMap for the given filename.  If switching from one
		// cache to a different one and merge is requested, copy the current cache into mapForService.
		// Then assign the new cache to the local cache.

		AudioCacheMap mapForService = getCacheMap(filename);

		// If no cache was found for the filename, start a new one and initiate loading from file
		// to populate it
		if(mapForService == null) {

			// No cache loaded for this new file yet, so create an empty one & register it
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			// The listener is attached before registering so that changes made while the loader
			// runs are broadcast and count as unsaved.
			cache.statusListener = statusListener;
			registerCache(filename, cache);

			// Start AudioCacheLoader to load the previously persisted AudioCacheMap into memory
			loadFile(filename);
		}
		else {
			// A map found in the registry may have been built without this service's listeners, so
			// both are attached before it becomes active.
			mapForService.deleteListener = deleteListener;
			mapForService.statusListener = statusListener;
			// Merging is skipped when the found map already is the active one, which would
			// otherwise merge a map into itself.
			if(merge && cache != null && mapForService != cache) {
				mapForService.merge(cache);
			}
			cache = mapForService;
		}
		// Set in both branches, so later downloads are stamped with the new name.
		currentFile = filename;
	}

	@Override
	public boolean requestDownload(String fromUri) {
		return downloadFile(fromUri, false, false, null);
	}

	@Override
	public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isPending(fromUri)) {
			return true;
		}
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			String path;
			// With overwrite the cache check is skipped, so an existing file is downloaded again.
			if(overwrite) {
				// Overwriting an existing file, we specifically don't care if it already exists
			}
			else if(cache.isCached(fromUri)) {
				path = cache.getFilePath(fromUri);
				File file = new File(path);
				if(file.exists()) {
					cache.setStatus(fromUri, CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			if(NetworkChecker.isOnline()) {
				// Queue the download with FileDownloader
				cache.setStatus(fromUri, CacheStatus.QUEUED);

				// The cache directory is created first so the downloader has a place to write.
				new File(cache.getDirectory()).mkdirs();

				// The entry's path is updated before TO_PATH is read back from the map, so the
				// downloader receives the map's path after this update.
				String localFileName = cache.getTempPath(fromUri);
				cache.setPath(fromUri, localFileName);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI", fromUri);
				intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.AUTOPLAY", autoplay);
				// Stamps the active cache name so the receiver can tell, after a later
				// switchCache, that the result belongs to another cache file and hand it to
				// AudioCacheUpdater.
				intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.OVERWRITE", overwrite);
				// The downloader is told that text/html is not an acceptable response type for
				// this download.
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.elrizo.JonitaGandhiSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				// Only a queued download counts as active and enters the foreground. The shared
				// builder's content text is reset to "" so a previous file name is not shown.
				startDownloadForeground(getNotificationBuilder().setContentText("").build());

				// Added last, so a repeat request for this URI returns true at the top of this
				// method without starting a second download.
				addPendingDownload(fromUri);

				return true;
			}
		}
		return false;
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public boolean deleteFile(String fromUri) {
		String path;
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			// Request deletion of the given file
			if(cache.isCached(fromUri)) {
				path = cache.getFilePath(fromUri);
				if(path != null && path.length() > 0) {
					File file = new File(path);
					if(file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onComplete(boolean success) {
								if(success) {
									cache.setRetained(fromUri, false);
									cache.setStatus(fromUri, CacheStatus.READY);
									broadcastDeleted(fromUri, path);
								}
								else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					}
					else {
						// The file is already gone, so only clean up the internal references
						cache.setRetained(fromUri, false);
						cache.setStatus(fromUri, CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public CacheItem getItem(String fromUri) {
		if(cache != null) {
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public boolean isKnown(String fromUri) {
		if(cache != null) {
			return cache.isKnown(fromUri);
		}
		return false;
	}

	@Override
	public boolean isCached(String fromUri) {
		if(cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}

	@Override
	public String getFilePath(String fromUri) {
		if(cache != null) {
			return cache.getFilePath(fromUri);
		}
		return "";
	}

	@Override
	public String getFileName(String fromUri) {
		if(cache != null) {
			return cache.getFileName(fromUri);
		}
		return "";
	}

	@Override
	public String getCacheDirectory() {
		if(cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	/**
	 * A repeat call for the name already loading is dropped. loadingFile is set before the loader
	 * starts, and a matching pendingFile is cleared so the saver receiver does not load it a
	 * second time.
	 */
	final void loadFile(String filename) {
		if(filename != null && filename.length() > 0) {
			if(!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);
				if(filename.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	final void broadcastLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * The FILE extra is sent empty, so listeners cannot tell which file failed.
	 */
	final void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FILE", "");
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastErrorMessage(String filename, String message) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.ERROR_MESSAGE", message);
		localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FILE", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void setPriority(String fromUri, int priority) {
		if(cache != null) {
			cache.setPriority(fromUri, priority);
		}
	}

	@Override
	public void setStatus(String fromUri, CacheStatus status) {
		if(cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public void setPriorityAndStatus(String fromUri, int priority, CacheStatus status) {
		if(cache != null) {
			cache.setPriorityAndStatus(fromUri, priority, status);
		}
	}

	@Override
	public void setRetained(String fromUri, boolean retain) {
		if(cache != null) {
			cache.setRetained(fromUri, retain);
		}
	}

	/**
	 * One builder is created lazily and reused, so text and progress set by one PROGRESS broadcast
	 * carry into every later build until they are changed.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			String channelId = "audio_cache";
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set keeps one copy of each URI, so adding a URI twice leaves a single entry.
	 */
	private void addPendingDownload(String fromUri) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String fromUri;
			String toPath;
			long totalBytes;
			long progressBytes;
			String baseFileName;
			String errorMessage;

			String action = intent.getAction();

			String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.AUDIO_CACHE_FILENAME");
			// For example, a download queued while currentFile was "a.cache" arrives after a
			// switch to "b.cache", so this is false and only cache.isKnown can admit it.
			boolean isCurrentCache = (filename != null && filename.equals(currentFile));

			if("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// The file download is starting
				fromUri = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentCache || cache.isKnown(fromUri)) {
						toPath = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.TO_PATH");

						cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

						// Also tracks downloads this service learns about only through this
						// broadcast, so their completion is removed from the set below.
						addPendingDownload(fromUri);

						Intent localIntent = new Intent();
						localIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.DOWNLOADING");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI", fromUri);
						localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			if("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				// The file download is complete
				fromUri = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentCache || cache.isKnown(fromUri)) {
						toPath = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.TO_PATH");

						// Mark item as downloaded in cache & retained
						cache.setRetained(fromUri, true);
						cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

						// Start playing the downloaded file immediately if requested
						boolean autoplay = intent.getBooleanExtra("com.elrizo.JonitaGandhiSongs.extra.AUTOPLAY", false);
						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.JonitaGandhiSongs.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored, and the rest of the
									// completion handling still runs.
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException e) {
								}
							}
						}

						// Evaluated before the URI is removed from the pending set; afterwards
						// isPending would always be false.
						boolean isTransferring = (isCurrentCache || isPending(fromUri));

						// Remove this entry from pending downloads
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if(isTransferring) { // Count this download as finished and stop the foreground notification after the last one
							activeDownloads--;
							// The clamp keeps the count at zero if more completions than starts
							// arrive.
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								// The map is saved before leaving the foreground so the save
								// starts while the service still holds foreground status.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the branch above handled the item, so a download for
					// another cache file is passed to AudioCacheUpdater with the downloader's
					// extras.
					if(!isCurrentCache) {

						// The download belongs to another cache file; hand it to AudioCacheUpdater
						toPath = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.TO_PATH");
						requestSetDownloaded(filename, fromUri, toPath, intent);
					}
				}
			}
			else if("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// The file download is still in progress, so update the progress on the notification

				fromUri = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentCache || cache.isKnown(fromUri)) {
						progressBytes = intent.getLongExtra("com.elrizo.JonitaGandhiSongs.extra.PROGRESS_BYTES", 0);
						totalBytes = intent.getLongExtra("com.elrizo.JonitaGandhiSongs.extra.TOTAL_BYTES", 0);

						baseFileName = "";
						toPath = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.TO_PATH");
						if(toPath != null) {
							// For example, "/sdcard/music/song.mp3" gives "song.mp3";
							// "C:\music\song.mp3" has no '/', so the backslash is used and also
							// gives "song.mp3"; a path with neither separator is shown whole.
							int index = toPath.lastIndexOf('/');
							if(index < 0) {
								index = toPath.lastIndexOf('\\');
							}
							if(index >= 0) {
								baseFileName = toPath.substring(index + 1);
							} else {
								baseFileName = toPath;
							}
						}

						// The byte counts are cast to int for setProgress; for example, 512000 of
						// 2048000 bytes shows a quarter-filled bar.
						Notification notification = getNotificationBuilder().setContentText(baseFileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
						// Uses the foreground notification's id, so the progress replaces the one
						// ongoing notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The file download was cancelled
				fromUri = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentCache || cache.isKnown(fromUri)) {

						cache.setStatus(fromUri, CacheStatus.CANCELLED);

						// Only a current-cache or pending download held a foreground count, so
						// only those decrement it.
						if(isCurrentCache || isPending(fromUri)) {
							// Remove this entry from pending downloads
							if(pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.ERROR".equals(action)) {

				// An error occurred while downloading the file
				fromUri = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentCache || cache.isKnown(fromUri)) {

						// Set status to error regardless of whether was pending or not
						cache.setStatus(fromUri, CacheStatus.ERROR);

						// A non-empty message is broadcast without a FILE extra; otherwise the
						// generic ERROR broadcast is sent.
						errorMessage = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.ERROR_MESSAGE", errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if(isCurrentCache || isPending(fromUri)) {
							// Remove this entry from the queue of files to download
							if(pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.elrizo.JonitaGandhiSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					// For example, with currentFile "new" and a loaded file "old",
					// map_old.merge(cache) runs, map_old becomes the active map and is registered
					// under "new", the "old" file is deleted and marked not found, and "old" is
					// removed from the registry.
					boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.JonitaGandhiSongs.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						boolean merged = false;
						AudioCacheService service = AudioCacheService.this;
						if(filename.length() > 0) {
							// Loading the current file with MERGE_AND_DELETE does nothing here,
							// because merging a file into itself would also delete it.
							if(!filename.equals(service.currentFile)) {
								AudioCacheMap map = AudioCacheService.getCacheMap(filename);
								if(map != null) {
									map.deleteListener = service.deleteListener;
									map.statusListener = service.statusListener;
									if(map != service.cache && service.cache != null) {
										map.merge(service.cache);
									}
									service.cache = map;
									// Re-registering under currentFile makes lookups by the
									// current name return the merged map.
									AudioCacheService.registerCache(service.currentFile, service.cache);
									// getFileStreamPath points into the app's private files
									// directory, where the cache file of that name is expected.
									File cacheFileForDeletion = service.getFileStreamPath(filename);
									String path = cacheFileForDeletion.getAbsolutePath();
									if(cacheFileForDeletion.exists()) {
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											// The deletion result is ignored; the file is marked
											// not found whether or not it was deleted.
											@Override
											public void onComplete(boolean success) {
											}
										});
										task.execute(path);
									}
									AudioCacheService.markNotFound(service, filename);
									if(filename != null && filename.length() > 0) {
										if(cacheMaps != null) {
											cacheMaps.remove(filename);
										}
									}
									merged = true;
								}
							}
						}
						if(merged) {
							// Counting the merge as a change makes the next save check write the
							// merged map to currentFile.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFile)) {
						// Switch to the loaded cache, merging the current one into it
						switchCache(filename, true);

						// Remove from pending file if needed
						if(filename.equals(pendingFile)) {
							pendingFile = "";
						}

						// Counting the load as a change makes the next save check write the merged
						// result.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						loadingFile = "";
					}
					else if(filename.equals(loadingFile)) {
						// Another file's map is registered by the loader; only its load ends here.
						loadingFile = "";
					}
				}

			}
			else if("com.elrizo.JonitaGandhiSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME");
				// A cancel for any file other than the one loading is ignored.
				if(filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}

			else if("com.elrizo.JonitaGandhiSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME");

				// Register locally that the given file was tried to be loaded but not found
				boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.JonitaGandhiSongs.extra.MERGE_AND_DELETE", false);
				// In a merge, a missing file is only recorded in preferences; loadingFile is not
				// touched and no error is broadcast.
				if(mergeAndDelete) {

					markNotFound(AudioCacheService.this, filename);
				}

				else if(filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
			else if("com.elrizo.JonitaGandhiSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.JonitaGandhiSongs.extra.MERGE_AND_DELETE", false);
				// Errors during a merge are ignored; only the tracked plain load reports ERROR and
				// clears loadingFile.
				if(!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					broadcastError();

					loadingFile = "";
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles the results of requestSetDownloaded hand-offs, keyed by the URI in the KEY
		 * extra. It does the same pending, counter and autoplay bookkeeping as a completed
		 * download but leaves the active map's item status unchanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.elrizo.JonitaGandhiSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.elrizo.JonitaGandhiSongs.extra.AUTOPLAY", false);
					if(autoplay) {
						// Start audio playback
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.JonitaGandhiSongs.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {
							}
						}
					}
					// Read before removal for the same reason as in FileDownloaderReceiver, and
					// only a pending URI decrements the counter.
					boolean isTransferring = isPending(fromUri);
					// Remove this entry from pending downloads
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					if(isTransferring) { // Count this download as finished and stop the foreground notification after the last one
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.elrizo.JonitaGandhiSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					// A cancel for a URI that is not pending changes nothing.
					if(isPending(fromUri)) {
						// Remove this entry from pending downloads
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.elrizo.JonitaGandhiSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					// As with cancel, only a pending URI is removed and decrements the counter.
					if(isPending(fromUri)) {
						// Remove this entry from the queue of files to download
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if("com.elrizo.JonitaGandhiSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME");
				// Broadcasts for any name other than savingFile are ignored, including late
				// results from an earlier save.
				if(filename != null && filename.equals(savingFile)) {
					// This is the timestamp hasChangedSinceSave compares with lastChangeTime: the
					// save's start, so a change made while it ran stays unsaved.
					lastSaveTime = intent.getLongExtra("com.elrizo.JonitaGandhiSongs.extra.TIMESTAMP", 0);

					Intent localIntent = new Intent();
					localIntent.setAction("com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(localIntent);

					// Cleared before loading the pending file so that a save requested during that
					// load is not dropped as a duplicate.
					savingFile = "";

					// If there is a new file name pending as a continuation,
					// implement it immediately
					if(pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}

			else if("com.elrizo.JonitaGandhiSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {
					// The cancel is passed on as an AudioCache CANCELLED broadcast carrying the
					// file name.
					broadcastCancelled(filename);

					savingFile = "";

					// If there is a new file name pending as a continuation,
					// implement it immediately
					if(pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}

			else if("com.elrizo.JonitaGandhiSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {

					// A failed save leaves lastSaveTime unchanged, so the map still counts as
					// changed and the next save check writes it again.
					broadcastError();

					savingFile = "";

					// Load a pending file even though the save failed
					if(pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
}
