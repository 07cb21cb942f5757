/*
 * Shows an audio playlist in a RecyclerView with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, times and title), and drives playback through a bound AudioService
 * and downloads through AudioCacheService. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio605296_PlaylistManager through
 * startService intents; the result returns as a local broadcast that PlaylistManagerReceiver
 * merges with the service's playlist. onCreate builds or requests the playlist, onStart binds the
 * service and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them. Shuffle and repeat modes persist in shared preferences and take priority over the
 * playlist's and the service's values. Row context menus set ringtones, notification and alarm
 * sounds after permission checks, share a track, or fetch track info through dialog 3 (spinner)
 * and dialog 2 (result).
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
import android.graphics.PorterDuff;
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
 * Passes itself to the PlaylistAdapter three times (see updateAdapter): as the activity context,
 * as the row-tap listener that calls onTrackClicked, and as the creator that fills each row's
 * long-press menu in createContextMenu.
 */
public class Audio605296 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuCreator {

	@Override
	protected boolean isParentReachable() {
		// Uses the static parentChecker shared by all instances of this activity, with the fixed
		// key "material".
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio605296_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart, because onStart registers all three receivers through
		// this manager and onStop unregisters them through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio605296_activity_title);

		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// Fills the stub with the music_controls layout; onToolbarSwatchReady and
			// applyThemeColors later find its views by id.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id its own layout gives it instead of
			// taking a new id from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View stubInflated = musicControlsStub.inflate();
			if (stubInflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields so setPlayPauseVisibility can swap them
		// without another lookup; the other control buttons only need their click listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on the adapter's contents, so item changes
		// do not force a relayout of the list view.
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 marks the color as unset; the default found here is later passed to
		// AppColors.getAppName when share text is built.
		if (themeColor == -1) {
			themeColor = AppColors.getDefaultColor(this);
		}

		boolean showingDialog;
		// Restores the track-info dialog text so onPrepareDialog can redraw dialog 2 after
		// recreation. A restored pendingTrackItem means a metadata fetch was still running, so
		// showingDialog is forced true, which makes the playlist load below pass a maximum age of
		// 0.
		if (savedInstanceState != null) {
			showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingDialog;

			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			// Restored with getParcelable; AudioItem must therefore be Parcelable, matching
			// putParcelable in onSaveInstanceState.
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// A refresh spinner requested before the menu existed is replayed by
			// onCreateOptionsMenu through expandRefreshAction.
			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			showingDialog = false;
		}

		Intent i = getIntent();
		// A recreated screen has had its auto-play already, so the extra is read once.
		if (i != null && savedInstanceState == null) {
			// -1 means no auto-play. The track index is consumed once, by onServiceConnected or
			// updateAdapter, whichever runs first with both a playlist and a service.
			this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Three paths: when the playlist manager is idle, an expandable playlist is loaded from
		// its saved file and a plain one is built at once; when the manager is already loading or
		// expanding, no second request is sent and the pending result arrives through
		// PlaylistManagerReceiver.
		if (!Audio605296_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio605296_track_types,
					R.array.Audio605296_track_files);
			if (this.playlistExpandable) {
				needRefreshAction = true;

				// use the cached playlist only if we aren't showing track
				// info or restoring from saved state
				long maxAgeMilliseconds = (!showingTrackInfo && !showingDialog) ? DateUtils.DAY_IN_MILLIS
						: 0L;
				// Example: a fresh launch with no dialog passes DateUtils.DAY_IN_MILLIS
				// (86,400,000 ms), so a saved file up to one day old is accepted; a recreation
				// showing track info passes 0. The result returns as PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// resources list the tracks directly, so build the playlist
				// now
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// The same id string that expandPlaylist assigns, so both paths give the playlist
				// the same id.
				expander.id = "Audio605296/playlist_1";
				Playlist.PlaylistExpander filledExpander = expander.fromResources(
						this, R.array.Audio605296_track_files,
						R.array.Audio605296_track_titles,
						R.array.Audio605296_track_descriptions,
						R.array.Audio605296_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// At this point playlist and audioService are both null, so the modes come from
				// preferences, or from the defaults SEQUENTIAL and OFF.
				filledExpander.playlistMode = resolvePlaylistMode();
				filledExpander.repeatMode = resolveRepeatMode();
				filledExpander.ownerClassName = getClass().getName();
				playlist = filledExpander.build();
				updateAdapter();
			}
		} else {
			// Only on a fresh start; after recreation the flags restored from the bundle are kept
			// as they were.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio605296_track_types,
						R.array.Audio605296_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Shows the spinner for an expansion that is already running; PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status collapses it again.
			if (Audio605296_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}

		// volume can be controlled with buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// Loads the ad into the content ad container; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, adLayout);

		// get the rotation angle
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		applyThemeColors(-1); // pass -1 to default to toolbar color
	}

	/**
	 * Tints the control bar. activeColor goes to play, pause, previous, next, title and both
	 * times; inactiveColor goes to the shuffle and repeat indicators, which updateShuffleIcon and
	 * updateRepeatIcon retint by mode. A color of -1, which as an int is opaque white 0xFFFFFFFF,
	 * is read as "not given" and replaced by the toolbar theme's primary text color.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// not specified, so use the toolbar theme's color
			int attr = com.solleLio.ThemeUtils.resolveThemeResource(this,
					R.attr.toolbar_theme);
			if (attr != 0) {
				activeColor = com.solleLio.ThemeUtils
						.primaryTextColor(com.solleLio.ThemeUtils.themedContext(this,
								attr));
			}
		} else {
			activeColor = color;
		}

		// inactiveColor starts as activeColor and keeps that value when the theme has no
		// toolbar_theme attribute (resolveThemeResource returns 0).
		inactiveColor = activeColor;
		int secondaryAttr = com.solleLio.ThemeUtils.resolveThemeResource(this,
				R.attr.toolbar_theme);
		if (secondaryAttr != 0) {
			inactiveColor = com.solleLio.ThemeUtils
					.secondaryTextColor(com.solleLio.ThemeUtils.themedContext(this,
							secondaryAttr), activeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView
					.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView
					.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int color) {

		// set swatch color of control bar
		if (swatchColor != -1) {
			// A swatch of -1 leaves the bar background untouched; any other value is stored and
			// painted on the controls bar.
			toolbarSwatchColor = swatchColor;

			LinearLayout controlsBar = findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// set controls color
		applyThemeColors(color);
	}

	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no_track
	 * string to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;

	/**
	 * Set only from the binder in onServiceConnected and cleared in onDestroy; it is null until
	 * the first connection, so every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Text of the track-info dialog (dialog 2). showTrackInfo fills these fields, onPrepareDialog
	 * shows them, and they are saved to and restored from the bundle so the dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It is set when "track info" is chosen and cleared by
	 * showTrackInfo, a failed asset open, cancelling the spinner, or onDestroy.
	 */
	AudioItem pendingTrackItem;
	ItemLoadingTask trackInfoTask;

	/**
	 * Compared with a live stream's uri in isNewTrackInfo; an equal uri makes onPrepareDialog show
	 * the stream without a new metadata request. It is saved to and restored from the bundle.
	 */
	volatile String lastBad7Html;

	/**
	 * True when expandRefreshAction ran before refreshMenuItem existed; onCreateOptionsMenu then
	 * expands the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configChanging;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	boolean showingTrackInfo;

	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * -1 until onCreate replaces it with AppColors.getDefaultColor.
	 */
	int themeColor = -1;
	/**
	 * -1 means no pending request. The type 1, 2 or 3 stands for ringtone, notification or alarm
	 * and also serves as the permission request code; the track is the playlist row to apply it
	 * to.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Replaced in every onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private AudioCacheStatusListener cacheStatusListener;
	private int toolbarSwatchColor;
	/**
	 * ARGB white with alpha 0xdf, used until applyThemeColors sets a theme color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is true while connected; bindRequested is true from bindService until onStop,
	 * so onStart never issues a second bind while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * Each tick flips the current-time label between visible and invisible, so the position blinks
	 * while paused. It starts on the Paused state and stops in stopBlink, which forces the label
	 * visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {

			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position every second and updates the seek bar and time label. It reposts
	 * itself only while the service is playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();

				// -1 marks no valid position; the label then shows "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// updatePlaybackUi also posts this runnable, which restarts the chain after
				// playback resumes.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private static boolean defaultEnabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * The connection delivers the service instance, aligns the service's playlist with this one,
	 * runs any pending auto-play and refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// serviceReference.get() can yield null, which is why the steps below check
			// audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service that is paused on this playlist makes the time label blink from the moment
			// of connection.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// playlist must be up to date before starting playback
			if (playlist != null && audioService != null) {

				// Three cases: the service has no playlist (or an empty one) and takes this one;
				// the service's playlist matches, so this activity adopts the service's instance
				// and both share one current index and state; or the service holds another
				// playlist, which is left untouched.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);

					audioService.startPosition = 0;

					audioService.setPlayPausedAfterPrepared(false);
				} else if (playlist.matches(servicePlaylist)) {

					// use the service's instance
					playlist = servicePlaylist;

					audioService.startPosition = 0;

					audioService.setPlayPausedAfterPrepared(false);

					PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView
							.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}

				// Example: an intent with AutoPlayTrack 2 plays row 2 here and resets the field to
				// -1, so updateAdapter does not start it a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Refreshed here because resolvePlaylistMode and resolveRepeatMode may now take values
			// from the playlist or service.
			updateShuffleIcon(resolvePlaylistMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The binder is cast to ServiceBinder, the same binder type used for the audio
			// service.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// The current cache file is set before this activity's own cache file is merged into
			// it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio605296_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheStatusListener = null;
		}
	};

	/**
	 * Builds "audio_event" from "Audio".toLowerCase() followed by "_event".
	 */
	private static String buildEventName() {
		String eventName = "" + "Audio".toLowerCase() + "_event";
		return eventName;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start, so a change made in another screen takes effect when this one
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first is pending. onStop unbinds and resets
		// both flags, connected or not.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.solleLio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null; onStop unregisters it and nulls
		// the field, so every onStart/onStop pair registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.solleLio.broadcast.STATE_CHANGED");
			filter.addAction("com.solleLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solleLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.solleLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.solleLio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.solleLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solleLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.solleLio.Audio605296.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solleLio.Audio605296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solleLio.Audio605296.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solleLio.Audio605296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solleLio.Audio605296.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the connection exists, so the bar first shows the disabled "no track" state;
		// onServiceConnected refreshes it.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. EXPANDED runs the expansion again,
		// and SAVED reloads the file with a one-day age limit. Other statuses do
		// nothing.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio605296_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the first visible row and the playlist's state so restoreListIndex can scroll
		// back to it.
		saveListState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding, which
		// avoids a second concurrent request.
		if (playlistExpandable
				&& !Audio605296_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// if the async bg task is still going, cancel it
		if (cacheSyncTask != null) {
			// cancel(true) interrupts the background reconciliation; its loops also check
			// isCancelled and stop early.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when connected or still connecting. bindRequested is reset so the next onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so setTrackTitle and updatePlaybackUi look the views up again after a restart.
		titleView = null;
		seekBar = null;

		// Hides the spinner and clears startProgressWhenReady so it is not replayed later.
		collapseRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata task and drops the pending item before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only when state is retained for a configuration change; onPause resets it to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written only while a fetch is pending; onCreate treats its presence as "a dialog is
		// showing".
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBad7Html);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is visible; otherwise the
		// key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		savedInstanceState
				.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Starts the playlist manager's expansion. An empty playlist carrying this activity's id,
		// modes and owner class becomes the manager's current playlist, and the intent passes the
		// resource ids of the track arrays and the file name. The result returns as
		// PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent(
				"com.solleLio.Audio605296.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio605296_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.id = "Audio605296/playlist_1";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playlistMode = resolvePlaylistMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Set before startService so the manager reads this playlist when it handles the EXPAND
		// intent.
		Audio605296_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.solleLio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio605296_track_files);
		intent.putExtra("com.solleLio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio605296_track_titles);
		intent.putExtra("com.solleLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio605296_track_descriptions);
		intent.putExtra("com.solleLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio605296_track_types);
		intent.putExtra("com.solleLio.PlaylistManager.extra.FILENAME",
				"Audio605296_playlist.json");
		// Asks the manager to save after expanding; this is why the PLAYLIST_EXPANDED handler does
		// not call savePlaylist itself.
		intent.putExtra("com.solleLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the spinner now, or defers it to onCreateOptionsMenu if the menu does not exist
		// yet.
		expandRefreshAction();
	}

	private void updateAdapter() {
		// Creates the adapter the first time and later only swaps its playlist, so scroll position
		// and view holders are kept.
		if (playlistView == null)
			return;

		PlaylistAdapter playlistAdapter;
		if (playlistView.getAdapter() == null) {
			playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio605296);
			playlistView.setAdapter(playlistAdapter);
		} else {
			playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		// start a pending auto play once the adapter is set
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist.
			// Example: with the service paused on this same playlist, nothing is played, but
			// autoPlayTrack is still reset to -1.
			boolean samePlaylist;
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending the method returns here, before autoPlayPending is reset.
				return;
			}
			autoPlayPending = false;
		}
	}

	// click listener implementation
	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		// play track
		playTrackAt(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrackAt(int trackIndex) {
		// The local current index moves even when no service is bound, so the list highlight
		// follows the tap.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView
				.getAdapter();
		// A missing adapter or no item at that index gives null, and then nothing is sent to the
		// service.
		AudioItem item = playlistAdapter != null ? playlistAdapter
				.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// The service is given this playlist and a start position of 0 before the play intent,
			// so the TRACK_INDEX refers to this list.
			audioService.setPlaylist(playlist);

			audioService.startPosition = 0;

			audioService.setPlayPausedAfterPrepared(false);

			// tell the service which track to play
			Intent gotoIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			gotoIntent.putExtra("com.solleLio.extra.TRACK_INDEX",
					trackIndex);
			startService(gotoIntent);

			// Forces setTrackTitle to look the title view up again.
			titleView = null;
			// If the connection was lost, the same play intent is used to bind again;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(gotoIntent, audioServiceConnection,
						BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
		// activity preferences used for the list position.
		return getSharedPreferences("com.solleLio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Applies the mode to the service, the local playlist and the icon, then persists it with
		// a synchronous commit; the toast appears only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setPlaylistMode(Playlist.PlaylistMode mode,
			String toastMessage) {
		// Switching to SHUFFLE reorders the local list at once; SEQUENTIAL only changes the mode
		// field here.
		if (this.playlist != null) {
			this.playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		// The service's playlist is shuffled again only when hasSameOrder reports a different
		// order from the local list, or when there is no local list.
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode resolveRepeatMode() {
		// the saved preference wins; otherwise fall back to the playlist,
		// the service, then off
		Playlist.RepeatMode mode = savedRepeatMode();
		// savedRepeatMode supplies OFF as the default name whenever preferences exist, so this
		// fallback chain runs only when getPrefs returns null.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.PlaylistMode resolvePlaylistMode() {
		Playlist.PlaylistMode mode = savedPlaylistMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService
						.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a name that is not a RepeatMode
			// constant; setRepeatMode writes only mode.name() values.
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}

	private Playlist.PlaylistMode savedPlaylistMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistMode.valueOf(name);
		}
		return mode;
	}

	private void restoreListIndex() {
		// restore last index position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Uses the activity's own preferences (getPreferences), not getPrefs. With no saved value
		// the list scrolls to row 0.
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is returned when no row is fully visible; 0 is stored instead so
			// restoreListIndex never scrolls to -1.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// Player state is stored by enum name, together with the current index.
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// create the menu from xml resource file
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Shown as an action when enabled; otherwise the item is removed from the inflated menu.
		if (shareActionEnabled) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when needed, so expandRefreshAction and
		// collapseRefreshAction do nothing once the item has been removed.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// items may be missing from the menu resource, so check for null
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				// Runs every time the menu opens, so the check marks follow mode changes made with
				// the indicator buttons.
				Playlist.PlaylistMode currentMode = resolvePlaylistMode();

				int shuffleId = R.id.shuffle_mode_on;
				// Any mode other than SEQUENTIAL checks "shuffle on".
				if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
					shuffleId = R.id.shuffle_mode_off;
				}

				MenuItem shuffleItem = submenu.findItem(shuffleId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int repeatId = R.id.repeat_mode_off;
				// ALL_TRACKS and ONE_TRACK map to their items; OFF and any other value keep
				// repeat_mode_off checked.
				switch (resolveRepeatMode()) {
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;

				case OFF:
				default:
					// already have default set
					break;
				}

				MenuItem repeatItem = submenu.findItem(repeatId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items leave handled false, so super.onOptionsItemSelected is still consulted
		// for them; the repeat items count as handled only when a playlist exists.
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved before expansion replaces the adapter's playlist, so
			// restoreListIndex can return to it.
			saveListState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast toast = Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG);
			toast.show();

			handled = true;
			break;

		// Builds share text. While the service is prepared it uses the now-playing text, unless
		// empty or equal to no_track, followed by a space and the uri for remote items; otherwise
		// it uses buildDisplayText on the current item. If the text is still empty, listening_to
		// is formatted with the app name.
		case R.id.share:
			String track = "";
			boolean playing = false;
			if (audioService != null) {
				playing = audioService.isPrepared();
			}

			// audioService is non-null whenever playing is true, so the dereferences below are
			// reached only with a bound service.
			if (playing) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					track = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem playlistItem = audioService.getCurrentItem();
				if (playlistItem != null && playlistItem.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += playlistItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				// paused or stopped
				track = buildDisplayText(playlist.getCurrentItem());
			}

			if (track.length() == 0) {
				String appName = AppColors.getAppName(this, themeColor);
				track = getString(R.string.listening_to, appName);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, track);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		// Same mode switch as the shuffle button, without a toast.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
					null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;

		// The repeat items act only with a playlist; without one they fall through to super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		handled = handled || super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * @return true if audio service is initialized and both playlists are the
	 *         same
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Gates the broadcast receiver, the seek bar, the play/pause swap and whether previous and
		// next go to the service or only move the local index.
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService
						.getPlaylist());
	}

	@Override
	public final void createContextMenu(ContextMenu menu, final int position) {
		// Built only for a valid row. The menu item id carries the row position and the group id
		// the action, which onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem playlistItem = playlist.getItem(position);
			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
				// Group 6 is track info, 1 ringtone (phones only), 2 notification sound, 3 alarm
				// sound and 4 share.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				// isPhone is false only for devices reporting PHONE_TYPE_NONE, so those never see
				// the ringtone item.
				if (isPhone()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position, set in createContextMenu; -1 and unknown groups go to
		// super.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				// set ringtone
				if (ringtoneMenuEnabled) {
					// On API 23 and later, changing system sounds needs the write-settings grant.
					// Without it the user is first sent to that screen, and onActivityResult
					// resumes with requestPermissionThenSet.
					if (canWriteSettings()) {
						requestPermissionThenSet(1, position);
					} else {
						requestWriteSettingsThenSet(1, position);
					}
				}
				break;

			case 2:
				// set notification
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSet(2, position);
					} else {
						requestWriteSettingsThenSet(2, position);
					}
				}
				break;

			case 3:
				// set alarm
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSet(3, position);
					} else {
						requestWriteSettingsThenSet(3, position);
					}
				}
				break;

			case 4:
				// share
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem shareItem = playlist
								.getItem(position);
						if (shareItem != null) {
							String track = buildDisplayText(shareItem);
							if (track.length() == 0) {
								String appName = AppColors
										.getAppName(this, themeColor);
								track = getString(
										R.string.listening_to, appName);
							}

							Intent shareIntent = new Intent(
									Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, track);
							startActivity(shareIntent);
						} else {
							Toast toast = Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;

			case 6:
				// track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// Dialog 3 is the spinner; onPrepareDialog starts the metadata task for
						// pendingTrackItem.
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;

			// Restarts a track. If the row is the service's current track on this playlist,
			// playback seeks to 0 and the cached size is zeroed; otherwise only the cached size is
			// zeroed, and only when the cache service is bound. The list is redrawn whenever
			// anything was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					// matches checks that the service plays this playlist and isCurrentIndex that
					// the row is its current track, so other rows are never reset through the
					// player.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setPlayPausedAfterPrepared(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService
									.setFileSize(
											playlist.getUri(
													position),
											0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setFileSize(
								playlist.getUri(position), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Stops the service only when the row is its current track on this playlist; group 16
			// does the same with the pause action.
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setPlayPausedAfterPrepared(false);

					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setPlayPausedAfterPrepared(false);

					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;

			// Groups 14 and 15 both play the row, as a tap does.
			case 15:
				// play track
				playTrackAt(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case 14:
				// play track
				playTrackAt(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem queuedItem = playlist
								.getItem(position);
						if (queuedItem != null) {
							cacheService
									.cancelDownload(queuedItem.uri);
						}
					}
				}
				break;

			// Queues a download for downloadable, non-live items: directly when the cache service
			// is bound, otherwise through a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem queuedItem = playlist
							.getItem(position);
					if (queuedItem != null
							&& queuedItem.isDownloadable()
							&& !queuedItem.type.isLiveStream()) {

						if (cacheService != null) {
							cacheService.queueDownload(
									queuedItem.uri);
						} else {
							// Uses the application context, so the request is not tied to this
							// activity's lifetime.
							Intent cacheIntent = new Intent(
									"com.solleLio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.solleLio.extra.FROM_URI",
											queuedItem.uri);
							cacheIntent
									.putExtra(
											"com.solleLio.extra.AUTOPLAY",
											false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 11:
				// download this track, then play it
				if (playlist != null) {
					AudioItem queuedItem = playlist
							.getItem(position);
					if (queuedItem != null
							&& queuedItem.isDownloadable()
							&& !queuedItem.type.isLiveStream()) {

						// Download-then-play: a PendingIntent will later start AudioService with
						// this row, the playlist id, the manager's action prefix, the title and a
						// nested PendingIntent that loads the saved playlist file.
						int pendingIntentId = PendingIdGenerator.next();
						Playlist pendingPlaylist = playlist;
						String playTitle = queuedItem.title;
						Intent playIntent = new Intent(
								"com.solleLio.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra(
								"com.solleLio.extra.TRACK_INDEX", position);
						playIntent.putExtra(
								"com.solleLio.extra.PLAYER_TYPE", 0);

						if (pendingPlaylist != null) {
							playIntent
									.putExtra(
											"com.solleLio.extra.PLAYLIST_ID",
											pendingPlaylist.id);
						}
						// The action prefix is taken from Audio605296_PlaylistManager.
						playIntent
								.putExtra(
										"com.solleLio.extra.PLAYLIST_MANAGER_PREFIX",
										Audio605296_PlaylistManager
												.getActionPrefix());

						if (playTitle != null && !playTitle.isEmpty()) {
							playIntent.putExtra(
									"com.solleLio.extra.TITLE", playTitle);
						}

						// createLoadIntent builds the manager's load request for
						// Audio605296_playlist.json; it is wrapped in its own PendingIntent.
						Intent loadIntent = Audio605296_PlaylistManager
								.createLoadIntent(this,
										"Audio605296_playlist.json");
						playIntent.putExtra(
								"com.solleLio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										PendingIdGenerator.next(),
										loadIntent, 0));

						// Each PendingIntent gets a fresh request code from PendingIdGenerator.
						// With flags 0, a PendingIntent matching an earlier one would be reused
						// with the earlier extras, so distinct codes keep each track's request
						// separate.
						PendingIntent autoplayIntent = PendingIntent
								.getService(this, pendingIntentId,
										playIntent, 0);

						// A null PendingIntent shows the "unable to start audio service" toast
						// instead of starting a download.
						if (autoplayIntent != null) {
							if (cacheService != null) {
								cacheService
										.startDownload(
												queuedItem.uri,
												false, true,
												autoplayIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.solleLio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent
										.putExtra(
												"com.solleLio.extra.FROM_URI",
												queuedItem.uri);
								cacheIntent
										.putExtra(
												"com.solleLio.extra.AUTOPLAY",
												true);
								cacheIntent
										.putExtra(
												"com.solleLio.extra.AUTOPLAY_INTENT",
												autoplayIntent);
								startService(cacheIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast toast = Toast
									.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;

			// Deletes the cached file, directly through the bound service or with a DELETE intent
			// otherwise.
			case 19:
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(position);
					if (cachedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(cachedItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.solleLio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.solleLio.extra.FROM_URI",
									cachedItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private void requestPermissionThenSet(final int type, final int position) {
		// only one item can be pending at a time
		pendingPermissionType = type;
		// Stored before asking, because onRequestPermissionsResult receives only the request code;
		// the position is read back from this field there.
		pendingPermissionTrack = position;

		// With storage permission missing, the rationale dialog is shown first if the system
		// suggests it; otherwise the system request starts at once, with the type as the request
		// code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// One listener serves both buttons, so it branches on which. Any button other
				// than BUTTON_POSITIVE falls into the No case.
				DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: // Yes
							ActivityCompat.requestPermissions(Audio605296.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;

						default:
						case DialogInterface.BUTTON_NEGATIVE: // No
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), yesClickListener, cancelListener);
			} else {
				// request permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// already have it
			switch (type) {
			// With the permission already granted the sound is set at once, and the pending fields
			// are cleared below.
			case 1:
				setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	// called after a user responds to a permission dialog
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 map to the ringtone manager types; an empty grantResults, when the
		// dialog was dismissed, counts as denied.
		switch (requestCode) {
		// Codes 1..3 are the menu types from requestPermissionThenSet. The position comes from
		// pendingPermissionTrack, which was set there.
		case 1: {
			// grantResults array is empty if request was cancelled
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// Cleared for every request code, granted or not, so each request is used at most once.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void requestWriteSettingsThenSet(final int type, final int position) {
		// only one item can be pending at a time
		pendingPermissionType = type;
		pendingPermissionTrack = position;

		// The same listener serves both buttons; only the positive button opens the system screen.
		DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // Yes
					// Opens the write-settings screen for the package named by the "package:" uri;
					// the result arrives in onActivityResult with request code 50.
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:" + "com.solleLio"));
					startActivityForResult(intent, 50);
					break;

				default:
				case DialogInterface.BUTTON_NEGATIVE: // No
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				yesClickListener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnCancelListener cancelListener) {
		// Builds a dialog with OK and Cancel buttons.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(message);

		alertBuilder.setPositiveButton(android.R.string.ok, yesClickListener);
		// Both buttons share one listener, which branches on which; the cancel listener covers
		// back presses and outside taps.
		alertBuilder.setNegativeButton(android.R.string.cancel, yesClickListener);
		alertBuilder.setOnCancelListener(cancelListener);
		alertBuilder.create().show();
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	void showTrackInfo(final AudioItem itemSnapshot,
			final PlaylistData data) {
		// Cleared first so a later onPrepareDialog(3) does not see a running fetch for this item.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Posted through handler, which was created with the activity, so the dialog changes
			// run on that thread's looper.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String line;
					// Data that is null or the same object PlaylistData.empty() returns counts as
					// "no metadata": the title alone and an empty stream section.
					if (data != null && data != PlaylistData.empty()) {
						String newLine = System.getProperty("line.separator");

						// Example: item title "Song" and stream title "Live" give "Song", a blank
						// line, then "Live", joined with the system line separator.
						if (data.getStreamTitle().length() > 0) {
							trackInfoTitle = itemSnapshot.title
									+ newLine
									+ newLine + data.getStreamTitle();
						} else {
							trackInfoTitle = itemSnapshot.title;
						}

						// The status line is online for any non-zero status and offline for 0; the
						// listener, peak, maximum and bitrate lines follow it.
						line = getString(data.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						trackInfoShoutcast = line + newLine
								+ getString(
										R.string.metadata_current_listeners,
										data.currentListeners, data.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
										data.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners,
										data.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate,
										data.bitrate);
					} else {
						trackInfoTitle = itemSnapshot.title;
						trackInfoShoutcast = "";
					}

					// Cleared so values from a previously shown track do not remain;
					// onPrepareDialog hides every empty section.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemSnapshot.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is built once by onCreateDialog and refilled by onPrepareDialog
					// every time it is shown.
					showDialog(2);

					isNewTrackInfo(
							itemSnapshot.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBad7Html. A uri equal to it is not queried
	 * again.
	 */
	private boolean isNewTrackInfo(String uri) {
		return uri != null
				&& !uri.equals(lastBad7Html);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialogs are managed by the activity: onCreateDialog runs once per id until removeDialog,
		// while onPrepareDialog runs on each show.
		switch (id) {

		case 2:
			// track metadata dialog
			LayoutInflater inflater = LayoutInflater
					.from(Audio605296.this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);

			AlertDialog.Builder builder = new AlertDialog.Builder(Audio605296.this);
			builder.setCancelable(true);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();

			break;

		case 3:
			// progress circle of track metadata retrieval
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the spinner stops only a running task; if the spinner is
							// waiting for a playlist, pendingTrackItem stays set.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;

								removeDialog(3);
							}
						}
					});

			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 shows each section (artist, album, year, stream data, description) with its
		// heading and divider line only when its text is non-empty.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Filled only while showingTrackInfo, which the OK button and cancel set back to
			// false.
			if (showingTrackInfo && trackInfoView != null) {
				TextView itemTitleTextView = trackInfoView
						.findViewById(R.id.title_text);
				if (itemTitleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						itemTitleTextView.setText(trackInfoTitle);
					} else {
						itemTitleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeader = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView itemArtistTextView = trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (itemArtistTextView != null) {
						itemArtistTextView.setText(trackInfoArtist);
						itemArtistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (itemArtistTextView != null) {
						itemArtistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView itemAlbumTextView = trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (itemAlbumTextView != null) {
						itemAlbumTextView.setText(trackInfoAlbum);
						itemAlbumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (itemAlbumTextView != null) {
						itemAlbumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView itemYearTextView = trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (itemYearTextView != null) {
						itemYearTextView.setText(trackInfoYear);
						itemYearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (itemYearTextView != null) {
						itemYearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView itemShoutcastTextView = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (itemShoutcastTextView != null) {
						itemShoutcastTextView.setText(trackInfoShoutcast);
						itemShoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (itemShoutcastTextView != null) {
						itemShoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView itemDescriptionTextView = trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (itemDescriptionTextView != null) {
						itemDescriptionTextView
								.setText(trackInfoDescription);
						itemDescriptionTextView
								.setVisibility(View.VISIBLE);

						// The scroll offset is restored in a posted runnable so the text has been
						// laid out before scrollTo runs.
						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (itemDescriptionTextView != null) {
						itemDescriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A spinner restored while the playlist still loads waits for it: the playlist
			// manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED shows it again.
			if (pendingTrackItem != null && playlist != null) {
				// Captured as a final local so the callbacks and the posted runnables keep this
				// item even after the field changes.
				final AudioItem pendingItem = pendingTrackItem;

				// Live streams fetch stream metadata unless the uri equals lastBad7Html. Assets are
				// read through a file descriptor, and other items by uri.
				if (pendingTrackItem.type.isLiveStream()) {
					if (isNewTrackInfo(pendingTrackItem.uri)) {
						// keep the pending item while the async task runs
						pendingTrackItem = pendingItem;

						// Live streams with a new uri fetch stream metadata through
						// ShoutcastMetadataTask, with a callback bound to this activity and item.
						ItemLoadingTask.Callback callback = new Audio605296ShoutcastCallback(this, pendingItem);

						ShoutcastMetadataTask task = new ShoutcastMetadataTask(
								callback);
						trackInfoTask = task;

						// The task is stored in trackInfoTask before it runs, so cancelling the
						// spinner or onDestroy can stop it.
						task.execute(pendingItem.uri);
					} else {
						// show the stream as offline without another request
						showTrackInfo(pendingItem, PlaylistData.empty());
					}
				} else {
					// keep the pending item while the async task runs
					pendingTrackItem = pendingItem;

					// get file metadata
					ItemLoadingTask.Callback callback = new ItemLoadingTask.Callback() {
						@Override
						public void onResult(PlaylistData data) {
							showTrackInfo(pendingItem, data);
						}
					};

					// Assets are read through an AssetFileDescriptor and other items by uri with
					// FileMetadataTask.
					if (pendingTrackItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;

						try {
							String trackUri = pendingItem.uri;
							// Example: playlist folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder uses the uri as it is.
							String subFolder = playlist.folder;
							if (subFolder != null && !"".equals(subFolder)) {
								trackUri = subFolder + "/" + trackUri;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									trackUri);

							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// On an IOException the fetch is abandoned: the spinner is removed and
							// an error dialog is posted.
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										AlertDialog.Builder builder = new AlertDialog.Builder(
												Audio605296.this);
										builder.setMessage(getString(R.string.getting_track_info_failed_unable_to_access_file));
										builder.create().show();
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(
								callback);
						trackInfoTask = task;

						task.execute(pendingItem.uri);
					}
				}
			} else {
				// Without an item or a playlist an error dialog is posted and the spinner stays;
				// while pendingTrackItem is set, the PLAYLIST_LOADED and PLAYLIST_EXPANDED
				// handlers call showDialog(3) again.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									Audio605296.this);
							builder.setMessage(getString(R.string.getting_track_info_failed_unable_to_read_track_record));
							builder.create().show();
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used when opening the write-settings screen. The grant is checked
		// again rather than trusting resultCode.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1
						&& pendingPermissionTrack != -1) {
					// Resumes the original request, which may now go on to ask for storage
					// permission.
					requestPermissionThenSet(pendingPermissionType,
							pendingPermissionTrack);
				}
			} else {
				// didn't grant it, cancel request
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// brings the service's playlist in step with the given one
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Aligns the service with a newly loaded playlist and keeps the track it is playing.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// If the service already holds this activity's own playlist object, no index
				// search is needed; only the player state is copied.
				if (!serviceList.isSameObject(playlist)) {
					// A service playlist that does not match the loaded one belongs to another
					// list; the method returns without touching the service.
					if (!serviceList.matches(loadedPlaylist)) {
						return;
					}
					// The service's own index is used as it is unless it is -1 or points to an
					// item other than the service's current item.
					int index = serviceList.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(
									serviceList.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService
								.getCurrentItem();
						if (currentItem != null) {
							// Example: the service's index is -1 but its current item has uri X,
							// found at row 2 of the loaded list, so index becomes 2. Lookup is by
							// item first, then by uri.
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist
										.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that is still invalid leaves the loaded list's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// Copied so the list highlights playing or paused exactly as the service reports.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}

			// Runs also when the service had no playlist, which hands it the loaded one directly.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; neither branch takes any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solleLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.solleLio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles results from Audio605296_PlaylistManager. LOADED and EXPANDED adopt the manager's
	 * current playlist, keep the resolved modes, sync the service, refresh the list and icons, and
	 * resume a waiting track-info request; NOT_LOADED starts an expansion; ERROR collapses the
	 * spinner for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.solleLio.Audio605296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares against the previous
				// list: true when the service has no playlist or plays the old one.
				boolean playerUsingPlaylist = audioService != null
						&& (audioService
								.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));
				// Resolved before replacing playlist, so preference values, or the old list's
				// modes, carry over to the loaded list.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.PlaylistMode playlistMode = resolvePlaylistMode();

				Playlist loadedPlaylist = Audio605296_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					// A track-info request that waited for the playlist restarts here; with a task
					// already running it does not.
					if (pendingTrackItem != null && trackInfoTask == null) {
						showDialog(3);
					}
					updateShuffleIcon(resolvePlaylistMode());
					updateRepeatIcon(resolveRepeatMode());

					// Writes the loaded list back with the modes just applied.
					savePlaylist();

					// Example: the service was playing the old version of this list, so it is
					// switched to the loaded one; a service playing another list keeps it.
					if (playerUsingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.solleLio.Audio605296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built anew from the resources.
				expandPlaylist();
			} else if ("com.solleLio.Audio605296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playerUsingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.PlaylistMode playlistMode = resolvePlaylistMode();
				Playlist loadedPlaylist = Audio605296_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					if (pendingTrackItem != null && trackInfoTask == null) {
						showDialog(3);
					}
					updateShuffleIcon(resolvePlaylistMode());
					updateRepeatIcon(resolveRepeatMode());

					if (playerUsingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hides the spinner even when the manager returned no playlist.
				collapseRefreshAction();
			} else if ("com.solleLio.Audio605296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// playlist was saved
			} else if ("com.solleLio.Audio605296.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra carries a PlaylistStatus constant name; only ERROR_EXPANDING
				// has an effect.
				String statusName = intent
						.getStringExtra("com.solleLio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						collapseRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts in the control bar: state changes, position, now-playing text and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this screen only reflects playback
			// of its own list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.solleLio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.solleLio.extra.STATE");
				intent.getIntExtra("com.solleLio.extra.PLAYER_TYPE", 0);
				// The state name from the STATE extra is turned back into the enum.
				AudioService.PlayerState state = AudioService.PlayerState
						.valueOf(stateName);
				switch (state) {
				// Stopped resets the seek bar and time, shows play, stops the blink, and clears
				// the title unless it already shows no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					setPlayPauseVisibility(false);
					stopBlink();
					// The comparison keeps the no_track text visible instead of replacing it with
					// an empty title.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Preparing shows the now-playing title and the pause button, with position reset
				// to 0.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisibility(true);
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// updatePlaybackUi also restarts progressUpdater for the new playback.
				case Playing:
					updatePlaybackUi();
					setPlayPauseVisibility(true);
					stopBlink();
					break;

				// Paused shows play and starts the blinking time.
				case Paused:
					setPlayPauseVisibility(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				// refresh the highlight for the current item
				RecyclerView.Adapter adapter = playlistView
						.getAdapter();
				if (adapter != null) {
					adapter
							.notifyDataSetChanged();
				}
			} else if ("com.solleLio.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null after onStop until updatePlaybackUi looks it up again; position
				// updates are skipped until then.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra(
							"com.solleLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormat.format(newPosition));
				}
			} else if ("com.solleLio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String newText = intent
						.getStringExtra("com.solleLio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else {
					// Keeps a stopped player from showing a track title.
					if (audioService != null
							&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						newText = "";
					}
				}
				setTrackTitle(newText);
			} else if ("com.solleLio.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.solleLio.broadcast.ERROR".equals(action)) {
				String errorText = intent
						.getStringExtra("com.solleLio.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Defines a receiver for cache service broadcasts whose onReceive takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// brings the cache status of every playlist item in line with the
	// cache files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground and onPostExecute read the playlist,
		 * services and list view through it.
		 */
		Audio605296 activity;

		@Override
		protected final Object doInBackground(Object[] arg) {
			boolean changed = false;

			// A missing playlist or cache service ends the task with false, so onPostExecute makes
			// no change.
			Playlist playlist = activity.playlist;
			if (playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service;
					service = activity.cacheService;
				}

				return changed;
			}

			// grab snapshots of dynamic prefs
			boolean enableCache = CachePrefs.isCacheEnabled();
			// Both preferences are read once, so the whole pass uses the same values.
			boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

			// With a bound player, each tracked item is checked against its file and against the
			// player's state; without one, only the file checks run.
			if (activity.audioService != null) {
				boolean isServicePlaylist = activity.playlist.matches(activity.audioService
						.getPlaylist());
				// When the service plays another list, items are compared against
				// AudioItem.empty() instead of the service's current item.
				AudioItem currentServiceItem = isServicePlaylist ? activity.audioService
						.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				// The loop checks isCancelled on every item, so cancel(true) in onStop ends it
				// between items.
				for (int i = 0; i < count && isCancelled() == false; i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String key = item.uri;
						boolean isCurrentServiceItem = item.matches(currentServiceItem);
						if (activity.cacheService.isTracked(key)) {
							CacheItem cachedItem = activity.cacheService.getItem(key);
							// A persistent entry survives only when caching is enabled and its
							// named cache file exists. Example: an empty fileName fails the check
							// and persistence is cleared.
							if (cachedItem.persistent) {
								boolean success = enableCache
										&& activity.cacheService != null
										&& cachedItem.fileName != null
										&& cachedItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachePath(cachedItem.fileName))
												.exists();
								if (!success) {
									activity.cacheService.setPersistent(key, false);
									changed = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED entry becomes persistent when its file exists and
								// returns to NONE otherwise; changed is set either way.
								boolean success = enableCache
										&& activity.cacheService != null
										&& cachedItem.fileName != null
										&& cachedItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachePath(cachedItem.fileName))
												.exists();
								if (success) {
									activity.cacheService.setPersistent(key, true);
								} else {
									activity.cacheService.setStatus(key,
											CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState cacheState = cachedItem.state;
							// QUEUED entries are queued again only with auto-download on, and only
							// for downloadable, non-live items.
							if (autoDownload
									&& cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable()
										&& !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on an item the player is not playing
								// is reset to STOPPED.
								if (!isServicePlaylist || !isCurrentServiceItem) {
									activity.cacheService.setStatus(key,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// the player's state overrides the cache
						if (isServicePlaylist && isCurrentServiceItem) {
							// The player's state overrides the cache marks: playing gives
							// STREAMING or PLAYING, paused gives PAUSED, and a stopped player
							// leaves the mark as it is.
							if (activity.audioService
									.isPlaying()) {
								if (activity.audioService
										.isStreaming()) {
									activity.cacheService.setStatus(key,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(key,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService
									.isPaused()) {
								activity.cacheService.setStatus(key,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a player, only the persistence and file checks run; the state-based
				// marks are left as they are.
				int count = activity.playlist.size();
				for (int i = 0; i < count && isCancelled() == false; i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String key = item.uri;
						if (activity.cacheService.isTracked(key)) {
							CacheItem cachedItem = activity.cacheService.getItem(key);
							if (cachedItem.persistent) {
								boolean success = enableCache
										&& activity.cacheService != null
										&& cachedItem.fileName != null
										&& cachedItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachePath(cachedItem.fileName))
												.exists();
								if (!success) {
									activity.cacheService.setPersistent(key, false);
									changed = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean success = enableCache
										&& activity.cacheService != null
										&& cachedItem.fileName != null
										&& cachedItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachePath(cachedItem.fileName))
												.exists();
								if (success) {
									activity.cacheService.setPersistent(key, true);
								} else {
									activity.cacheService.setStatus(key,
											CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// The Boolean returned by doInBackground is unboxed below.
			Boolean changed = (Boolean) obj;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Decides whether the device can take a ringtone.
	 */
	private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies a track as a system sound once permissions are in place.
	 */
	private void setRingtoneOrSound(int index, int type) {
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and a phone for ringtones. Each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						// A device without telephony cannot take a ringtone, but notification and
						// alarm sounds are still allowed.
						if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG);
							toast.show();
						} else {
							// The work is handed to SetRingtoneService with the item, the
							// playlist's folder and the type; its outcome returns as a
							// SetRingtoneReceiver broadcast.
							Intent ringtoneIntent = new Intent(this,
									SetRingtoneService.class);

							ringtoneIntent.putExtra(
									"com.solleLio.SetRingtoneService.AUDIO_ITEM", item);

							ringtoneIntent.putExtra(
									"com.solleLio.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);

							ringtoneIntent.putExtra(
									"com.solleLio.SetRingtoneService.RINGTONE_TYPE", type);

							startService(ringtoneIntent);
						}
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				// no playlist
				Toast toast = Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String name = getRingtoneTypeName(type);
			Toast toast = Toast.makeText(this, getString(
							R.string.unable_to_set_no_external_storage,
							name), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types are valid; setRingtoneOrSound is called only
			// with those.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Checks if the device has mounted external memory. SDCard or equivalent,
	 * true, else false.
	 */
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only and other states give false.
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	/**
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; a remote
	 * item then adds a space and its uri. Without a title the uri alone is used.
	 */
	private String buildDisplayText(AudioItem item) {
		String track = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				track = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part appears only when at least one of album, artist and year
				// is non-empty, and its parts are separated by ", ".
				if (hasAlbum || hasArtist || hasYear) {
					track += " (";

					if (hasAlbum) {
						track += album;

						if (hasArtist) {
							track += ", " + artist;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasArtist) {
						track += artist;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}

					track += ")";
				}

				// The uri is added only for remote items.
				if (item.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else {
				// An item with no title and no uri leaves the track part empty.
				if (item.uri != null && item.uri.length() > 0) {
					track = item.uri;
				}
			}
		}

		// The result always goes through listening_to, even when the track part is empty.
		return getString(R.string.listening_to, track);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and plays its current index, or 0 without a
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Setting the playlist first means pressing play always takes over from
					// whatever list the service held.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra(
							"com.solleLio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex()
									: 0);
					playIntent.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service;
				// otherwise only the local current index moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					// Without a playlist the error toast is shown instead.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.PlaylistAdvanceType.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL, each with a toast.
				Playlist.PlaylistMode currentMode = resolvePlaylistMode();
				if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
				// each with a toast.
				switch (resolveRepeatMode()) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Shows the refresh spinner by expanding the refresh item's action view.
	 */
	private void expandRefreshAction() {
		// Without the menu item the request is only remembered, and onCreateOptionsMenu replays
		// it.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			// the menu isn't created yet
			this.startProgressWhenReady = true;
		}
	}

	private void collapseRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared in every case, so a collapsed spinner is never replayed later.
		this.startProgressWhenReady = false;
	}

	/**
	 * Redraws the control bar from the service.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call, which also restores the field that onStop cleared.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service, or when the service plays another list, the bar is disabled and
			// shows 0:00 with the no_track title.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				// not bound, or the service plays another playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisibility(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				// Duration and position are read only once the player is prepared; before that the
				// bar stays at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached yet or the status is
					// empty or no_track, so an error text shown there is kept.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 is returned for an invalid position; the bar and label then show 0.
					int currentPosition = audioService.getCurrentPosition();

					// -1 is invalid state
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormat.format(total));
					} else {
						setTotalTime("0:00");
					}

					// start updating again
					if (audioService.isPlaying()) {
						// Restarts the one-second progressUpdater chain.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// A user drag seeks only while the service still plays this list; the
							// label follows the drag either way.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The play/pause pair matches the service's playing state.
				setPlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist if it is not older
	 * than the given age.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager to load the saved file if it is no older than the given age.
		Intent intent = new Intent(
				"com.solleLio.Audio605296.PlaylistManager.action.LOAD", null, this,
				Audio605296_PlaylistManager.class);
		intent.putExtra("com.solleLio.PlaylistManager.extra.FILENAME",
				"Audio605296_playlist.json");
		intent.putExtra("com.solleLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.solleLio.Audio605296.PlaylistManager.action.SAVE", null, this,
				Audio605296_PlaylistManager.class);
		intent.putExtra("com.solleLio.PlaylistManager.extra.FILENAME",
				"Audio605296_playlist.json");

		// The manager reads the list from its static current playlist, so this must be set before
		// startService; the intent carries only the file name.
		Audio605296_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setPlayPauseVisibility(boolean isPlaying) {
		// by default, user sees only play button
		boolean currentTrackIsPlaying = isPlaying && isPlayingCurrentPlaylist();

		// Exactly one of play and pause is visible.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		// Example: with the service playing another list, play stays visible because the
		// current-list check fails.
		if (playButton != null) {
			if (currentTrackIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentTrackIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tints the shuffle indicator for the mode.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode currentMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (currentMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE keeps the current drawable and only tints it with activeColor.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Tints the repeat indicator for the mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				// The second setColorFilter call below replaces this one, so ALL_TRACKS ends
				// tinted with activeColor.
				repeatIndicator
						.setColorFilter(ThemeUtils
								.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				// ONE_TRACK switches to the repeat-one drawable; the other modes use the plain
				// repeat drawable.
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Displays a short message at the bottom of the screen.
	 */
	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of stacking
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();

			}
		}
	}

	/**
	 * The view is found once and cached; if it is missing the call does nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so the bundle and the title checks
		// still see it.
		this.statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops the blink timer.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			// Forces the label visible, so stopping during the hidden phase does not leave the
			// time hidden; nothing happens if the label has not been looked up yet.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
