/*
 * Checks paging of search results, and how a SearchActivity keeps or reloads its page when
 * recreated. Each search goes through the home screen's search box via TestSupport.search, which
 * also finishes loading the first page. Each later page turn queues work that runTasks completes.
 * StandInSite.REQUESTS, the server's log of answered request URIs, shows whether a recreated
 * screen asked the site again.
 */
package com.fenvitix.kitylove.icemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
	}

	private static ActivityController<SearchActivity> search(String keywords) {
		// A fresh HomeActivity per call keeps each test's started-activity record to that one
		// search.
		return TestSupport.search(Robolectric.buildActivity(HomeActivity.class).setup().get(), keywords);
	}

	@Test
	public void pagesThroughTheResults() {
		SearchActivity sa = search("love").get();
		List<String> rows = TestSupport.rows(sa.getListView());
		// The server pages by 30, so a full first page holds 30 rows. Page two starts at 31. It
		// holds 2 rows, so love matches 32 songs in all.
		assertEquals(30, rows.size());
		assertEquals("1.|Endless Love|Lionel Richie|Endless Love|3.8M", rows.get(0));
		assertTrue(rows.contains("16.|Love on Top|Unknown artist|4|4.0M"));
		assertTrue(rows.contains("22.|Unchained Love|Unknown artist|Unknown album|3.3M"));
		// On the first page there is no earlier page, so the previous button is hidden.
		assertEquals(View.INVISIBLE, sa.findViewById(R.id.PrevBtn).getVisibility());

		sa.findViewById(R.id.NextBtn).performClick();
		TestSupport.runTasks();
		rows = TestSupport.rows(sa.getListView());
		assertEquals("31.|This Will Be (An Everlasting Love)|Natalie Cole|Inseparable|2.8M", rows.get(0));
		assertEquals(2, rows.size());
		assertEquals("2", ((android.widget.TextView) sa.findViewById(R.id.PageNo)).getText().toString());
		// With 32 results, page two is the last, so the next button is hidden there.
		assertEquals(View.INVISIBLE, sa.findViewById(R.id.NextBtn).getVisibility());

		sa.findViewById(R.id.PrevBtn).performClick();
		TestSupport.runTasks();
		assertEquals("1.|Endless Love|Lionel Richie|Endless Love|3.8M", TestSupport.rows(sa.getListView()).get(0));
	}

	@Test
	public void aRecreatedSearchKeepsItsPage() {
		ActivityController<SearchActivity> controller = search("love");
		controller.get().findViewById(R.id.NextBtn).performClick();
		TestSupport.runTasks();
		// The request count is taken after page two has loaded. The check after recreation then
		// proves that the loaded page was reused and the site was not asked again.
		int requests = StandInSite.REQUESTS.size();

		SearchActivity sa = controller.recreate().get();
		TestSupport.runTasks();
		assertEquals("31.|This Will Be (An Everlasting Love)|Natalie Cole|Inseparable|2.8M",
				TestSupport.rows(sa.getListView()).get(0));
		assertEquals(requests, StandInSite.REQUESTS.size());

		sa.findViewById(R.id.PrevBtn).performClick();
		TestSupport.runTasks();
		assertEquals("1.|Endless Love|Lionel Richie|Endless Love|3.8M", TestSupport.rows(sa.getListView()).get(0));
	}

	@Test
	public void aSearchRecreatedWhileAPageLoadsSearchesAgain() {
		ActivityController<SearchActivity> controller = search("love");
		// No runTasks here, so page two is still loading when the screen is recreated; the new
		// instance goes back to searching page one.
		controller.get().findViewById(R.id.NextBtn).performClick();

		SearchActivity sa = controller.recreate().get();
		TestSupport.runTasks();
		assertEquals("1.|Endless Love|Lionel Richie|Endless Love|3.8M", TestSupport.rows(sa.getListView()).get(0));
	}

	@Test
	public void aSearchWithNoMatchShowsNothing() {
		SearchActivity sa = search("zzzz").get();
		// zzzz matches no catalog entry, so the list is empty and the next button stays hidden.
		assertEquals(0, sa.getListView().getAdapter().getCount());
		assertEquals(View.INVISIBLE, sa.findViewById(R.id.NextBtn).getVisibility());
	}
}
