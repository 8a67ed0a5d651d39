/*
 * Runs the download service end to end against the loopback server. One test downloads from a song
 * screen; the other sends a wake-up broadcast for a queued file that the server does not have.
 * Robolectric only records startService, so runStartedService builds the recorded service, calls
 * onHandleIntent on the test thread and then drains the main looper. Results are read back from
 * the DownloadQueue and Downloaded providers and from the notification manager.
 */
package com.fenvitix.kitylove.icemusic.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.fenvitix.kitylove.icemusic.DownloadActivity;
import com.fenvitix.kitylove.icemusic.HomeActivity;
import com.fenvitix.kitylove.icemusic.R;
import com.fenvitix.kitylove.icemusic.SongActivity;
import com.fenvitix.kitylove.icemusic.StreamStarterActivity;
import com.fenvitix.kitylove.icemusic.TestSupport;
import com.fenvitix.kitylove.icemusic.data.DownloadQueue;
import com.fenvitix.kitylove.icemusic.data.Downloaded;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		mApp = RuntimeEnvironment.getApplication();
	}

	/** The host's part: Robolectric records startService; this runs the started service. */
	private void runStartedService() {
		// Fails unless the most recently recorded service start targets DownloadService.
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, started).create().get().onHandleIntent(started);
		shadowOf(getMainLooper()).idle();
	}

	private List<String> column(Uri uri, String column, String where, String arg) {
		List<String> values = new ArrayList<String>();
		// Exactly one argument is bound, so the where clause must carry one placeholder.
		Cursor c = mApp.getContentResolver().query(uri, null, where, new String[] { arg }, null);
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndexOrThrow(column)));
		}
		c.close();
		return values;
	}

	@Test
	public void downloadsASongListsItAndPlaysTheFile() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SongActivity song = TestSupport.openSong(home, "yesterday beatles");
		song.findViewById(R.id.DownloadBtn).performClick();
		TestSupport.runTasks();
		// The button's task must finish before the service runs, so that its startService call is
		// on record.
		runStartedService();

		String url = "http://mp3.sogou.com/audio/32.wav";
		// Once fetched, the file leaves the queue: no queued row keeps its URL.
		assertEquals(new ArrayList<String>(), column(DownloadQueue.CONTENT_URI, "uri", "uri=?", url));
		String file = column(Downloaded.CONTENT_URI, "_data", "uri=?", url).get(0);
		try (InputStream in = new URL(url).openStream()) {
			// The saved file must match, byte for byte, what the server sends when the same URL is
			// fetched again.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(file)));
		}
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Yesterday", shadowOf(done).getContentTitle());
		assertEquals("Download complete", shadowOf(done).getContentText());

		// The home screen's last row is Downloads
		home.getListView().performItemClick(null, home.getListView().getCount() - 1, 0);
		DownloadActivity downloads = TestSupport.next(home, DownloadActivity.class);
		List<String> rows = TestSupport.rows(downloads.getListView());
		int row = rows.indexOf("Yesterday|The Beatles");
		// The row is found by its text, not an assumed position, and clicked with its adapter id.
		downloads.getListView().performItemClick(null, row, downloads.getListView().getItemIdAtPosition(row));
		shadowOf(getMainLooper()).idle();
		Intent play = shadowOf(mApp).getNextStartedActivity();
		assertEquals(StreamStarterActivity.class.getName(), play.getComponent().getClassName());
		// Playing a downloaded song hands StreamStarterActivity the local file path, not the site
		// URL.
		assertEquals(file, play.getStringExtra("filename"));
	}

	@Test
	public void aFailedFetchStaysQueuedWithItsStatus() {
		// The server answers 404 for an audio id with no catalog entry, which 999 is taken to be.
		String url = "http://mp3.sogou.com/audio/999.wav";
		ContentValues values = new ContentValues();
		values.put("uri", url);
		values.put("title", "missing");
		values.put("status", 0);
		mApp.getContentResolver().insert(DownloadQueue.CONTENT_URI, values);
		// Here a broadcast, not a button, asks for the service. Idling the main looper delivers
		// it, so the service start is on record before runStartedService.
		mApp.sendBroadcast(new Intent("muzilla.intent.action.DOWNLOAD_WAKEUP"));
		shadowOf(getMainLooper()).idle();
		runStartedService();

		List<String> status = column(DownloadQueue.CONTENT_URI, "status", "uri=?", url);
		// The failed fetch leaves the row in the queue with the HTTP code, 404, as its status in
		// place of the 0 it was queued with.
		assertEquals("404", status.get(status.size() - 1));
		assertFalse(column(Downloaded.CONTENT_URI, "uri", "uri=?", url).contains(url));
	}
}
