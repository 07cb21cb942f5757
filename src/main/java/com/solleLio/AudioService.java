/*
 * Plays a playlist's tracks on one MediaPlayer. Action intents reach onStartCommand, and play
 * either asks a playlist manager to load another list, resumes the paused track, or calls
 * playTrack. playTrack picks the asset, a cached download or the URI itself, then prepares
 * asynchronously. onPrepared seeks to startPosition and either starts or stays paused, and
 * onCompletion advances the list or stops. Every state change goes through setState, which copies
 * the state into the playlist and broadcasts it; bound screens read the rest through the getters.
 */
package com.solleLio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it was given with one MediaPlayer. The screens bind it for its
 * state and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; every change is told
 * through LocalBroadcastManager. Positions and durations are in milliseconds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from playTrack until onPrepared; isPrepared counts only Playing and Paused.
	 */
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.solleLio.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.solleLio.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.solleLio.audio.action.STOP";
	private static final String ACTION_NEXT = "com.solleLio.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.solleLio.audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = "com.solleLio.extra.TRACK_INDEX";

	/**
	 * The list a playlist manager loaded last. The manager calls playlistLoaded on its worker
	 * thread before it broadcasts PLAYLIST_LOADED.
	 */
	private static volatile Playlist loadedPlaylist;

	/**
	 * Offset in ms at which the next prepared track starts.
	 */
	public volatile int startPosition;

	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlayerState playerState = PlayerState.Stopped;
	private volatile boolean streaming;
	private boolean playPausedAfterPrepared;
	private String nowPlayingText = "";
	private MediaPlayer player;
	private LocalBroadcastManager broadcaster;
	private BroadcastReceiver playlistLoadReceiver;

	/**
	 * Written on the manager's worker thread and read on the main thread by the receiver in
	 * loadPlaylistAndPlay; volatile makes the write visible there.
	 */
	public static void playlistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The service keeps the list it was given, so an expansion changes nothing here.
	 */
	public static void playlistExpanded(Playlist playlist) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing except return START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if(ACTION_PLAY.equals(action)) {
			play(intent);
		}
		else if(ACTION_PAUSE.equals(action)) {
			// PAUSE is ignored during Preparing, so that track still starts once it is prepared.
			if(playerState == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if(ACTION_STOP.equals(action)) {
			stop();
		}
		else if(ACTION_NEXT.equals(action)) {
			if(playlist != null && playlist.next(Playlist.PlaylistAdvanceType.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if(ACTION_PREVIOUS.equals(action)) {
			if(playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated until something
		// starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if(playlistLoadReceiver != null) {
			broadcaster.unregisterReceiver(playlistLoadReceiver);
		}
		player.release();
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX, or resumes it when it is the paused track. A PLAY fired after a download
	 * names its playlist; when that is not the current one, its manager loads it first.
	 */
	private void play(Intent intent) {
		// A missing TRACK_INDEX means index 0.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		String id = intent.getStringExtra("com.solleLio.extra.PLAYLIST_ID");
		// Example: with the current list "a", a PLAY naming "b" loads "b" first; naming "a", or
		// naming nothing, resumes or plays at once.
		if(id != null && (playlist == null || !id.equals(playlist.id))) {
			loadPlaylistAndPlay(intent, id, index);
		}
		else if(playerState == PlayerState.Paused && playlist != null &&
				AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlayerState.Playing);
		}
		else {
			playTrack(index);
		}
	}

	private void loadPlaylistAndPlay(Intent intent, final String id, final int index) {
		String title = intent.getStringExtra("com.solleLio.extra.TITLE");
		if(title != null) {
			setNowPlayingText(title);
		}
		final String prefix = intent.getStringExtra("com.solleLio.extra.PLAYLIST_MANAGER_PREFIX");
		// All three outcomes are registered, so the receiver is removed on failure as well as on
		// success.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A newer request replaces one still waiting, so only the latest PLAY is played.
		if(playlistLoadReceiver != null) {
			broadcaster.unregisterReceiver(playlistLoadReceiver);
		}
		playlistLoadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				boolean loaded = (prefix + "broadcast.PLAYLIST_LOADED").equals(result.getAction());
				Playlist list = loadedPlaylist;
				// Another list of the same manager: keep waiting
				if(loaded && (list == null || !id.equals(list.id))) {
					return;
				}
				// On PLAYLIST_NOT_LOADED or ERROR the receiver only removes itself; nothing plays
				// and the state stays as it was.
				broadcaster.unregisterReceiver(this);
				playlistLoadReceiver = null;
				if(loaded) {
					setPlaylist(list);
					playTrack(index);
				}
			}
		};
		broadcaster.registerReceiver(playlistLoadReceiver, filter);
		try {
			((PendingIntent)intent.getParcelableExtra("com.solleLio.extra.PLAYLIST_LOAD_INTENT")).send();
		}
		catch(PendingIntent.CanceledException e) {
			// A cancelled PendingIntent means no broadcast will arrive, so the receiver is dropped
			// at once.
			broadcaster.unregisterReceiver(playlistLoadReceiver);
			playlistLoadReceiver = null;
		}
	}

	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// Without a playlist, or when getItem gives null, nothing changes, not even the state.
		if(item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		// reset stops the previous track and returns the player to idle, which setDataSource
		// requires.
		player.reset();
		broadcaster.sendBroadcast(new Intent("com.solleLio.broadcast.TRACK_CHANGED"));
		setNowPlayingText(item.title);
		setState(PlayerState.Preparing);
		try {
			// A downloaded copy in the audio cache plays instead of the remote file
			AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
			// Reset for every track; it ends up true only for a remote uri that has no cached
			// copy.
			streaming = false;
			if(item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(
						folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor may be closed as soon as setDataSource returns.
				afd.close();
			}
			else if(cache != null && cache.isCached(item.uri)) {
				player.setDataSource(cache.getFilePath(item.uri));
			}
			else {
				streaming = item.isRemote();
				player.setDataSource(item.uri);
			}
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch(IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition is used once and then zeroed, so later tracks start at 0.
		if(startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		if(playPausedAfterPrepared) {
			playPausedAfterPrepared = false;
			setState(PlayerState.Paused);
		}
		else {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * The repeat mode of the playlist decides: the same track again, the next one, or stop.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The AUTOMATIC advance is where the playlist applies its repeat mode; when it gives no
		// track, stop ends the service.
		if(playlist != null && playlist.next(Playlist.PlaylistAdvanceType.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// after it.
		return true;
	}

	/**
	 * Unlike stop, this resets to Stopped without calling stopSelf, so the service stays up.
	 */
	private void fail() {
		player.reset();
		setState(PlayerState.Stopped);
		Intent intent = new Intent("com.solleLio.broadcast.ERROR");
		intent.putExtra("com.solleLio.extra.ERROR_MESSAGE",
				getString(R.string.error_unable_to_play, currentItem.title));
		broadcaster.sendBroadcast(intent);
	}

	private void stop() {
		player.reset();
		setState(PlayerState.Stopped);
		// stopSelf ends only the started state; the service lives on while clients are bound.
		stopSelf();
	}

	private void setState(PlayerState state) {
		playerState = state;
		if(playlist != null) {
			// The playlist carries the player state too, so holders of the list can read it
			// without the service.
			playlist.playerState = state;
		}
		Intent intent = new Intent("com.solleLio.broadcast.STATE_CHANGED");
		intent.putExtra("com.solleLio.extra.STATE", state.name());
		broadcaster.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent("com.solleLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.solleLio.extra.NOW_PLAYING_TEXT", text);
		broadcaster.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPrepared() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public int getDuration() {
		// -1 while Stopped or Preparing, so callers must handle a negative duration.
		return isPrepared() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		// Seeks are dropped unless prepared; before that, startPosition sets where the next track
		// starts.
		if(isPrepared()) {
			player.seekTo(position);
			Intent intent = new Intent("com.solleLio.broadcast.POSITION_CHANGED");
			intent.putExtra("com.solleLio.extra.SEEK_POSITION", position);
			broadcaster.sendBroadcast(intent);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// OFF and SEQUENTIAL are the answers when no playlist is set.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	/**
	 * When true, the next prepared track is left Paused at startPosition.
	 */
	public void setPlayPausedAfterPrepared(boolean paused) {
		playPausedAfterPrepared = paused;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
