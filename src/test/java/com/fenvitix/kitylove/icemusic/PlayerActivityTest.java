/*
 * Drives the song-to-player path under Robolectric. A song opened from the home screen is played
 * through StreamStarterActivity into PlayerActivity, then paused, resumed, sought and run to its
 * end against a real PlaybackService. A second test starts the player for a song with no album and
 * checks the artist-image fallback and the hidden lyric. A third checks makeTimeString on both
 * sides of an hour. setUp registers the service for binding and gives every media source a
 * duration of 200000 ms.
 */
package com.fenvitix.kitylove.icemusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvitix.kitylove.icemusic.service.PlaybackService;
import com.fenvitix.kitylove.icemusic.service.PlaybackServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import standin.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private PlaybackService mService;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// The host's part: Robolectric creates no service for bindService, and its MediaPlayer
		// needs each media's duration
		Application app = RuntimeEnvironment.getApplication();
		mService = Robolectric.setupService(PlaybackService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
				mService.onBind(null));
		// The player shows 200000 ms as 3:20 (200 s is 3 min 20 s), and the seek and end steps
		// below count against it.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(200000, 0));
	}

	private static PlayerActivity starterToPlayer(StreamStarterActivity starter) {
		// The starter finishes itself once the service connects, so this checks that the hand-off
		// happened.
		assertTrue(starter.isFinishing());
		return TestSupport.next(starter, PlayerActivity.class);
	}

	private static String text(PlayerActivity pa, int id) {
		return ((TextView) pa.findViewById(id)).getText().toString();
	}

	@Test
	public void playsPausesSeeksAndClosesAtTheEnd() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SongActivity song = TestSupport.openSong(home, "elvis tender");
		song.findViewById(R.id.PlayBtn).performClick();
		TestSupport.runTasks();
		PlayerActivity pa = starterToPlayer(TestSupport.next(song, StreamStarterActivity.class));
		assertTrue(mService.isPlaying());
		assertEquals("Love Me Tender|Elvis Presley|Elvis|3:20", text(pa, R.id.SongTitle) + "|" + text(pa, R.id.Artist)
				+ "|" + text(pa, R.id.Album) + "|" + text(pa, R.id.TotalTime));
		assertEquals("Love me tender\nLove me sweet", text(pa, R.id.Lyric).trim());
		assertEquals(View.VISIBLE, pa.findViewById(R.id.LyricBtn).getVisibility());
		assertNotNull(((ImageView) pa.findViewById(R.id.AlbumArt)).getDrawable());

		pa.findViewById(R.id.PauseBtn).performClick();
		assertFalse(mService.isPlaying());
		// Pausing swaps the buttons: Play shows, and Pause is removed from the layout.
		assertEquals(View.VISIBLE, pa.findViewById(R.id.PlayBtn).getVisibility());
		assertEquals(View.GONE, pa.findViewById(R.id.PauseBtn).getVisibility());
		pa.findViewById(R.id.PlayBtn).performClick();
		assertTrue(mService.isPlaying());

		// Plays a second first: the player drops a seek within 250 ms of the clock's start
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(mService.position() >= 1000);
		SeekBar bar = (SeekBar) pa.findViewById(R.id.SeekBar);
		// Progress 500 lands at 100000 ms, half of the 200000 ms duration, so the bar spans a
		// range of 1000.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		shadowOf(getMainLooper()).idle();
		assertEquals(100000, mService.position());

		// From 100 s, another 101 s passes the 200 s end, so playback completes and the player
		// screen closes.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(101));
		assertTrue(pa.isFinishing());
	}

	@Test
	public void fallsBackToTheArtistImageAndHidesAMissingLyric() {
		Application app = RuntimeEnvironment.getApplication();
		PlayerActivity pa = starterToPlayer(Robolectric.buildActivity(StreamStarterActivity.class,
				StreamStarterActivity.makeIntent(app, "http://mp3.sogou.com/audio/16.wav", "Love Song", "Sara Bareilles",
						"", "http://mp3.sogou.com/lyric.so?id=16", false)).setup().get());
		assertNotNull(((ImageView) pa.findViewById(R.id.AlbumArt)).getDrawable());
		// With the album empty, the player asks for the artist's images instead, with the artist
		// encoded as Sara+Bareilles.
		assertTrue(StandInSite.REQUESTS.contains(
				"http://ws.audioscrobbler.com/2.0/?method=artist.getimages&api_key=&artist=Sara+Bareilles"));
		// With the lyric missing, both the button and the panel stay invisible.
		assertEquals(View.INVISIBLE, pa.findViewById(R.id.LyricBtn).getVisibility());
		assertEquals(View.INVISIBLE, pa.findViewById(R.id.LyricPanel).getVisibility());
	}

	@Test
	public void makesTimeStringsUnderAndOverAnHour() {
		Application app = RuntimeEnvironment.getApplication();
		// 3599 s is 59 min 59 s, the largest value in the short form, and 3605 s crosses into
		// h:mm:ss.
		assertEquals("59:59", PlaybackServiceHelper.makeTimeString(app, 3599));
		assertEquals("1:00:05", PlaybackServiceHelper.makeTimeString(app, 3605));
	}
}
