package com.fenvitix.kitylove.icemusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: HomeActivity under Robolectric with the stand-in site up, printing what the home
 * screen shows, one visible text a line. Run by the README's start command, not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		TestSupport.setUp();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Drains the home screen's loads first, so what prints is the loaded screen rather than an
		// empty list.
		TestSupport.runTasks();
		for (String text : TestSupport.texts(home.getWindow().getDecorView())) {
			System.out.println(text);
		}
	}
}
