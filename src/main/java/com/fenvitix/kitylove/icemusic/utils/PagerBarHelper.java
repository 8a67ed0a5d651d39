/*
 * Looks up the previous and next buttons and the page number in a footer view once. After that it
 * shows or hides them and sets the page text on request, and it can show the footer itself or
 * remove it from the layout.
 */
package com.fenvitix.kitylove.icemusic.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvitix.kitylove.icemusic.R;

/**
 * Wraps the pager footer: PrevBtn, PageNo and NextBtn inside the given footer view.
 */
public class PagerBarHelper {
	private View mFooter		= null;
	private Button mPrevBtn		= null;
	private Button mNextBtn		= null;
	private TextView mPageNo	= null;

	public PagerBarHelper(final View footer, final Activity activity) {
		mFooter		= footer;
		mPrevBtn	= (Button)footer.findViewById(R.id.PrevBtn);
		mNextBtn	= (Button)footer.findViewById(R.id.NextBtn);
		mPageNo		= (TextView)footer.findViewById(R.id.PageNo);
	}

	public void setPrevOnClickListener(final View.OnClickListener l) {
		mPrevBtn.setOnClickListener(l);
	}

	public void setNextOnClickListener(final View.OnClickListener l) {
		mNextBtn.setOnClickListener(l);
	}

	public void showFooter() { mFooter.setVisibility(View.VISIBLE); }
	public void hideFooter() { mFooter.setVisibility(View.GONE); }
	public void showPrev() { mPrevBtn.setVisibility(View.VISIBLE); }
	/**
	 * The buttons hide as INVISIBLE so they keep their space in the layout, while hideFooter uses
	 * GONE to drop the whole bar.
	 */
	public void hidePrev() { mPrevBtn.setVisibility(View.INVISIBLE); }
	public void showNext() { mNextBtn.setVisibility(View.VISIBLE); }
	public void hideNext() { mNextBtn.setVisibility(View.INVISIBLE); }

	public void setPageNo(final int pageNo) {
		mPageNo.setText(String.valueOf(pageNo));
	}
}
