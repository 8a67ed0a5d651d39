/*
 * Wraps a screen's header bar (back button, loading spinner and title text), looking each up once
 * by id in the activity's current layout. The activity must therefore have set its content view
 * before this is built, and the spinner starts hidden.
 */
package com.fenvitix.kitylove.icemusic.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvitix.kitylove.icemusic.R;

public class HeaderViewHelper {
	private Button mBackBtn			= null;
	private ProgressBar mProgBar	= null;
	private TextView mTitle			= null;
	
	
	public HeaderViewHelper(final Activity activity) {
		mBackBtn	= (Button)activity.findViewById(R.id.BackBtn);
		mProgBar	= (ProgressBar)activity.findViewById(R.id.LoadingProg);
		mTitle		= (TextView)activity.findViewById(R.id.ViewTitle);
		
		hideProgress();
		
	}
	
	public void setOnClickListener(final View.OnClickListener l) {
		mBackBtn.setOnClickListener(l);	
	}
	
	public void showProgress() {
		mProgBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE keeps the spinner's space in the layout, so showing and hiding it does not shift
	 * the title.
	 */
	public void hideProgress() {
		mProgBar.setVisibility(View.INVISIBLE);
	}
	
	public void setTitle(final String title) {
		mTitle.setText(title);
	}
}
