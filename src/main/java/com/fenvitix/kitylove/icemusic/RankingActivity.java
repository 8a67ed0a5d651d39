/*
 * Shows a ranking chart. RankingTask downloads the list at the URL passed in the intent and hands
 * over rows one at a time through RT_OnReady, which appends each row to the adapter. Tapping a row
 * runs a SearchActivity search for that track name. On a configuration change, the adapter and its
 * rows pass to the new instance if the download has finished, so the list is not fetched again.
 * onDestroy cancels the task and clears the adapter field, so late callbacks add nothing.
 */
package com.fenvitix.kitylove.icemusic;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitix.kitylove.icemusic.task.RankingTask;
import com.fenvitix.kitylove.icemusic.utils.HeaderViewHelper;

import java.util.LinkedList;
import java.util.List;

public class RankingActivity extends ListActivity implements RankingTask.Listener {
	private static final String P_RANKNAME = "rname";
	private static final String P_RANKURL = "rurl";
	
	public static void startActivity(Context ctx, String rankName, String rankURL) {
		Intent intent = new Intent(ctx, RankingActivity.class);
		intent.putExtra(P_RANKNAME, rankName);
		intent.putExtra(P_RANKURL, rankURL);
		ctx.startActivity(intent);
	}
	
	private HeaderViewHelper mHeaderView = null;
	private MyAdapter mAdapter = null;	
	private RankingTask mTask = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ranking);
		AdsView.createAdMobAd(this, "game, job, shop, computer, girl, music, car");
		
		// get parameters from intent
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		
		//register header view UI and event handler
		mHeaderView = new HeaderViewHelper(this);
		mHeaderView.setTitle(b.getString(P_RANKNAME));
		mHeaderView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// A non-null value is the adapter handed on by the previous instance's
		// onRetainNonConfigurationInstance.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if( mAdapter == null ) {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);		
			
			//start download ranking list
			mTask = new RankingTask(this);
			mTask.execute( b.getString(P_RANKURL) );
		} else {
			//adapter retained from onRetainNonConfigurationInstance()
			//already holds the ranking data, so just reattach it
			mAdapter.mActivity = this;
			setListAdapter(mAdapter);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the adapter, with its data, to the next instance across a configuration change.
		// While the download still runs nothing is handed on, so the next instance starts it again.
		if( mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED ) {
			return null;
		}
		return mAdapter;
	}
	
	public void onDestroy() {
		if( mTask != null ) {
			mTask.cancel(true);
			mTask = null;
		}

		getListView().setAdapter(null);
		// With the field cleared, RT_OnReady and onListItemClick ignore anything that arrives
		// after destroy, while an adapter already handed on still reaches the next instance.
		mAdapter = null;
		
		super.onDestroy();
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if( mAdapter == null ) return;
		String trackName = mAdapter.getItem(position);
		// getItem returns null for a position outside the list, so such a click does nothing.
		if( trackName == null ) return;
		SearchActivity.startActivity(this, trackName);
	}

	@Override
	public void RT_OnBegin() {
		// The header progress indicator covers the whole download, from RT_OnBegin to
		// RT_OnFinished, whether or not the download failed.
		mHeaderView.showProgress();
	}

	@Override
	public void RT_OnFinished(boolean bError) {
		mHeaderView.hideProgress();
	}

	@Override
	public void RT_OnReady(String trackName, String artist) {
		if( mAdapter != null ) {
			mAdapter.add( trackName, artist );
		}
	}
	
	/**
	 * Keeps song and artist in two parallel lists of equal length, because add appends to both
	 * together; index i in one matches index i in the other.
	 */
	private static class MyAdapter extends BaseAdapter {
		private List<String> mArtists = new LinkedList<String>();
		private List<String> mSongs = new LinkedList<String>();
		/**
		 * Used to inflate rows, and reassigned when the adapter is reattached to a new activity
		 * instance.
		 */
		private RankingActivity mActivity = null;
		
		public MyAdapter(RankingActivity activity) {
			mActivity = activity;
		}
		
		public int getCount() {
			return mSongs.size();
		}

		public String getItem(int position) {
			String ret = null;
			// Any failed lookup, such as an out-of-range position, yields null instead of
			// throwing.
			try {
				ret = mSongs.get(position);
			} catch (Exception e) {
			}
			return ret;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are inflated only when no recycled view is offered, and their text views are
			// cached in a ViewHolder tag.
			if( v == null ) {
				LayoutInflater inflater = LayoutInflater.from(mActivity);
				v = inflater.inflate(R.layout.ranking_item, parent, false);
			
				ViewHolder vh = new ViewHolder();
				vh.mTVArtist = (TextView) v.findViewById(R.id.Artist);
				vh.mTVSong = (TextView) v.findViewById(R.id.Title);
				v.setTag(vh);
			}
			
			ViewHolder vh = (ViewHolder) v.getTag();
			String trackname = getItem(position);
			String artistName = mArtists.get(position);
			if( trackname != null ) {
				vh.mTVSong.setText(trackname);
				vh.mTVArtist.setText(artistName);
			}
			return v;
		}
		
		public void add( String trackName, String artist ) {
			mSongs.add(trackName);
			mArtists.add(artist);
			// Each appended row redraws the list, so rows appear as the download delivers them.
			notifyDataSetChanged();
		}

		private class ViewHolder {
			TextView mTVArtist;
			TextView mTVSong;
		}
	}//class MyAdapter
}
