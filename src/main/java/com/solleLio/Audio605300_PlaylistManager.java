/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A static current playlist links the jobs: a
 * successful load or expand replaces it, a save writes it to a file, and an expand fails when none
 * is set. Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll progress through the static status helpers. Cancel intents are handled in
 * onStartCommand on the main thread, where they set a flag and cancel the active store or
 * expander. The worker checks for cancellation after each step.
 */
package com.solleLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio605300_PlaylistManager extends IntentService
{
	/**
	 * Action names share this prefix, which getActionPrefix exposes; the extras use their own
	 * prefix.
	 */
	private static final String ACTION_PREFIX = "com.solleLio.Audio605300.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String INTENT_EXTRA_PREFIX = "com.solleLio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Public so callers can ask for the expanded playlist to be written to the file named by the
	 * filename extra.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String PREFERENCES_NAME = "com.solleLio.Audio605300.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	
	/**
	 * Holds the last status passed to setStatus, which also writes it to preferences; volatile
	 * because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The store and expander of the running job are kept in fields so onStartCommand and
	 * onDestroy, on the main thread, can cancel them while the worker uses them.
	 */
	private volatile Playlist.PlaylistStore store; 
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Only ever set to true, so once a cancel arrives, later load and expand intents on this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist is shared with callers of the package-level accessors and outlives
	 * any one service instance.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio605300_PlaylistManager()
	{
		super("Audio605300_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy()
	{
		// A store that is saving is left running, so a write in progress is not cut off; other
		// store jobs are stopped through their cancel reason.
		if ((this.status != PlaylistStatus.SAVING) && (this.store != null))
		{
			if (this.store.isRunning() || this.store.isPending())
			{
				this.store.cancelReason = Playlist.PlaylistStore.LoaderCancelReason.CANCELLED;
			}
		}
		
		if (this.expander != null)
		{
			if (this.expander.isRunning() || this.expander.isPending())
			{
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind the running job; the cancel intent still reaches
		// onHandleIntent, which ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
		
			if (Audio605300_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.store != null)
				{
					this.store.cancelReason = Playlist.PlaylistStore.LoaderCancelReason.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a stored playlist may be at most 86400000 ms (24 hours) old;
				// createLoadIntent passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				
				// A null or empty filename fails with ERROR_LOADING before any store is created.
				if ((filename != null) && (!"".equals(filename)))
				{
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				// The expander test can match one left over from an earlier expand on this
				// instance.
				if (this.cancelled || ((this.store != null) && this.store.isCancelled()) || 
							((this.expander != null) && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				// On success the loaded playlist becomes current; otherwise the broadcast carries
				// the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so receivers
				// can tell why.
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						Audio605300_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
				
				return;
				
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on whatever playlist the last load or expand left current.
				Playlist playlist = Audio605300_PlaylistManager.currentPlaylist;
				
				if (playlist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				String playlistId = null;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
				}
				
				// The four ids default to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all of them.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename still reads the flag; savePlaylist then rejects the name and
				// reports ERROR_SAVING.
				if (!"".equals(filename))
				{
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedPlaylist = null;
				
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						// The expander starts from the current playlist's id and name, gets its
						// remaining metadata copied, and builds a new playlist from the four
						// resource arrays.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (this.expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							this.expander.author = playlist.author;
							this.expander.description = playlist.description; 
							this.expander.category = playlist.category; 
							this.expander.image = playlist.image;
							
							expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();	
						}
					}
				}

				// A cancel that arrived during expand discards the result, even when one was
				// built.
				if ((this.expander != null) && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before the new playlist replaces the current one and
					// before the broadcast goes out.
					AudioService.playlistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						Audio605300_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
						
					}
					// Saving changes the status again, to SAVING and then SAVED or ERROR_SAVING.
					if (save)
					{
						this.savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The current playlist may be null here; savePlaylist then reports ERROR_SAVING.
				this.savePlaylist(Audio605300_PlaylistManager.currentPlaylist, filename);
				
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				return;
			}
		}
	}
	
	/**
	 * Creates a fresh store for this load and returns the playlist only when it is fresh. It
	 * returns null when the file is stale, missing, unreadable or cancelled; a cancelled load
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		this.store = new Playlist.PlaylistStore();
		
		Playlist playlist = null;

		if (store != null)
		{
			try 
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				
				if (!this.store.isCancelled())
				{
					if (!store.hasError())
					{
						// With maxAgeMillisecs 86400000, a playlist stored 90000000 ms earlier has
						// an age above the limit and is STALE; a negative age, from a timestamp in
						// the future, is stale too.
						long ageMillisecs = now - store.timestamp;

						// A non-positive maximum age accepts a stored playlist of any age
						if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
						{
							
							this.setStatus(PlaylistStatus.STALE);
						}
						else
						{
							playlist = store.getPlaylist(this);
							this.setStatus(PlaylistStatus.FRESH);
							AudioService.playlistLoaded(playlist);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Success returns early after broadcasting SAVED. A null playlist, a null or empty filename,
	 * or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			this.setStatus(PlaylistStatus.SAVING);

			this.store = new Playlist.PlaylistStore(playlist);
			if (store == null)
			{
				return;
			}
			try 
			{
				this.store.save(this, filename);

				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Every status change is persisted right away, so readStatus in other components sees the
	 * latest step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.writeStatusPref(PREFERENCES_STATUS, status);
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) 
	{
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the next step begins.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until the service has stored a status; the value persists after the service
	 * stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(PREFERENCES_STATUS))
			{
				status = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These helpers report the last recorded status, not whether a job is actually running now.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio605300_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * The current status name is always included, so receivers can tell which step failed; the
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
