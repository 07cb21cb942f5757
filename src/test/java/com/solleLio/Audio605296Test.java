/*
 * Drives the Audio605296 screen under Robolectric with a StartApp host, then points the service's
 * playlist folder at "missing" so the first track's asset cannot be opened. A long click on the
 * first row opens a menu whose first entry is picked. The test then checks that the last dialog
 * shown is the support AlertDialog carrying the unable-to-access-file text, and that dialog id 3
 * is not showing.
 */
package com.solleLio;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What Audio605296 does itself: an asset it cannot open gets an alert, and the spinner goes. */
@RunWith(RobolectricTestRunner.class)
public class Audio605296Test {
	@Test
	public void unreadableAssetShowsAnAlertInsteadOfTrackInfo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StartApp.Host host = new StartApp.Host(app);
		Audio605296 screen = Robolectric.buildActivity(Audio605296.class).setup().get();
		host.settle();
		// Set only after settle, so the change lands on the playlist the host's audio service
		// holds by then.
		host.audioService.getPlaylist().folder = "missing";

		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		// The menu is a framework AlertDialog, so its list can be read and clicked directly.
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(null, 0, 0);
		host.settle();

		Dialog alert = ShadowDialog.getLatestDialog();
		// Compared by exact class, so the framework dialog used for the menu would not pass.
		assertEquals(AlertDialog.class, alert.getClass());
		assertEquals(app.getString(R.string.getting_track_info_failed_unable_to_access_file),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
