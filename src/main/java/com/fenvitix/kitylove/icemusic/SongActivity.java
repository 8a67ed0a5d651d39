/*
 * Shows the SearchResult passed in the intent: its artist, album and size, and a cover and album
 * song list that AlbumTask fills in after onCreate starts it. Opening the screen also records the
 * song in History. Play and Download both run SongLinkTask on the song URL. mbDownload remembers
 * which button started it, and SLT_OnReady then either queues the resolved link and wakes
 * DownloadReceiver or starts StreamStarterActivity. Both tasks show the header progress from begin
 * to end and are cancelled in onDestroy.
 */
package com.fenvitix.kitylove.icemusic;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitix.kitylove.icemusic.data.DownloadQueue;
import com.fenvitix.kitylove.icemusic.data.History;
import com.fenvitix.kitylove.icemusic.service.DownloadReceiver;
import com.fenvitix.kitylove.icemusic.task.AlbumTask;
import com.fenvitix.kitylove.icemusic.task.SearchResult;
import com.fenvitix.kitylove.icemusic.task.SongLinkTask;
import com.fenvitix.kitylove.icemusic.utils.HeaderViewHelper;

/**
 * One song: its details, album cover and album songs. Play and Download first resolve the song's
 * real link.
 */
public class SongActivity extends ListActivity implements AlbumTask.Listener, SongLinkTask.Listener {
	/**
	 * Extra key for the Serializable SearchResult, which startActivity and onCreate must agree on.
	 */
	private static final String P_SONG = "sr";

	public static void startActivity(Context ctx, SearchResult sr) {
		Intent intent = new Intent(ctx, SongActivity.class);
		intent.putExtra(P_SONG, sr);
		ctx.startActivity(intent);
	}

	private SearchResult mSR = null;
	private HeaderViewHelper mHeaderView = null;
	private ArrayAdapter<String> mAdapter = null;
	private AlbumTask mTask = null;
	private SongLinkTask mLinkTask = null;
	/**
	 * Set on each tap and read only when a link arrives, so the latest tap decides whether the
	 * link is queued or played.
	 */
	private boolean mbDownload = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.song);

		mSR = (SearchResult) getIntent().getSerializableExtra(P_SONG);

		mHeaderView = new HeaderViewHelper(this);
		mHeaderView.setTitle(mSR.mSong);
		mHeaderView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.Artist)).setText(mSR.mArtist.length() > 0 ? mSR.mArtist
				: getString(R.string.UNKNOWN_ARTIST));
		((TextView) findViewById(R.id.Album)).setText(mSR.mAlbum.length() > 0 ? mSR.mAlbum
				: getString(R.string.UNKNOWN_ALBUM));
		((TextView) findViewById(R.id.Size)).setText(mSR.mSize);

		findViewById(R.id.PlayBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startLinkTask(false);
			}
		});
		findViewById(R.id.DownloadBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startLinkTask(true);
			}
		});

		// Each opening inserts a History row with the five columns HomeActivity reads back in
		// onResume.
		ContentValues values = new ContentValues();
		values.put("song", mSR.mSong);
		values.put("artist", mSR.mArtist);
		values.put("album", mSR.mAlbum);
		values.put("surl", mSR.mSongURL);
		values.put("aurl", mSR.mAlbumURL);
		getContentResolver().insert(History.CONTENT_URI, values);

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(mAdapter);
		// AlbumTask reports through the AT_ callbacks, and each album song is appended to mAdapter
		// as it arrives.
		mTask = new AlbumTask(this);
		mTask.execute(mSR.mAlbumURL);
	}

	public void onDestroy() {
		if( mTask != null ) {
			// Both tasks are cancelled with interruption allowed, so their work can stop once the
			// screen is gone.
			mTask.cancel(true);
			mTask = null;
		}
		if( mLinkTask != null ) {
			mLinkTask.cancel(true);
			mLinkTask = null;
		}
		super.onDestroy();
	}

	private void startLinkTask(boolean bDownload) {
		mbDownload = bDownload;
		// mLinkTask holds the latest task, which is the one onDestroy cancels.
		mLinkTask = new SongLinkTask(this);
		mLinkTask.execute(mSR.mSongURL);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping an album song's name starts a new search for it.
		SearchActivity.startActivity(this, mAdapter.getItem(position));
	}

	public void AT_OnBegin() {
		mHeaderView.showProgress();
	}

	public void AT_OnAlbumArtReady(Bitmap bmp) {
		((ImageView) findViewById(R.id.AlbumArt)).setImageBitmap(bmp);
	}

	public void AT_OnAlbumSongReady(String song) {
		mAdapter.add(song);
	}

	public void AT_OnEnd(boolean failed) {
		mHeaderView.hideProgress();
	}

	public void SLT_OnBegin() {
		mHeaderView.showProgress();
	}

	public void SLT_OnReady(String url) {
		if( mbDownload ) {
			ContentValues values = new ContentValues();
			values.put("uri", url);
			values.put("title", mSR.mSong);
			values.put("artist", mSR.mArtist);
			values.put("album", mSR.mAlbum);
			values.put("lyric", mSR.mLyricURL);
			// Status 0 marks a fresh queue row. DownloadService fetches every row whose status is
			// not 200 and stores the result code there.
			values.put("status", 0);
			getContentResolver().insert(DownloadQueue.CONTENT_URI, values);
			// The broadcast goes explicitly to DownloadReceiver, and the queued row is already in
			// place before it fires.
			sendBroadcast(new Intent("muzilla.intent.action.DOWNLOAD_WAKEUP", null, this, DownloadReceiver.class));
		} else {
			// Plays through StreamStarterActivity, which opens the URL in PlaybackService before
			// showing PlayerActivity.
			StreamStarterActivity.startActivity(this, url, mSR.mSong, mSR.mArtist, mSR.mAlbum, mSR.mLyricURL);
		}
	}

	public void SLT_OnEnd(boolean failed) {
		mHeaderView.hideProgress();
	}
}
