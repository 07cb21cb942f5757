/*
 * Runs the playlist manager IntentServices for four screens through handle, which builds each
 * service with an intent, runs handleIntent on the test thread and idles the main looper so
 * broadcasts land. listen, run before each test, registers one local receiver for the five
 * broadcast names of every manager. It records the name after ".broadcast." in received and keeps
 * the whole intent in broadcasts. intent() builds action names and the FILENAME extra as the
 * screens do, and staticList and expand003 build the playlists handed to the managers through
 * setCurrentPlaylist. The tests cover save and load, missing, stale and unreadable files, podcast
 * expansion against a MediaServerStub on port 8765, and cancel.
 */
package com.solleLio;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four playlist managers' jobs, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras carry no screen name, unlike the action names that intent() builds.
	 */
	private static final String EXTRA = "com.solleLio.PlaylistManager.extra.";

	/**
	 * Gives expandFailsWhenTheFeedCannotBeFetched an empty folder to serve, so every fetch fails.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Test
	public void savedPlaylistLoadsFresh() {
		Playlist playlist = staticList("Audio605296", "playlist_1", R.array.Audio605296_track_files, R.array.Audio605296_track_titles,
				R.array.Audio605296_track_descriptions, R.array.Audio605296_track_types);
		// Index 1 is set before saving so the load can show that the current index survives the
		// round trip.
		playlist.setCurrentIndex(1);
		Audio605296_PlaylistManager.setCurrentPlaylist(playlist);
		handle(Audio605296_PlaylistManager.class, intent(Audio605296_PlaylistManager.class, "SAVE"));
		// With the in-memory playlist cleared, the load can rely on the saved file alone.
		Audio605296_PlaylistManager.setCurrentPlaylist(null);
		handle(Audio605296_PlaylistManager.class, Audio605296_PlaylistManager.createLoadIntent(app, "Audio605296_playlist.json"));

		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
		// The second broadcast is PLAYLIST_LOADED, and it names the loaded playlist's id.
		assertEquals("Audio605296/playlist_1", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio605296_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(PlaylistStatus.FRESH, Audio605296_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadReportsMissingAndStaleFiles() throws Exception {
		// Nothing has been saved for Audio605300 at this point, so this load must report
		// NOT_FOUND.
		handle(Audio605300_PlaylistManager.class, intent(Audio605300_PlaylistManager.class, "LOAD"));
		Audio605300_PlaylistManager.setCurrentPlaylist(staticList("Audio605300", "playlist_2", R.array.Audio605300_track_files,
				R.array.Audio605300_track_titles, R.array.Audio605300_track_descriptions, R.array.Audio605300_track_types));
		handle(Audio605300_PlaylistManager.class, intent(Audio605300_PlaylistManager.class, "SAVE"));
		// The 5 ms sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS given to the
		// next load, so that load reports STALE.
		Thread.sleep(5);
		handle(Audio605300_PlaylistManager.class, intent(Audio605300_PlaylistManager.class, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), received);
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("STALE", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void unreadableFileEndsInErrorLoading() throws Exception {
		for (Class<? extends IntentService> manager : Arrays.asList(Audio605003_PlaylistManager.class, Audio605296_PlaylistManager.class,
				Audio605300_PlaylistManager.class, Audio605302_PlaylistManager.class)) {
			// For example, Audio605300_PlaylistManager gives Audio605300_playlist.json, the same
			// name that intent() puts in FILENAME.
			String file = manager.getSimpleName().replace("_PlaylistManager", "") + "_playlist.json";
			// Text that is not JSON, written under the name each manager loads from.
			Files.write(new File(app.getFilesDir(), file).toPath(), "not json".getBytes("UTF-8"));
			handle(manager, intent(manager, "LOAD"));
		}

		assertEquals(Collections.nCopies(4, "PLAYLIST_NOT_LOADED"), received);
		for (Intent broadcast : broadcasts) {
			assertEquals("ERROR_LOADING", broadcast.getStringExtra(EXTRA + "STATUS"));
		}
		// Audio605302's manager is read with getStatus, while the other three use readStatus.
		assertEquals(Collections.nCopies(4, PlaylistStatus.ERROR_LOADING), Arrays.asList(Audio605003_PlaylistManager.readStatus(app),
				Audio605296_PlaylistManager.readStatus(app), Audio605300_PlaylistManager.readStatus(app), Audio605302_PlaylistManager.getStatus(app)));
	}

	@Test
	public void expandFetchesThePodcastAndSaves() throws Exception {
		// The expanded track URIs point at localhost:8765, so the stub must use that fixed port.
		MediaServerStub server = new MediaServerStub(new File("stubs/media"), 8765);
		server.start();
		try {
			expand003();
		} finally {
			server.stop();
		}

		// EXPANDED comes before SAVED because the intent asks to save after expanding. The checks
		// cover the source types of the first two items, item 3's title and URI, the folder taken
		// from the template id, and the file written.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
		Playlist playlist = Audio605003_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, playlist.size());
		assertEquals(AudioItem.SourceType.ASSET, playlist.getItem(0).type);
		assertEquals(AudioItem.SourceType.LIVE_STREAM, playlist.getItem(1).type);
		assertEquals("Episode 2: E5", playlist.getItem(3).title);
		assertEquals("http://localhost:8765/files/song2.wav", playlist.getUri(3));
		assertEquals("Audio605003/playlist_0", playlist.folder);
		assertTrue(new File(app.getFilesDir(), "Audio605003_playlist.json").exists());
	}

	@Test
	public void expandFailsWhenTheFeedCannotBeFetched() throws Exception {
		// With an empty folder as the server root, fetching the feed fails and the job ends in a
		// single ERROR.
		MediaServerStub server = new MediaServerStub(temp.newFolder(), 8765);
		server.start();
		try {
			expand003();
		} finally {
			server.stop();
		}

		assertEquals(Arrays.asList("ERROR"), received);
		assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelEndsTheLoadAsCancelled() {
		IntentServiceController<Audio605302_PlaylistManager> manager =
				Robolectric.buildIntentService(Audio605302_PlaylistManager.class, intent(Audio605302_PlaylistManager.class, "LOAD")).create();
		// CANCEL goes through onStartCommand before the controller's LOAD intent is handled, and
		// that load then ends as CANCELLED_LOADING.
		manager.get().onStartCommand(intent(Audio605302_PlaylistManager.class, "CANCEL"), 0, 1);
		manager.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("ERROR"), received);
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio605302_PlaylistManager.getStatus(app));
	}

	/** As Audio605003.expandPlaylist: the template goes to the manager, the array ids in the intent. */
	private void expand003() {
		// A template with only its id set; the manager expands it from the resource arrays named
		// in the intent.
		Playlist.PlaylistExpander plEx = new Playlist.PlaylistExpander(app);
		plEx.id = "Audio605003/playlist_0";
		Audio605003_PlaylistManager.setCurrentPlaylist(plEx.build());
		handle(Audio605003_PlaylistManager.class, intent(Audio605003_PlaylistManager.class, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio605003_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio605003_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio605003_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio605003_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	/** As the screens' onCreate builds a list that needs no expansion. */
	private Playlist staticList(String screen, String name, int files, int titles, int descriptions, int types) {
		Playlist.PlaylistExpander plEx = new Playlist.PlaylistExpander(app);
		plEx.id = screen + "/" + name;
		// The four arrays give files, titles, descriptions and types, read in that order.
		return plEx.fromResources(app, files, titles, descriptions, types).build();
	}

	/** An intent as the screens send it, e.g. com.solleLio.Audio605300.PlaylistManager.action.LOAD. */
	private Intent intent(Class<?> manager, String job) {
		// For example, Audio605300_PlaylistManager gives Audio605300, which is used in the action
		// and the file name.
		String screen = manager.getSimpleName().replace("_PlaylistManager", "");
		return new Intent("com.solleLio." + screen + ".PlaylistManager.action." + job, null, app, manager)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
	}

	private <T extends IntentService> void handle(Class<T> manager, Intent intent) {
		// handleIntent runs the job on the test thread rather than on the service's worker looper.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String screen : new String[] {"Audio605003", "Audio605296", "Audio605300", "Audio605302"}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction("com.solleLio." + screen + ".PlaylistManager.broadcast." + name);
			}
		}
		// An intent's categories must all be in the filter, so this lets broadcasts that carry
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// indexOf plus 11, the length of ".broadcast.", leaves the bare name, such as
				// PLAYLIST_SAVED.
				received.add(intent.getAction().substring(intent.getAction().indexOf(".broadcast.") + 11));
				broadcasts.add(intent);
			}
		}, filter);
	}
}
