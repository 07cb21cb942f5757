/*
 * Exercises AudioCacheService against a MediaServerStub serving stubs/media, started with port 0,
 * with URLs built from whatever getPort returns. Each test hands an intent straight to
 * onStartCommand, then runStartedServices drains everything that was started. IntentService
 * subclasses such as FileDownloader are built and their onHandleIntent called on the test thread,
 * and any other start, like the autoplay target, is only recorded. A local receiver registered in
 * setUp collects the cache's broadcasts, and lastBroadcast picks the newest one of a given name.
 */
package com.solleLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action and extra name these tests build.
	 */
	private static final String P = "com.solleLio.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/** Services started that are not the cache's own: the autoplay target. */
	private final List<Intent> otherStarts = new ArrayList<>();
	/**
	 * Counts FileDownloader runs only, so a second download answered from the cache leaves the
	 * count at 1.
	 */
	private int downloaderRuns;
	private MediaServerStub server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		server = new MediaServerStub(new File("stubs/media"), 0);
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		// An intent's categories must all be in the filter, so this lets broadcasts that carry
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Only created, never started; each test calls onStartCommand itself through send.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	/** Sends an intent as the screens do, then runs every service it sets off, until all is quiet. */
	private void send(String action, String uri, PendingIntent autoplay) throws Exception {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", uri);
		if (autoplay != null) {
			intent.putExtra(P + "extra.AUTOPLAY", true);
			intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
		}
		// Calling onStartCommand directly keeps this service out of Robolectric's started-service
		// queue, so runStartedServices sees only the services it sets off.
		service.onStartCommand(intent, 0, 1);
		runStartedServices();
	}

	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		// Work the service posted to the main thread must run first, or its starts would not be
		// queued yet.
		shadowOf(Looper.getMainLooper()).idle();
		// Loops until the queue is empty, because a service run here may start further services.
		// Each intent is removed from the queue as it is read.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(next.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				downloaderRuns += type == FileDownloader.class ? 1 : 0;
				IntentService intentService = Robolectric.buildIntentService((Class<IntentService>) type, next).create().get();
				// onHandleIntent is protected, so it is found and invoked by reflection, which
				// makes the download run synchronously on this thread.
				type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(intentService, next);
			} else {
				otherStarts.add(next);
			}
			// Idling after each service delivers the broadcasts and callbacks it posted before the
			// next start is read.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Later matches overwrite earlier ones, so this yields the newest broadcast of that name, or
	 * null when none was heard.
	 */
	private Intent lastBroadcast(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheAndFiresTheAutoplayIntent() throws Exception {
		String uri = url("/files/song1.wav");
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
		// The cache fires this PendingIntent after the download. AudioService is not an
		// IntentService, so runStartedServices records the resulting start in otherStarts.
		send("DOWNLOAD", uri, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));

		String path = lastBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		assertEquals(service.getFilePath(uri), path);
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/song1.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
		assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadOfACachedTrackFetchesNothing() throws Exception {
		String uri = url("/files/song2.wav");
		send("DOWNLOAD", uri, null);
		send("DOWNLOAD", uri, null);

		// The second send finds the file cached, so the downloader ran once in total.
		assertEquals(1, downloaderRuns);
		assertEquals(service.getFilePath(uri), lastBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		// A track that was already cached ends READY, not DOWNLOADED as it does after a fresh
		// fetch.
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadsReportAnErrorAndLeaveNoFile() throws Exception {
		// Each case pairs a path with text the error message must contain: a missing file gives a
		// 404, and the .mp3 path must give an error naming text/html.
		String[][] cases = {{"/files/missing.wav", "404"}, {"/html.mp3", "text/html"}};
		for (String[] failure : cases) {
			String uri = url(failure[0]);
			send("DOWNLOAD", uri, null);

			assertTrue(lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(failure[1]));
			assertEquals(uri, lastBroadcast("ERROR").getStringExtra(P + "extra.FILE"));
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
			assertFalse(service.isCached(uri));
		}
		// Across both failures, not one file is left in the cache directory.
		assertEquals(0, new File(service.getCachePath()).list().length);
	}

	@Test
	public void aBareCancelIsBroadcastOnceAndNotQueuedAsADownload() {
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// A CANCEL sent while no download is running.
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);
		// The IntentService handles intents on its own looper, read from the private
		// mServiceLooper field. That looper is idled before the main one, which then delivers the
		// broadcast.
		shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one CANCELLED and no ERROR; a CANCEL treated as a download would add more
		// broadcasts.
		assertEquals(Arrays.asList(P + "FileDownloader.broadcast.CANCELLED"), heard);
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		// Any AsyncTask started from here on runs inline, so work the delete hands to one is done
		// before send returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String uri = url("/files/song1.wav");
		send("DOWNLOAD", uri, null);
		String path = service.getFilePath(uri);
		send("DELETE", uri, null);

		assertFalse(new File(path).exists());
		assertEquals(path, lastBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(service.isCached(uri));
	}

	@Test
	public void theCacheMapIsSavedAndLoadedByANewService() throws Exception {
		String uri = url("/files/song1.wav");
		// Names the file the map is saved to and loaded from.
		service.setCurrentFile("AudioCacheTest_cache.dat");
		// The download's end saves the changed map.
		send("DOWNLOAD", uri, null);
		String path = service.getFilePath(uri);
		// Destroying the service and draining what it starts lets any save work finish before the
		// file is checked.
		controller.destroy();
		runStartedServices();
		assertTrue(app.getFileStreamPath("AudioCacheTest_cache.dat").exists());

		// As in a new process: no map in memory.
		AudioCacheService.registerMap("AudioCacheTest_cache.dat", null);
		// The fresh service gets the same file name and must rebuild its entry from disk, pointing
		// at the same path as before.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.setCurrentFile("AudioCacheTest_cache.dat");
		runStartedServices();

		assertTrue(service.isCached(uri));
		assertEquals(path, service.getFilePath(uri));
	}
}
