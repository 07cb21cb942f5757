package com.solleLio;

import android.app.Application;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** What Audio605300 does itself: a stream whose status can't be read is not asked again. */
@RunWith(RobolectricTestRunner.class)
public class Audio605300Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final StartApp.Host host = new StartApp.Host(app);
	private Audio605300 screen;

	@Test
	public void aStreamWithoutStatusIsToldOnceThenShownWithoutIt() throws Exception {
		// No media server runs here, so the live stream's status page is refused.
		screen = Robolectric.buildActivity(Audio605300.class).setup().get();
		host.settle();
		String stream = app.getResources().getStringArray(R.array.Audio605300_track_files)[2];

		chooseTrackInfo(2);
		host.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.metadata_isnt_accepting_connections, stream), ShadowToast.getTextOfLatestToast());

		chooseTrackInfo(2);
		host.settle();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	private void chooseTrackInfo(int position) throws Exception {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(null, 0, 0);
		host.settle();
	}
}
