/*
 * Tests AudioService by registering every URI with ShadowMediaPlayer as a 1000 ms track with no
 * preparation delay, so playback and completion follow the main looper's clock. setUp creates the
 * service with a START intent, reaches the instance through the ServiceBinder's serviceReference
 * and gives it a three-track playlist titled A, B and C. Each command goes through send, which
 * starts the service with an action and TRACK_INDEX, then idles the main looper so the broadcasts
 * arrive. The receiver logs each broadcast as its action suffix plus the first extra it finds
 * among state, now-playing text and error message. source() maps the shadow player's data source
 * back to a URI.
 */
package com.solleLio;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService started and bound as the screens do, playing through the shadow MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * No server is needed here; the shadow player only matches these strings against the media
	 * info registered in setUp.
	 */
	private static final String BASE = "http://localhost:8765/files/";
	private static final String[] URIS = {BASE + "a.mp3", BASE + "b.mp3", BASE + "c.mp3"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private ShadowMediaPlayer player;
	private Playlist playlist;

	@Before
	public void setUp() {
		for (String uri : URIS) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// Always holds the shadow of the newest MediaPlayer created, so tests follow whichever
		// player the service is using now.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		IntentFilter filter = new IntentFilter("com.solleLio.broadcast.STATE_CHANGED");
		filter.addAction("com.solleLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.solleLio.broadcast.TRACK_CHANGED");
		filter.addAction("com.solleLio.broadcast.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String extra = intent.getStringExtra("com.solleLio.extra.STATE");
				extra = extra != null ? extra : intent.getStringExtra("com.solleLio.extra.NOW_PLAYING_TEXT");
				extra = extra != null ? extra : intent.getStringExtra("com.solleLio.extra.ERROR_MESSAGE");
				// substring(23) strips "com.solleLio.broadcast.", which is 23 characters, leaving
				// entries such as "STATE_CHANGED Playing".
				events.add(intent.getAction().substring(23) + (extra != null ? " " + extra : ""));
			}
		}, filter);

		Intent start = new Intent("com.solleLio.audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// onBind returns a ServiceBinder; the service instance is taken from its serviceReference.
		service = (AudioService)((ServiceBinder)controller.get().onBind(start)).serviceReference.get();
		// Three url tracks with empty descriptions, titled A, B and C in URI order, under id
		// Test/playlist_0.
		playlist = new Playlist.PlaylistExpander("Test/playlist_0", "Test")
				.expand(URIS, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"url", "url", "url"})
				.build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		intent.putExtra("com.solleLio.extra.TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Null when the player holds none of the three URIs.
	 */
	private String source() {
		for (String uri : URIS) {
			if (DataSource.toDataSource(uri).equals(player.getDataSource())) {
				return uri;
			}
		}
		return null;
	}

	@Test
	public void playGoesThroughPreparingToPlaying() {
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing"), events);
		assertEquals(URIS[1], source());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		// With the clock moved 400 ms, the position must grow by exactly 400 and the duration read
		// 1000.
		int at = service.getCurrentPosition();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(1000, service.getDuration());
		assertEquals(at + 400, service.getCurrentPosition());
	}

	@Test
	public void playAfterPauseResumesTheTrack() {
		send(service.getPlayAction(), 1);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		// Pause ignores the index, so 0 is passed.
		send(service.getPauseAction(), 0);
		int paused = service.getCurrentPosition();
		events.clear();
		// A play after pause broadcasts only the state change, with no TRACK_CHANGED, so the same
		// track resumes.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);
		assertTrue(service.getCurrentPosition() >= paused);
		send(service.getStopAction(), 0);
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		// Once stopped, the service reports the position as -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void nextAndPreviousFollowThePlayOrder() {
		send(service.getPlayAction(), 0);
		// From track 0, previous wraps to the last track and next wraps back to the first.
		send(service.getPreviousAction(), 0);
		assertEquals(URIS[2], source());
		send(service.getNextAction(), 0);
		assertEquals(URIS[0], source());

		// In shuffle mode the service goes where the playlist's own next() goes
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		List<Integer> order = new ArrayList<>();
		// The empty check forces the first shuffle. The loop then reshuffles while the order
		// equals 1, 2, 0, which is the plain order from track 0, so a pass shows the service
		// follows the shuffle.
		while (order.isEmpty() || order.equals(Arrays.asList(1, 2, 0))) {
			playlist.shuffle();
			order.clear();
			for (int i = 0; i < 3; i++) {
				// The playlist is stepped directly to record where next() goes; the service's next
				// actions below must land on the same tracks in turn.
				playlist.next(Playlist.PlaylistAdvanceType.MANUAL);
				order.add(playlist.getCurrentIndex());
			}
		}
		for (int index : order) {
			send(service.getNextAction(), 0);
			assertEquals(URIS[index], source());
		}
	}

	@Test
	public void completionAdvancesByTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		events.clear();
		// 1000 ms is the whole track, so it completes. ONE_TRACK replays the same URI, and the
		// last event is Playing again.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(URIS[2], source());
		assertEquals("STATE_CHANGED Playing", events.get(events.size() - 1));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, completing track 2, the last of three, wraps to track 0.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(URIS[0], source());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		// With repeat off, completing the last track stops playback and leaves the index at 2.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void aSourceThatFailsToPrepareEndsInError() {
		// Re-registering B with a preparation delay of -1 means it never finishes preparing, so
		// the error listener is invoked by hand.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[1]), new ShadowMediaPlayer.MediaInfo(1000, -1));
		send(service.getPlayAction(), 1);
		events.clear();
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		shadowOf(getMainLooper()).idle();
		// The error stops playback first, then reports the failure with the track's title.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play B"), events);
	}

	@Test
	public void playForAnotherPlaylistLoadsItFirst() {
		// A second playlist with a different id, saved to Audio605296_playlist.json through the
		// manager's SAVE job, so a later load can find it.
		Playlist saved = new Playlist.PlaylistExpander("Audio605296/playlist_1", "Saved")
				.expand(URIS, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"url", "url", "url"})
				.build();
		Audio605296_PlaylistManager.setCurrentPlaylist(saved);
		Robolectric.buildIntentService(Audio605296_PlaylistManager.class,
				new Intent("com.solleLio.Audio605296.PlaylistManager.action.SAVE", null, app, Audio605296_PlaylistManager.class)
						.putExtra("com.solleLio.PlaylistManager.extra.FILENAME", "Audio605296_playlist.json")).create().handleIntent();

		// As Audio605296 builds the PLAY that the cache fires after a download
		Intent play = new Intent("com.solleLio.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.solleLio.extra.TRACK_INDEX", 2)
				.putExtra("com.solleLio.extra.PLAYLIST_ID", "Audio605296/playlist_1")
				.putExtra("com.solleLio.extra.PLAYLIST_MANAGER_PREFIX", Audio605296_PlaylistManager.getActionPrefix())
				.putExtra("com.solleLio.extra.TITLE", "C")
				.putExtra("com.solleLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio605296_PlaylistManager.createLoadIntent(app, "Audio605296_playlist.json"), 0));
		// The service holds Test/playlist_0, but this PLAY names another playlist. The next
		// started service is the load the PendingIntent fired, and it is handled here by hand.
		controller.withIntent(play).startCommand(0, 1);
		Robolectric.buildIntentService(Audio605296_PlaylistManager.class, shadowOf(app).getNextStartedService())
				.create().handleIntent();
		// Delivers what the load posted, after which the service must hold the saved playlist and
		// play track 2.
		shadowOf(getMainLooper()).idle();

		assertEquals("Audio605296/playlist_1", service.getPlaylist().id);
		assertEquals(URIS[2], source());
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
	}
}
