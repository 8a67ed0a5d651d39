/*
 * Wraps one MediaPlayer, created on the first open and reused after that. open resets it, prepares
 * the new source in the background and starts it once prepared. mbPrepared guards play, seek,
 * position, duration and isPlaying, so a call made before preparation finishes is ignored or
 * answers -1 or false. Bound screens reach the service through LocalBinder and learn of changes
 * from the three broadcasts.
 */
package com.fenvitix.kitylove.icemusic.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays one file or stream. Screens hear of it through the metachanged, playstatechanged and
 * playbackcomplete broadcasts.
 */
public class PlaybackService extends Service {
	public static final String META_CHANGED = "com.fenvitix.kitylove.icemusicmetachanged";
	public static final String PLAYSTATE_CHANGED = "com.fenvitix.kitylove.icemusicplaystatechanged";
	public static final String PLAYBACK_COMPLETE = "com.fenvitix.kitylove.icemusicplaybackcomplete";

	public class LocalBinder extends Binder {
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private MediaPlayer mPlayer = null;
	/**
	 * False from each open until onPrepared; the player can't be started, sought or asked for
	 * times before then.
	 */
	private boolean mbPrepared = false;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if( mPlayer != null ) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Prepares the path or URL in the background and plays it once prepared.
	 */
	public void open(String path) {
		if( mPlayer == null ) {
			mPlayer = new MediaPlayer();
		}
		mPlayer.reset();
		mbPrepared = false;
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mbPrepared = true;
				// play sends PLAYSTATE_CHANGED before META_CHANGED goes out here.
				play();
				sendBroadcast(new Intent(META_CHANGED));
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				sendBroadcast(new Intent(PLAYBACK_COMPLETE));
			}
		});
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			// A bad path is only logged. mbPrepared stays false, so the service behaves as if
			// nothing were loaded.
			Log.e("MusicZilla", "can't open " + path, e);
		}
	}

	public void play() {
		if( mbPrepared ) {
			mPlayer.start();
			sendBroadcast(new Intent(PLAYSTATE_CHANGED));
		}
	}

	public void pause() {
		if( isPlaying() ) {
			mPlayer.pause();
			sendBroadcast(new Intent(PLAYSTATE_CHANGED));
		}
	}

	public void seek(long ms) {
		if( mbPrepared ) {
			mPlayer.seekTo((int) ms);
		}
	}

	/** In ms; -1 when nothing is loaded. */
	public long position() {
		return mbPrepared ? mPlayer.getCurrentPosition() : -1;
	}

	/** In ms; -1 when nothing is loaded. */
	public long duration() {
		return mbPrepared ? mPlayer.getDuration() : -1;
	}

	public boolean isPlaying() {
		return mbPrepared && mPlayer.isPlaying();
	}
}
