/*
 * Runs ShoutcastMetadataTask against local HTTP servers and checks its callback: the parsed status
 * of a MediaServerStub stream, and distinct negative codes for a page without stream status, a
 * closed port and a non-HTTP scheme. load blocks on the task, then idles the main looper so the
 * callback has run before any assertion.
 */
package com.solleLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTaskTest {
	/**
	 * Hold the last callback's values; each test has a new instance, and an error leaves result
	 * untouched.
	 */
	private PlaylistData result;
	private String detail;
	private int code;

	private void load(String uri) throws Exception {
		ShoutcastMetadataTask task = new ShoutcastMetadataTask(new ItemLoadingTask.Callback() {
			@Override
			public void onResult(PlaylistData data) {
				result = data;
			}

			@Override
			public void onError(String errorDetail, int errorCode) {
				detail = errorDetail;
				code = errorCode;
			}
		});
		task.execute(uri);
		// get waits for the background work; idling the main looper then delivers onPostExecute
		// and the callback.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatusPageOfTheStreamsServer() throws Exception {
		// Port 0 takes a free port, read back with getPort.
		MediaServerStub server = new MediaServerStub(new File("stubs/media"), 0);
		server.maxListeners = 40;
		server.bitrate = 96;
		// No such file: the source is off (status 0), and the title keeps its comma.
		server.liveFile = new File("stubs/media/Night, Live.wav");
		server.start();
		try {
			load("http://127.0.0.1:" + server.getPort() + "/live");
		} finally {
			server.stop();
		}
		// Status 0 and no listeners, yet the configured limits and the file name without its
		// extension still come through.
		assertEquals(0, result.currentListeners);
		assertEquals(0, result.status);
		assertEquals(40, result.maxListeners);
		assertEquals(96, result.bitrate);
		assertEquals("Night, Live", result.getStreamTitle());
	}

	@Test
	public void reportsTheStreamUriWithTheErrorCode() throws Exception {
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", exchange -> {
			byte[] body = "<html><body>Welcome</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		// An ordinary HTML page gives code -1 with the uri as detail.
		String uri = "http://127.0.0.1:" + page.getAddress().getPort() + "/stream";
		try {
			load(uri);
		} finally {
			page.stop(0);
		}
		assertNull(result);
		assertEquals(uri, detail);
		assertEquals(-1, code);

		// Nothing listens there any more.
		load(uri);
		assertEquals(-2, code);

		// A non-HTTP scheme gives -3.
		load("rtsp://127.0.0.1/stream");
		assertEquals(-3, code);
	}
}
