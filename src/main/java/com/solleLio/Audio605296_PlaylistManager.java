package com.solleLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one intent at a time on its worker thread. CANCEL
 * is caught in onStartCommand on the main thread so it can affect the intent already being
 * handled. Each status change is also written to SharedPreferences so other components can read it
 * with readStatus.
 */
public class Audio605296_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.solleLio.Audio605296.PlaylistManager";
	private static final String _CLASS_NAME_ = "Audio605296_PlaylistManager";
	private static final String _ACTION_PREFIX_ = "com.solleLio.Audio605296.PlaylistManager.";
	/**
	 * Broadcast actions are this prefix plus a suffix, e.g.
	 * "com.solleLio.Audio605296.PlaylistManager.broadcast.ERROR". Extras use the different
	 * "com.solleLio.PlaylistManager.extra." prefix.
	 */
	private static final String _BROADCAST_PREFIX_ = _ACTION_PREFIX_ + "broadcast.";

	public static String getActionPrefix() { return _ACTION_PREFIX_; }

	// Extras for Intents
	public static final String EXTRA_FILENAME = "com.solleLio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solleLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.solleLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.solleLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.solleLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.solleLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.solleLio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.solleLio.PlaylistManager.extra.STATUS";
	/**
	 * The status is stored under this bare key, not under EXTRA_STATUS. storeStatus callers and
	 * readStatus must use the same key.
	 */
	private static final String PREF_STATUS = "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.solleLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED_SUFFIX = "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = _BROADCAST_PREFIX_ +
			BROADCAST_PLAYLIST_LOADED_SUFFIX;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = _BROADCAST_PREFIX_ +
			BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX;
	private static final String BROADCAST_ERROR_SUFFIX = "ERROR";
	public static final String BROADCAST_ERROR = _BROADCAST_PREFIX_ +
			BROADCAST_ERROR_SUFFIX;
	public static final String BROADCAST_PLAYLIST_EXPANDED_SUFFIX = "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = _BROADCAST_PREFIX_ +
			BROADCAST_PLAYLIST_EXPANDED_SUFFIX;
	private static final String BROADCAST_PLAYLIST_SAVED_SUFFIX = "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_SAVED = _BROADCAST_PREFIX_ +
			BROADCAST_PLAYLIST_SAVED_SUFFIX;

	// Actions
	public static final String ACTION_LOAD = _ACTION_PREFIX_ + "action.LOAD";
	public static final String ACTION_CANCEL = _ACTION_PREFIX_ + "action.CANCEL";
	public static final String ACTION_EXPAND = _ACTION_PREFIX_ + "action.EXPAND";
	public static final String ACTION_SAVE = _ACTION_PREFIX_ + "action.SAVE";

	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives one service instance and is shared by every intent while
	 * the process lives.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio605296_PlaylistManager() {
		super(_CLASS_NAME_);

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist. There is only one current playlist at any point in time.
	 *
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets up the local broadcaster object.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * When the service is destroyed, try to cancel any ongoing processing.
	 */
	@Override
	public void onDestroy() {
		// A store in SAVING is not flagged, so a save in progress is left to finish. Only loads
		// that are still pending or running get a cancel reason.
		if ((status != PlaylistStatus.SAVING) && (playlistIo != null)) {
			if (playlistIo.isPending() || playlistIo.isRunning()) {
				playlistIo.cancelReason = Playlist.PlaylistStore.LoaderCancelReason.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.cancelReason = Playlist.PlaylistStore.LoaderCancelReason.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				
				// The CANCEL intent still goes to super below and is queued. onHandleIntent then
				// ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The top-level "handler" method called from the Android service wrapper.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.LOADING);

				// Get parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when the
				// extra is absent. createLoadIntent passes 0, which accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

				// Validate parameters
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Try to load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Broadcast the result
					if (cancelled ||
						((playlistIo != null) && playlistIo.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						// Any cancellation outranks a loaded playlist. The result is dropped and
						// never becomes currentPlaylist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// If we were able to successfully load the playlist:
						if (playlist != null) {
							if (playlist != null) {
								// Fire broadcast
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast goes out, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.EXPANDING);

				// Read the static field once, so a concurrent setCurrentPlaylist cannot swap the
				// source partway through expansion.
				final Playlist sourcePlaylist = currentPlaylist;

				// Without a current playlist there is nothing to expand
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get parameters
				final String playlistId = sourcePlaylist.id;
				// Each resource id defaults to 0 when its extra is absent.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);	// 0 == not found
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, but savePlaylist
				// then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist;
				Resources resources;

				// Validate parameters
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if ((resources = getResources()) == null) {
					playlist = null;
				} else {
					// The expander takes the source metadata. The four string arrays below are
					// passed in a fixed order: files, titles, descriptions, track types.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					expander.author = sourcePlaylist.author;
					expander.description = sourcePlaylist.description;
					expander.category = sourcePlaylist.category;
					expander.image = sourcePlaylist.image;
					if (expander == null) {
						playlist = null;
					} else {
						String[] fileNames = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);

						// Expand the playlist
						playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}

				// Broadcast the result
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {

					// If we were able to successfully expand the playlist:
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);

						if (playlist != null) {
							// Fire broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist= playlist ;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Save the new expanded playlist
						if (saveAfterExpanding) {
							// The save sends its own SAVED or ERROR broadcast, after the EXPANDED
							// one.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Try to save the current playlist
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads a serialized playlist from local storage and checks its age.
	 *
	 * @param filename The filename to load
	 * @param maxAgeMillisecs The maximum age of the stored playlist; 0 or less accepts any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Age is measured from the moment before loading. Example with maxAge 86,400,000: a
		// timestamp 90,000,000 ms old is STALE. A timestamp in the future gives a negative age and
		// is also STALE. A maxAge of 0 or less skips the check.
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistStore();

		// Try to load from local storage
		if (playlistIo != null) {
			try {
				// Load the playlist from local storage
				long loadedDate = System.currentTimeMillis();
				playlistIo.load(this, filename);

				if (!playlistIo.isCancelled() && !playlistIo.hasError()) {
					// Check for freshness
					long ageMillisecs = loadedDate - playlistIo.timestamp;

					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is built and reported to AudioService. A stale one
						// leaves the result null.
						playlist = playlistIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				} else if (playlistIo.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before IOException, its superclass, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves a serialized playlist to local storage.
	 *
	 * @param playlist The playlist to save
	 * @param filename Filename to use for saving the file
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			// Set status and create the playlist object
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistIo, so onDestroy checks this store. The SAVING status keeps
			// onDestroy from flagging it.
			playlistIo = new Playlist.PlaylistStore(playlist);
			if (playlistIo == null) {
				return;
			}

			// Try to save to local storage
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Error - Failed to save the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the instance variable for status AND stores it to
	 * local XML storage for easy access by other components
	 *
	 * @param newStatus The new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		storeStatus(PREF_STATUS, newStatus);
	}

	/**
	 * Stores a PlaylistStatus to local XML storage for easy access by
	 * other components
	 */
	private void storeStatus(final String key, final PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is on disk when setStatus returns
				// on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the current PlaylistStatus for the component to ensure that the
	 * component's current status is known before displaying/hiding UI elements
	 *
	 * @param context The context used to read the stored status
	 *
	 * @return The current playlist status according to XML storage
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				// valueOf needs an exact PlaylistStatus constant name.
				result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * These helpers read the persisted value, so a status written before the process ended is
	 * still returned.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio605296_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns off the freshness check, so a stored playlist of any age loads.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	private void broadcastSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it is now, which is why callers call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
