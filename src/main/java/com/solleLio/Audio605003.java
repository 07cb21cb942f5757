/*
 * Shows an audio playlist with a music control bar, and drives playback through a bound
 * AudioService and cached downloads through AudioCacheService. The playlist is either built at
 * once from resource arrays or, when expandable, loaded or expanded by
 * Audio605003_PlaylistManager, which hands the result back through its static current playlist and
 * a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Service state arrives as local broadcasts,
 * registered in onStart and unregistered in onStop, that update the seek bar, time texts, play and
 * pause buttons and title. Shuffle and repeat modes are kept in shared preferences. Context menu
 * actions (ringtone, track info, share, cache) pass through permission dialogs that carry the
 * pending action in two fields.
 */
package com.solleLio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself three times to PlaylistAdapter in refreshAdapter, so row taps reach
 * onTrackClicked and long presses reach createContextMenu, while the control bar buttons reach
 * onClick.
 */
public class Audio605003 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuCreator
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// *********************************************************************************************
	// Broadcast receivers etc.
	// *********************************************************************************************
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and nulls the field, so a non-null field means it is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set from the binder in playerConnection; most actions check it for null because it stays
	 * null until the bind completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true once connected; bindPending is set before each bindService call so
	 * onStart does not bind a second time, and onStop unbinds when either flag is set and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	// *********************************************************************************************
	// Cache classes
	// *********************************************************************************************
	private AudioCacheService cacheService;
	/**
	 * Toggled by cacheConnection; cacheService itself is what the context menu and CacheSyncTask
	 * check before calling the cache directly.
	 */
	private boolean cacheBound;
	private AudioCacheStatusListener cacheStatusListener;
	private CacheSyncTask cacheTask;

	// *********************************************************************************************
	// Member variables
	// *********************************************************************************************
	private int rotation = -1;
	/**
	 * -1 means not yet chosen; onCreate replaces it with the app's default colour, and the share
	 * paths pass it when looking up the app name.
	 */
	int themeColor = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The last text passed to setTrackTitle; it is saved with the instance state and compared with
	 * the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	// Retained in saved instance
	boolean showingTrackInfo;
	/**
	 * The track info fields below are filled by onTrackInfoLoaded, saved in onSaveInstanceState
	 * and read back in onCreate, and onPrepareDialog shows them in dialog 2.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as "GettingTrackInfo", and a non-null
	 * value after recreation makes onCreate treat the info dialog as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * Read from other threads, hence volatile; isNewTrackInfo compares stream URIs with it, and it
	 * is saved and restored under "LastBad7Html".
	 */
	volatile String lastBad7Html;
	/**
	 * Set when the refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu sees it and starts the animation then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	// Not retained in saved instance
	private Playlist playlist;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	private Toast toast = null;
	/**
	 * Created with the activity, so posted runnables run on the main thread; the metadata
	 * callbacks use it to move dialog work off the task threads.
	 */
	private final Handler handler = new Handler();
	/**
	 * At most one info fetch at a time. Null means none is running, which the playlist receivers
	 * check before showing the progress dialog again.
	 */
	ItemLoadingTask metadataTask;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Not retained and not restored
	private int autoPlayTrackIndex = -1;
	/**
	 * When set and no explicit index is pending, the first track is played; both consumers clear
	 * it afterwards.
	 */
	private boolean needsAutoPlay;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Background colour given to the music control bar once the toolbar swatch is ready.
	 */
	private int toolbarColor;

	/**
	 * Inflated in onCreateDialog for dialog 2; its scroll view's offset is saved so a recreated
	 * dialog reopens at the same place.
	 */
	private View trackInfoView;

	/**
	 * Null until the options menu is built, and stays null when the refresh action was removed.
	 */
	private MenuItem refreshMenuItem;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service instance, which is cast and kept for
			// direct calls.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// The controls may have shown the no-track state before the bind finished, so they are
			// redrawn now that the service exists.
			refreshPlaybackUi();
			hasPendingProgress();

			// Blink the time display when the service is paused on this playlist
			if(audioService != null && isPlayingThisPlaylist() &&
			   audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				startBlink();
			}

			// Adopts the service's playlist object when it is non-empty and matches ours, so the
			// list and the service share one instance and its current index; a non-empty service
			// list that does not match is left alone, so another playlist keeps playing.
			if(playlist != null && audioService != null)
			{
				Playlist svcPl = audioService.getPlaylist();
				if(svcPl != null && svcPl.size() != 0)
				{
					if(playlist.matches(svcPl))
					{
						// Replacing our playlist with the service's and handing it to the adapter
						// makes the rows show the service's current track and order.
						playlist = svcPl;
						audioService.startPosition = 0;
						audioService.setPlayPausedAfterPrepared(isCacheSyncNeeded());
						isCacheSyncNeeded();

						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(svcPl);
						}
					}
				}
				else
				{
					// Tell service about our playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayPausedAfterPrepared(isCacheSyncNeeded());
				}
				isCacheSyncNeeded();
				// An explicit index from the intent wins over needsAutoPlay; both are cleared so
				// the auto-play happens once per activity start.
				if(autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					needsAutoPlay = false;
				}
				else if(needsAutoPlay)
				{
					playTrack(0);
					needsAutoPlay = false;
				}
			}

			// The indicators are redrawn because the mode getters can now fall back to the
			// service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// The current cache file is set first and the activity's own cache file is merged
			// second.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio605003_cache.dat");
			isCacheSyncNeeded();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The status listener is dropped along with the connection.
			cacheBound = false;
			cacheStatusListener = null;
			isCacheSyncNeeded();
		}
	};

	// *********************************************************************************************
	// Call super parent checker and close activity if child or parent not enabled
	// *********************************************************************************************
	@Override
	protected boolean isParentReachable()
	{
		// Checks reachability of the parent activity through the shared static checker.
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio605003_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Builds the screen, restores saved state, reads the auto-play extra and starts loading the
	 * playlist, before the service is bound in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// *****************************************************************************************
		// Let the parent class do what it needs to do first
		// *****************************************************************************************
		super.onCreate(savedInstanceState);

		// *****************************************************************************************
		// Keep broadcast manager
		// *****************************************************************************************
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// *****************************************************************************************
		// Set up toolbar
		// *****************************************************************************************
		setToolbarTitle(R.string.Audio605003_activity_title);

		// *****************************************************************************************
		// Add the music controls
		// *****************************************************************************************
		ViewStub stub = findViewById(R.id.music_controls);
		if(stub != null)
		{
			// The stub is inflated with music_controls only when the layout contains it.
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from music_controls.
			// onToolbarSwatchReady finds the bar by R.id.music_controls, so that layout's root
			// must carry that id.
			stub.setInflatedId(View.NO_ID);
			// A null result hides the stub so no empty space remains.
			View inflated = stub.inflate();
			if(inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// *****************************************************************************************
		// Set up music control button listeners
		// *****************************************************************************************
		if(playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = findViewById(R.id.prev);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.next);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.indicator_shuffle);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.indicator_repeat);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		// *****************************************************************************************
		// Setup recycler view
		// *****************************************************************************************
		recyclerView = findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, so layout can skip measuring it on
		// each change.
		recyclerView.setHasFixedSize(true);

		// *****************************************************************************************
		// Use a linear layout manager
		// *****************************************************************************************
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeColor is -1 on a fresh instance, so the default colour is loaded here.
		if(themeColor == -1)
		{
			themeColor = AppColors.getDefaultColor(this);
		}

		// *****************************************************************************************
		// Restore info dialog if needed
		// *****************************************************************************************
		boolean restoringTrackInfo = false;
		// restoringTrackInfo becomes true when the dialog was showing or a fetch was still
		// pending, which later decides the playlist load age.
		if(savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title is restored at once, before any service broadcast can change it.
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// *****************************************************************************************
		// Handle intent extras, if any
		// *****************************************************************************************
		Intent intent = getIntent();
		// A recreated screen has had its auto-play already, so the extra is read once.
		if(intent != null && savedInstanceState == null)
		{
			// Default values are sentinel value -1, not 0!!!
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// *****************************************************************************************
		// Load the current playlist (or note that we are expanding it)
		// *****************************************************************************************
		needsAutoPlay = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no second load is started.
		if(!Audio605003_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine whether the playlist can be expanded and set flag accordingly
			playlistExpandable = Playlist.isExpandable(this,
					 R.array.Audio605003_track_types, R.array.Audio605003_track_files);

			// An expandable list is asked for from the manager and arrives through
			// PlaylistManagerReceiver; a static list is built right here.
			if(playlistExpandable)
			{
				// Load playlist saved from last session, if it exists. If it does not exist, a
				// "not loaded" broadcast will be sent, which will trigger expansion.
				needRefreshAction = true;

				// At most a day old. While the track info dialog is showing or being
				// restored, 0 is passed instead.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ?
							  DateUtils.DAY_IN_MILLIS : 0L;
				// With maxAge one day, that is 86,400,000 milliseconds passed as
				// MAX_AGE_MILLISECS.
				loadPlaylist(maxAge);
			}
			else
			{
				// Playlist cannot be expanded, so it must be a static list of tracks. Load it from
				// resources.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				// The same id is used by expandPlaylist, so a built list and an expanded one carry
				// matching ids.
				playlistBuilder.id = "Audio605003/playlist_0";
				Playlist.PlaylistExpander plEx =
						playlistBuilder.fromResources(this, R.array.Audio605003_track_files,
								 R.array.Audio605003_track_titles,
								 R.array.Audio605003_track_descriptions,
								 R.array.Audio605003_track_types);

				// Modes come from getShuffleMode and getRepeatMode, so saved preferences apply to
				// the new list.
				plEx.source = Playlist.PlaylistSource.AUTOMATIC;
				plEx.playlistMode = getShuffleMode();
				plEx.repeatMode = getRepeatMode();
				plEx.ownerClassName = getClass().getName();
				playlist = plEx.build();

				// Static lists are ready at once, so the adapter is filled before the service
				// binds; autoplay waits in refreshAdapter until audioService exists.
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag is worked out again; a recreated activity
			// already restored it from the bundle.
			if(savedInstanceState == null)
			{
				// Determine whether the playlist can be expanded
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						 R.array.Audio605003_track_types, R.array.Audio605003_track_files);
			}
			// Start progress animation while the playlist is being expanded
			if(Audio605003_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// *****************************************************************************************
		// Set volume control stream
		// *****************************************************************************************
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// *****************************************************************************************
		// Load the content ad
		// *****************************************************************************************
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

		// *****************************************************************************************
		// Keep display rotation
		// *****************************************************************************************
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		// The default display can be null, in which case rotation stays -1.
		Display display = wm.getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}

		// *****************************************************************************************
		// Apply toolbar theme color to inflated music controls color
		// *****************************************************************************************
		applyColors(-1);
	}

	/**
	 * Tints the music controls. paletteColor -1 takes the toolbar theme's primary text colour; any
	 * other value is used directly as the active colour.
	 */
	private void applyColors(int paletteColor)
	{
		if(paletteColor == -1)
		{
			int resolvedToolbarTheme = ThemeUtils.resolveThemeResource(Audio605003.this,
					 R.attr.toolbar_theme);
			// A resolved value of 0 means the theme attribute was not found, and activeColor keeps
			// its previous value.
			if(resolvedToolbarTheme != 0)
			{
				activeColor = ThemeUtils.primaryTextColor(
						ThemeUtils.themedContext(Audio605003.this, resolvedToolbarTheme));
			}
		}
		else
		{
			activeColor = paletteColor;
		}

		// The inactive colour defaults to the active one and is the toolbar theme's secondary text
		// colour when the theme resolves. Shuffle and repeat start inactive, and the indicator
		// updates recolour them by mode.
		inactiveColor = activeColor;
		int resolvedToolbarTheme = ThemeUtils.resolveThemeResource(Audio605003.this, R.attr.toolbar_theme);
		if(resolvedToolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.secondaryTextColor(
					ThemeUtils.themedContext(Audio605003.this, resolvedToolbarTheme), activeColor);
		}

		// Play, pause, title, current time, previous, next and total time use the active colour;
		// shuffle and repeat start with the inactive one.
		ImageView imgview = findViewById(R.id.play);
		if(imgview != null)
		{
			imgview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imgview = findViewById(R.id.pause);
		if(imgview != null)
		{
			imgview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textview = findViewById(R.id.track_title);
		if(textview != null)
		{
			textview.setTextColor(activeColor);
		}

		textview = findViewById(R.id.time_current);
		if(textview != null)
		{
			textview.setTextColor(activeColor);
		}

		imgview = findViewById(R.id.prev);
		if(imgview != null)
		{
			imgview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imgview = findViewById(R.id.next);
		if(imgview != null)
		{
			imgview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imgview = findViewById(R.id.indicator_shuffle);
		if(imgview != null)
		{
			imgview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imgview = findViewById(R.id.indicator_repeat);
		if(imgview != null)
		{
			imgview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textview = findViewById(R.id.time_total);
		if(textview != null)
		{
			textview.setTextColor(activeColor);
		}
	}

	/**
	 * primaryColor -1 means no swatch colour: the bar background is left as it was, yet
	 * applyColors still runs with the text colour, which falls back to the theme when it is also
	 * -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor)
	{
		if(primaryColor != -1)
		{
			toolbarColor = primaryColor;
			// Retrieve custom music controls and set bg color
			LinearLayout musicControls =
					findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(primaryTextColor);
	}

	/**
	 * Lowercases the type and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Binds the player service and registers the three receivers; onStop undoes each step, so they
	 * pair up over the visible lifetime.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// Read on every start so a changed preference applies when the screen comes back.
		playerType = PodcastPreferences.getPlayerType(this);

		// *****************************************************************************************
		// Start player service and bind it so we receive broadcasts about player status and tracks
		// *****************************************************************************************
		if(!serviceBound && !bindPending)
		{
			// Flagged before bindService so a second onStart before the connection arrives cannot
			// bind twice.
			bindPending = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// PLAYER_TYPE 0 go with the bind intent.
			Intent intent = new Intent("com.solleLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// *****************************************************************************************
		// Register to listen for broadcasts of status change etc
		// *****************************************************************************************
		if(audioServiceReceiver == null)
		{
			// The filter lists the five service actions that AudioServiceReceiver branches on.
			IntentFilter filter = new IntentFilter("com.solleLio.broadcast.STATE_CHANGED");
			filter.addAction("com.solleLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solleLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.solleLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.solleLio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solleLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solleLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			// The filter covers the manager's loaded, not loaded, saved, expanded and error
			// broadcasts for this activity's prefix.
			IntentFilter filter = new IntentFilter("com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solleLio.Audio605003.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the bind completes, so with audioService still null the controls show the
		// no-track state until onServiceConnected redraws them.
		refreshPlaybackUi();
	}

	/**
	 * On return from stopped, an expandable playlist may have changed in the background; the
	 * manager's saved status decides whether to expand again or reload.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Check whether the playlist was expanded or saved while we were stopped, so we can
		// expand it or load it. Not needed if it is not expandable.
		if(playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus status = Audio605003_PlaylistManager.readStatus(this);
			// EXPANDED starts a new expansion and returns, so no load runs as well.
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				// SAVED reloads the saved file with a one-day age limit.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() { super.onResume(); }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and current track each time the screen loses focus, before a
	 * possible stop.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist, cancels the cache task, unbinds and unregisters, in that order, so
	 * nothing keeps updating views after the screen stops.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(playlistExpandable)
		{
			// Saving is skipped while the manager is already saving or expanding, so two writes of
			// the playlist file are not started together.
			if(!Audio605003_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound || bindPending)
		{
			// Unbinding while the bind is still pending also cancels that pending connection.
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these makes refreshPlaybackUi look them up again, and a null trackTitleView also
		// lets it replace the title with the now playing text.
		trackTitleView = null;
		// A null seekBar also ends the progressUpdater loop on its next run.
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any running info fetch and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy()
	{
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog and fetch state plus playlist flags, so onCreate can rebuild the
	 * dialog and skip a fresh playlist load.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing with its view inflated;
		// otherwise onCreate reads the default 0.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if(sv != null)
				{
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. An empty list with this
	 * activity's id, modes and owner is handed over first through the manager's static current
	 * playlist, then the EXPAND intent carries the resource ids, file name and a
	 * save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		// Expand playlist
		Intent intentExpand = new Intent("com.solleLio.Audio605003.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio605003_PlaylistManager.class);
		Playlist.PlaylistExpander plEx = new Playlist.PlaylistExpander(this);
		plEx.id = "Audio605003/playlist_0";
		plEx.source = Playlist.PlaylistSource.AUTOMATIC;
		plEx.playlistMode = getShuffleMode();
		plEx.repeatMode = getRepeatMode();
		plEx.ownerClassName = getClass().getName();
		Audio605003_PlaylistManager.setCurrentPlaylist(plEx.build());

		intentExpand.putExtra("com.solleLio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio605003_track_files);
		intentExpand.putExtra("com.solleLio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio605003_track_titles);
		intentExpand.putExtra("com.solleLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio605003_track_descriptions);
		intentExpand.putExtra("com.solleLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio605003_track_types);
		intentExpand.putExtra("com.solleLio.PlaylistManager.extra.FILENAME",
				"Audio605003_playlist.json");
		intentExpand.putExtra("com.solleLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intentExpand);

		// Display loading icon
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist on later calls, restores the saved
	 * scroll, then consumes any pending auto-play once both playlist and service exist.
	 */
	private void refreshAdapter()
	{
		if(recyclerView == null) return;

		if(recyclerView.getAdapter() == null)
		{
			// The activity is passed as the click listener, track click listener and context menu
			// creator.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio605003));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Without a playlist or a service the auto-play request stays pending for
		// onServiceConnected.
		if(playlist == null || audioService == null)
		{
			return;
		}

		if(autoPlayTrackIndex >= 0)
		{
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			// Auto-play starts only when the service is stopped or paused on another playlist.
			// Example: index 2 while the service is paused on this same list clears the request
			// without playing, so the paused session is kept.
			if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
			{
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		}
		else
		{
			if(!needsAutoPlay)
			{
				return;
			}
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
			{
				playTrack(0);
			}
		}
		needsAutoPlay = false;
	}

	@Override
	public final void onTrackClicked(int position)
	{
		// A negative position means no row and is ignored.
		if(position < 0) return;
		playTrack(position);
		Audio605003.getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the track as current, gives the service this playlist and sends its play action with
	 * TRACK_INDEX. The item is looked up through the adapter, so without an adapter or a service
	 * only the playlist index changes.
	 */
	private void playTrack(int trackNumber)
	{
		if(playlist != null) playlist.setCurrentIndex(trackNumber);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackNumber) : null;

		if(item == null || audioService == null) return;

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		// Clearing play-paused-after-prepared makes the track start playing rather than pause once
		// prepared.
		audioService.setPlayPausedAfterPrepared(false);

		// Start the service in case it is currently stopped and bind to it in case it isn't bound
		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		intent.putExtra("com.solleLio.extra.TRACK_INDEX", trackNumber);
		startService(intent);

		// A null title view lets the next refreshPlaybackUi put the new now playing text in the
		// title.
		trackTitleView = null;

		// The play intent doubles as the bind intent when no connection exists yet; otherwise the
		// controls are redrawn at once.
		if(!serviceBound)
		{
			bindPending = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	// *********************************************************************************************
	// Methods for setting and retrieving shuffle mode and repeat mode preferences
	// *********************************************************************************************
	private SharedPreferences getAppPreferences()
	{
		// Shuffle and repeat modes live in this shared file, apart from the per-activity
		// preferences that hold scroll position and current track.
		return getSharedPreferences("com.solleLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the playlist and the indicator, then saves it. commit
	 * writes synchronously, so the next getRepeatMode reads the new value. A null or empty message
	 * shows no toast, which is how the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null) audioService.setRepeatMode(mode);
		if(playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to both the local playlist and the service's list. SHUFFLE reshuffles
	 * the local list, and the service list is shuffled only when its order differs from the local
	 * one or there is no local list, so a list that already has the new order is not shuffled
	 * again.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.playlistMode = mode;
			if(playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if(serviceList != null)
		{
			serviceList.playlistMode = mode;
			if(serviceList.playlistMode == Playlist.PlaylistMode.SHUFFLE &&
			   (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
			{
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The saved preference comes first. Its default is OFF, so the result is non-null whenever the
	 * preferences exist, and the playlist, service and OFF fallbacks are reached only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = getSavedRepeatMode();
		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Works like getRepeatMode with SEQUENTIAL as default; a stored name that is not a
	 * PlaylistMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode result = getSavedShuffleMode();
		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.playlistMode;
			}
			else if(audioService != null)
			{
				result = audioService.getPlaylistMode();
			}
			else
			{
				result = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Any string not naming a RepeatMode constant makes valueOf throw instead of returning null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ?
				Playlist.RepeatMode
						.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
													 : null;
	}

	private Playlist.PlaylistMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ? Playlist.PlaylistMode
				.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()))
													 : null;
	}

	/**
	 * Scrolls to the first fully visible row recorded by saveScrollPosition, or to row 0 when none
	 * was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int savedIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	// Saves the list position and the playlist's player state and current track
	private void saveScrollPosition()
	{
		if(layoutManager == null) return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION (-1) is returned when no row is fully visible, and is stored as 0.
		if(index == RecyclerView.NO_POSITION) index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", index);

				if(playlist != null)
				{
					// Player state and current index are written only when a playlist exists; they
					// go into the same per-activity file as listIndex.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	// *********************************************************************************************
	// Main options menu
	// *********************************************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			// Keeping the item reference lets startRefreshAnimation expand its action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the animation if it was requested before the menu was ready
			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater on to the parent's three-argument version.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu radio items matching the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				MenuItem subItem = submenu.findItem(
						getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if(subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				MenuItem subItem;

				// Unknown modes check OFF, like the default case.
				switch(getRepeatMode())
				{
					case OFF:
					{
						subItem = submenu.findItem(R.id.repeat_mode_off);
						break;
					}
					case ONE_TRACK:
					{
						subItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					}
					case ALL_TRACKS:
					{
						subItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					}
					default:
					{
						subItem = submenu.findItem(R.id.repeat_mode_off);
					}
				}
				if(subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled here go to the parent class.
		boolean handled = false;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before the list is rebuilt.
				saveScrollPosition();
				expandPlaylist();
				Audio605003.getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat changes from the menu take effect only when a playlist is loaded.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// Builds plain share text. With a prepared service it uses the now playing text,
			// unless that is the no_track placeholder, plus the URI of a remote item; without one
			// it describes the playlist's current item. Empty text falls back to listening_to with
			// the app name. Example: text "Song" and remote URI u give "listening_to(Song) u".
			case R.id.share:
			{
				String emailBody = "";

				if(audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						emailBody = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						emailBody += (emailBody.length() > 0 ? " " : "") + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					emailBody = describeTrack(playlist.getCurrentItem());
				}
				if(emailBody.length() == 0)
				{
					emailBody = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
				}
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
				startActivity(emailIntent);

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the playlist matches the service's list; the service receiver
	 * and the prev and next buttons use it to ignore another playlist's playback.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return this.audioService != null && playlist != null &&
			   this.playlist.matches(this.audioService.getPlaylist());
	}

	// *********************************************************************************************
	// Playlist context menu
	// *********************************************************************************************
	@Override
	public final void createContextMenu(ContextMenu menu, int position)
	{
		if(playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone item needs a phone; hasTelephony also counts a missing TelephonyManager as
		// one.
		if(ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationMenuEnabled) menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		if(alarmMenuEnabled) menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		if(shareMenuEnabled) menu.add(4, position, 0,
				R.string.audio_context_menu_share);
	}

	/**
	 * Decodes the row position from the item id and the action from the group id. Every handled
	 * group returns true, the others go to the parent.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		// Id -1 is not a row position from createContextMenu.
		if(position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		// Groups: 6 track info, 1 to 3 ringtone, notification and alarm, 4 share, 11 download then
		// play, 12 queue download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 restart
		// from zero, 19 remove from cache.
		switch(menuItem.getGroupId())
		{
			case 6:
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null)
					{
						pendingItem = item;
						// Dialog 3 is the spinner, and onPrepareDialog for it starts the fetch of
						// pendingItem.
						showDialog(3);
					}
				}
				break;
			}
			case 1:
			{
				if(ringtoneMenuEnabled)
				{
					// The ringtone, notification and alarm groups check system write-settings
					// access first; below API 23 canWriteSettings is true, so they go straight to
					// the storage permission check.
					if(canWriteSettings())
					{
						startRingtoneAction(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}
				}
				break;
			}
			case 2:
			{
				if(notificationMenuEnabled)
				{
					if(canWriteSettings())
					{
						startRingtoneAction(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}
				}
				break;
			}
			case 3:
			{
				if(alarmMenuEnabled)
				{
					if(canWriteSettings())
					{
						startRingtoneAction(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}
				}
				break;
			}
			case 4:
			{
				if(shareMenuEnabled)
				{
					Intent emailIntent = null;
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if(item != null)
						{
							String emailBody = describeTrack(item);
							if(emailBody.length() == 0)
							{
								emailBody =
										getString(R.string.listening_to,
												AppColors.getAppName(this, themeColor));
							}
							emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if(emailIntent != null)
					{
						startActivity(emailIntent);
					}
				}
				break;
			}
			case 11:
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null && item.isDownloadable() &&
					   !item.type.isLiveStream())
					{
						// Two request codes come from the generator, one for the play
						// PendingIntent and one for the load PendingIntent, so the system does not
						// treat the two as one PendingIntent.
						int requestId = PendingIdGenerator.next();
						Playlist playlistRef = playlist;
						String title = item.title;
						Intent intent = new Intent("com.solleLio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.solleLio.extra.TRACK_INDEX", position);
						intent.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);
						if(playlistRef != null)
						{
							intent.putExtra("com.solleLio.extra.PLAYLIST_ID", playlistRef.id);
						}
						intent.putExtra("com.solleLio.extra.PLAYLIST_MANAGER_PREFIX",
								Audio605003_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty())
						{
							intent.putExtra("com.solleLio.extra.TITLE", title);
						}
						// The manager's load intent goes along as a PendingIntent in
						// PLAYLIST_LOAD_INTENT, next to the playlist id and the manager's action
						// prefix.
						Intent loadIntent = Audio605003_PlaylistManager
								.createLoadIntent(this, "Audio605003_playlist.json");
						intent.putExtra("com.solleLio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										PendingIdGenerator
												.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent =
								PendingIntent.getService(this, requestId, intent, 0);
						if(pendingPlayIntent != null)
						{
							// A bound cache service starts the download directly with the play
							// intent; otherwise a DOWNLOAD intent with AUTOPLAY true carries the
							// same PendingIntent.
							if(cacheService != null)
							{
								cacheService.startDownload(item.uri, false, true,
										pendingPlayIntent);
							}
							else
							{
								intent =
										new Intent("com.solleLio.AudioCache.action.DOWNLOAD", null,
												getApplicationContext()
												, AudioCacheService.class);
								intent.putExtra("com.solleLio.extra.FROM_URI", item.uri);
								intent.putExtra("com.solleLio.extra.AUTOPLAY", true);
								intent.putExtra("com.solleLio.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
								startService(intent);
							}
							Audio605003.getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null && item.isDownloadable() &&
					   !item.type.isLiveStream())
					{
						// Queues a download without playing; the unbound path sends AUTOPLAY
						// false.
						if(cacheService != null)
						{
							cacheService.queueDownload(item.uri);
						}
						else
						{
							Intent intent =
									new Intent("com.solleLio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext()
											, AudioCacheService.class);
							intent.putExtra("com.solleLio.extra.FROM_URI", item.uri);
							intent.putExtra("com.solleLio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if(playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14:
			{
				playTrack(position);
				Audio605003.getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15:
			{
				playTrack(position);
				Audio605003.getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause applies only when the service plays this playlist and the row is its
				// current track.
				if(audioService != null && playlist != null)
				{
					if(playlist.matches(audioService.getPlaylist()))
					{
						if(playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setPlayPausedAfterPrepared(false);
							startService(new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass()));
						}
					}
				}
				break;
			}
			case 17:
			{
				if(audioService != null && playlist != null)
				{
					if(playlist.matches(audioService.getPlaylist()) &&
					   playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setPlayPausedAfterPrepared(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			}
			// On the current track of the playing list it seeks to 0 and resets the cached file
			// size; on any other row only the size is reset, and only with a bound cache service.
			// The list is redrawn when either happened.
			case 18:
			{
				if(audioService != null && playlist != null)
				{
					boolean wasPlaying = false;
					if(playlist.matches(audioService.getPlaylist()) &&
					   playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setPlayPausedAfterPrepared(false);
						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setFileSize(playlist.getUri(position), 0);
						}
						wasPlaying = true;
					}
					else if(cacheService != null)
					{
						cacheService.setFileSize(playlist.getUri(position), 0);
						wasPlaying = true;
					}
					if(wasPlaying)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
			{
				// Remove from cache
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null)
					{
						if(cacheService != null)
						{
							cacheService.deleteCached(item.uri);
						}
						else
						{
							Intent intent =
									new Intent("com.solleLio.AudioCache.action.DELETE", null,
											getApplicationContext()
											, AudioCacheService.class);
							intent.putExtra("com.solleLio.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * These two hold the pending ringtone group (1 to 3) and the row across permission dialogs,
	 * the settings screen and the results; -1 means none, and each finished or declined flow
	 * resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * The group number doubles as the permission request code and picks the sound type. With
	 * storage permission missing, it shows a rationale dialog or asks directly and finishes in
	 * onRequestPermissionsResult; with it granted it sets the sound at once and clears the pending
	 * fields.
	 */
	private void startRingtoneAction(final int permissionRequestCode, final int trackNumber)
	{
		this.permissionRequestCode = permissionRequestCode;
		this.permissionTrackIndex = trackNumber;
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		   PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat
												.requestPermissions(Audio605003.this,
												new String[]{Manifest.permission
																	 .WRITE_EXTERNAL_STORAGE},
												Audio605003.this.permissionRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// Declining clears the pending action so a later result
										// cannot apply it.
										Audio605003.this.permissionRequestCode = -1;
										Audio605003.this.permissionTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio605003.this.permissionRequestCode = -1;
								Audio605003.this.permissionTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		}
		else
		{
			switch(permissionRequestCode)
			{
				case 1:
				{
					setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener posNegListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, posNegListener)
				.setNegativeButton(android.R.string.cancel, posNegListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Empty grant results mean the request was cancelled, so nothing is set. The pending fields
	 * are cleared for every request code, including the parent's.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch(requestCode)
		{
			case 1:
			{
				if((grantResults.length > 0) &&
				   (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// The row comes from permissionTrackIndex stored by startRingtoneAction.
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if((grantResults.length > 0) &&
				   (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if((grantResults.length > 0) &&
				   (grantResults[0] == PackageManager
										   .PERMISSION_GRANTED))
				{
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Stores the pending action, then asks the user to open the system write-settings screen for
	 * this package with request code 50; onActivityResult resumes from there.
	 */
	private void requestWriteSettings(final int permissionRequestCode, final int trackNumber)
	{
		this.permissionRequestCode = permissionRequestCode;
		this.permissionTrackIndex = trackNumber;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.solleLio"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								Audio605003.this.permissionRequestCode = -1;
								Audio605003.this.permissionTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio605003.this.permissionRequestCode = -1;
						Audio605003.this.permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 (M) write-settings access comes with installation, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Called by the metadata callbacks, possibly off the main thread. It clears the fetch state at
	 * once, then on the main thread closes the spinner, fills the info fields and opens dialog 2.
	 */
	void onTrackInfoLoaded(final AudioItem item, final PlaylistData data)
	{
		metadataTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// A null result or the shared empty instance, compared by reference, gives a
					// title-only dialog.
					if(data != null && data != PlaylistData.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if(data.getStreamTitle().length() > 0)
						{
							// Example: item title "Live" and stream title "Now" give "Live", two
							// line separators, then "Now".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + data.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A non-zero status shows online, zero offline, followed by listener
						// counts, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = "" +
											 getString(data.status != 0 ?
													   R.string.metadata_status_online :
													   R.string.metadata_status_offline)
											 + lineSeparator
											 + getString(R.string.metadata_current_listeners,
												data.currentListeners, data.uniqueListeners) + ""
											 + lineSeparator + getString(
												R.string.metadata_peak_listeners,
												data.peakListeners) + ""
											 + lineSeparator + getString(
												R.string.metadata_max_listeners,
												data.maxListeners) + ""
											 + lineSeparator
											 + getString(R.string.metadata_bitrate, data.bitrate) + "";
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so their sections are hidden in dialog
					// 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI that differs from lastBad7Html, so a null URI counts as not new and
	 * its stream gets empty data.
	 */
	private boolean isNewTrackInfo(String uri)
	{
		return uri != null && !uri.equals(lastBad7Html);
	}

	// *********************************************************************************************
	// Dialog handling (2: track info, 3: track info progress)
	// *********************************************************************************************
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Dialog 2 shows track info and dialog 3 the fetch spinner; other ids go to the parent.
		Dialog dialog = null;

		switch(id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
												int whichButton)
							{
								// Dismissing either way clears the flag, so the dialog is not
								// restored on recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner stops the running fetch, so its result no longer
						// opens the info dialog.
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the track info fields every time it is shown; dialog 3 starts the
	 * fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
			{
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					int visibility;

					textView = trackInfoView.findViewById(R.id.title_text);
					if(textView != null)
					{
						if(trackInfoTitle == null || trackInfoTitle.length() <= 0)
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
						else
						{
							textView.setText(trackInfoTitle);
						}
					}

					View artistHeadingView =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView =
							trackInfoView.findViewById(R.id.artist_line);
					textView =
							trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, shoutcast and description each hide their heading, rule
					// line and text together when the text is null or empty.
					if(trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						visibility = View.GONE;
					}
					else
					{
						visibility = View.VISIBLE;
						if(textView != null)
						{
							textView.setText(trackInfoArtist);
						}
					}
					if(artistHeadingView != null)
					{
						artistHeadingView.setVisibility(visibility);
					}
					if(artistLineView != null)
					{
						artistLineView.setVisibility(visibility);
					}
					if(textView != null)
					{
						textView.setVisibility(visibility);
					}

					View albumHeadingView =
							trackInfoView.findViewById(R.id.album_heading);
					View albumLineView =
							trackInfoView.findViewById(R.id.album_line);
					textView =
							trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						visibility = View.GONE;
					}
					else
					{
						visibility = View.VISIBLE;
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
						}
					}
					if(albumHeadingView != null)
					{
						albumHeadingView.setVisibility(visibility);
					}
					if(albumLineView != null)
					{
						albumLineView.setVisibility(visibility);
					}
					if(textView != null)
					{
						textView.setVisibility(visibility);
					}

					View yearHeadingView =
							trackInfoView.findViewById(R.id.year_heading);
					View yearLineView =
							trackInfoView.findViewById(R.id.year_line);
					textView =
							trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						visibility = View.GONE;
					}
					else
					{
						visibility = View.VISIBLE;
						if(textView != null)
						{
							textView.setText(trackInfoYear);
						}
					}
					if(yearHeadingView != null)
					{
						yearHeadingView.setVisibility(visibility);
					}
					if(yearLineView != null)
					{
						yearLineView.setVisibility(visibility);
					}
					if(textView != null)
					{
						textView.setVisibility(visibility);
					}

					View shoutcastHeadingView =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView =
							trackInfoView.findViewById(R.id.shoutcast_line);
					textView =
							trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						visibility = View.GONE;
					}
					else
					{
						visibility = View.VISIBLE;
						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
						}
					}
					if(shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(visibility);
					}
					if(shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(visibility);
					}
					if(textView != null)
					{
						textView.setVisibility(visibility);
					}

					View descriptionHeadingView =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView =
							trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView
							.findViewById(R.id.description_text);
					if(trackInfoDescription == null ||
					   trackInfoDescription.length() <= 0)
					{
						visibility = View.GONE;
					}
					else
					{
						visibility = View.VISIBLE;
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
						}
					}
					if(descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(visibility);
					}
					if(descriptionLineView != null)
					{
						descriptionLineView.setVisibility(visibility);
					}
					if(textView != null)
					{
						textView.setVisibility(visibility);

						// The scroll is posted so it runs after the view is laid out; an earlier
						// call would scroll a view with no size yet.
						if(visibility == View.VISIBLE)
						{
							// Scroll it to correct position: use runnable so it waits till
							// end of queue to scroll to position
							final ScrollView scrollView =
									trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}
			case 3:
			{
				// The fetch starts here, each time the progress dialog is prepared. Live streams
				// use ShoutcastMetadataTask, assets AssetMetadataTask, anything else
				// FileMetadataTask. A spinner restored while the playlist still loads waits for it:
				// the playlist manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED shows it again.
				if(pendingItem != null && playlist != null)
				{
					final AudioItem item = pendingItem;
					if(item.type.isLiveStream())
					{
						// A stream whose URI equals lastBad7Html is not fetched again and gets
						// empty data.
						if(isNewTrackInfo(item.uri))
						{
							pendingItem = item;
							ShoutcastMetadataTask shoutcastTask =
									new ShoutcastMetadataTask(new Audio605003ShoutcastCallback(this, item));
							metadataTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else
						{
							onTrackInfoLoaded(item, PlaylistData.empty());
						}
					}
					else
					{
						pendingItem = item;
						ItemLoadingTask.Callback cb =
								new ItemLoadingTask.Callback()
								{
									@Override
									public void onResult(PlaylistData result)
									{
										onTrackInfoLoaded(item, result);
									}
								};
						if(item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(cb);
							metadataTask = assetTask;
							try
							{
								String filename = item.uri;
								String folder = playlist.folder;
								// An asset inside the playlist folder is opened by relative path.
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
								if(folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							}
							catch(IOException ex)
							{
								ex.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											onTrackInfoLoaded(item, PlaylistData.empty());
										}
									});
								}
							}
						}
						else
						{
							FileMetadataTask fileTask = new FileMetadataTask(cb);
							metadataTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item or no playlist the spinner is removed, posted so it
					// runs after this prepare call returns.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Request 50 is the write-settings screen. If access is now granted and an action is pending,
	 * it resumes through startRingtoneAction; if not, the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					startRingtoneAction(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts a missing TelephonyManager as having telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// *********************************************************************************************
	// Methods for writing to content providers
	// *********************************************************************************************
	private void setAsSound(int trackIndex, int soundType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string
																   .unable_to_set_live_stream,
											   getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.solleLio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.solleLio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.solleLio.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
								   getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the ringtone, notification or alarm type for messages; any other type throws, and
	 * setAsSound is only called with these three.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name;
		switch(soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
			}
		}
		return name;
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the share line. Example: title "Song", artist "A", album "B" gives "Song (A, B)", and
	 * a remote item adds a space and its URI. Without a title the URI alone is used; both are
	 * wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item)
	{
		String desc = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if(hasArtist)
					{
						title += artist;
						if(hasAlbum)
						{
							title += ", " + album;
						}
						if(hasYear)
						{
							title += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						title += album;
						if(hasYear)
						{
							title += ", " + year;
						}
					}
					else if(hasYear)
					{
						title += year;
					}
					title += ")";
				}
				desc = title;
				if(item.isRemote())
				{
					desc += (desc.length() > 0 ? " " : "") + item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if(url != null && url.length() > 0)
				{
					desc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	// *********************************************************************************************
	// Media control handlers
	// *********************************************************************************************
	@Override
	public void onClick(View view)
	{
		if(view == null) return;

		switch(view.getId())
		{
			case R.id.play:
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Play resumes at the playlist's current index, or 0 without a playlist.
					intent.putExtra("com.solleLio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);
					startService(intent);

					Audio605003.getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				// Send notification to AudioService
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop:
			{
				// Send notification to AudioService
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			}
			case R.id.prev:
			{
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
					break;
				}
				if(playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next:
			{
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
					break;
				}
				if(playlist != null)
				{
					playlist.next(Playlist.PlaylistAdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and reports the new
				// mode in a toast.
				if(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch(getRepeatMode())
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
					}
				}
				break;
			}
		}
	}

	// *********************************************************************************************
	// Refresh button animation
	// *********************************************************************************************
	private void startRefreshAnimation()
	{
		// Before the menu exists the request is only recorded, and onCreateOptionsMenu starts the
		// animation later.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a late onCreateOptionsMenu does not
		// start a finished animation.
		startProgressWhenReady = false;
	}

	// *********************************************************************************************
	// Update media controls according to the state of the service
	// *********************************************************************************************
	private void refreshPlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					// Seek bar units are the service's duration units, so progress and position
					// can be passed through unchanged.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status is stored
					// or the status is the no_track placeholder, so an error or other text already
					// shown stays.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					// A position of -1 means unknown and shows 0:00.
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					pos = audioService.getDuration();
					if(pos != -1)
					{
						setTotalTimeText(TimeFormat.format(pos));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						// The one-second progress loop starts only while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							// Checked again at drag time, because the service may have switched
							// playlists after the listener was set.
							if(isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				setPlayButtonVisible(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Moves the seek bar and current time once a second and posts itself again while the service
	 * plays. The loop ends when playback stops or onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				hasPendingProgress();
			}
		}
	};

	// *********************************************************************************************
	// Methods for loading and saving the playlist through the playlist manager
	// *********************************************************************************************
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.solleLio.Audio605003.PlaylistManager.action.LOAD", null, this,
				Audio605003_PlaylistManager.class);
		intent.putExtra("com.solleLio.PlaylistManager.extra.FILENAME",
				"Audio605003_playlist.json");
		intent.putExtra("com.solleLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static field before the SAVE intent starts
	 * the manager.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.solleLio.Audio605003.PlaylistManager.action.SAVE", null,
				this, Audio605003_PlaylistManager.class);
		intent.putExtra("com.solleLio.PlaylistManager.extra.FILENAME",
				"Audio605003_playlist.json");
		Audio605003_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist svcPl = audioService.getPlaylist();
			if(svcPl != null)
			{
				Playlist.checkState();
				if(!svcPl.isSameObject(playlist))
				{
					// A service list that does not match is left alone, so another playlist keeps
					// playing.
					if(!svcPl.matches(newPlaylist))
					{
						return;
					}
					int trackNumberToPlay = svcPl.getCurrentIndex();
					// When the service's index no longer points at its current item, the item is
					// looked up in the new list first as an item, then by URI. Example: the
					// current item moved from index 4 to 6, so index 6 becomes current.
					if(trackNumberToPlay == -1 ||
					   !AudioItem.areSame(svcPl.getItem(trackNumberToPlay), audioService.getCurrentItem()))
					{
						// Set playlist's current track based on service
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if(currentAudioItem != null)
						{
							trackNumberToPlay = newPlaylist.indexOf(currentAudioItem);
							if(trackNumberToPlay == -1)
							{
								trackNumberToPlay = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}
						else
						{
							trackNumberToPlay = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackNumberToPlay))
					{
						newPlaylist.setCurrentIndex(trackNumberToPlay);
					}
				}
				// The service's player state is copied so the new list shows it correctly.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False without a cache service or with an empty path; otherwise asks whether the cache path
	 * for that file exists on disk.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return cacheService != null && path != null && path.length() > 0 &&
			   new File(cacheService.getCachePath(path)).exists();
	}

	private static boolean shouldRefreshPlayback()
	{
		return true;
	}

	private static boolean hasPendingProgress()
	{
		return false;
	}

	private static boolean shouldUpdateNowPlaying()
	{
		return true;
	}

	private static boolean isCacheSyncNeeded()
	{
		return false;
	}

	// *********************************************************************************************
	// Update UI according to state of service
	// *********************************************************************************************
	private void setPlayButtonVisible(boolean visible)
	{
		if(visible && isPlayingThisPlaylist())
		{
			if(playButton == null)
			{
				playButton = findViewById(R.id.play);
			}
			if(playButton != null)
			{
				playButton.setVisibility(View.GONE);
			}

			if(pauseButton == null)
			{
				pauseButton = findViewById(R.id.pause);
			}
			if(pauseButton != null)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(playButton == null)
			{
				playButton = findViewById(R.id.play);
			}
			if(playButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
			}

			if(pauseButton == null)
			{
				pauseButton = findViewById(R.id.pause);
			}
			if(pauseButton != null)
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and uses the active colour; SEQUENTIAL and unknown modes
	 * reset the icon and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode)
	{
		ImageView imgview = findViewById(R.id.indicator_shuffle);
		if(imgview != null)
		{
			switch(mode)
			{
				case SEQUENTIAL:
				{
					imgview.setImageDrawable(getResources()
													 .getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					imgview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imgview.setImageDrawable(getResources()
													 .getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ only
	 * in colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imgview = findViewById(R.id.indicator_repeat);
		if(imgview != null)
		{
			switch(mode)
			{
				case OFF:
				{
					imgview.setImageDrawable(getResources()
													 .getDrawable(R.drawable.ic_repeat_black_24dp));
					imgview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					imgview.setImageDrawable(getResources()
													 .getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imgview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					imgview.setImageDrawable(getResources()
													 .getDrawable(R.drawable.ic_repeat_black_24dp));
					imgview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imgview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imgview.setImageDrawable(getResources()
													 .getDrawable(R.drawable.ic_repeat_black_24dp));
					imgview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace its text rather than queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; the time text setters follow the same rule.
	 */
	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is recorded even if the view is missing, so it is still saved and restored.
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void startBlink()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Acts only with the time view cached, and forces it visible so a stop mid-blink never leaves
	 * the time hidden.
	 */
	private void stopBlink()
	{
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkVisible = false;

	/**
	 * Each tick shows or hides the current time view in turn.
	 */
	private BlinkTimer blinker = new BlinkTimer(
	new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	}
	);

	// *********************************************************************************************
	// Receiver for cache service broadcasts
	// *********************************************************************************************
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheSyncNeeded();
		}
	}

	// *********************************************************************************************
	// Receiver for media control broadcasts
	// *********************************************************************************************
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if(!isPlayingThisPlaylist())
			{
				return;
			}

			if("com.solleLio.broadcast.STATE_CHANGED".equals(action))
			{
				final String state =
						intent.getStringExtra("com.solleLio.extra.STATE");
				intent.getIntExtra("com.solleLio.extra.PLAYER_TYPE", 0);
				// Playing redraws everything; Stopped resets time and title; Preparing shows the
				// now playing text; Paused shows play and blinks the time.
				switch(AudioService.PlayerState.valueOf(state))
				{
					case Playing:
					{
						shouldRefreshPlayback();
						refreshPlaybackUi();
						setPlayButtonVisible(true);
						stopBlink();
						break;
					}
					case Stopped:
					{
						if(seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayButtonVisible(false);
						stopBlink();

						// The title is blanked on stop unless it already shows the no_track
						// placeholder.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonVisible(true);
						stopBlink();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Paused:
					{
						setPlayButtonVisible(false);
						startBlink();
						break;
					}
				}

				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if("com.solleLio.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int pos =
									intent.getIntExtra("com.solleLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
				else
				{
					hasPendingProgress();
				}
			}

			else if("com.solleLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				shouldUpdateNowPlaying();
				String text =
						intent.getStringExtra("com.solleLio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder, and a stopped service with another title
				// showing blanks the title instead.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if(audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}

			else if("com.solleLio.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do here
			}

			else if("com.solleLio.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title unchanged.
				String error = intent.getStringExtra("com.solleLio.extra.ERROR_MESSAGE");
				if(error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	// *********************************************************************************************
	// Receiver for ringtone service broadcasts
	// *********************************************************************************************
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone results are received and ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.solleLio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do nothing
			}
			else if("com.solleLio.SetRingtoneService.ERROR".equals(action))
			{
				// Do nothing
			}
		}
	}

	// *********************************************************************************************
	// Receiver for PlaylistManager broadcasts
	// *********************************************************************************************
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Takes the manager's playlist, keeps the user's saved modes, syncs the service, refreshes
		 * the list and indicators, and reopens the spinner when a restored fetch is waiting.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced: false with no service or with a
				// service list that does not match the old one, true when the service has no list
				// or a matching one.
				boolean serviceNeedsRefreshing = true;
				if(audioService == null ||
				   audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					serviceNeedsRefreshing = false;
				}
				// Modes are read before the swap, so the saved preferences override the loaded
				// list's own modes.
				Playlist.RepeatMode myRepeatMode = getRepeatMode();
				Playlist.PlaylistMode myShuffleMode = getShuffleMode();
				Playlist pl = Audio605003_PlaylistManager.getCurrentPlaylist();
				if(pl != null)
				{
					playlist = pl;
					playlist.repeatMode = myRepeatMode;
					playlist.playlistMode = myShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A fetch restored while the playlist loaded could not start earlier, so
					// dialog 3 is shown again to start it.
					if(pendingItem != null && metadataTask == null)
					{
						showDialog(3);
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again through the manager.
					savePlaylist();
					if(serviceNeedsRefreshing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					shouldRefreshPlayback();
					refreshPlaybackUi();
					hasPendingProgress();
					if(audioService != null && isPlayingThisPlaylist() &&
					   audioService.getPlayerState() ==
					   AudioService.PlayerState.Paused)
					{
						startBlink();
					}
					isCacheSyncNeeded();
				}
			}

			else if("com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Must need to expand it... start expanding it now
				expandPlaylist();
			}

			else if("com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same flow as the loaded case, except that expandPlaylist already asked the
				// manager to save after expanding, so no save follows here.
				boolean serviceNeedsRefreshing = true;
				if(audioService == null ||
				   audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					serviceNeedsRefreshing = false;
				}
				Playlist.RepeatMode myRepeatMode = getRepeatMode();
				Playlist.PlaylistMode myShuffleMode = getShuffleMode();
				Playlist pl = Audio605003_PlaylistManager.getCurrentPlaylist();
				if(pl != null)
				{
					playlist = pl;
					playlist.repeatMode = myRepeatMode;
					playlist.playlistMode = myShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if(pendingItem != null && metadataTask == null)
					{
						showDialog(3);
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(serviceNeedsRefreshing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheSyncNeeded();
				}

				// The refresh animation stops whether or not a playlist was delivered.
				stopRefreshAnimation();
			}

			else if("com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do here...
			}

			else if("com.solleLio.Audio605003.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName =
						intent.getStringExtra("com.solleLio.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// Only ERROR_EXPANDING changes anything here: it stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch(status)
					{
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
					}
				}
			}
		}
	}

	// *********************************************************************************************
	// Cache syncing Async Task
	// *********************************************************************************************
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio605003 activity;

		@Override
		protected Object doInBackground(Object[] paramList)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean uiChanged = false;
			if(currentPlaylist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoCacheTracks = CachePrefs.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					boolean playingMyList =
							activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentAudioItem =
							playingMyList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel ends it between
					// items.
					for(int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null)
						{
							String audioUrl = audioItem.uri;
							boolean trackIsCurrentPlaylistCurrentTrack =
									audioItem.matches(currentAudioItem);
							if(activity.cacheService.isTracked(audioUrl))
							{
								CacheItem cacheItem =
										activity.cacheService.getItem(audioUrl);
								// A persistent record whose file is gone, or any record while
								// caching is off, loses persistence.
								if(cacheItem.persistent)
								{
									boolean fileExistsInCache =
											cacheEnabled &&
											activity.isCachedFilePresent(cacheItem.fileName);
									if(!fileExistsInCache)
									{
										activity.cacheService.setPersistent(audioUrl, false);
										uiChanged = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExistsInCache =
											cacheEnabled &&
											activity.isCachedFilePresent(cacheItem.fileName);
									if(fileExistsInCache)
									{
										activity.cacheService.setPersistent(audioUrl, true);
									}
									else
									{
										activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
									}
									uiChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-stream items are
								// queued again; PLAYING or STREAMING records that are not the
								// current track become STOPPED.
								if(autoCacheTracks && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.queueDownload(audioItem.uri);
									}
								}
								else if((cacheState == CacheItem.CacheState.PLAYING ||
										 cacheState == CacheItem.CacheState.STREAMING) &&
										(!playingMyList || !trackIsCurrentPlaylistCurrentTrack))
								{
									activity.cacheService.setStatus(audioUrl,
											CacheItem.CacheState.STOPPED);
									uiChanged = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, unchanged when stopped.
							if(playingMyList && trackIsCurrentPlaylistCurrentTrack)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(audioUrl,
												CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(audioUrl,
												CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if(!activity.audioService.isPaused())
									{
										continue;
									}
									activity.cacheService.setStatus(audioUrl,
											CacheItem.CacheState.PAUSED);
								}
								uiChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run: persistent records with present
					// files are skipped, and downloaded records are marked persistent or reset.
					int playlistSize = activity.playlist.size();
					for(int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null)
						{
							String audioUrl = audioItem.uri;
							if(activity.cacheService.isTracked(audioUrl))
							{
								CacheItem cacheItem =
										activity.cacheService.getItem(audioUrl);
								if(cacheItem.persistent)
								{
									boolean fileExistsInCache =
											cacheEnabled &&
											activity.isCachedFilePresent(cacheItem.fileName);
									if(fileExistsInCache)
									{
										continue;
									}
									activity.cacheService.setPersistent(audioUrl, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									boolean fileExistsInCache =
											cacheEnabled &&
											activity.isCachedFilePresent(cacheItem.fileName);
									if(fileExistsInCache)
									{
										activity.cacheService.setPersistent(audioUrl, true);
									}
									else
									{
										activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
									}
								}
								uiChanged = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return uiChanged;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the uiChanged Boolean from doInBackground; the redraw is skipped once
			// the task is cancelled.
			Boolean shouldRefreshAdapter = (Boolean)result;
			if(!isCancelled())
			{
				if(shouldRefreshAdapter)
				{
					if(activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter =
								activity.recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
