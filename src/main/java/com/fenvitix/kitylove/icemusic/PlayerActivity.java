/*
 * Runs the player screen for one song. It shows the title, artist and album from the launching
 * intent, fetches album art and lyrics in background tasks, and controls a playback service
 * reached through PlaybackServiceHelper.mService. onStart binds to that service, registers a
 * receiver for play-state, metadata and playback-complete broadcasts, and starts a refresh loop on
 * mHandler that reschedules itself; onStop tears these down in reverse order. refreshNow draws the
 * position and progress and returns the delay until the next pass, and queueNextRefresh keeps at
 * most one refresh message pending. The seek bar spans 0-1000 scaled onto mDuration, and
 * mPosOverride holds a dragged position so the display follows the finger instead of the service.
 */
package com.fenvitix.kitylove.icemusic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.fenvitix.kitylove.icemusic.service.PlaybackServiceHelper;
import com.fenvitix.kitylove.icemusic.task.AlbumArtTask;
import com.fenvitix.kitylove.icemusic.task.LyricTask;

public class PlayerActivity extends Activity 
			implements AlbumArtTask.Listener, LyricTask.Listener {
	
	/**
	 * Extra keys written by startActivity and read back in onCreate, so both sides go through
	 * these same constants.
	 */
	private static final String P_SONGURL = "url";		//parameter key
	private static final String P_SONG = "song";		//parameter key
	private static final String P_ARTIST = "artist";	//parameter key
	private static final String P_ALBUM = "album";		//parameter key
	private static final String P_LYRICURL = "lyricurl";  //parameter key

	private static final int MSG_REFRESH = 1;
	private static final int MSG_QUIT = 2;
	
	/**
	 * Track length in milliseconds, set by updateTrackInfo; while it is zero or less, refreshNow
	 * shows --:-- and a full bar.
	 */
	private long mDuration;
	/**
	 * True from onStop until the next onStart; queueNextRefresh checks it, so the refresh loop
	 * stops rescheduling once the activity is stopped.
	 */
	private boolean mbPaused;
	
	private AlbumArtTask mTask = null;
	private LyricTask mLyricTask = null;
	private View mLyricView = null;
	private Button mLyricBtn = null;
	
	private SeekBar mProgress = null;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	/**
	 * Time of the last seek sent during a drag, used to allow at most one seek per 250 ms;
	 * onStartTrackingTouch resets it to zero so the first drag event seeks at once.
	 */
	private long mLastSeekEventTime;
	private Button mPlayBtn;
	private Button mPauseBtn;
	/**
	 * A value of -1 means no override, and refreshNow then asks the service for the real position.
	 */
	private long mPosOverride = -1; //milli second
	/**
	 * Tells onProgressChanged whether a change is part of a drag, in which case mPosOverride is
	 * left set.
	 */
	private boolean mFromTouch = false;
	
 	/**
 	 * Launches the player with the stream URL, display fields and lyric URL packed as extras;
 	 * onCreate reads the display fields and the lyric URL back from the bundle.
 	 */
 	public static void startActivity(Context ctx,
 			String url, String song, String artist, String album, String lyricURL) {
		Intent intent = new Intent(ctx, PlayerActivity.class);
		intent.putExtra(P_SONGURL, url);
		intent.putExtra(P_SONG, song);
		intent.putExtra(P_ARTIST, artist);
		intent.putExtra(P_ALBUM, album);
		intent.putExtra(P_LYRICURL, lyricURL);
		ctx.startActivity(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.player);
        
        AdsView.createAdWhirl(this);

        mProgress = (SeekBar) findViewById(R.id.SeekBar);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        // refreshNow and the seek listener both scale against mDuration using this same 1000.
        mProgress.setMax(1000);
        mCurrentTime = (TextView) findViewById(R.id.CurrentTime);
        mTotalTime = (TextView) findViewById(R.id.TotalTime);
        mLyricView = findViewById(R.id.LyricPanel);
        mLyricBtn = (Button) findViewById(R.id.LyricBtn);
        mLyricBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles the lyric panel; LT_OnBegin hides the button, and LT_OnReady shows it
				// again once lyrics arrive.
				if( mLyricView.getVisibility() == View.INVISIBLE ) {
					mLyricView.setVisibility(View.VISIBLE);
				} else {
					mLyricView.setVisibility(View.INVISIBLE);
				}
			}
		});
        
        mPlayBtn = (Button) findViewById(R.id.PlayBtn);
        mPlayBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if( PlaybackServiceHelper.mService != null ) {
					PlaybackServiceHelper.mService.play();
					// Redraws at once so the time and bar reflect the new state without waiting
					// for the queued refresh.
					refreshNow();
					showPlayPauseButton();
				}
			}
		});
        mPauseBtn = (Button) findViewById(R.id.PauseBtn);
        mPauseBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if( PlaybackServiceHelper.mService != null ) {
					PlaybackServiceHelper.mService.pause();
					refreshNow();
					showPlayPauseButton();
				}
			}
		});
        
        Button backBtn = (Button) findViewById(R.id.BackBtn);
        backBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        // get parameters from intent
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        
        TextView tvSongTitle = (TextView) findViewById(R.id.SongTitle);
        TextView tvArtist = (TextView) findViewById(R.id.Artist);
        TextView tvAlbum = (TextView) findViewById(R.id.Album);
        
        tvSongTitle.setText( b.getString(P_SONG) );
        tvArtist.setText( b.getString(P_ARTIST) );
        tvAlbum.setText( b.getString(P_ALBUM) );
        
        //start the album art download task
        mTask = new AlbumArtTask(this, this);
        // The bitmap that comes back is put on screen by AAT_OnReady.
        mTask.execute(b.getString(P_ARTIST), b.getString(P_ALBUM));
        
        //start lyric download task
        mLyricTask = new LyricTask(this);
        // Progress comes back through LT_OnBegin, LT_OnReady and LT_OnEnd, which show or hide the
        // lyric panel and button.
        mLyricTask.execute(b.getString(P_LYRICURL));
    }
	
	public void onStart() {
		super.onStart();
        mbPaused = false;
		// If binding fails, the quit is posted through mHandler as MSG_QUIT rather than calling
		// finish inside onStart.
		if( ! PlaybackServiceHelper.bindToService(this, mOsc) ) {
			mHandler.sendEmptyMessage(MSG_QUIT);
		}
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenvitix.kitylove.icemusicplaystatechanged");
        filter.addAction("com.fenvitix.kitylove.icemusicmetachanged");
        filter.addAction("com.fenvitix.kitylove.icemusicplaybackcomplete");
        // onStop must unregister this same receiver object.
        registerReceiver(mStatusListener, new IntentFilter(filter));
        
        // Before the service connects, updateTrackInfo returns early and refreshNow returns 500,
        // so the loop polls every half second until the binding completes and mOsc fills in the
        // track info.
        updateTrackInfo();
        long next = refreshNow();
        queueNextRefresh(next);
	}
	
	public void onStop() {
		mbPaused = true;
		
		// Drops any queued refresh; mbPaused, set just above, stops queueNextRefresh from adding
		// another.
		mHandler.removeMessages(MSG_REFRESH);
        unregisterReceiver(mStatusListener);
        PlaybackServiceHelper.unbindFromService(this);
        
        super.onStop();
	}
	
	public void onResume() {
		super.onResume();
		updateTrackInfo();
	}
	
	public void onDestroy() {
		// Both downloads are cancelled, so neither delivers to its listener after destroy.
		if( mTask != null ) {
			mTask.cancel(true);
		}
		if( mLyricTask != null ) {
			mLyricTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Of the album art callbacks, only AAT_OnReady acts, putting the bitmap into the AlbumArt
	 * view.
	 */
	public void AAT_OnBegin() {
		//do nothing
	}

	public void AAT_OnFinished(boolean bError) {
		//do nothing
	}

	public void AAT_OnReady(Bitmap bmp) {
		ImageView iv = (ImageView) findViewById(R.id.AlbumArt);
		iv.setImageBitmap(bmp);
	}
	
	// Refresh track info and buttons once the playback service is bound
	private ServiceConnection mOsc = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            updateTrackInfo();
            showPlayPauseButton();
        }
        public void onServiceDisconnected(ComponentName classname) {
        }
    };
	
    //This will handle user seek bar change event
	private OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener()
	{
		@Override
		//user touch begin, 
		public void onStartTrackingTouch(SeekBar seekBar) {
			mLastSeekEventTime = 0;
			mFromTouch = true;
		}
		
		//if user drag seek bar, onProgressChanged will be called again and again and again...
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress calls from refreshNow also land here with fromUser false, and this check
			// keeps them from turning into seeks.
			if (!fromUser || (PlaybackServiceHelper.mService == null)) {
				return;
			}
			// seek at most every 250ms based on current time
			long now = SystemClock.elapsedRealtime();
			if ((now - mLastSeekEventTime) > 250) {
				// Example: mDuration 200000 ms and progress 250 give a seek to 50000 ms;
				// multiplying in long before dividing keeps the precision.
				mLastSeekEventTime = now;
				// progress value, range 0-1000 (set in onCreate)
				mPosOverride = mDuration * progress / 1000;
				// seek the player to desired position
				PlaybackServiceHelper.mService.seek(mPosOverride);
				// During a drag the override is kept, so refreshNow goes on showing the dragged
				// time until onStopTrackingTouch clears it.
				if (!mFromTouch) {
					// not dragging: refresh the UI right away
					refreshNow();
					mPosOverride = -1;
				}
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			//user finished touching the seek bar
			mPosOverride = -1;
			mFromTouch = false;
		}
	};
	
	// Broadcast receiver listen to play state change
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals("com.fenvitix.kitylove.icemusicmetachanged")) {
                updateTrackInfo();
                showPlayPauseButton();
                // A 1 ms delay replaces any pending refresh, so the new track's position shows
                // almost at once.
                queueNextRefresh(1);
            } else if (action.equals("com.fenvitix.kitylove.icemusicplaybackcomplete")) {
                // The end of playback closes the player.
                finish();
            } else if (action.equals("com.fenvitix.kitylove.icemusicplaystatechanged")) {
                showPlayPauseButton();
            }
        }
    };
    
    // Schedule a UI refresh after the given delay unless the activity is stopped
    private void queueNextRefresh(long delay) {
        if (!mbPaused) {
            Message msg = mHandler.obtainMessage(MSG_REFRESH);
            // Removing queued refreshes first keeps only one pending, even when both the handler
            // loop and a broadcast ask for one.
            mHandler.removeMessages(MSG_REFRESH);
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    // Refresh the UI - progress etc, will return next visual refresh interval
    private long refreshNow() {
        if (PlaybackServiceHelper.mService == null) {
            return 500;
        }
        
        // A position set by a drag takes precedence over the service's own position.
        long pos = mPosOverride < 0 ? PlaybackServiceHelper.mService.position() : mPosOverride;
        // Example: pos 12345 ms gives remaining 655 ms, so the next pass falls on the next whole
        // second of playback.
        long remaining = 1000 - (pos % 1000);
        if ((pos >= 0) && (mDuration > 0)) {
        	//update current playing time
        	mCurrentTime.setText(PlaybackServiceHelper.makeTimeString(this, pos / 1000));
        	if( PlaybackServiceHelper.mService.isPlaying() ) {
				mCurrentTime.setVisibility(View.VISIBLE);
			} else {
				//toggle current playing position visibility
				int vis = mCurrentTime.getVisibility();
				// When paused, each pass flips the visibility, and with the 500 ms delay below the
				// time blinks on and off.
				mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
				remaining = 500;//blink the time per 500ms
			}
        	
        	// Example: pos 12345 with mDuration 200000 gives 1000*12345/200000 = 61 in long
        	// arithmetic, so the bar sits at 61 of 1000.
        	mProgress.setProgress((int) (1000 * pos / mDuration));
        } else {
            mCurrentTime.setText("--:--");
            // With no valid position or duration, placeholder text and a full bar are shown.
            mProgress.setProgress(1000);
        }
        
        //delay until the next UI refresh
        return remaining;
    }
    
    // Update the track duration and total time display
    private void updateTrackInfo() {
        if (PlaybackServiceHelper.mService == null) {
            return;
        }
        
        //track duration in milliseconds
        mDuration = PlaybackServiceHelper.mService.duration();
        // makeTimeString is given whole seconds, so the milliseconds are divided by 1000 first, as
        // with the current time in refreshNow.
        mTotalTime.setText(PlaybackServiceHelper.makeTimeString(this, mDuration / 1000));
    }

    /**
     * Exactly one of Play and Pause is shown; with no service bound, Play is shown.
     */
    private void showPlayPauseButton() {
    	if( PlaybackServiceHelper.mService != null && PlaybackServiceHelper.mService.isPlaying() ) {
    		mPlayBtn.setVisibility(View.GONE);
    		mPauseBtn.setVisibility(View.VISIBLE);
    	} else {
    		mPlayBtn.setVisibility(View.VISIBLE);
    		mPauseBtn.setVisibility(View.GONE);
    	}
    }
    
    private final Handler mHandler = new Handler() {

		// MSG_REFRESH redraws and re-queues itself with the returned delay, forming the loop that
		// onStop breaks; MSG_QUIT comes from a failed bind in onStart.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				long next = refreshNow();
				queueNextRefresh(next);
				break;

			case MSG_QUIT:
				finish();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The lyric panel and button stay hidden while loading and after an error, and both appear
	 * with the text once lyrics arrive.
	 */
	public void LT_OnBegin() {
		mLyricView.setVisibility(View.INVISIBLE);
		mLyricBtn.setVisibility(View.INVISIBLE);
	}

	public void LT_OnEnd(boolean bError) {
		if( bError ) {
			mLyricView.setVisibility(View.INVISIBLE);
			mLyricBtn.setVisibility(View.INVISIBLE);
		}
	}

	public void LT_OnReady(String lyric) {
		mLyricView.setVisibility(View.VISIBLE);
		mLyricBtn.setVisibility(View.VISIBLE);
		TextView tvLyric = (TextView) findViewById(R.id.Lyric);
		tvLyric.setText(lyric);
	}
}
