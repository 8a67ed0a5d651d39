/*
 * Builds the start screen as one list of three sections, each a separator and then a TextListData:
 * rankings from two parallel string arrays, the history held in mHistory, and a single downloads
 * row. The search button opens SearchActivity with the trimmed keywords. onResume refills mHistory
 * from the History provider and tells the adapter. Every row tap is passed to the adapter by its
 * list position.
 */
package com.fenvitix.kitylove.icemusic;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvitix.kitylove.icemusic.data.History;
import com.fenvitix.kitylove.icemusic.task.SearchResult;
import com.fenvitix.kitylove.icemusic.utils.HybridListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: a search box over the rankings, the songs recently opened and the downloads.
 */
public class HomeActivity extends ListActivity {
	private HybridListAdapter<HomeActivity> mAdapter = null;
	/**
	 * The history section's callbacks read this list live, so onResume refills it in place instead
	 * of replacing it, and the section keeps seeing the same list.
	 */
	private final List<SearchResult> mHistory = new ArrayList<SearchResult>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

		final EditText keywords = (EditText) findViewById(R.id.Keywords);
		findViewById(R.id.SearchBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String kw = keywords.getText().toString().trim();
				// A blank or all-space entry trims to empty and starts no search.
				if( kw.length() > 0 ) {
					SearchActivity.startActivity(HomeActivity.this, kw);
				}
			}
		});

		final String[] names = getResources().getStringArray(R.array.ranking_names);
		// Read by index alongside names, so the two arrays must have the same length and order:
		// names[i] is shown and urls[i] is opened.
		final String[] urls = getResources().getStringArray(R.array.ranking_urls);
		mAdapter = new HybridListAdapter<HomeActivity>(this);
		mAdapter.addSeperator(getString(R.string.rankings));
		mAdapter.addData(new TextListData() {
			public int getCount() { return names.length; }
			public Object getItem(int pos) { return names[pos]; }
			public void onListItemClick(int pos) {
				RankingActivity.startActivity(HomeActivity.this, names[pos], urls[pos]);
			}
		});
		mAdapter.addSeperator(getString(R.string.history));
		mAdapter.addData(new TextListData() {
			public int getCount() { return mHistory.size(); }
			public Object getItem(int pos) { return mHistory.get(pos).mSong; }
			public void onListItemClick(int pos) {
				// The entries carry the song and album URLs that SongActivity stored, so reopening
				// a song needs no new search.
				SongActivity.startActivity(HomeActivity.this, mHistory.get(pos));
			}
		});
		mAdapter.addSeperator(getString(R.string.downloads));
		mAdapter.addData(new TextListData() {
			// A single fixed row, labelled like its section header.
			public int getCount() { return 1; }
			public Object getItem(int pos) { return getString(R.string.downloads); }
			public void onListItemClick(int pos) {
				startActivity(new Intent(HomeActivity.this, DownloadActivity.class));
			}
		});
		setListAdapter(mAdapter);
	}

	/**
	 * Reloads the history, newest first, so a song opened a moment ago shows on return.
	 */
	public void onResume() {
		super.onResume();
		mHistory.clear();
		Cursor c = getContentResolver().query(History.CONTENT_URI, null, null, null, "_id DESC");
		if( c != null ) {
			while( c.moveToNext() ) {
				SearchResult sr = new SearchResult();
				sr.mSong = c.getString(c.getColumnIndexOrThrow("song"));
				sr.mArtist = c.getString(c.getColumnIndexOrThrow("artist"));
				sr.mAlbum = c.getString(c.getColumnIndexOrThrow("album"));
				sr.mSongURL = c.getString(c.getColumnIndexOrThrow("surl"));
				sr.mAlbumURL = c.getString(c.getColumnIndexOrThrow("aurl"));
				mHistory.add(sr);
			}
			c.close();
		}
		// Tells the list that the history section's size and rows may have changed, so it asks for
		// them again.
		mAdapter.notifyDataSetChanged();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		mAdapter.onListItemClick(position);
	}

	/**
	 * A section of one-line text rows.
	 */
	private static abstract class TextListData extends HybridListAdapter.HybridListData {
		/**
		 * Row ids are just the positions within the section.
		 */
		public long getItemId(int pos) { return pos; }
		public void bindView(Object obj, HybridListAdapter.ViewHolder vh) {
			vh.mTVText.setText((String) obj);
		}
	}
}
