/*
 * Runs an Android service that holds the current cache file's map of audio entries and drives
 * separate downloader, loader, saver and updater services by intent, hearing their results through
 * LocalBroadcastManager receivers. Maps are kept by file name in a static registry that outlives
 * any one instance of the service. When moving between two named files, setCurrentFile commits the
 * old file's map before switching to the new one. Each download marks its entry QUEUED, runs under
 * a foreground notification and raises a counter that terminal broadcasts lower; at zero the map
 * is saved if it changed. Whether a save is needed comes from comparing lastChangeTime with
 * lastSaveTime.
 */
package com.solleLio;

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

public class AudioCacheService extends Service implements AudioCacheStatusListener {
	/**
	 * Initial capacity given to each AudioCacheMap this service creates; getDefaultCapacity
	 * exposes it to the rest of the package.
	 */
	private static final int DEFAULT_CAPACITY = 1024;

	private AudioCacheMap cache;
	/**
	 * Name of the cache file whose map is held in cache; empty until setCurrentFile is first given
	 * a name. It is stamped into download and cancel intents, so the downloader's broadcasts can
	 * be matched back to it.
	 */
	private String currentFileName = "";
	/**
	 * A file name to load once the running save ends; the saver receiver starts its loader on any
	 * save outcome, and startLoader clears it when that name is loaded directly.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the save in flight, or empty; startSaver drops a request for this same name, and
	 * only saver broadcasts carrying this name are acted on.
	 */
	private String pendingSaveName;
	/**
	 * Same role for the loader: repeated loads of this name are skipped until a matching loader
	 * broadcast clears the field.
	 */
	private String pendingLoadName;
	/**
	 * URIs started here or seen downloading whose end has not been handled yet; created lazily and
	 * set back to null whenever it empties.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads begun under the foreground notification; each terminal broadcast that is counted
	 * lowers it, and every decrement is clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * Changes are detected by timestamps. lastChangeTime moves on every status change or load.
	 * lastSaveTime moves only when the saver confirms the name in pendingSaveName, and then to
	 * pendingSaveTime, when that save started.
	 */
	private long lastSaveTime;
	private long pendingSaveTime;
	private long lastChangeTime;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Shared by every instance in the process because it is static; created on the first
	 * registerMap, so findMap returns null until then.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;

	/**
	 * Optional second receiver of status changes, called after the broadcast when it is set.
	 */
	private StatusCallback statusListener;

	/**
	 * Turns the map's delete results into service broadcasts: DELETED with the path on success,
	 * otherwise an ERROR with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String from, String path, boolean success) {
			if(success) {
				broadcastDeleted(from, path);
			}
			else {
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Attached to whichever map is current. Each change stamps lastChangeTime, which makes
	 * hasChangesSinceSave true, then announces the change as STATUS_CHANGE with the state's enum
	 * name and the URI under the FILE extra.
	 */
	private StatusCallback cacheStatusListener = new StatusCallback() {
		@Override
		public final void onStatusChanged(String from, CacheItem.CacheState cacheState) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.solleLio.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.solleLio.extra.STATUS", cacheState.name());
			intent.putExtra("com.solleLio.extra.FILE", from);
			localBroadcastManager.sendBroadcast(intent);

			if(statusListener != null) {
				statusListener.onStatusChanged(from, cacheState);
			}
		}
	};

	/**
	 * Every broadcast and receiver registration here goes through it, so these messages stay
	 * inside the app's process.
	 */
	LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first because the receiver registrations below use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Initialized here, before any start command or bind can reach startDownload or
		// deleteCached, both of which consult isCacheEnabled.
		CachePrefs.init(getApplicationContext());

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from API 26. The id must match the one used in
		// getNotificationBuilder; low importance with no lights, vibration, badge or lock-screen
		// content keeps the download notice quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The new map is not registered under any name until a file is set or a save names one.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
		}
		cache.statusListener = cacheStatusListener;

		// Each receiver listens only for its own helper service's actions in the default category;
		// the null checks stop a second registration.
		if(downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solleLio.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.solleLio.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.solleLio.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.solleLio.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.solleLio.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solleLio.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.solleLio.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.solleLio.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Clearing the pending name lets the first save after creation go through.
				pendingSaveName = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solleLio.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.solleLio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.solleLio.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.solleLio.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				pendingLoadName = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solleLio.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.solleLio.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.solleLio.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM only bring the service up; unknown actions are ignored in the same
		// way.
		if(action.equals("com.solleLio.AudioCache.action.START")) {
			// nothing to do
		}
		else if(action.equals("com.solleLio.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
			// With no name in the intent the current file is used; if that is empty too,
			// startSaver ignores the request.
			if(!(filename != null && filename.length() != 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}

			// With ONLY_IF_CHANGED, the save is skipped when no status change or load has happened
			// since the last confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.solleLio.extra.ONLY_IF_CHANGED", false);

			if(!onlyIfChanged || hasChangesSinceSave()) {
				saveCache(filename);
			}
		}
		else if(action.equals("com.solleLio.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
			// Same fallback as for saving; an empty result makes startLoader do nothing.
			if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			startLoader(filename);
		}
		else if(action.equals("com.solleLio.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		else if(action.equals("com.solleLio.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.solleLio.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.solleLio.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.solleLio.extra.AUTOPLAY", false);
			// Carried through the downloader and fired by a receiver after the download, but only
			// when autoplay is set.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.solleLio.extra.AUTOPLAY_INTENT");

			startDownload(from, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.solleLio.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.solleLio.extra.FROM_URI");
			deleteCached(from);
		}

		// Not sticky: if the process is killed, the system does not restart the service just to
		// deliver a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Each call counts one more download. Calling startForeground again with the same id replaces
	 * the shown notice, so several downloads share one notification.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves to the current file only when something changed since the last confirmed save; called
	 * when the download count reaches zero and on destroy.
	 */
	private void saveIfChanged() {
		if(hasChangesSinceSave()) {
			startSaver(currentFileName, cache);
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * The map is registered under the name before the saver starts, so findMap returns it for that
	 * name. A second request for the name already being saved is dropped. A request for another
	 * name replaces pendingSaveName, so only the latest save's confirmation updates lastSaveTime.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0 && cache != null) {
			if(!filename.equals(pendingSaveName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerMap(filename, cache);
				intent.putExtra("com.solleLio.extra.FILENAME", filename);
				pendingSaveName = filename;
				pendingSaveTime = System.currentTimeMillis();

				// Started as a foreground service, so on API 26 and later the saver has to call
				// startForeground shortly after it starts.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Example: with pendingLoadName "a", startLoader("a") does nothing, while startLoader("b")
	 * starts the loader and makes "b" pending. Clearing pendingFileName when it names this file
	 * stops the saver receiver from loading it a second time.
	 */
	final void startLoader(String filename) {
		if(filename != null && filename.length() > 0) {
			if(!filename.equals(pendingLoadName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.solleLio.extra.FILENAME", filename);
				pendingLoadName = filename;

				startService(intent);

				if(filename.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Empty names are ignored. A null map removes the name's entry; otherwise the map replaces
	 * whatever was stored under that name.
	 */
	public static void registerMap(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0) {
			if(cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if(cacheRegistry != null) {
				if(cache == null) {
					cacheRegistry.remove(filename);
				}
				else
					cacheRegistry.put(filename, cache);
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before anything has been registered.
	 */
	public static AudioCacheMap findMap(String filename) {
		AudioCacheMap cache = null;
		if(filename != null && filename.length() > 0 && cacheRegistry != null) {
			cache = cacheRegistry.get(filename);
		}

		return cache;
	}

	/**
	 * Expects a non-null name. Asks the loader to read another cache file with MERGE_AND_DELETE
	 * set; the loader receiver then merges the current map into that file's registered map and
	 * deletes the file. Files flagged as not found, and the current file itself, are skipped.
	 */
	public final void mergeCache(String filename) {
		if(filename.length() > 0 && !isMarkedNotFound(this, filename)) {
			if(!filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.solleLio.extra.FILENAME", filename);
				intent.putExtra("com.solleLio.extra.MERGE_AND_DELETE", true);

				startService(intent);
			}
		}
	}

	/**
	 * Registers and saves the outgoing file's map before switchCache points cache elsewhere, so
	 * the old map stays reachable by name and is written out.
	 */
	private void commitCurrent() {
		registerMap(currentFileName, cache);
		saveCache(currentFileName);
	}

	/**
	 * With no registered map for the name, an empty one becomes current at once and the loader is
	 * asked to read the file. With a registered map, it is reused with this service's listeners
	 * attached, and with canSave the previous map is merged into it first. Example: switching from
	 * "a" to an unregistered "b" creates a map, registers it as "b" and loads "b".
	 */
	private void switchCache(String filename, boolean canSave) {
		AudioCacheMap newCache = findMap(filename);
		if(newCache == null) {
			cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
			cache.statusListener = cacheStatusListener;
			registerMap(filename, cache);
			startLoader(filename);
		}
		else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheStatusListener;

			if(canSave) {
				// The identity check skips the merge when the registered map already is the
				// current one, as when nothing has replaced the entry that switchCache registered
				// earlier.
				if(cache != null && newCache != cache) {
					newCache.merge(cache);
				}
			}

			cache = newCache;
		}
		currentFileName = filename;
	}

	/**
	 * Empty names are ignored and a null name throws. With no map at all, the file simply becomes
	 * current. When no file was named yet, canSave is true, so entries gathered before any file
	 * was named are merged into the file's map. When switching from another file, that file is
	 * committed first and the new one starts without merging.
	 */
	public final void setCurrentFile(String filename)	{
		if(filename.length() == 0)
			return;

		if(cache == null) {
			switchCache(filename, false);
		}
		else if(!filename.equals(currentFileName)) {
			if(currentFileName == null || currentFileName.length() <= 0) {
				switchCache(filename, true);
			}
			else {
				commitCurrent();
				switchCache(filename, false);
			}
		}
	}

	/**
	 * Example: a change at 1200, made while a save that started at 1000 is running, leaves
	 * lastSaveTime at 1000 after confirmation, so 1200 > 1000 and the next check still saves.
	 * Equal times count as no change.
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Adding a URI that is already present leaves a single copy in the set.
	 */
	private void trackDownload(String from) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(from);
	}

	final boolean isDownloadPending(String from) {
		return pendingDownloads != null && from != null && pendingDownloads.contains(from);
	}

	/**
	 * Plain request with no overwrite or autoplay, so no pending intent is passed.
	 */
	public final boolean queueDownload(String remotePath) {
		return startDownload(remotePath, false, false, null);
	}

	/**
	 * One builder is kept and changed by every caller, so text and progress set for one notice
	 * carry over to later builds unless they are set again. OnlyAlertOnce stops each progress
	 * update from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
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

	/**
	 * Returns true at once for a URI already pending, so a repeat request adds no second count.
	 * The foreground notification and count come with the start of the downloader. An entry marked
	 * cached whose file is gone falls through and is downloaded again. With caching disabled the
	 * result is false.
	 */
	public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isDownloadPending(from))
			return true;

		boolean started = false;

		if(cache != null && from != null && from.length() > 0) {
			// An entry marked cached whose file is present counts as started without any download,
			// count or notification: its status goes to READY and ALREADY_IN_CACHE is sent.
			if(!overwrite && cache.isCached(from)) {
				String to = cache.getFilePath(from);
				if(new File(to).exists()) {
					started = true;
					cache.setStatus(from, CacheItem.CacheState.READY);

					broadcastAlreadyInCache(from, to);
				}
			}

			if(!started) {
				if(CachePrefs.isCacheEnabled()) {
					cache.setStatus(from, CacheItem.CacheState.QUEUED);

					// Makes the cache directory if needed. A fresh relative path is stored for the
					// URI before the target path is read back from the map.
					String cachePath = cache.getCachePath();
					new File(cachePath).mkdirs();

					String relativePath = cache.generateRelativePath(from);
					cache.setRelativePath(from, relativePath);

					String to = cache.getFilePath(from);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.solleLio.extra.FROM_URI", from);
					intent.putExtra("com.solleLio.extra.TO_PATH", to);

					intent.putExtra("com.solleLio.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.solleLio.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.solleLio.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.solleLio.extra.TIMESTAMP", System.currentTimeMillis());
					if(autoplayIntent != null) {
						intent.putExtra("com.solleLio.extra.AUTOPLAY_INTENT", autoplayIntent);
					}

					// The overwrite argument only decides whether a cached copy is bypassed above;
					// the downloader itself is told not to overwrite.
					intent.putExtra("com.solleLio.extra.OVERWRITE", false);

					ArrayList<String> skipTypes = new ArrayList<>();
					skipTypes.add("text/html");
					// text/html is passed as a type the downloader should refuse.
					intent.putStringArrayListExtra("com.solleLio.extra.UNACCEPTABLE_MIME_TYPES", skipTypes);

					// The count rises and the notice shows before the downloader starts, and the
					// URI is tracked after, so a repeat call returns early at isDownloadPending
					// without counting twice. Example: two different URIs give activeDownloads 2;
					// the first to finish drops it to 1 and keeps the notice, and the second drops
					// it to 0 and stops the foreground.
					showForegroundNotification(getNotificationBuilder().setContentText("").build());
					startService(intent);

					started = true;

					trackDownload(from);
				}
			}
		}

		return started;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The count is lowered later, when the
	 * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String from) {
		if(cache != null && from != null && from.length() > 0) {
			CacheItem.CacheState cacheState = cache.getStatus(from);
			if(cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.solleLio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.solleLio.extra.FROM_URI", from);
				intent.putExtra("com.solleLio.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.solleLio.extra.AUDIO_CACHE_FILENAME", currentFileName);

				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever caching is enabled and the URI is cached, even if the path is empty or
	 * the file is already gone, and false otherwise. A file that is present is deleted by
	 * FileDeleteTask and the entry is updated in its callback. A missing file just has its entry
	 * made non-persistent and READY, with no broadcast.
	 */
	public final boolean deleteCached(String fromUri) {
		boolean started = false;

		if(cache != null && fromUri != null && fromUri.length() > 0) {
			//push off into a Task
			if(CachePrefs.isCacheEnabled()) {
				if(cache.isCached(fromUri)) {
					String path = cache.getFilePath(fromUri);
					if(path != null && path.length() > 0) {
						if(new File(path).exists()) {
							new FileDeleteTask(success -> {
								if(success) {
									cache.setPersistent(fromUri, false);
									cache.setStatus(fromUri, CacheItem.CacheState.READY);

									broadcastDeleted(fromUri, path);
								}
								else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}).execute(path);
						}
						else {
							cache.setPersistent(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
						}
					}
					started = true;
				}
			}
		}

		return started;
	}

	/**
	 * Accessors below pass through to the current map. They fall back to an empty string, false,
	 * CacheItem.empty() or doing nothing when no map is held, as after onDestroy.
	 */
	public final String getCachePath() {
		if(cache != null) {
			return cache.getCachePath();
		}
		return "";
	}

	public final String getCachePath(String fileName) {
		return new File(getCachePath(), fileName).getPath();
	}

	public final CacheItem getItem(String from) {
		if(cache != null) {
			return cache.getItem(from);
		}
		return CacheItem.empty();
	}

	public final boolean isTracked(String from) {
		if(cache != null) {
			return cache.isTracked(from);
		}
		return false;
	}

	public final boolean isCached(String from) {
		if(cache != null) {
			return cache.isCached(from);
		}
		return false;
	}

	public final void setPersistent(String from, boolean persistent) {
		if(cache != null) {
			cache.setPersistent(from, persistent);
		}
	}

	public final void setFileSize(String from, int bytes) {
		if(cache != null) {
			cache.setFileSize(from, bytes);
		}
	}

	public final void setStatus(String from, CacheItem.CacheState cacheState) {
		if(cache != null) {
			cache.setStatus(from, cacheState);
		}
	}

	public final void setStatusAndSize(String from, int bytes, CacheItem.CacheState cacheState) {
		if(cache != null) {
			cache.setStatusAndSize(from, bytes, cacheState);
		}
	}

	public final String getFilePath(String from) {
		if(cache != null) {
			return cache.getFilePath(from);
		}
		return "";
	}

	public final String getFileName(String from) {
		if(cache != null) {
			return cache.getFileName(from);
		}
		return "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned for each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when clients bind again
		// after all of them have unbound.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no helper broadcast reaches the service while it shuts
		// down.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts a save of the current file if it changed. The saver runs as its own service, and
		// its confirmation is no longer heard here because the saver receiver is already gone.
		saveIfChanged();

		// The map stays in the static registry after the service is gone, so its listeners are
		// cleared to stop it calling back into this instance.
		if(cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.solleLio.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solleLio.extra.FROM_URI", from);
		intent.putExtra("com.solleLio.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.solleLio.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solleLio.extra.FROM_URI", from);
		intent.putExtra("com.solleLio.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.solleLio.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solleLio.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.solleLio.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solleLio.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.solleLio.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solleLio.extra.FROM_URI", from);
		intent.putExtra("com.solleLio.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error with an empty FILE extra and no message, sent when no detail is at hand.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.solleLio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solleLio.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String from, String message) {
		Intent intent = new Intent();
		intent.setAction("com.solleLio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solleLio.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.solleLio.extra.FILE", from);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Flags a cache file in the "AudioCacheService" preferences under "notfound_" plus its name,
	 * for example "notfound_old.cache" for "old.cache"; mergeCache skips flagged files from then
	 * on.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the same key; false for an empty name or an absent key.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null) {
				return prefs.getBoolean("notfound_"+filename, false);
			}
		}
		return false;
	}

	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	/**
	 * Handles loader results. Cancel and error results act only when their file name matches
	 * pendingLoadName, so stale results for earlier requests are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.solleLio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					// Merge results apply only when a map is registered under the loaded name and
					// that name is not the current file; otherwise nothing is broadcast.
					boolean mergeAndDelete = intent.getBooleanExtra("com.solleLio.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						boolean loaded = false;
						if(filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap newCache = findMap(filename);

							if(newCache != null) {
								newCache.deleteListener = deleteListener;
								newCache.statusListener = cacheStatusListener;

								// The current map is merged into the loaded one, which then
								// becomes current and is registered under the current file's name,
								// replacing the map stored there.
								if(newCache != cache && cache != null) {
									newCache.merge(cache);
								}

								cache = newCache;
								loaded = true;

								registerMap(currentFileName, cache);

								// Deletes the merged file from the app's private files folder,
								// ignoring the result, then flags the name as not found and drops
								// it from the registry, so later mergeCache calls for it do
								// nothing.
								File file = getFileStreamPath(filename);

								final String oldPath = file.getAbsolutePath();

								if(file.exists()) {
									// the result of the deletion is ignored
									new FileDeleteTask(success -> {

									}).execute(oldPath);
								}

								markNotFound(AudioCacheService.this, filename);
								if(cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}
							}
						}

						if(loaded) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFileName)) {
						switchCache(filename, true);

						if(filename.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						pendingLoadName = "";
					}
				}
			}
			else if("com.solleLio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
				if(filename != null && filename.equals(pendingLoadName)) {
					broadcastCancelled(filename);
					pendingLoadName = "";
				}
			}
			else if("com.solleLio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.solleLio.extra.MERGE_AND_DELETE", false);
				// A merge source that does not exist is flagged so it is not requested again; a
				// plain load reports an error if it is still pending.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(pendingLoadName)) {
					broadcastError();
					pendingLoadName = "";
				}
			}
			else if("com.solleLio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.solleLio.extra.MERGE_AND_DELETE", false);
				// Errors for merge loads are dropped without any broadcast.
				if(!mergeAndDelete && filename != null && filename.equals(pendingLoadName)) {
					broadcastError();
					pendingLoadName = "";
				}
			}
		}
	}

	/**
	 * Saver results for the name in pendingSaveName. After any outcome, the pending file name, if
	 * one is set, is loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.solleLio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
				if(filename != null && filename.equals(pendingSaveName)) {
					lastSaveTime = pendingSaveTime;
					// The confirmation is rebroadcast as SAVED, and the pending name is cleared so
					// the same file can be saved again.
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.solleLio.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.solleLio.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saveIntent);

					pendingSaveName = "";

					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.solleLio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
				if(filename != null && filename.equals(pendingSaveName)) {
					broadcastCancelled(filename);
					pendingSaveName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.solleLio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.solleLio.extra.FILENAME");
				if(filename != null && filename.equals(pendingSaveName)) {
					broadcastError();
					pendingSaveName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts. An event is handled when it carries the current file's name
	 * or its URI is tracked by the current map. A finished download tagged with another file is
	 * also handed to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.solleLio.extra.AUDIO_CACHE_FILENAME");

			boolean isCurrentFile = (filename != null && filename.equals(currentFileName));

			if("com.solleLio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.solleLio.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(isCurrentFile || cache.isTracked(from)) {
						String to = intent.getStringExtra("com.solleLio.extra.TO_PATH");

						cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
						// Tracking here lets the terminal event for this URI be counted even if
						// the current file has changed since. The clamp at zero covers a URI whose
						// start was not counted by this service.
						trackDownload(from);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.solleLio.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.solleLio.extra.FROM_URI", from);
						downloadingIntent.putExtra("com.solleLio.extra.TO_PATH", to);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if("com.solleLio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.solleLio.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(isCurrentFile || cache.isTracked(from)) {
						String to = intent.getStringExtra("com.solleLio.extra.TO_PATH");

						// Marks the entry persistent and DOWNLOADED, then fires the autoplay
						// intent if one was requested; a cancelled pending intent is ignored.
						cache.setPersistent(from, true);
						cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.solleLio.extra.AUTOPLAY", false);
						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.solleLio.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException ce) {
								}
							}
						}

						// docount is worked out before the URI leaves pendingDownloads. After the
						// removal, isDownloadPending would return false and the count would not
						// drop.
						boolean docount = false;
						if(isCurrentFile) {
							docount = true;
						}
						else if(isDownloadPending(from)) {
							docount = true;
						}

						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(from, to);

						// At zero the current map is saved if it changed, and the notification is
						// removed along with the foreground state.
						if(docount) {
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a download tagged with another cache file, the updater is started with
					// all of the downloader's extras plus the file name, the URI as KEY and the
					// target as PATH. Its broadcasts finish the count in
					// AudioCacheUpdaterReceiver.
					if(!isCurrentFile) {
						//notify updater service that this has a download
						String to = intent.getStringExtra("com.solleLio.extra.TO_PATH");

						if(filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
							Intent updateIntent = new Intent("com.solleLio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}

							updateIntent.putExtra("com.solleLio.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.solleLio.extra.KEY", from);
							updateIntent.putExtra("com.solleLio.extra.PATH", to);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if("com.solleLio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.solleLio.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(isCurrentFile || cache.isTracked(from)) {
						long progress = intent.getLongExtra("com.solleLio.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.solleLio.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.solleLio.extra.TO_PATH");
						// The notice text is the last path segment, split on '/' or, failing that,
						// on '\\'; for example "cache/a/song.mp3" shows "song.mp3". Progress and
						// total are cast to int for the bar.
						String notificationText = "";
						if(path != null) {
							int index = path.lastIndexOf('/');
							if(index < 0) {
								index = path.lastIndexOf('\\');
							}
							if(index >= 0) {
								notificationText = path.substring(index+1);
							}
							else {
								notificationText = path;
							}
						}

						Notification notification = getNotificationBuilder().setContentText(notificationText)
							.setProgress((int) total, (int) progress, false)
							.build();

						// Uses the same id as startForeground, so this updates the foreground
						// notice in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}

				}
			}
			else if("com.solleLio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.solleLio.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(isCurrentFile || cache.isTracked(from)) {
						// Cancellation sets the state, then removes the URI and lowers the count
						// only if the event is counted, the same way as a finished download.
						cache.setStatus(from, CacheItem.CacheState.CANCELLED);

						boolean docount = false;
						if(isCurrentFile) {
							docount = true;
						}
						else if(isDownloadPending(from)) {
							docount = true;
						}

						if(docount) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(from);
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
			else if("com.solleLio.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.solleLio.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(isCurrentFile || cache.isTracked(from)) {
						cache.setStatus(from, CacheItem.CacheState.ERROR);

						// Uses the downloader's message when one is present, otherwise the bare
						// error broadcast.
						String errorMessage = intent.getStringExtra("com.solleLio.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.solleLio.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.solleLio.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.solleLio.extra.FILE", from);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else {
							broadcastError();
						}

						// Counted under the same rule as cancellations, so a failed download also
						// releases the foreground notice when it is the last one.
						boolean docount = false;
						if(isCurrentFile) {
							docount = true;
						}
						else if(isDownloadPending(from)) {
							docount = true;
						}

						if(docount) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(from);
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

	/**
	 * Handles the updater's results for downloads recorded into another cache file; the KEY extra
	 * is the downloaded URI. The count is lowered only for URIs still in pendingDownloads, and
	 * SAVED announces DOWNLOADED in either case.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.solleLio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.solleLio.extra.KEY");
				if(key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.solleLio.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.solleLio.extra.AUTOPLAY", false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.solleLio.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ce) {
							}
						}
					}

					// The URI is removed before the count drops, so a repeated SAVED for the same
					// key takes the else branch and does not count twice.
					if(isDownloadPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.solleLio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.solleLio.extra.KEY");
				if(key != null && key.length() > 0) {
					// Cancelled or failed updates only release the count; no broadcast is sent for
					// them here.
					if(isDownloadPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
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
			else if("com.solleLio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.solleLio.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isDownloadPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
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
