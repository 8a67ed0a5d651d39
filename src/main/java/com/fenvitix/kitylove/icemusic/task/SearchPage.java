/*
 * Holds the previous and next result-page links of a search; either one stays null when absent.
 */
package com.fenvitix.kitylove.icemusic.task;

public class SearchPage {
	public String mPrevLink;
	public String mNextLink;
	public SearchPage()
	{
		mPrevLink = null;
		mNextLink = null;
	}
}
