/*
 * Lists the downloaded songs, newest first, through a cursor over the Downloaded table bound to a
 * two-line row of title over artist. The header closes the screen. Tapping a row broadcasts
 * DOWNLOAD_OPEN with that row's URI and leaves the opening to DownloadReceiver. The cursor stays
 * open for as long as the adapter needs it and is closed in onDestroy.
 */
package com.fenvitix.kitylove.icemusic;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.fenvitix.kitylove.icemusic.data.Downloaded;
import com.fenvitix.kitylove.icemusic.service.DownloadReceiver;
import com.fenvitix.kitylove.icemusic.utils.HeaderViewHelper;

/**
 * The songs downloaded; tapping one plays its file.
 */
public class DownloadActivity extends ListActivity {
	private Cursor mCursor = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download);

		HeaderViewHelper headerView = new HeaderViewHelper(this);
		headerView.setTitle(getString(R.string.downloads));
		headerView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// _id DESC puts the newest row first, since DownloadProvider makes _id an AUTOINCREMENT
		// key.
		mCursor = getContentResolver().query(Downloaded.CONTENT_URI, null, null, null, "_id DESC");
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor,
				new String[] { "title", "artist" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	public void onDestroy() {
		if( mCursor != null ) {
			mCursor.close();
		}
		super.onDestroy();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// id is the row's _id as SimpleCursorAdapter reports it, so the appended URI names that
		// one downloaded row.
		sendBroadcast(new Intent("muzilla.intent.action.DOWNLOAD_OPEN",
				ContentUris.withAppendedId(Downloaded.CONTENT_URI, id), this, DownloadReceiver.class));
	}
}
