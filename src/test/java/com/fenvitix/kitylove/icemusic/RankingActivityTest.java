/*
 * Drives the ranking path under Robolectric, from the home list to a ranking screen and then to a
 * search for a tapped song. The site's answers come from the loopback server that
 * TestSupport.setUp starts. AsyncTasks stay queued until TestSupport.runTasks drains them.
 */
package com.fenvitix.kitylove.icemusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
	}

	@Test
	public void listsARankingAndSearchesForATappedSong() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Row 0 is the rankings' separator, row 1 the first ranking
		home.getListView().performItemClick(null, 1, 1);
		RankingActivity ra = TestSupport.next(home, RankingActivity.class);

		// The first ranking opens the screen titled New songs, which lists four songs; a song
		// without an artist shows only its title.
		assertEquals("New songs", ((TextView) ra.findViewById(R.id.ViewTitle)).getText().toString());
		assertEquals(Arrays.asList("Love Me Like You Do|Ellie Goulding", "Love Story|Taylor Swift",
				"Love on Top", "月亮代表我的心|邓丽君"), TestSupport.rows(ra.getListView()));

		ListView list = ra.getListView();
		// Position 1 is the second song, and the search keyword is that row's title, Love Story,
		// without the artist.
		list.performItemClick(null, 1, 1);
		Intent search = shadowOf(ra).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Love Story", search.getStringExtra("kw"));
	}

	@Test
	public void aRankingRecreatedWhileLoadingStillListsItsSongs() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.getListView().performItemClick(null, 1, 1);
		// build leaves the ranking's load queued, so recreate happens before any result arrives.
		// The later runTasks must still fill the new instance with all four songs.
		RankingActivity ra = TestSupport.build(home, RankingActivity.class).recreate().get();
		TestSupport.runTasks();
		assertEquals(4, ra.getListView().getAdapter().getCount());
	}
}
