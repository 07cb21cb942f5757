/*
 * Drives each of four playlist screens as a user would and checks what reaches AudioService, the
 * shared preferences, toasts, started intents and the playlist manager's jobs. Every test gets a
 * fresh server on port 8765, a StartApp.Host and a screen built by start; host.settle follows each
 * action so that queued service intents and main-looper work have run before the assertions.
 * Resources are found by name through res, so one test body fits every screen.
 */
package com.solleLio;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a playlist screen, done as a user would under Robolectric, with the real services
 * (StartApp.Host delivers their intents) and the media server stand-in on port 8765.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Runs every test once per screen class; its simple name labels the run and prefixes the
	 * resource names res looks up.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audio605003.class}, {Audio605296.class}, {Audio605300.class}, {Audio605302.class}});
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Class<? extends AndromoActivity> screenClass;
	private MediaServerStub server;
	private HttpServer noStatusServer;
	private StartApp.Host host;
	private AndromoActivity screen;
	/**
	 * Every controller built so far, so close can tear each down; a test that destroys one itself
	 * removes it first.
	 */
	private final List<ActivityController<? extends AndromoActivity>> started = new ArrayList<>();

	public ScreenTest(Class<? extends AndromoActivity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void open() throws Exception {
		server = new MediaServerStub(new File("stubs/media"), 8765);
		server.start();
		// Every media source reports 60000 ms with no preparation delay, so a playing track totals
		// 1:00 and a seek to 30000 stays inside it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		host = new StartApp.Host(app);
		// The host is made before start, so a bind to AudioService during setup gets the host's
		// service.
		start();
	}

	/** Stops the screens, so that their receivers leave the app-wide LocalBroadcastManager. */
	@After
	public void close() {
		for (ActivityController<? extends AndromoActivity> controller : started) {
			controller.pause().stop().destroy();
		}
		server.stop();
		if (noStatusServer != null) {
			noStatusServer.stop(0);
		}
	}

	private void start() throws Exception {
		// setup takes the activity through create, start and resume, so rows and menus exist
		// before settle delivers the intents it started.
		ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screenClass).setup();
		started.add(controller);
		screen = controller.get();
		host.settle();
	}

	@Test
	public void opensWithTitleTracksAndMusicBar() {
		assertEquals(app.getString(res("string", "activity_title")), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		// An exact row count is checked only for non-expandable screens, in
		// playlistIsExpandedAndSavedOrBuiltFromResources.
		assertTrue(recycler().getAdapter().getItemCount() >= titles().length);
		assertEquals(titles()[0], text(row(0), R.id.audio_row_title));
		// Before anything plays the bar shows no_track and a total of 0:00.
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary),
				((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
	}

	@Test
	public void tappedTrackPlaysThroughTheService() throws Exception {
		row(0).performClick();
		host.settle();
		assertTrue(host.audioService.isPlaying());
		assertEquals(titles()[0], text(screen, R.id.track_title));
		assertEquals("1:00", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A user-made change to 30000 ms updates the elapsed label to 0:30 at once; the service
		// reaches that position only after settle.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		assertEquals("0:30", text(screen, R.id.time_current));
		host.settle();
		assertTrue(host.audioService.getCurrentPosition() >= 30000);
		screen.findViewById(R.id.pause).performClick();
		host.settle();
		assertTrue(host.audioService.isPaused());
		// Next from the first track, while paused, lands on index 1; stop comes from the toolbar
		// menu.
		screen.findViewById(R.id.next).performClick();
		host.settle();
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		menu().performIdentifierAction(R.id.stop, 0);
		host.settle();
		assertTrue(host.audioService.isStopped());
	}

	@Test
	public void shuffleAndRepeatAreKeptAndReachTheService() throws Exception {
		menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu().performIdentifierAction(R.id.repeat_mode_all, 0);
		// Modes are stored as enum names under PLAYLIST_MODE and REPEAT_MODE and also passed to
		// the service.
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

		// Tapping the repeat indicator after ALL_TRACKS gives OFF, with a toast saying so.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheListeningToText() throws Exception {
		// With nothing playing, the shared text names the first track; for a live stream the
		// context-menu share appends its uri to the title after a space.
		menu().performIdentifierAction(R.id.share, 0);
		assertEquals(app.getString(R.string.listening_to, titles()[0]), sent());

		chooseFromContextMenu(streamRow(), R.string.audio_context_menu_share);
		AudioItem item = host.audioService.getPlaylist().getItem(streamRow());
		assertEquals(app.getString(R.string.listening_to, item.title + " " + item.uri), sent());
	}

	@Test
	public void gotoCurrentTrackAndRefresh() throws Exception {
		// Nothing has played yet, so going to the current track only shows a toast.
		menu().performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		if (!expandable()) {
			assertNull(menu().findItem(R.id.refresh));
			return;
		}
		// Refresh keeps its action view expanded until settle has delivered the EXPAND job.
		menu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
		host.settle();
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
		assertTrue(managerJobs().contains("EXPAND"));
	}

	@Test
	public void playlistIsExpandedAndSavedOrBuiltFromResources() throws Exception {
		if (!expandable()) {
			assertEquals(Collections.emptyList(), managerJobs());
			assertEquals(titles().length, recycler().getAdapter().getItemCount());
			return;
		}
		// A first start sends LOAD then EXPAND and leaves <Class>_playlist.json in the files
		// directory; a second start after teardown sends LOAD then SAVE and shows as many rows.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerJobs());
		assertTrue(new File(app.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").exists());
		int rows = recycler().getAdapter().getItemCount();

		// Removed from started so close does not destroy it again; settle lets its teardown run
		// before delivered is cleared.
		started.remove(0).pause().stop().destroy();
		host.settle();
		host.delivered.clear();
		start();
		assertEquals(Arrays.asList("LOAD", "SAVE"), managerJobs());
		assertEquals(rows, recycler().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoShowsTheTrack() throws Exception {
		chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
		Dialog info = trackInfoDialog();
		assertEquals(titles()[0], text(info, R.id.title_text));
		// An asset's info shows its first description and hides the stream status field.
		assertEquals(app.getResources().getStringArray(res("array", "track_descriptions"))[0], text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/**
	 * Turned while an asset's info is fetched: Android restores the spinner (dialog 3), which
	 * Robolectric leaves to the test, before an expandable playlist is back, and its fetch still
	 * ends in the info.
	 */
	@Test
	public void trackInfoFetchSurvivesRotation() throws Exception {
		// The no-op executor drops the fetch the menu choice starts; Runnable::run then runs later
		// tasks at once on the calling thread, so a fetch begun after recreate finishes without
		// waiting.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen = started.get(0).recreate().get();
		screen.showDialog(3);
		assertEquals(titles()[0], text(trackInfoDialog(), R.id.title_text));
	}

	/** Opened to play a track, then turned: the track plays on and is not started again. */
	@Test
	public void autoPlayTrackIsNotRestartedByRotation() throws Exception {
		// An AutoPlayTrack extra of 1 starts the second track on open.
		ActivityController<? extends AndromoActivity> controller =
				Robolectric.buildActivity(screenClass, new Intent(app, screenClass).putExtra("AutoPlayTrack", 1)).setup();
		started.add(controller);
		host.settle();
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		// After a seek to 30000, recreate must neither stop nor restart the track, so the position
		// stays at or past 30000.
		host.audioService.seekTo(30000);
		controller.recreate();
		host.settle();
		assertTrue(host.audioService.isPlaying());
		assertTrue(host.audioService.getCurrentPosition() >= 30000);
	}

	@Test
	public void trackInfoOfARemoteFileShowsTheTrack() throws Exception {
		// The first downloadable row; its title and description come from the service's playlist.
		int row = rowWhere(AudioItem::isDownloadable);
		AudioItem item = host.audioService.getPlaylist().getItem(row);
		chooseFromContextMenu(row, R.string.audio_context_menu_track_info);
		Dialog info = trackInfoDialog();
		assertEquals(item.title, text(info, R.id.title_text));
		assertEquals(item.description, text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatus() throws Exception {
		chooseFromContextMenu(streamRow(), R.string.audio_context_menu_track_info);
		Dialog info = trackInfoDialog();
		// The server stub serves a status page, so the status line starts with the online text.
		assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
	}

	/** A server without a status page in the media server's place: the stream's info is asked for once. */
	@Test
	public void trackInfoOfAStreamWithoutStatusPageIsNotFetchedAgain() throws Exception {
		// The stub stops first to free port 8765; the replacement answers every path with 404 and
		// no body, and counts requests.
		server.stop();
		AtomicInteger requests = new AtomicInteger();
		noStatusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		noStatusServer.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		noStatusServer.start();

		chooseFromContextMenu(streamRow(), R.string.audio_context_menu_track_info);
		// settleUntil gives the background fetch real time and ends at the first toast or shown
		// info dialog.
		host.settleUntil(() -> ShadowToast.shownToastCount() > 0 || trackInfoShowing());
		// 003 and 296 show the info without status; 300 and 302 say in a toast that it can't be read.
		int error = screenClass == Audio605300.class ? R.string.metadata_isnt_accepting_connections
				: screenClass == Audio605302.class ? R.string.error_unable_to_read_url_metadata_for_track : 0;
		String uri = host.audioService.getPlaylist().getItem(streamRow()).uri;
		// Screens without an error message must show no toast at all, so the latest toast is null
		// there.
		assertEquals(error == 0 ? null : app.getString(error, uri), ShadowToast.getTextOfLatestToast());

		// Asking again shows the info without a status, and a request count of 1 proves no second
		// fetch.
		chooseFromContextMenu(streamRow(), R.string.audio_context_menu_track_info);
		assertEquals(View.GONE, trackInfoDialog().findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(1, requests.get());
	}

	@Test
	public void ringtoneIsSetFromTheContextMenu() throws Exception {
		// With every grant in place, choosing the first track, an asset, sets the default ringtone
		// after settle.
		allowSounds();
		chooseFromContextMenu(0, R.string.audio_context_menu_ringtone);
		host.settle();
		assertNotNull(ringtone());
	}

	@Test
	public void withoutWriteSettingsTheUserIsSentToSettingsAndTheRingtoneIsSetOnReturn() throws Exception {
		allowSounds();
		// MODE_ERRORED denies the write-settings op, so the screen first asks for it in a dialog.
		writeSettings(AppOpsManager.MODE_ERRORED);
		chooseFromContextMenu(0, R.string.audio_context_menu_ringtone);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), text(confirm, android.R.id.message));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The positive button starts, for a result, the system write-settings screen for this
		// package; no ringtone is set yet.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		assertNull(ringtone());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Once the op is allowed, returning RESULT_OK for that intent lets the screen finish
		// setting the ringtone.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		assertNotNull(ringtone());
	}

	@Test
	public void liveStreamCannotBeSetAsRingtone() throws Exception {
		allowSounds();
		// A live stream is refused with a toast naming the ringtone kind, even with every grant in
		// place.
		chooseFromContextMenu(streamRow(), R.string.audio_context_menu_ringtone);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		assertNull(ringtone());
	}

	/** A phone whose user gave the grants for setting sounds. */
	private void allowSounds() {
		// Storage permission, the write-settings op, a GSM phone type and mounted external storage
		// are set together.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The write-settings grant, as the system screen leaves it. */
	private void writeSettings(int mode) {
		// The op is set for this app's own uid and package name.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(), mode);
	}

	private android.net.Uri ringtone() {
		return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
	}

	/** Long-presses a row and picks an entry of the context menu it opens. */
	private void chooseFromContextMenu(int position, int entry) throws Exception {
		// The long press opens a platform AlertDialog listing entries; the first whose label
		// equals the entry string is clicked, and none matching fails the test.
		row(position).performLongClick();
		Dialog menuDialog = ShadowDialog.getLatestDialog();
		ListView list = ((android.app.AlertDialog) menuDialog).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (app.getString(entry).equals(list.getAdapter().getItem(i).toString())) {
				list.performItemClick(null, i, i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + app.getString(entry));
	}

	private Dialog trackInfoDialog() throws Exception {
		// Waits for the info dialog, which may come from a background fetch.
		host.settleUntil(this::trackInfoShowing);
		return ShadowDialog.getLatestDialog();
	}

	private boolean trackInfoShowing() {
		// The context menu is an android.app.AlertDialog while the info dialog is the support
		// library's, so the type check tells them apart.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
	}

	private int streamRow() {
		// The first live-stream row of the service's playlist; with none, rowWhere fails the test.
		return rowWhere(item -> item.type.isLiveStream());
	}

	private int rowWhere(java.util.function.Predicate<AudioItem> test) {
		Playlist playlist = host.audioService.getPlaylist();
		for (int i = 0; i < playlist.size(); i++) {
			if (test.test(playlist.getItem(i))) {
				return i;
			}
		}
		throw new AssertionError("no such track in the sample playlist");
	}

	/** The jobs the screen gave its playlist manager so far, e.g. LOAD. */
	private List<String> managerJobs() {
		// For Audio605003 the action com.solleLio.Audio605003.PlaylistManager.action.LOAD becomes
		// LOAD; other and null actions are skipped.
		String prefix = "com.solleLio." + screenClass.getSimpleName() + ".PlaylistManager.action.";
		List<String> jobs = new ArrayList<>();
		for (String action : host.delivered) {
			if (action != null && action.startsWith(prefix)) {
				jobs.add(action.substring(prefix.length()));
			}
		}
		return jobs;
	}

	private String sent() {
		// Takes the next started activity, so each call sees a later intent.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private boolean expandable() {
		// Uses this screen's track_types and track_files, the pair PlaylistTest checks for two
		// screens.
		return Playlist.isExpandable(app, res("array", "track_types"), res("array", "track_files"));
	}

	private Menu menu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private RecyclerView recycler() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// findViewHolderForAdapterPosition returns null for a row not laid out, so only rows on
		// screen work here.
		return recycler().findViewHolderForAdapterPosition(position).itemView;
	}

	private String[] titles() {
		return app.getResources().getStringArray(res("array", "track_titles"));
	}

	private android.content.SharedPreferences prefs() {
		// One preferences file serves all four screens.
		return app.getSharedPreferences("com.solleLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/** A resource of this screen, e.g. R.array.Audio605003_track_titles for ("array", "track_titles"). */
	private int res(String type, String name) {
		// getIdentifier returns 0 when the screen has no such resource.
		return app.getResources().getIdentifier(screenClass.getSimpleName() + "_" + name, type, app.getPackageName());
	}

	private static String text(Object parent, int id) {
		// A parent that is neither View nor Dialog is cast to Activity, so any other type fails
		// the cast.
		View view = parent instanceof View ? ((View) parent).findViewById(id)
				: parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
