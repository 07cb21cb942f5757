/*
 * Checks Playlist without a screen or service: how next and previous move the index under each
 * repeat mode, that a shuffle orders play without moving items, that PlaylistStore round-trips a
 * playlist through an app file, and which resource arrays need the playlist manager. The helper
 * list builds the asset playlists most tests start from.
 */
package com.solleLio;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules of Playlist the screens and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void nextFollowsTheRepeatMode() {
		// Three tracks at the last index: under the default repeat mode an automatic next returns
		// false and stays at 2, while ALL_TRACKS wraps to 0.
		Playlist playlist = list(3);
		playlist.setCurrentIndex(2);
		assertFalse(playlist.next(Playlist.PlaylistAdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.PlaylistAdvanceType.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		// ONE_TRACK holds an automatic advance on the same track, but a manual next still goes 0
		// to 1; two previous calls then go 1 to 0 and wrap to 2.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.next(Playlist.PlaylistAdvanceType.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.PlaylistAdvanceType.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.previous();
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleMakesAPlayOrderThatNextFollows() {
		Playlist playlist = list(12);
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		playlist.shuffle();
		List<Integer> walk = new ArrayList<>();
		List<Integer> sequential = new ArrayList<>();
		// Twelve manual steps from index 0; an unshuffled walk would read 1, 2, ..., 11, 0, which
		// sequential holds.
		for (int i = 1; i <= 12; i++) {
			playlist.next(Playlist.PlaylistAdvanceType.MANUAL);
			walk.add(playlist.getCurrentIndex());
			sequential.add(i % 12);
		}
		// Twelve distinct indexes mean every track is visited once; getUri(0) still giving t0.wav
		// shows the shuffle changes play order, not the item at each display index.
		assertEquals(12, new HashSet<>(walk).size());
		assertNotEquals(sequential, walk);
		assertFalse(playlist.hasSameOrder(list(12)));
		assertEquals("t0.wav", playlist.getUri(0));
	}

	@Test
	public void storeGivesBackTheSavedPlaylist() throws Exception {
		Playlist playlist = list(12);
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		playlist.setCurrentIndex(5);
		// Saved as Playing, the loaded copy comes back Stopped, while index, repeat mode, order
		// and folder survive.
		playlist.playerState = AudioService.PlayerState.Playing;
		Playlist.PlaylistStore saver = new Playlist.PlaylistStore(playlist);
		saver.save(app, "Test_playlist.json");
		Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
		loader.load(app, "Test_playlist.json");
		Playlist loaded = loader.getPlaylist(app);

		assertEquals(saver.timestamp, loader.timestamp);
		assertTrue(loaded.matches(playlist));
		assertFalse(loaded.isSameObject(playlist));
		assertTrue(loaded.hasSameOrder(playlist));
		assertEquals(5, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(AudioService.PlayerState.Stopped, loaded.playerState);
		assertEquals("Test/playlist", loaded.folder);
	}

	@Test
	public void storeReportsMissingAndBadFiles() throws Exception {
		assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistStore().load(app, "Missing_playlist.json"));
		// Mode 0 is Context.MODE_PRIVATE; JSON cut off after its first field loads without
		// throwing but sets hasError and yields no playlist, unlike an absent file, which throws.
		OutputStream out = app.openFileOutput("Bad_playlist.json", 0);
		out.write("{\"timestamp\":1,".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(app, "Bad_playlist.json");
		assertTrue(store.hasError());
		assertNull(store.getPlaylist(app));
	}

	@Test
	public void onlyArraysWithAPodcastNeedTheManager() {
		// The Audio605003 arrays count as expandable, the Audio605296 arrays do not; building from
		// the 605003 resources gives two items.
		assertTrue(Playlist.isExpandable(app, R.array.Audio605003_track_types, R.array.Audio605003_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio605296_track_types, R.array.Audio605296_track_files));
		Playlist playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio605003_track_files,
				R.array.Audio605003_track_titles, R.array.Audio605003_track_descriptions, R.array.Audio605003_track_types).build();
		assertEquals(2, playlist.size());
	}

	/** Asset tracks t0.wav, t1.wav, ... in the display order. */
	private static Playlist list(int size) {
		String[] files = new String[size];
		String[] titles = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		// Titles double as descriptions, and Test/playlist is the folder the store test expects
		// back.
		return new Playlist.PlaylistExpander("Test/playlist", null).expand(files, titles, titles, types).build();
	}
}
