/*
 * Follows one song from a search result to its song screen, the play hand-off and the home
 * screen's history. Opening the song writes a row to the History provider, which the test reads
 * back newest first. After that, pausing and resuming the home controller shows the song in the
 * home list, and tapping it there reopens it.
 */
package com.fenvitix.kitylove.icemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitix.kitylove.icemusic.data.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SongActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
	}

	@Test
	public void showsASearchResultKeepsItInTheHistoryAndPlaysIt() {
		ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = homeController.get();
		SongActivity song = TestSupport.openSong(home, "elvis tender");

		assertEquals(Arrays.asList("Back", "Love Me Tender", "Elvis Presley", "Elvis", "2.6M", "Play", "Download",
				"Love Me Tender", "Can't Help Falling in Love"), TestSupport.texts(song.findViewById(android.R.id.content)));
		// The album art must have been fetched and set by the time openSong returns, because it
		// drains all queued tasks.
		assertNotNull(((ImageView) song.findViewById(R.id.AlbumArt)).getDrawable());

		// Sorting by _id descending puts the row just written first. Columns 1 to 5 hold the song,
		// artist, album, song page link and album page link.
		Cursor c = song.getContentResolver().query(History.CONTENT_URI, null, null, null, "_id DESC");
		assertTrue(c.moveToFirst());
		assertEquals(Arrays.asList("Love Me Tender", "Elvis Presley", "Elvis", "http://mp3.sogou.com/down.so?id=1",
				"http://mp3.sogou.com/album.so?album=Elvis"), Arrays.asList(c.getString(1), c.getString(2),
				c.getString(3), c.getString(4), c.getString(5)));
		c.close();

		song.findViewById(R.id.PlayBtn).performClick();
		// The played file's link is only known once queued work finishes, so the started intent is
		// read after runTasks.
		TestSupport.runTasks();
		Intent play = shadowOf(song).getNextStartedActivity();
		assertEquals(StreamStarterActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://mp3.sogou.com/audio/1.wav", play.getStringExtra("filename"));

		// Back on the home screen the song heads the history, and opens again from there
		homeController.pause().resume();
		// Row 4 of the home list holds the newest history entry, and tapping that same position
		// reopens the song.
		assertEquals("Love Me Tender", TestSupport.rows(home.getListView()).get(4));
		home.getListView().performItemClick(null, 4, 4);
		SongActivity again = TestSupport.next(home, SongActivity.class);
		assertEquals("Love Me Tender", ((TextView) again.findViewById(R.id.ViewTitle)).getText().toString());
	}
}
