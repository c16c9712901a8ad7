/*
 * Keeps an in-memory map of audio downloads for one named cache file at a time, and drives
 * separate downloader, saver, loader and updater services through intents and local broadcasts.
 * Replies from those services come back to four registered receivers, which update the current
 * map, adjust the download counters and re-broadcast results under this service's own actions.
 * Maps are exchanged with the saver and loader by filename through the static registry, so a map
 * must be registered with putCache before the saver is started with only its name. activeDownloads
 * and pendingDownloads decide when the foreground notification can be dropped. Each time that
 * count reaches zero, the change and save timestamps decide whether the map is written back.
 */
package com.ralreria.Naff;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
{
	/**
	 * Assigned in onCreate; every broadcast and receiver registration goes through it, so none of
	 * the broadcast helpers may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file the cache field belongs to, or empty before any file is selected. It
	 * is sent to the downloader so replies can be matched back to the map that was current when
	 * the download began.
	 */
	private String currentFilename = "";
	/**
	 * Read when a save ends: a non-empty name here is then loaded and cleared, and loadFile clears
	 * it when it starts that same name.
	 */
	private String queuedFilename = "";
	/**
	 * Name of the save in flight. It stays null until onCreate sets it to empty, and saver replies
	 * for any other name are ignored.
	 */
	private String savingFile;
	/**
	 * Name of the load in flight. loadFile will not start the same name twice while this holds it.
	 */
	private String loadingFile;
	/**
	 * Shared by every instance and created lazily by putCache. It is a ConcurrentHashMap, which
	 * rejects null values, so a null map is handled by removing the entry.
	 */
	private static Map<String,AudioCacheMap> cachesByName;
	/**
	 * Set on every status change and after each load. For example, with a change at 1000, a save
	 * started at 1200 and another change at 1300, a SAVED reply sets lastSaveTime to 1200, so
	 * isChanged stays true.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts startDownload calls that still hold the foreground notification. It is clamped at
	 * zero, and each time it reaches zero the map is saved if changed and the foreground state is
	 * dropped.
	 */
	private int activeDownloads;
	/**
	 * URIs handed to the downloader and not yet finished. Receivers reset it to null once it is
	 * empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Ignores a null or empty filename; a null map removes the entry for that name.
	 */
	public static void putCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0) {
			if (cachesByName == null) {
				cachesByName = new ConcurrentHashMap<>();
			}

			if (cachesByName != null) {
				if (cache != null) {
					cachesByName.put(filename, cache);
				} else {
					cachesByName.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before anything has been registered, or for a name that has
	 * no entry.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cache = null;

		if (filename != null && filename.length() > 0 && cachesByName != null) {
			cache = cachesByName.get(filename);
		}

		return cache;
	}


	/**
	 * Turns the result of a file deletion reported by a map into a DELETED broadcast, or into an
	 * ERROR broadcast whose message includes the path.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onFileDeleted(String filename, String path, boolean deleted)
		{
			if (deleted) {
				broadcastDeleted(filename, path);
			} else {
				broadcastError(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The map for currentFilename. selectFile and the merge branch of the loader receiver replace
	 * it, and onDestroy sets it to null, which is why the public methods check it. It gets
	 * statusListener only in onCreate or selectFile.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	/**
	 * Attached to the current map. Each status change stamps lastChangeTime, which makes isChanged
	 * true, broadcasts STATUS_CHANGE with the state name, and then forwards the change to listener
	 * when one is set.
	 */
	private Listener statusListener = new Listener()
	{
		@Override
		public void setStatus(String uri, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.ralreria.Naff.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ralreria.Naff.extra.STATUS", status.name());
			intent.putExtra("com.ralreria.Naff.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.setStatus(uri, status);
			}
		}
	};

	/**
	 * lastSaveTime moves only when the saver reports SAVED, and then to the time that save started,
	 * so a save that is still running or has failed, or a change made while it ran, leaves
	 * isChanged true.
	 */
	private void saveIfChanged()
	{
		if (isChanged()) {
			// Saves under currentFilename; startSaving does nothing when that name is empty.
			startSaving(currentFilename, cache);
		}
	}

	/**
	 * Stores a per-name flag in private preferences that makes loadIfMissing skip that name from
	 * then on. Nothing here clears the flag, and apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the filename before starting the saver, which receives only the
	 * name. A request for a name that is already being saved is dropped rather than queued.
	 * saveStartTime becomes lastSaveTime if the save succeeds.
	 */
	private void startSaving(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCache(filename, map);
				intent.putExtra("com.ralreria.Naff.extra.FILENAME", filename);
				savingFile = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * When no map is registered for the name, this installs a fresh empty map, registers it and
	 * asks the loader to fill it; the copy flag has no effect on that path. When a map is
	 * registered, it re-attaches this service's listeners and, if copy is set and the map is a
	 * different object, passes the old current map to its merge before switching.
	 */
	private void selectFile(String filename, boolean copy)
	{
		AudioCacheMap filecache = getCache(filename);

		if (filecache == null) {
			cache = new AudioCacheMap(mapListener);
			cache.listener = statusListener;
			putCache(filename, cache);
			loadFile(filename);
		} else {
			filecache.mapListener = mapListener;
			filecache.listener = statusListener;

			if (copy && cache != null && filecache != cache) {
				filecache.merge(cache);
			}

			cache = filecache;
		}

		currentFilename = filename;
	}

	/**
	 * True only when a status change is newer than the start of the last successful save, e.g.
	 * 1300 > 1200.
	 */
	private boolean isChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so text and progress set by earlier PROGRESS broadcasts stay on it
	 * until overwritten. The channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				"audio_cache")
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
	 * Always saves the current map, even when the given name differs from currentFilename.
	 */
	private void saveCache(String filename)
	{
		startSaving(filename, cache);
	}

	/**
	 * Created lazily because the receivers set the set to null once it empties.
	 */
	private void addPending(String uri)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(uri);
	}

	/**
	 * Uses the same FROM_URI and TO_PATH keys as the DELETED and ALREADY_IN_CACHE broadcasts.
	 */
	void broadcastDownloaded(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralreria.Naff.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralreria.Naff.extra.FROM_URI", uri);
		intent.putExtra("com.ralreria.Naff.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR with an empty FILE extra and no message, for failures that cannot be tied to
	 * one URI.
	 */
	void broadcastGenericError()
	{
		Intent intent = new Intent();
		intent.setAction("com.ralreria.Naff.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralreria.Naff.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError(String uri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralreria.Naff.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralreria.Naff.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ralreria.Naff.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent both by the map listener and by delete's callback after a file is removed.
	 */
	void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralreria.Naff.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralreria.Naff.extra.FROM_URI", uri);
		intent.putExtra("com.ralreria.Naff.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralreria.Naff.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralreria.Naff.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralreria.Naff.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralreria.Naff.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename must be non-null. Names flagged by markNotFound, and the current file, are
	 * skipped. The loader is started with MERGE_AND_DELETE, so its reply goes to the merge branch
	 * of the loader receiver. loadingFile is not set here, so loadFile's duplicate check does not
	 * cover these loads.
	 */
	@Override
	public void loadIfMissing(String filename)
	{
		if (filename.length() > 0) {
			boolean notfound = false;

			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

				if (prefs != null) {
					notfound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			if (!notfound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ralreria.Naff.extra.FILENAME", filename);
				intent.putExtra("com.ralreria.Naff.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * The filename must be non-null. Selecting the current name does nothing. Leaving an unnamed
	 * map selects with copy, so entries made before any name was set can be merged in. Leaving a
	 * named map registers it and saves it under its old name first, then switches without copying.
	 * When cache is null, only selectFile runs.
	 */
	@Override
	public void setCurrentFile(String filename)
	{
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}

				if (currentFilename == null || currentFilename.length() <= 0) {
					selectFile(filename, true);
					return;
				}

				putCache(currentFilename, cache);
				saveCache(currentFilename);
			}

			selectFile(filename, false);
		}
	}

	/**
	 * False while pendingDownloads is null, which is how the receivers represent an empty set.
	 */
	boolean isDownloading(String uri)
	{
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}

	@Override
	public boolean download(String uri)
	{
		return startDownload(uri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, is already on disk, or was handed to the
	 * downloader. It returns false for a null map, an empty URI or no connection. The count and
	 * the foreground notification are taken before any check, so every early exit gives them back;
	 * only the downloader path keeps the count raised until a receiver reports the end.
	 */
	@Override
	public boolean startDownload(String uri, boolean overwrite, boolean autoplay,
		PendingIntent autoplayIntent)
	{
		if (isDownloading(uri)) {
			return true;
		}

		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		if (cache != null && uri != null && uri.length() > 0) {
			File file;

			// Unless overwrite is set, an entry whose file still exists is reported READY and
			// ALREADY_IN_CACHE without downloading. If the file is missing, execution falls
			// through to a fresh download.
			if (!overwrite && cache.isInCache(uri)) {
				String path = cache.getPath(uri);
				file = new File(path);

				if (file.exists()) {
					cache.setStatus(uri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.ralreria.Naff.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ralreria.Naff.extra.FROM_URI", uri);
					intent.putExtra("com.ralreria.Naff.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					--activeDownloads;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}

					return true;
				}
			}

			// When offline, the cached-path checks above are all that run, and the method falls
			// through to the failure path.
			if (ConnectivityUtils.isOnline()) {
				cache.setStatus(uri, CacheItem.CacheState.QUEUED);
				// Creates the cache directory before a path inside it is generated; the result of
				// mkdirs is not checked.
				File dir = new File(cache.getDirectory());
				dir.mkdirs();
				String path = cache.generatePath(uri);
				cache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ralreria.Naff.extra.FROM_URI", uri);
				intent.putExtra("com.ralreria.Naff.extra.TO_PATH", cache.getPath(uri));
				intent.putExtra("com.ralreria.Naff.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ralreria.Naff.extra.AUTOPLAY", autoplay);
				// Lets the receivers tell whether a reply still belongs to the current map after
				// the user switches files.
				intent.putExtra("com.ralreria.Naff.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.ralreria.Naff.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					intent.putExtra("com.ralreria.Naff.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// The downloader always gets false here; the overwrite parameter only bypasses the
				// already-cached check above.
				intent.putExtra("com.ralreria.Naff.extra.OVERWRITE", false);
				ArrayList<String> badTypes = new ArrayList<>();
				badTypes.add("text/html");
				intent.putStringArrayListExtra("com.ralreria.Naff.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				startService(intent);
				// Recorded after the downloader starts; a repeat call for this URI now returns
				// true at the top without counting again.
				addPending(uri);
				return true;
			}
		}

		// Undoes the increment made above, since no download was started.
		--activeDownloads;

		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}

		return false;
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING entries. The counters and pending set are updated later,
	 * when the downloader's CANCELLED broadcast arrives.
	 */
	@Override
	public void cancelDownload(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(uri);

			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.ralreria.Naff.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ralreria.Naff.extra.FROM_URI", uri);
				intent.putExtra("com.ralreria.Naff.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ralreria.Naff.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the URI is in the cache and the device is online, even when the path
	 * is empty or the asynchronous delete later fails. The result arrives as a DELETED or ERROR
	 * broadcast. A file that is already gone is simply marked incomplete and READY.
	 */
	@Override
	public boolean delete(final String uri)
	{
		if (cache != null && uri != null && uri.length() > 0) {
			if (ConnectivityUtils.isOnline()) {
				if (cache.isInCache(uri)) {
					final String path = cache.getPath(uri);

					if (path != null && path.length() > 0) {
						File file = new File(path);

						if (file.exists()) {
							// The callback reads the cache field when it runs, so it updates
							// whichever map is current at that time.
							FileDeleteTask task =
								new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onDeleted(boolean deleted)
									{
										if (deleted) {
											cache.setComplete(uri, false);
											cache.setStatus(uri, CacheItem.CacheState.READY);
											broadcastDeleted(uri, path);
										} else {
											broadcastError(uri,
												getString(R.string.unable_to_delete_file,
													path));
										}
									}
								});
							task.execute(path);
						} else {
							cache.setComplete(uri, false);
							cache.setStatus(uri, CacheItem.CacheState.READY);
						}
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The delegating methods below do nothing, or return an empty value, after onDestroy has
	 * cleared cache.
	 */
	@Override
	public void setStatus(String uri, CacheItem.CacheState status)
	{
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public void setProgress(String uri, int progress)
	{
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public void setComplete(String uri, boolean complete)
	{
		if (cache != null) {
			cache.setComplete(uri, complete);
		}
	}

	/**
	 * Falls back to CacheItem.empty() so callers never get null when no map exists.
	 */
	@Override
	public CacheItem getItem(String uri)
	{
		CacheItem item;

		if (cache != null) {
			item = cache.getItem(uri);
		} else {
			item = CacheItem.empty();
		}

		return item;
	}

	@Override
	public boolean isDownloaded(String uri)
	{
		boolean result = false;

		if (cache != null) {
			result = cache.isDownloaded(uri);
		}

		return result;
	}

	@Override
	public boolean isInCache(String uri)
	{
		boolean result = false;

		if (cache != null) {
			result = cache.isInCache(uri);
		}

		return result;
	}

	/**
	 * Returns an empty string only when there is no map; what the map returns for an unknown URI
	 * is its own behaviour.
	 */
	@Override
	public String getPath(String uri)
	{
		String path = "";

		if (cache != null) {
			path = cache.getPath(uri);
		}

		return path;
	}

	/**
	 * Hands out a new binder wrapping this service on each bind.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Receives every status change after it has been broadcast; left null, forwarding is skipped.
	 */
	private Listener listener;

	/**
	 * On O and later, it creates the low-importance channel that the notification builder uses,
	 * hidden on the lock screen. It replaces a missing or EMPTY map before attaching the status
	 * listener. Each receiver is registered only if not already present, and savingFile and
	 * loadingFile start as empty strings here.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapListener);
		}

		cache.listener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralreria.Naff.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ralreria.Naff.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ralreria.Naff.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ralreria.Naff.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralreria.Naff.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralreria.Naff.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ralreria.Naff.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ralreria.Naff.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralreria.Naff.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ralreria.Naff.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ralreria.Naff.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ralreria.Naff.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralreria.Naff.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ralreria.Naff.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ralreria.Naff.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so no late reply touches the map. saveIfChanged must run
	 * while cache is still set; startSaving registers the map, so the saver can still find it
	 * after the field is cleared. The listeners are then detached so the registered map no longer
	 * calls back into this service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null) {
			cache.listener = null;
			cache.mapListener = null;
		}

		cache = null;
		super.onDestroy();
	}

	/**
	 * No cache trimming is done here.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * The intent and its action must be non-null. START_NOT_STICKY means the system does not
	 * recreate this service after killing it unless intents are pending. START and SET_ITEM only
	 * ensure the service is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.ralreria.Naff.AudioCache.action.START")) {
			;    // Nothing to do
		} else if (action.equals("com.ralreria.Naff.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");

			// An empty or missing FILENAME falls back to the current file.
			if ((filename == null || filename.length() == 0) &&
				(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.ralreria.Naff.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED set and lastChangeTime 500 equal to lastSaveTime 500, no save
			// starts.
			if ((!onlyIfChanged) || isChanged()) {
				saveCache(filename);
			}
		} else if (action.equals("com.ralreria.Naff.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");

			if ((filename == null || filename.length() == 0) &&
				(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}

			// loadFile ignores an empty name and a name that is already loading.
			loadFile(filename);
		} else if (action.equals("com.ralreria.Naff.AudioCache.action.SET_ITEM")) {
			;    // Nothing to do
		} else if (action.equals("com.ralreria.Naff.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.ralreria.Naff.extra.FROM_URI"),
				intent.getBooleanExtra("com.ralreria.Naff.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.ralreria.Naff.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.ralreria.Naff.extra.AUTOPLAY_INTENT"));

		} else if (action.equals("com.ralreria.Naff.AudioCache.action.DELETE")) {
			delete(intent.getStringExtra("com.ralreria.Naff.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Marks a reply as current when its AUDIO_CACHE_FILENAME equals currentFilename. A reply for
	 * another file is still applied to the current map when that map already reports the URI
	 * downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String intentFilename = intent.getStringExtra("com.ralreria.Naff.extra.AUDIO_CACHE_FILENAME");
			boolean current = (intentFilename != null &&
				intentFilename.equals(currentFilename));

			if ("com.ralreria.Naff.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.ralreria.Naff.extra.FROM_URI");

				// The URI is added to the pending set here too, so later end-of-download replies
				// adjust the counters for it.
				if (uri != null && uri.length() > 0 && (current || cache.isDownloaded(uri))) {
					final String path = intent.getStringExtra("com.ralreria.Naff.extra.TO_PATH");
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
					addPending(uri);
					Intent broadcast = new Intent();
					broadcast.setAction("com.ralreria.Naff.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralreria.Naff.extra.FROM_URI", uri);
					broadcast.putExtra("com.ralreria.Naff.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			// Marks the entry complete and DOWNLOADED, then sends any autoplay PendingIntent; a
			// cancelled PendingIntent is ignored.
			if ("com.ralreria.Naff.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralreria.Naff.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (current || cache.isDownloaded(fromUri)) {
						final String path = intent.getStringExtra("com.ralreria.Naff.extra.TO_PATH");
						cache.setComplete(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.ralreria.Naff.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.ralreria.Naff.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ce) {
								}
							}
						}

						// Computed before the URI leaves the pending set, because isDownloading
						// reads that set.
						boolean countsAsActive = (current || isDownloading(fromUri));

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						if (countsAsActive) {
							--activeDownloads;

							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download for another cache file is recorded in that file by the updater
					if (!current) {
						// Passes all original extras through, including autoplay, together with
						// the target file, key and path. When the first block already ran, the URI
						// is no longer pending, so the updater's SAVED reply only re-broadcasts
						// DOWNLOADED.
						final String path = intent.getStringExtra("com.ralreria.Naff.extra.TO_PATH");
						// These returns end onReceive, which is harmless because no later action
						// check can match this action.
						if (intentFilename == null || intentFilename.isEmpty()) return;
						if (fromUri == null || fromUri.isEmpty()) return;
						if (path == null || path.isEmpty()) return;
						Intent updaterIntent = new Intent("com.ralreria.Naff.AudioCacheUpdater.action.SET_DOWNLOADED",
							null, getApplicationContext(), AudioCacheUpdater.class);

						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras());
						}

						updaterIntent.putExtra("com.ralreria.Naff.extra.AUDIO_CACHE_FILENAME",
							intentFilename);
						updaterIntent.putExtra("com.ralreria.Naff.extra.KEY", fromUri);
						updaterIntent.putExtra("com.ralreria.Naff.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}

			// Only the notification changes. The file name is cut after the last '/' or, failing
			// that, '\\', e.g. "/dir/song.mp3" gives "song.mp3". Byte counts above
			// Integer.MAX_VALUE wrap when cast to int.
			if ("com.ralreria.Naff.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.ralreria.Naff.extra.FROM_URI");
				if (uri == null) return;
				if (uri.length() == 0) return;

				if (current || cache.isDownloaded(uri)) {
					long progress = intent.getLongExtra("com.ralreria.Naff.extra.PROGRESS_BYTES", 0);
					long length = intent.getLongExtra("com.ralreria.Naff.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.ralreria.Naff.extra.TO_PATH");
					String filename = "";

					if (path != null) {
						int index = path.lastIndexOf('/');
						if (index < 0) {
							index = path.lastIndexOf('\\');
						}

						filename = (index >= 0 ? path.substring(index + 1) : path);
					}

					Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int) length, (int) progress, false)
						.build();
					notificationManager
						.notify(R.id.audio_download_notification, notification);
				}
			}

			// Marks the entry CANCELLED. The count is reduced only when the reply is current or
			// the URI is still pending, so a URI that was never counted leaves it untouched.
			if ("com.ralreria.Naff.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ralreria.Naff.extra.FROM_URI");
				if (uri == null) return;
				if (uri.length() == 0) return;

				if (current || cache.isDownloaded(uri)) {
					cache.setStatus(uri, CacheItem.CacheState.CANCELLED);

					if (current || isDownloading(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

			}

			// Re-broadcasts the downloader's message when it has one and a generic error
			// otherwise, then ends the download the same way as a cancel.
			if ("com.ralreria.Naff.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ralreria.Naff.extra.FROM_URI");
				if (uri == null) return;
				if (uri.length() == 0) return;

				if (current || cache.isDownloaded(uri)) {
					cache.setStatus(uri, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.ralreria.Naff.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.ralreria.Naff.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.ralreria.Naff.extra.FILE", uri).putExtra("com.ralreria.Naff.extra.ERROR_MESSAGE", message);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastGenericError();
					}

					if (current || isDownloading(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the updater, which records downloads in a cache file other than the current one, so
	 * the current map is never touched here. SAVED fires autoplay and always broadcasts
	 * DOWNLOADED; CANCELLED and ERROR only release the count for a URI that is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ralreria.Naff.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String uri = intent.getStringExtra("com.ralreria.Naff.extra.KEY");
				if (uri == null) return;
				if (uri.length() == 0) return;

				final String path = intent.getStringExtra("com.ralreria.Naff.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.ralreria.Naff.extra.AUTOPLAY", false);

				if (autoplay) {
					PendingIntent autoplayIntent =
						intent.getParcelableExtra("com.ralreria.Naff.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ce) {
						}
					}
				}

				if (isDownloading(uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(uri, path);
					--activeDownloads;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(uri, path);
				}
			}

			if ("com.ralreria.Naff.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ralreria.Naff.extra.KEY");
				if (uri == null) return;
				if (uri.length() == 0) return;

				if (isDownloading(uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					--activeDownloads;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.ralreria.Naff.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ralreria.Naff.extra.KEY");
				if (uri == null) return;
				if (uri.length() == 0) return;

				if (isDownloading(uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					--activeDownloads;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Only replies whose name equals savingFile count. Each of the three outcomes clears
	 * savingFile and then starts the queued load, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ralreria.Naff.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					// Uses the start time rather than now, so changes made while the save ran
					// still count as unsaved.
					lastSaveTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.ralreria.Naff.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralreria.Naff.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					savingFile = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			if ("com.ralreria.Naff.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			if ("com.ralreria.Naff.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					broadcastGenericError();
					savingFile = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Duplicate requests for the name already loading are dropped. loadingFile is cleared by a
	 * LOADED reply for the current file, by CANCELLED, and by non-merge FILE_NOT_FOUND or ERROR
	 * replies for that name.
	 */
	void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ralreria.Naff.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);

				if (filename.equals(queuedFilename)) {
					queuedFilename = "";
				}
			}
		}
	}

	/**
	 * Non-merge replies count only for loadingFile or the current file. Merge-mode replies,
	 * started by loadIfMissing, fold another cache file into the current map and then remove that
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ralreria.Naff.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");

				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.ralreria.Naff.extra.MERGE_AND_DELETE", false)) {
						// Set only when the loader registered a map under this name; otherwise
						// nothing is merged or broadcast.
						boolean loaded = false;

						// Merge the loaded file into the current cache, then delete the file
						if (filename != null && filename.length() > 0) {
							if (!filename.equals(currentFilename)) {
								AudioCacheMap loadedMap = getCache(filename);

								if (loadedMap != null) {
									if (loadedMap != null) {
										loadedMap.mapListener = mapListener;
										loadedMap.listener = statusListener;

										// The old current map is passed to the loaded map's merge.
										// The loaded map then becomes current and is registered
										// under currentFilename, which putCache ignores when that
										// name is empty.
										if (loadedMap != cache && cache != null) {
											loadedMap.merge(cache);
										}

										cache = loadedMap;
										putCache(currentFilename, cache);
									}

									// getFileStreamPath resolves the name inside the app's private
									// files directory; the outcome of the delete is not used.
									File file = getFileStreamPath(filename);
									String path = file.getAbsolutePath();

									if (file.exists()) {
										FileDeleteTask task =
											new FileDeleteTask(new FileDeleteTask.DeleteCallback()
											{
												@Override
												public void onDeleted(boolean deleted)
												{

												}
											});
										task.execute(path);
									}

									// Flags the merged name so loadIfMissing never loads it again,
									// and drops its registry entry now that its contents live in
									// the current map.
									AudioCacheService.markNotFound(AudioCacheService.this,
										filename);
									if (filename != null && filename.length() > 0) {
										if (cachesByName != null) {
											cachesByName.remove(filename);
										}
									}

									loaded = true;
								}
							}
						}

						if (loaded) {
							// Stamping a change makes isChanged true, so the next save writes the
							// merged result.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						selectFile(filename, true);

						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}

			if ("com.ralreria.Naff.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}

			// In merge mode, a missing file is flagged so loadIfMissing stops asking for it;
			// otherwise it is reported as a generic error.
			if ("com.ralreria.Naff.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");

				if (intent.getBooleanExtra("com.ralreria.Naff.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastGenericError();
					loadingFile = "";
				}
			}

			if ("com.ralreria.Naff.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");

				if (intent.getBooleanExtra("com.ralreria.Naff.extra.MERGE_AND_DELETE", false)) {
					// Merge-mode loads never set loadingFile, so there is nothing to clear here.
					;    // Errors while merging are ignored
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastGenericError();
					loadingFile = "";
				}
			}
		}
	}
}
