/*
 * Android service that keeps the current map of downloaded audio files, keyed by URL, and
 * coordinates the helper services that load, save, download and update it. Requests arrive as
 * intents in onStartCommand or as direct calls from bound clients; each starts a helper service,
 * and that service's local broadcasts come back to one of four receivers registered in onCreate,
 * which update the map and send this service's own AudioCache broadcasts. Maps are handed to
 * helpers by name through a static registry, so a map must be registered before the service that
 * reads it starts. savingFileName, loadingFileName and pendingFileName allow one save and one load
 * per name at a time. pendingDownloads and foregroundCount keep the download notification in the
 * foreground until the last download ends; the cache is then saved if it has changed.
 */
package com.music.DhvaniBhanushaliSongs;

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

import com.music.DhvaniBhanushaliSongs.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheHost setters and getters all go through cacheMap and tolerate a null map, which is the
 * state after onDestroy.
 */
public class AudioCacheService extends Service implements CacheHost
{

	/**
	 * Assigned in onCreate; every broadcast method and receiver registration uses it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	// Registered cache maps, keyed by file name.
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Set only from saveStartTime when a SAVED result matches savingFileName, and compared with
	 * lastChangeTime by hasChangesSinceSave.
	 */
	private long lastSaveTime;
	// When the save in savingFileName started. Changes after it are not in that save.
	private long saveStartTime;
	// Timestamp of the last detected change to any item in the cache
	private long lastChangeTime;
	/**
	 * Name under which cacheMap is registered; download() sends it with each request so results
	 * can be matched to this cache. It stays empty until switchCurrentFile runs.
	 */
	String currentFileName = "";
	// Name of the file that is currently being saved. Or empty string.
	private String savingFileName;
	// Non-null while the saver receiver is registered with the broadcast manager.
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Name of the load in progress, or empty; startLoader skips a name equal to it, and each
	 * loader result for that name clears it.
	 */
	private String loadingFileName;
	/**
	 * A load waiting for the running save to end; each saver result for savingFileName starts it
	 * and clears it, and startLoader clears it when that name is loaded directly.
	 */
	private String pendingFileName = "";
	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URL keys of downloads in flight, created on first use and set back to null when the last key
	 * is removed. A key in it makes download() return true without starting a second download.
	 */
	private Set<String> pendingDownloads;

	// Reports the result of deleting a cached file.
	private AudioCacheMap.DeleteListener removalListener = new AudioCacheMap.DeleteListener()
	{
		// Called by the map with the URL, the file name and whether the delete worked; success
		// becomes a DELETED broadcast, failure an ERROR broadcast naming the file.
		@Override
		public void onDelete(String url, String fileName, boolean success)
		{
			if (success) broadcastDeleted(url, fileName);
			else {
				// Problem: Unable to delete the file
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, fileName));
			}
		}
	};

	/**
	 * Number of foreground starts whose download has not reported an end. Each end lowers it; at
	 * zero the cache is saved and the foreground state dropped. It is clamped at zero, so an end
	 * report without a matching start cannot drive it negative.
	 */
	private int foregroundCount;
	/**
	 * Built at construction, which works because getMaxCacheSize is static. onCreate replaces it
	 * only when it is null or EMPTY_MAP, and then attaches statusListener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), removalListener);
	// File downloader receiver.
	private FileDownloaderReceiver downloaderReceiver;

	// Optional listener that status changes are forwarded to.
	private StatusListener listener;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so the start notification and every progress update change the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Attached to whichever map is current. Every status change stamps lastChangeTime, which is
	 * what makes hasChangesSinceSave true, so the next idle save writes the change.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String url, Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			// Broadcast the status change.
			Intent intent = new Intent();
			intent.setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.STATUS", status.name());
			intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FILE", url);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) listener.onStatusChanged(url, status);
		}
	};

	/**
	 * Capacity argument passed to every AudioCacheMap this service creates.
	 */
	static int getMaxCacheSize ()
	{
		return 1024;
	}

	/**
	 * Each call pairs with one decrement in a receiver. startForeground reuses the same id, so
	 * repeated calls replace the notification instead of adding one.
	 */
	private void startForegroundNotification (Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Registers the given map under the given name, or removes the name when the map is null.
	 * @param name
	 * @param map
	 */
	public static void registerCache (String name, AudioCacheMap map)
	{
		// Null or empty names are ignored, so the registry never holds an empty key and
		// getCacheMap never looks one up.
		if (name == null || name.length() == 0) return;
		// Created lazily. The registry is static, shared by every instance and by callers of
		// getCacheMap, and ConcurrentHashMap allows access from several threads.
		if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		if (map != null) {
			cacheRegistry.put(name, map);
		}
		else{
			cacheRegistry.remove(name);
		}
	}

	/**
	 * Reads the flag that markNotFound stores under "notfound_" plus the name in the private
	 * preferences file "AudioCacheService". It returns false for an empty name or a name never
	 * marked. The name must not be null.
	 */
	static boolean isNotFound (Context context, String name)
	{
		if (name.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) return preferences.getBoolean("notfound_" + name, false);
		}
		return false;
	}
	
	/**
	 * Only the name travels in the intent; AudioCacheSaver finds the map through the registry. A
	 * second request for the name already being saved is skipped until the saver receiver clears
	 * savingFileName.
	 */
	private void startSaver (String name, AudioCacheMap map)
	{
		if (name == null || name.length() == 0 || map == null) return;
		// Don't start another save of a file that is already being saved.
		if (name.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// Registration must come before the service starts, so the map is there when the saver
		// looks it up by name.
		registerCache(name, map);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME", name);
		savingFileName = name;
		// Taken before the saver starts, so any change made during the save is stamped later than
		// it and still counts as unsaved after SAVED. On Android O and later,
		// startForegroundService requires the started service to go to the foreground promptly.
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}
	
	/**
	 * Returns null for a null or empty name, or before anything was registered.
	 */
	public static AudioCacheMap getCacheMap (String name)
	{
		return (name == null || name.length() == 0 || cacheRegistry == null? null : cacheRegistry.get(name));
	}

	/**
	 * apply() writes the preference in the background. This class only sets the flag and never
	 * clears it.
	 */
	private static void markNotFound (Context context, String name)
	{
		if (name == null || name.length() == 0) return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor edit = preferences.edit();
		if (edit == null) return;
		edit.putBoolean("notfound_" + name, true);
		edit.apply();
	}

	/**
	 * These four setters are no-ops when cacheMap is null. A status change made through them
	 * reaches statusListener, so it is broadcast and counts as unsaved.
	 */
	public final void setProgress(String fileName, int progress)
	{
		if (cacheMap != null) cacheMap.setProgress(fileName, progress);
	}
	
	public final void setProgressWithStatus(String fileName, int progress, Status status)
	{
		if (cacheMap != null) cacheMap.setProgressWithStatus(fileName, progress, status);
	}
	
	public final void setStatus(String fileName, Status status)
	{
		if (cacheMap != null) cacheMap.setStatus(fileName, status);
	}

	public final void setSaved(String fileName, boolean saved)
	{
		if (cacheMap != null) cacheMap.setSaved(fileName, saved);
	}

	/**
	 * Saves even if nothing changed; only the same-name check in startSaver can skip it.
	 */
	final void saveCache (String fileName) {startSaver(fileName, cacheMap);}

	/**
	 * Saves only if something changed since the last successful save. It runs when the last
	 * foreground download ends and in onDestroy.
	 */
	private void saveCurrentCache ()
	{
		if (hasChangesSinceSave()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	private void broadcastAlreadyInCache (String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI", key);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Example: a save starts at 1000, a status changes at 1500, and SAVED arrives at 2000.
	 * lastSaveTime becomes 1000, which is less than 1500, so this still returns true.
	 */
	private boolean hasChangesSinceSave ()
	{
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * With no registered map, an empty one becomes current at once and a load is started. When
	 * that load reports LOADED for the current name, the loader receiver calls this again with
	 * merge true, so whatever map is then registered becomes current and takes in the entries of
	 * the map in use.
	 */
	final void switchCurrentFile (String name, boolean merge)
	{
		// Switch to the cache map registered under the given name.
		AudioCacheMap updatedCacheMap = getCacheMap(name);
		if (updatedCacheMap == null) {
			// No map is registered yet: use a new empty one and load the file into it.
			this.cacheMap = new AudioCacheMap(getMaxCacheSize(), AudioCacheService.this.removalListener);
			this.cacheMap.statusListener = statusListener;
			registerCache(name, this.cacheMap);
			startLoader(name);
		}
		else{
			updatedCacheMap.deleteListener = removalListener;
			updatedCacheMap.statusListener = statusListener;
			// The merge is skipped when both are the same object, so a map is never merged into
			// itself.
			if (merge && this.cacheMap != null && updatedCacheMap != this.cacheMap) updatedCacheMap.mergeFrom(this.cacheMap);
			this.cacheMap = updatedCacheMap;
		}
		// Set in both branches after the map, so downloads started afterwards carry the new name.
		this.currentFileName = name;
	}
	
	/**
	 * Uses startService rather than a foreground start, unlike the saver. The result arrives in
	 * AudioCacheLoaderReceiver, which clears loadingFileName.
	 */
	final void startLoader (String name)
	{
		// Start loading the named cache file unless it is already being loaded.
		if (name == null || name.length() == 0 || name.equals(this.loadingFileName)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME", name);
		this.loadingFileName = name;
		startService(intent);
		// This load serves the waiting request, so the saver receiver must not start it a second
		// time.
		if (name.equals(this.pendingFileName)) this.pendingFileName = "";
	}

	/**
	 * Without a map, these lookups return "", false, or CacheItem.empty() in place of null, so
	 * callers need no null checks.
	 */
	public final String getCacheDirPath ()
	{
		return cacheMap == null? "" : cacheMap.getCacheDir();
	}

	public final boolean isCached (String file)
	{
		return cacheMap == null? false : cacheMap.isCached(file);
	}
	
	public final String getFilePath (String file)
	{
		return cacheMap == null? "" : cacheMap.getFilePath(file);
	}

	public final String getFileName (String file) {return cacheMap == null? "" : cacheMap.getFileName(file);}
	
	public final boolean hasItem (String file)
	{
		return cacheMap == null? false : cacheMap.hasItem(file);
	}
	
	/**
	 * Get the cached item for this file. Without a cache map, an empty item is returned (not null).
	 * @param file
	 * @return
	 */
	public final CacheItem getItem (String file)
	{
		return cacheMap == null? CacheItem.empty() : cacheMap.getItem(file);
	}

	/**
	 * Each broadcast goes through LocalBroadcastManager, so it stays inside this app. It carries
	 * CATEGORY_DEFAULT, matching the category added to the filters in onCreate.
	 */
	final void broadcastLoaded (String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded (String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI", key);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
	 */
	final void broadcastError ()
	{
		Intent intent = new Intent();
		intent.setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FILE", "");
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage (String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FILE", file);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled (String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null-safe: a null key or a null set both give false.
	 */
	final boolean isPending (String key)
	{
		return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
	}

	final void broadcastDeleted (String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI", key);
		intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Download a new file.
	 * @param key The key that you would normally use in a cache map, which is the url of the file.
	 * @param startOver If this is true, then the file will be downloaded again even if it is already
	 * in the cache.
	 * @param play Whether the downloaded file should be played.
	 * @param playPendingIntent Sent to start playback once the download is done.
	 */
	public final boolean download (String key, boolean startOver, boolean play, PendingIntent playPendingIntent)
	{
		if (isPending(key)) return true;
		if (this.cacheMap != null && key != null && key.length() > 0) {
			// A key marked cached whose file has vanished from disk falls through and is
			// downloaded again. With startOver the check is skipped entirely.
			if (!startOver && this.cacheMap.isCached(key)) {
				// If the file exists, then there really isn't any need to download it again.
				String filePath = this.cacheMap.getFilePath(key);
				File outputFile = new File(filePath);
				if (!outputFile.exists()) {
					// The file is gone. Allow it to download.
				}
				else{
					// Setting READY fires statusListener, so clients get a STATUS_CHANGE broadcast
					// as well as ALREADY_IN_CACHE.
					this.cacheMap.setStatus(key, Status.READY);
					broadcastAlreadyInCache(key, filePath);
					return true;
				}
			}
			
			// Checked before the notification starts, so a false return leaves foregroundCount
			// unchanged.
			if (!NetworkChecker.isOnline()) return false;
			// The notification starts and foregroundCount rises only on the path that starts
			// FileDownloader, whose result lowers it again.
			startForegroundNotification(getNotificationBuilder().setContentText("").build());
			this.cacheMap.setStatus(key, Status.QUEUED);
			// Create a local path for this file
			File dir = new File(this.cacheMap.getCacheDir());
			// The result is ignored: the directory is created if missing and left alone if
			// present.
			dir.mkdirs();
			// A fresh path is stored in the map first, and the intent then reads it back from the
			// map, so the map and the downloader agree on the target.
			String outputFilePath = this.cacheMap.newFilePath(key);
			this.cacheMap.setFilePath(key, outputFilePath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI", key);
			intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH", this.cacheMap.getFilePath(key));
			intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.AUTOPLAY", play);
			// The downloader sends this name back with its results, and FileDownloaderReceiver
			// compares it with currentFileName to tell current downloads from those of a cache
			// switched away since.
			intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.TIMESTAMP", System.currentTimeMillis());
			if (playPendingIntent != null) intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.AUTOPLAY_INTENT", playPendingIntent);
			// OVERWRITE is always false here; startOver only controls the cache check above.
			intent.putExtra("com.music.DhvaniBhanushaliSongs.extra.OVERWRITE", false);
			ArrayList<String> unacceptableTypes = new ArrayList<String>();
			unacceptableTypes.add("text/html");
			intent.putStringArrayListExtra("com.music.DhvaniBhanushaliSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
			startService(intent);
			// Marked after the service starts. Until a result removes it, repeated download()
			// calls for the key return true without a second download.
			addPendingDownload(key);
			return true;
		}
		return false;
	}

	/**
	 * Add the given key to the pendingDownloads set.
	 * @param key
	 */
	private void addPendingDownload (String key)
	{
		if (this.pendingDownloads == null) this.pendingDownloads = new ArraySet<String>();
		this.pendingDownloads.add(key);
	}

	/**
	 * Downloads without re-downloading a present file and without playing it.
	 */
	public final boolean downloadFile (String file)
	{
		return download(file, false, false, null);
	}

	/**
	 * Returns false for a missing map, an empty URL, no network, or an uncached URL; otherwise
	 * true. When a file exists, its deletion runs in the background, and the outcome arrives later
	 * as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile (final String url)
	{
		if (this.cacheMap == null) return false;
		if (url == null || url.length() == 0) return false;
		if (!NetworkChecker.isOnline()) return false;
		if (this.cacheMap.isCached(url)) {
			final String filePath = this.cacheMap.getFilePath(url);
			// A cached entry with no path has nothing to delete, so it reports success without
			// changing the entry.
			if (filePath == null || filePath.length() == 0) {
				return true;
			}
			
			File file = new File (filePath);
			if (file.exists()) {
				// Delete this file.
				FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onDeleted (boolean deleted)
					{
						if (deleted) {
							// Success. Deleted the file
							cacheMap.setSaved(url, false);
							cacheMap.setStatus(url, Status.READY);
							broadcastDeleted(url, filePath);
						}
						else {
							// Problem: Unable to delete the file
							broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				});
				deleteTask.execute(filePath);
			}
			else{
				// The file does not exist, so there is nothing to delete.
				this.cacheMap.setSaved(url, false);
				this.cacheMap.setStatus(url, Status.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * The intent must be non-null and carry an action. START_NOT_STICKY means the system does not
	 * recreate the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.music.DhvaniBhanushaliSongs.AudioCache.action.START")) {
			// Nothing to do.
		}
		else if (action.equals("com.music.DhvaniBhanushaliSongs.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache name; if both are empty,
			// startSaver ignores the request.
			if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) fileName = this.currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.music.DhvaniBhanushaliSongs.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save runs only when hasChangesSinceSave is true; without
			// it, saveCache runs unconditionally.
			if (!onlyIfChanged || hasChangesSinceSave()) saveCache(fileName);
		}
		else if (action.equals("com.music.DhvaniBhanushaliSongs.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) fileName = this.currentFileName;
			startLoader(fileName);
		}
		else if (action.equals("com.music.DhvaniBhanushaliSongs.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		}
		else if (action.equals("com.music.DhvaniBhanushaliSongs.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI");
			// The OVERWRITE extra of this request becomes startOver, which forces a fresh download
			// even when the file is cached.
			boolean startOver = intent.getBooleanExtra("com.music.DhvaniBhanushaliSongs.extra.OVERWRITE", false);
			boolean play = intent.getBooleanExtra("com.music.DhvaniBhanushaliSongs.extra.AUTOPLAY", false);
			PendingIntent playPendingIntent = intent.getParcelableExtra("com.music.DhvaniBhanushaliSongs.extra.AUTOPLAY_INTENT");
			download(key, startOver, play, playPendingIntent);
		}
		else if (action.equals("com.music.DhvaniBhanushaliSongs.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI");
			deleteCachedFile(key);
		}
		return START_NOT_STICKY;
	}

	/**
	 * The "audio_cache" channel is created in onCreate on Android O and later. The builder is
	 * shared by the start notification and the progress updates.
	 */
	private NotificationCompat.Builder getNotificationBuilder ()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							   .setContentTitle(getString(R.string.status_downloading))
							   .setCategory(NotificationCompat.CATEGORY_SERVICE)
							   .setSmallIcon(android.R.drawable.stat_sys_download)
							   .setTicker("")
							   .setOnlyAlertOnce(true)
							   .setOngoing(true)
							   .setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind (Intent intent) {return new ServiceBinder<AudioCacheService>(this);}
	@Override
	public boolean onUnbind (Intent intent) {return true;}
	@Override
	public void onTaskRemoved (Intent rootIntent)
			{super.onTaskRemoved(rootIntent);}
	@Override
	public void onCreate ()
	{
		super.onCreate();
		// Must come first, because every receiver below registers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. This one has low importance, no badge,
		// lights or vibration, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) this.cacheMap = new AudioCacheMap(getMaxCacheSize(), removalListener);
		this.cacheMap.statusListener = statusListener;

		// Each receiver is registered only while its field is null, so a second onCreate on the
		// same object cannot register it twice.
		if (downloaderReceiver == null) {
			IntentFilter downloadedFilter = new IntentFilter("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.DOWNLOADED");
			downloadedFilter.addAction("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.DOWNLOADING");
			downloadedFilter.addAction("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.PROGRESS");
			downloadedFilter.addAction("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.CANCELLED");
			downloadedFilter.addAction("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.ERROR");
			downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
		}
		if (saverReceiver == null) {
			IntentFilter actionFilter = new IntentFilter("com.music.DhvaniBhanushaliSongs.AudioCacheSaver.broadcast.SAVED");
			actionFilter.addAction("com.music.DhvaniBhanushaliSongs.AudioCacheSaver.broadcast.CANCELLED");
			actionFilter.addAction("com.music.DhvaniBhanushaliSongs.AudioCacheSaver.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, actionFilter);
			// Resetting the name at registration means no stale value can block the first save;
			// loadingFileName is reset the same way below.
			savingFileName = "";
		}
		if (this.loaderReceiver == null) {
			IntentFilter actionFilter = new IntentFilter("com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.LOADED");
			actionFilter.addAction("com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			actionFilter.addAction("com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.CANCELLED");
			actionFilter.addAction("com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, actionFilter);
			loadingFileName = "";
		}

		if (this.updaterReceiver == null) {
			IntentFilter actionFilter = new IntentFilter("com.music.DhvaniBhanushaliSongs.AudioCacheUpdater.broadcast.SAVED");
			actionFilter.addAction("com.music.DhvaniBhanushaliSongs.AudioCacheUpdater.broadcast.CANCELLED");
			actionFilter.addAction("com.music.DhvaniBhanushaliSongs.AudioCacheUpdater.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, actionFilter);
		}
	}

	@Override
	public void onDestroy ()
	{
		// Receivers are unregistered first, so no helper result touches the map while the service
		// shuts down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// savingFileName was reset above, so the name check in startSaver cannot skip this save.
		// The map stays registered under currentFileName, so the saver can still read it after
		// cacheMap is cleared below.
		saveCurrentCache();
		if (this.cacheMap != null) {
			// Detaching the listeners stops the registered map from calling back into this
			// destroyed service.
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Receives the results of AudioCacheSaver. When a save ends, a pending load is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.music.DhvaniBhanushaliSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Handle a broadcast that the save was successful.
				String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// The stamp is when the save started, not when it ended, so changes made
					// during the save still count as unsaved.
					lastSaveTime = saveStartTime;
					broadcastManager.sendBroadcast(new Intent().setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.SAVED")
							.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME", fileName));
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.music.DhvaniBhanushaliSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Handle a broadcast that the save was cancelled.
				String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.music.DhvaniBhanushaliSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Handle a broadcast that the save failed.
				String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * With MERGE_AND_DELETE, a LOADED file is folded into the current cache and then removed.
	 * Without it, a LOADED file is taken up only if it is the current name. Load failures are
	 * reported only for loadingFileName and never for merge loads.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
				if (fileName == null || fileName.length() == 0) {
					return;
				}
				// The load has ended, whichever branch below takes it.
				if (fileName.equals(loadingFileName)) loadingFileName = "";
				boolean mergeAndDelete = intent.getBooleanExtra("com.music.DhvaniBhanushaliSongs.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					boolean done = false;
					// Make the loaded map the current one, merging the current contents into it,
					// then delete the loaded file and mark it as not found.
					if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
						AudioCacheMap loadedMap = getCacheMap(fileName);
						if (loadedMap != null) {
							loadedMap.deleteListener = removalListener;
							loadedMap.statusListener = statusListener;
							if (loadedMap != cacheMap && cacheMap != null) loadedMap.mergeFrom(cacheMap);
							cacheMap = loadedMap;
							// The merged map takes the current name in the registry, so later
							// saves of the current cache write it.
							registerCache(currentFileName, cacheMap);
							// Delete the old cache file
							File file = getFileStreamPath(fileName);
							final String filePath = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onDeleted (boolean deleted)
									{
									}
								});
								deleteTask.execute(filePath);
							}
							markNotFound(AudioCacheService.this, fileName);
							done = true;
							// Dropping the entry keeps the merged map registered under the current
							// name only.
							if (fileName.length() > 0 && cacheRegistry != null) cacheRegistry.remove(fileName);
						}
					}
					if (done) {
						// The merged entries have not been written yet, so they are stamped as a
						// change for the next save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				}
				else{
					if (fileName.equals(currentFileName)) {
						// Calling with merge true makes the registered map current and folds in
						// anything recorded in the map used while loading.
						switchCurrentFile(fileName, true);
						if (fileName.equals(pendingFileName)) pendingFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			else if ("com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Handle a broadcast that the load was cancelled.
				String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Handle a broadcast that the cache to be loaded could not be found.
				String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.music.DhvaniBhanushaliSongs.extra.MERGE_AND_DELETE", false);
				// A missing file on a merge load is only flagged, so isNotFound reports it later;
				// no error is broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Handle a broadcast that the load encountered an error.
				String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.music.DhvaniBhanushaliSongs.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that belong to another cache file. Only SAVED broadcasts DOWNLOADED; CANCELLED and ERROR act
	 * only on pending keys.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.music.DhvaniBhanushaliSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.music.DhvaniBhanushaliSongs.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.DhvaniBhanushaliSongs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							// A cancelled PendingIntent means there is nothing to play, so the
							// exception is ignored.
							try{autoplayIntent.send();}
							catch (PendingIntent.CanceledException error) {}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						// Same end-of-download step as in FileDownloaderReceiver: the count drops,
						// and the last one to end saves a changed cache and removes the
						// notification.
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else broadcastDownloaded(key, path);
				}
			} else if ("com.music.DhvaniBhanushaliSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.music.DhvaniBhanushaliSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * This receiver receives broadcasts from the FileDownloader service and updates the
	 * current AudioCacheMap accordingly.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			// Whether the download belongs to the cache that is currently in use.
			String cacheFileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentFileName));
			if ("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (!isCurrent && !cacheMap.hasItem(key)) return;
					String path = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH");
					cacheMap.setStatus(key, Status.DOWNLOADING);
					// Keys from downloads not started by download() become pending here too, so
					// their end is handled like any other pending key.
					addPendingDownload(key);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// The result updates the current map if it is the current cache's download, or
					// if the current map also holds the key.
					boolean reportResult = (isCurrent || cacheMap.hasItem(key));
					if (reportResult) {
						String path = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH");
						cacheMap.setSaved(key, true);
						cacheMap.setStatus(key, Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.music.DhvaniBhanushaliSongs.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.DhvaniBhanushaliSongs.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try{autoplayIntent.send();}
								catch (PendingIntent.CanceledException error) {}
							}
						}
						// Evaluated before the key is removed, since removing it would make
						// isPending false.
						boolean lowerForegroundCount = (isCurrent || isPending(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						if (lowerForegroundCount) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file: let AudioCacheUpdater record it there.
					if (!isCurrent) {
						String path = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH");
						// All four strings must be non-empty. The downloader's extras are copied,
						// so AUTOPLAY and AUTOPLAY_INTENT reach the updater, whose SAVED result
						// AudioCacheUpdaterReceiver handles.
						if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.music.DhvaniBhanushaliSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.music.DhvaniBhanushaliSongs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.music.DhvaniBhanushaliSongs.extra.KEY", key);
							updaterIntent.putExtra("com.music.DhvaniBhanushaliSongs.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (!isCurrent && !cacheMap.hasItem(key)) return;
					// Both values default to 0 when missing, and are cast to int for the
					// notification's progress bar.
					long progress = intent.getLongExtra("com.music.DhvaniBhanushaliSongs.extra.PROGRESS_BYTES", 0);
					long length = intent.getLongExtra("com.music.DhvaniBhanushaliSongs.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH");
					// Show only the last path segment.
					String fileName = "";
					// Example: "/a/cache/b.mp3" shows "b.mp3". A path with only backslashes, such
					// as "c:\\d\\e.mp3", shows "e.mp3". A path with no separator is shown whole.
					if (path != null) {
						int lastIndex = path.lastIndexOf('/');
						if (lastIndex < 0) lastIndex = path.lastIndexOf('\\');
						fileName = path;
						if (lastIndex >= 0) fileName = path.substring(lastIndex + 1);
					}
					Notification notif = getNotificationBuilder().setContentText(fileName).setProgress((int)length, (int)progress, false).build();
					// Using the same id as startForeground updates the foreground notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notif);
				}
			}
			else if ("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (!isCurrent && !cacheMap.hasItem(key)) return;
					// CANCELLED fires statusListener like any status change; no separate cancel
					// broadcast is sent for downloads.
					cacheMap.setStatus(key, Status.CANCELLED);
					if (isCurrent || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.ERROR".equals(action)) {
				// This service broadcasts a related error message when the downloader results in an error
				String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (!isCurrent && !cacheMap.hasItem(key)) return;
					cacheMap.setStatus(key, Status.ERROR);
					String errorMessage = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.ERROR_MESSAGE");
					// A non-empty downloader message is passed on in an ERROR broadcast; otherwise
					// broadcastError sends one with an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.music.DhvaniBhanushaliSongs.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else broadcastError();
					if (isCurrent || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
