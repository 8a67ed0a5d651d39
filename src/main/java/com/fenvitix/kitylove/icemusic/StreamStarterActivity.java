/*
 * A screen with no layout. It binds to PlaybackService, and once connected it opens the file or
 * URL from its extras in the service, starts PlayerActivity with the same title, artist, album and
 * lyric, and finishes. If the bind fails it finishes at once. onDestroy always unbinds, and the
 * helper ignores that call when nothing was bound.
 */
package com.fenvitix.kitylove.icemusic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.fenvitix.kitylove.icemusic.service.PlaybackServiceHelper;

/**
 * Has the playback service open a file or a stream, then hands over to PlayerActivity.
 */
public class StreamStarterActivity extends Activity {
	/**
	 * Extra keys shared by makeIntent and the connection callback.
	 */
	private static final String P_FILENAME = "filename";
	private static final String P_TITLE = "title";
	private static final String P_ARTIST = "artist";
	private static final String P_ALBUM = "album";
	private static final String P_LYRIC = "lyric";

	/**
	 * newTask is for a start from outside an activity, such as a broadcast receiver.
	 */
	public static Intent makeIntent(Context ctx, String filename, String title, String artist,
			String album, String lyric, boolean newTask) {
		Intent intent = new Intent(ctx, StreamStarterActivity.class);
		intent.putExtra(P_FILENAME, filename);
		intent.putExtra(P_TITLE, title);
		intent.putExtra(P_ARTIST, artist);
		intent.putExtra(P_ALBUM, album);
		intent.putExtra(P_LYRIC, lyric);
		if( newTask ) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	public static void startActivity(Context ctx, String filename, String title, String artist,
			String album, String lyric) {
		// Always adds FLAG_ACTIVITY_NEW_TASK, so the caller need not be an activity.
		ctx.startActivity(makeIntent(ctx, filename, title, artist, album, lyric, true));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( ! PlaybackServiceHelper.bindToService(this, mOsc) ) {
			finish();
		}
	}

	public void onDestroy() {
		PlaybackServiceHelper.unbindFromService(this);
		super.onDestroy();
	}

	private ServiceConnection mOsc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			Bundle b = getIntent().getExtras();
			String url = b.getString(P_FILENAME);
			// mService is set only when the binder was a PlaybackService.LocalBinder. Otherwise
			// the URL is not opened, but PlayerActivity still starts.
			if( PlaybackServiceHelper.mService != null ) {
				PlaybackServiceHelper.mService.open(url);
			}
			PlayerActivity.startActivity(StreamStarterActivity.this, url, b.getString(P_TITLE),
					b.getString(P_ARTIST), b.getString(P_ALBUM), b.getString(P_LYRIC));
			// Finishing here leads to onDestroy, which releases this screen's binding.
			finish();
		}

		public void onServiceDisconnected(ComponentName classname) {
		}
	};
}
