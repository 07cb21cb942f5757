package com.solleLio;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What Audio605302 does itself: its stream track-info error branch. */
@RunWith(RobolectricTestRunner.class)
public class Audio605302Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private StartApp.Host host;
	private Audio605302 screen;

	@Before
	public void open() throws Exception {
		// A stream server without a status page: every request gets 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		host = new StartApp.Host(app);
		screen = Robolectric.buildActivity(Audio605302.class).setup().get();
		host.settle();
	}

	@After
	public void close() {
		server.stop(0);
	}

	@Test
	public void streamWithoutStatusPageIsReportedOnceThenShownWithoutStatus() throws Exception {
		String uri = app.getResources().getStringArray(R.array.Audio605302_track_files)[2];
		String error = app.getString(R.string.error_unable_to_read_url_metadata_for_track, uri);
		chooseTrackInfo(2);
		host.settleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(error, ShadowToast.getTextOfLatestToast());

		chooseTrackInfo(2);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(1, requests.get());
	}

	private void chooseTrackInfo(int position) throws Exception {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (app.getString(R.string.audio_context_menu_track_info).equals(list.getAdapter().getItem(i).toString())) {
				list.performItemClick(null, i, i);
				break;
			}
		}
		host.settle();
	}
}
