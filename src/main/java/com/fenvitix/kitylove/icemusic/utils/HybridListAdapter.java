/*
 * Shows several sections, each a HybridListData that reports its own item count, as one flat list
 * for an Android list view, with titled separator rows in between. Every position lookup walks the
 * sections in the order they were added, subtracting each section's count until the position falls
 * inside one. It then hands that section the local index for the item, the row binding or a click.
 * All rows share one layout holding both a header and a content area, and getView shows whichever
 * suits the row.
 */
package com.fenvitix.kitylove.icemusic.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitix.kitylove.icemusic.R;

import java.util.LinkedList;
import java.util.List;

public class HybridListAdapter<ActivityType>  extends BaseAdapter {
	private List<HybridListData> mDataList = new LinkedList<HybridListData>();
	/**
	 * Used as the Context for inflating rows, so the type argument must be a Context or getView
	 * fails on the cast.
	 */
	protected ActivityType mActivity = null;

	public static class ViewHolder {
		public TextView mTVHeader	= null;
		public View mContentView	= null;
		public ImageView mIconView = null;
		public TextView mTVText		= null;
	}
	
	/**
	 * A section that is always exactly one row, whose item is the separator itself, so getView
	 * finds a non-null item and binds the title.
	 */
	private static class HybridListSeperator extends HybridListData {
		private String mTitle = "";
		
		public HybridListSeperator(final String title) {
			mTitle = title;
		}

		public boolean isSeperator() { return true; }
		public int getCount() { return 1; }
		public long getItemId(final int pos) { return -1; }
		public Object getItem(final int pos){ return this; }
		public void onListItemClick(final int pos){}		
		public void bindView(final Object obj, final ViewHolder vh) {
			vh.mTVHeader.setText(mTitle);
		}
	}
	
	public HybridListAdapter(final ActivityType activity) {
		super();
		mActivity = activity;
	}
	
	
	public int getCount() {
		int retval = 0;
		for (HybridListData data : mDataList) {
			retval += data.getCount();
		}
		return retval;
	}
	public Object getItem(final int pos) {
		Object retval = null;
		int curPos = 0;
		for (HybridListData data : mDataList) {
			final int num = data.getCount();
			if (pos < curPos + num) {
				retval = data.getItem(pos - curPos);
				break;
			} else {
				curPos += num;
			}
		}
		return retval;
	}
	/**
	 * Same walk as getItem but returns the section. With counts 1, 3, 1, 2, position 2 passes the
	 * first section (running start 1) and lands in the second, since 2 < 1 + 3; past the end it
	 * returns null.
	 */
	private HybridListData getData(final int pos) {
		HybridListData retval = null;
		int curPos = 0;
		for (HybridListData data : mDataList) {
			final int num = data.getCount();
			if (pos < curPos + num) {
				retval = data;
				break;
			} else {
				curPos += num;
			}
		}
		return retval;
	}
	/**
	 * Local index within that section, 2 − 1 = 1 in the example above, or -1 when the position is
	 * past every section.
	 */
	private int getDataPos(final int pos) {
		int retval = -1;
		int curPos = 0;
		for (HybridListData data : mDataList) {
			final int num = data.getCount();
			if (pos < curPos + num) {
				retval = pos - curPos;
				break;
			} else {
				curPos += num;
			}
		}
		return retval;
	}
	
	public long getItemId(final int pos) {
		return pos;
	}
	
	/**
	 * False because separator rows report themselves disabled through isEnabled, so they cannot be
	 * selected or clicked.
	 */
	public boolean areAllItemsEnabled() {return false;}
	public boolean isEnabled(int position) {
		final HybridListData data = getData(position);
		return (data != null && !data.isSeperator());
	}
	
	
	public View getView(final int pos, View convertView, final ViewGroup parent) {
		View retval = null;
		
		// Inflate the list view
		if(convertView == null)	{
			// Initialize the view
			LayoutInflater inflater = LayoutInflater.from((Context)mActivity);
			retval = inflater.inflate(R.layout.home_list_item, parent, false);
			
			// Bind ViewHolder
			ViewHolder vh = new ViewHolder();
			vh.mTVHeader	= (TextView)retval.findViewById(R.id.Header);
			vh.mContentView	= retval.findViewById(R.id.ContentView);
			vh.mIconView	= (ImageView)retval.findViewById(R.id.Icon);
			vh.mTVText		= (TextView)retval.findViewById(R.id.Text);
			retval.setTag(vh);
		} else {
			retval = convertView;
		}
		
		// Bind data
		ViewHolder vh = (ViewHolder)retval.getTag();
		final HybridListData data = getData(pos);
		if (data != null) {
			// Both visibilities are set on every bind because a recycled row may last have shown
			// the other kind.
			if (data.isSeperator()) {
				vh.mContentView.setVisibility(View.GONE);
				vh.mTVHeader.setVisibility(View.VISIBLE);
			} else {
				vh.mContentView.setVisibility(View.VISIBLE);
				vh.mTVHeader.setVisibility(View.GONE);
			}
		
			final Object obj = getItem(pos);
			if (obj != null) {
				data.bindView(obj, vh);
			}
		}
		
		return retval;
	}
	
	/**
	 * Not a framework callback: the owner forwards the flat position here, and separator or
	 * out-of-range positions are ignored.
	 */
	public void onListItemClick(final int pos) {
		final HybridListData data = getData(pos);
		if (data != null && !data.isSeperator()) {
			final int dataPos = getDataPos(pos);
			if (dataPos >= 0) {
				data.onListItemClick(dataPos);
			}
		}
	}
	
	public void addData(final HybridListData data) {
		mDataList.add(data);
	}
	
	public void addSeperator(final String title) {
		mDataList.add(new HybridListSeperator(title));
	}
	
	/**
	 * Subclasses define one section; positions passed to their methods are local, from 0 to
	 * getCount() − 1.
	 */
	public static abstract class HybridListData {
		
		public boolean isSeperator() { return false; }
		
		public abstract int getCount();		
		public abstract long getItemId(final int pos);		
		public abstract Object getItem(final int pos);
		public abstract void onListItemClick(final int pos);		
		public abstract void bindView(final Object obj, final ViewHolder vh);
	}
}
