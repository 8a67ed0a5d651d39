/*
 * Runs a song search by scraping an HTML result page. It publishes one SearchResult per usable
 * table row, then one SearchPage with the pager links. params[0] is a command: CMD_KEYWORD builds
 * the search link from the keyword in params[1], CMD_URL fetches params[1] as given (which is how
 * pager links are followed), and any other command fails. Each row is walked cell by cell, and
 * parse helpers fill a shared SearchResult; a row missing a cell or failing a required parse is
 * dropped. Success is returned once the table is found, even if no row parses.
 */
package com.fenvitix.kitylove.icemusic.task;

import android.os.AsyncTask;
import android.util.Log;

import com.fenvitix.kitylove.icemusic.utils.NetUtils;
import com.fenvitix.kitylove.icemusic.utils.SiteHelper;

import org.apache.commons.lang.StringEscapeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SearchSongTask extends AsyncTask<String, Object, Integer> {

	public interface Listener
	{
		public void SST_OnBegin();
		public void SST_OnDataReady(SearchResult sr);
		public void SST_OnPagerReady(SearchPage sp);
		public void SST_OnFinished(boolean failed);
	}
	
	private Listener mListener = null;
	
	public SearchSongTask(Listener listener)
	{
		mListener = listener;
	}
	
	public static final String CMD_KEYWORD = "1";
	public static final String CMD_URL = "2";
	
	@Override
	protected Integer doInBackground(String... params) {
		String cmd = params[0];
		String req_url = null;
		
		if (cmd.equals(CMD_KEYWORD))
		{
			req_url = SiteHelper.getSearchLink(params[1] + "#");
		}
		else if (cmd.equals(CMD_URL))
		{
			req_url = params[1];
		}
		else
		{
			return 0;
		}
		
		String resp_html = NetUtils.loadStringAsPCZH(req_url);
		
		if (resp_html == null)
		{
			return 0;
		}
		
		String rltStr = getRangeText(resp_html, "<table id=\"songlist\"", "</table>");
		if (rltStr == null)
		{
			return 0;
		}
		
		int traceLen = 0;
		// The header is cut from the first "<th", and its length is added to the offset before the
		// row scan begins.
		String cellStr = getRangeText(rltStr, traceLen, "<th", "</tr>");
		if (cellStr == null)
		{
			return 0;
		}

		traceLen += cellStr.length();
		
		// A row that fails to parse is skipped; the next row is still tried
		for (String rowStr = getRangeText(rltStr, traceLen, "<tr", "</tr>"); rowStr != null;
				traceLen += rowStr.length(), rowStr = getRangeText(rltStr, traceLen, "<tr", "</tr>"))
		{
			SearchResult sr = new SearchResult();
			
			int newTraceLen = 0;
			
			// The first cell is only stepped over; the second holds the song.
			cellStr = getRangeText(rowStr, newTraceLen, "<td", "</td>");
			if (cellStr == null)
			{
				continue;
			}
			
			// getRangeText drops its markers, so 3 is added back for "<td" and 5 for "</td>"; a
			// cell that starts at the offset thus moves it just past its own closing tag.
			newTraceLen += cellStr.length() + 8;
			
			cellStr = getRangeText(rowStr, newTraceLen, "<td", "</td>");
			if (cellStr == null)
			{
				continue;
			}
			
			newTraceLen += cellStr.length() + 8;
			
			if (!parseSong(cellStr, sr))
			{
				continue;
			}
			
			cellStr = getRangeText(rowStr, newTraceLen, "<td", "</td>");
			if (cellStr == null)
			{
				continue;
			}
			
			newTraceLen += cellStr.length() + 8;
			
			if (!parseArtist(cellStr, sr))
			{
				continue;
			}
			
			cellStr = getRangeText(rowStr, newTraceLen, "<td", "</td>");
			if (cellStr == null)
			{
				continue;
			}
			
			newTraceLen += cellStr.length() + 8;
			
			if (!parseAlbum(cellStr, sr))
			{
				continue;
			}
			
			// The fifth and sixth cells are only stepped over but must exist.
			cellStr = getRangeText(rowStr, newTraceLen, "<td", "</td>");
			if (cellStr == null)
			{
				continue;
			}
			
			newTraceLen += cellStr.length() + 8;
			
			cellStr = getRangeText(rowStr, newTraceLen, "<td", "</td>");
			
			Log.e("MusicZilla", "fav : " + cellStr);
			
			if (cellStr == null)
			{
				continue;
			}
			
			newTraceLen += cellStr.length() + 8;
			
			cellStr = getRangeText(rowStr, newTraceLen, "<td", "</td>");
			
			if (cellStr == null)
			{
				continue;
			}
			
			newTraceLen += cellStr.length() + 8;
			
			// parseDown searches the whole row, not a single cell, and replaces the link set by
			// parseSong with a download link.
			if (!parseDown(rowStr, sr))
			{
				continue;
			}
			
			cellStr = getRangeText(rowStr, newTraceLen, "<td", "</td>");
			
			if (cellStr == null)
			{
				continue;
			}
			
			newTraceLen += cellStr.length() + 8;
			
			// The lyric link is optional, so mLyricURL may stay null.
			parseLyricLink(cellStr, sr);
			
			cellStr = getRangeText(rowStr, newTraceLen, "<td nowrap>", "<!--size");
			
			if (cellStr == null)
			{
				continue;
			}
			
			sr.mSize = cellStr;
			
			// 19 is the length of "<td nowrap>" (11) plus "<!--size" (8), the two markers this cut
			// dropped.
			newTraceLen += cellStr.length() + 19;
			
			cellStr = getRangeText(rowStr, newTraceLen, "<td", "</td>");
			
			if (cellStr == null)
			{
				continue;
			}
			
			newTraceLen += cellStr.length() + 8;
			
			
			publishProgress(sr);
		}
		
		// The pager is published even when no pager block exists, with both links null, so
		// listeners always get one SST_OnPagerReady after the rows.
		String pagerText = getRangeText(resp_html, "<div class=\"p\"", "</div>");
		SearchPage sp = new SearchPage();
		
		if (pagerText != null)
		{
			sp.mNextLink = parseNextPageLink(pagerText);
			sp.mPrevLink = parsePrevPageLink(pagerText);
		}
		
		publishProgress(sp);
		
		return 1;
	}
	
	private static void parseSearchResult(String line)
	{
	}
	
	public static String getRangeText(String line, String startMarker, String endMarker)
	{
		return getRangeText(line, 0, startMarker, endMarker);
	}
	
	/**
	 * Returns the text strictly between the first startMarker at or after traceLen and the next
	 * endMarker, or null if either is missing. Callers advance by the returned length, which leaves
	 * out the markers.
	 */
	public static String getRangeText(String line, int traceLen, String startMarker, String endMarker)
	{
		int startOff = line.indexOf(startMarker, traceLen);
		if (startOff < 0)
			return null;
		startOff += startMarker.length();
		
		int endOff = line.indexOf(endMarker, startOff);
		if (endOff < 0)
			return null;
		
		return line.substring(startOff, endOff);
	}
	
	/**
	 * Fills the song name and listen link from one cell. It fails when the title attribute or the
	 * o2('...') argument is missing, or when that argument cannot be GBK-decoded. A name that
	 * fails to decode is only logged and kept raw.
	 */
	private static boolean parseSong(String songTr, SearchResult sr)
	{
		sr.mSong = getRangeText(songTr, "title=\"", "\"");
		if (sr.mSong == null)
			return false;
		
		sr.mSongURL = getRangeText(songTr, "onClick=\"o2('", "');");
		if (sr.mSongURL == null)
			return false;
		
		try {
			sr.mSongURL = URLDecoder.decode(sr.mSongURL, "GBK");
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		
		sr.mSongURL = "http://ting.mbox.sogou.com/listenV2.jsp?" + sr.mSongURL;
		
		try {
			sr.mSong = URLDecoder.decode(sr.mSong, "GBK");
			// Tags are stripped before entities are unescaped, so an escaped tag such as &lt;b&gt;
			// survives as literal text.
			sr.mSong = sr.mSong.replaceAll("\\<.*?>","");
			sr.mSong = StringEscapeUtils.unescapeHtml(sr.mSong);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	private static boolean parseArtist(String artistTr, SearchResult sr)
	{
		sr.mArtist = getRangeText(artistTr, "title=\"", "\"");
		if (sr.mArtist == null)
			return false;
		
		try {
			sr.mArtist = URLDecoder.decode(sr.mArtist, "GBK");
			sr.mArtist = sr.mArtist.trim();
			sr.mArtist = sr.mArtist.replaceAll("\\<.*?>","");
			sr.mArtist = StringEscapeUtils.unescapeHtml(sr.mArtist);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Unlike an artist, an album needs both a title and an href; the href is kept as found,
	 * without decoding or a prefix.
	 */
	private static boolean parseAlbum(String albumTr, SearchResult sr)
	{
		sr.mAlbum = getRangeText(albumTr, "title=\"", "\"");
		if (sr.mAlbum == null)
			return false;
		
		sr.mAlbumURL = getRangeText(albumTr, "href=\"", "\"");
		if (sr.mAlbumURL == null)
			return false;
		
		try {
			sr.mAlbum = URLDecoder.decode(sr.mAlbum, "GBK");
			sr.mAlbum = sr.mAlbum.trim();
			sr.mAlbum = sr.mAlbum.replaceAll("\\<.*?>","");
			sr.mAlbum = StringEscapeUtils.unescapeHtml(sr.mAlbum);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	private static boolean parseDown(String downTr, SearchResult sr)
	{
		sr.mSongURL = getRangeText(downTr, "window.open('", "','");
		if (sr.mSongURL == null)
			return false;
		
		try {
			sr.mSongURL = URLDecoder.decode(sr.mSongURL, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		sr.mSongURL = "http://mp3.sogou.com" + sr.mSongURL;
		
		return true;
	}
	
	/**
	 * Always returns true, so a row without a lyric link is still published.
	 */
	private static boolean parseLyricLink(String downTr, SearchResult sr)
	{
		sr.mLyricURL = getRangeText(downTr, "<a", "</a>");		
		if (sr.mLyricURL != null)
		{
			sr.mLyricURL = getRangeText(sr.mLyricURL, "href=\"", "\"");
			if (sr.mLyricURL != null)
			{
				sr.mLyricURL = "http://mp3.sogou.com" + sr.mLyricURL;
			}
		}
		return true;
	}
	
	
	/**
	 * Takes the last "music_page_down" marker, then the last "href=" before it, then the unquoted
	 * value up to the next space, prefixed with SiteHelper.SEARCH_PAGE; an empty value gives null.
	 */
	private static String parseNextPageLink(String pagerRawHTML)
	{
		String retval = null;
		final String tag = "music_page_down";
		
		int endPos = pagerRawHTML.lastIndexOf(tag);
		
		if (endPos == -1)
			return retval;
		
		String srcParamTag = "href=";
		
		int startPos = pagerRawHTML.lastIndexOf(srcParamTag, endPos);
		
		if (startPos == -1)
			return retval;
		
		endPos = pagerRawHTML.indexOf(" ", startPos + srcParamTag.length());
		
		if (endPos == -1)
			return retval;
		
		retval = pagerRawHTML.substring(startPos + srcParamTag.length(), endPos);
		
		if (retval.length() > 0)
		{
			retval = SiteHelper.SEARCH_PAGE + retval;
		}
		else
		{
			retval = null;
		}
		
		return retval;
	}
	
	/**
	 * Uses the same extraction as parseNextPageLink, but anchors on the first occurrence of the
	 * previous-page label instead of the last next-page marker.
	 */
	private static String parsePrevPageLink(String pagerRawHTML)
	{
		String retval = null;
		final String tag = "上一页";
		
		int endPos = pagerRawHTML.indexOf(tag);
		
		if (endPos == -1)
			return retval;
		
		String srcParamTag = "href=";
		
		int startPos = pagerRawHTML.lastIndexOf(srcParamTag, endPos);
		
		if (startPos == -1)
			return retval;
		
		endPos = pagerRawHTML.indexOf(" ", startPos + srcParamTag.length());
		
		if (endPos == -1)
			return retval;
		
		retval = pagerRawHTML.substring(startPos + srcParamTag.length(), endPos);
		
		if (retval.length() > 0)
			retval = SiteHelper.SEARCH_PAGE + retval;
		else
		{
			retval = null;
		}
		
		return retval;
	}
	
	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.SST_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(Object... values)
	{
		if (mListener != null)
		{
			// isInstance decides which callback gets the value; any other type is dropped.
			if (SearchResult.class.isInstance(values[0]))
			{
				mListener.SST_OnDataReady((SearchResult)values[0]);
			}
			else if (SearchPage.class.isInstance(values[0]))
			{
				mListener.SST_OnPagerReady((SearchPage)values[0]);
			}
		}
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		if (mListener != null)
		{
			mListener.SST_OnFinished(result == 1 ? false : true);
		}
	}
	
	@Override
	protected void onCancelled()
	{
		mListener = null;
	}

}
