/*
 * Searches songs by the keywords in the intent and lists the results one page at a time.
 * SearchSongTask runs with CMD_KEYWORD for the first page and with CMD_URL plus a stored link for
 * later pages. It feeds rows into the adapter through SST_OnDataReady and delivers the page's next
 * and previous links through SST_OnPagerReady, which sets up the footer pager. The adapter holds
 * the rows, the latest SearchPage links and the current page number, and passes to the next
 * instance on a configuration change once loading has finished. Tapping a row opens SongActivity
 * for that result.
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

import com.fenvitix.kitylove.icemusic.task.SearchPage;
import com.fenvitix.kitylove.icemusic.task.SearchResult;
import com.fenvitix.kitylove.icemusic.task.SearchSongTask;
import com.fenvitix.kitylove.icemusic.utils.HeaderViewHelper;
import com.fenvitix.kitylove.icemusic.utils.PagerBarHelper;

import java.util.LinkedList;
import java.util.List;

public class SearchActivity extends ListActivity implements SearchSongTask.Listener {
	private static final String P_KEYWORDS = "kw";
	
	public static void startActivity(Context ctx, String keywords) {
		Intent intent = new Intent(ctx, SearchActivity.class);
		intent.putExtra(P_KEYWORDS, keywords);
		ctx.startActivity(intent);
	}
	
	private MyAdapter mAdapter = null;
	private SearchSongTask mTask = null;
	
	private HeaderViewHelper mHeaderView = null;
	private PagerBarHelper mPagerView = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		AdsView.createAdWhirl(this);
		
		// get parameters from intent
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		
		//register header view UI and event handler
		mHeaderView = new HeaderViewHelper(this);
		mHeaderView.setTitle(b.getString(P_KEYWORDS));
		mHeaderView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//register footer view UI and event handler
		mPagerView = new PagerBarHelper(findViewById(R.id.FooterBar), this);
		mPagerView.setNextOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next does nothing until a pager with a next link has arrived.
				if( mAdapter == null || mAdapter.mPager.mNextLink == null ) {
					return;
				}
				// The old rows are cleared first so the new page replaces the list instead of
				// extending it, and the footer stays hidden until SST_OnPagerReady shows it again.
				mAdapter.mSR.clear();
				mAdapter.notifyDataSetChanged();
				mPagerView.hideFooter();
				// The page number is raised before the fetch so SST_OnPagerReady displays the new
				// number.
				mAdapter.mCurrentPageNo++;
		    	mTask = new SearchSongTask(SearchActivity.this);
		    	// Page fetches pass CMD_URL with a link, while the initial search in onCreate passes
		    	// CMD_KEYWORD with the keywords.
		    	mTask.execute(SearchSongTask.CMD_URL, mAdapter.mPager.mNextLink);
			}
		});
		mPagerView.setPrevOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( mAdapter == null || mAdapter.mPager.mPrevLink == null ) {
					return;
				}
				mAdapter.mSR.clear();
				mAdapter.notifyDataSetChanged();
				mPagerView.hideFooter();
				// The page number never drops below 1, which keeps the row numbering in getView
				// from going negative.
				if( mAdapter.mCurrentPageNo > 1) {
					mAdapter.mCurrentPageNo--;
				}
				mTask = new SearchSongTask(SearchActivity.this);
				mTask.execute(SearchSongTask.CMD_URL, mAdapter.mPager.mPrevLink);
			}
		});
		
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if( mAdapter == null ) {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);		
			
			//start download search result
			mTask = new SearchSongTask(this);
			mTask.execute(SearchSongTask.CMD_KEYWORD, b.getString(P_KEYWORDS));
		} else {
			//a retained adapter already holds the search results,
			//so just reattach it
			mAdapter.mActivity = this;
			setListAdapter(mAdapter);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the adapter, with its rows, pager links and page number, to the next instance.
		// While a page still loads nothing is handed on, so the next instance searches again.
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
		mAdapter = null;
		
		super.onDestroy();
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if( mAdapter == null ) return;
		SearchResult sr = mAdapter.getItem(position);
		if( sr == null ) return;
		SongActivity.startActivity(this, sr);
	}
	
	public void SST_OnBegin() {
		mHeaderView.showProgress();
		// The footer stays hidden for the whole load, and only SST_OnPagerReady brings it back.
		mPagerView.hideFooter();
	}

	/**
	 * Rows arrive one at a time, and once onDestroy has cleared mAdapter they are dropped.
	 */
	public void SST_OnDataReady(SearchResult sr) {
		if( mAdapter != null ) {
			mAdapter.add(sr);
		}
	}

	public void SST_OnFinished(boolean bError) {
		mHeaderView.hideProgress();
	}

	public void SST_OnPagerReady(SearchPage sp) {
		// Each pager button is shown only if the page supplied its link.
		if( sp.mNextLink == null ) {
			mPagerView.hideNext();
		} else {
			mPagerView.showNext();
		}
		
		if( sp.mPrevLink == null ) {
			mPagerView.hidePrev();
		} else {
			mPagerView.showPrev();
		}
		
		mPagerView.showFooter();
		
		if( mAdapter != null ) {
			// The Next and Prev listeners read these stored links on the following click.
			mAdapter.mPager = sp;
			mPagerView.setPageNo(mAdapter.mCurrentPageNo);
		}
	}
	
	private static class MyAdapter extends BaseAdapter {
		List<SearchResult> mSR = new LinkedList<SearchResult>();
		SearchPage mPager = new SearchPage();
		/**
		 * The 1-based page number shown in the footer, also used to offset row numbers.
		 */
		int mCurrentPageNo = 1;
		private SearchActivity mActivity = null;
		
		public MyAdapter(SearchActivity sa) {
			mActivity = sa;
		}
		
		public int getCount() {
			return mSR.size();
		}

		public SearchResult getItem(int pos) {
			SearchResult ret = null;
			// An out-of-range position gives null instead of an exception.
			try {
				ret = mSR.get(pos);
			} catch (Exception e) {
			}
			return ret;
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if( convertView == null ) {	//create view
				LayoutInflater inflater = LayoutInflater.from(mActivity);
				v = inflater.inflate(R.layout.search_item, parent, false);
				
				ViewHolder vh = new ViewHolder();
				vh.mTVRowNo = (TextView) v.findViewById(R.id.RowNo);
				vh.mTVSong = (TextView) v.findViewById(R.id.Song);
				vh.mTVArtist = (TextView) v.findViewById(R.id.Artist);
				vh.mTVAlbum = (TextView) v.findViewById(R.id.Album);
				vh.mTVSize = (TextView) v.findViewById(R.id.Size);
				v.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) v.getTag();
			SearchResult sr = getItem(pos);
			if( sr != null ) {
				// Row numbers continue across pages at 30 per page: position 0 on page 3 gives
				// 0+1+2*30 = 61, shown as "61."; the sum is done in int before the period is
				// appended.
				vh.mTVRowNo.setText(pos+1+(mCurrentPageNo-1)*30+".");
				vh.mTVSong.setText( sr.mSong );
				vh.mTVSize.setText( sr.mSize );
				// An empty artist or album is replaced by the UNKNOWN_ARTIST or UNKNOWN_ALBUM
				// string resource.
				vh.mTVArtist.setText( sr.mArtist.length() > 0 ? sr.mArtist :
							mActivity.getResources().getString(R.string.UNKNOWN_ARTIST) );
				vh.mTVAlbum.setText( sr.mAlbum.length() > 0 ? sr.mAlbum : 
					mActivity.getResources().getString(R.string.UNKNOWN_ALBUM) );
			}
			return v;
		}
		
		public void add(SearchResult sr) {
			mSR.add(sr);
			notifyDataSetChanged();
		}
		
		private static class ViewHolder {
			TextView mTVRowNo;
			TextView mTVSong;
			TextView mTVArtist;
			TextView mTVAlbum;
			TextView mTVSize;
		}
		
	}//class MyAdapter
}
