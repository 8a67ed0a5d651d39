/*
 * Downloads a lyrics page and cuts out the contents of the "lyrbox" div. It converts that HTML to
 * plain text, hands it to LT_OnReady once, and then reports the outcome through LT_OnEnd.
 */
package com.fenvitix.kitylove.icemusic.task;

import android.os.AsyncTask;
import android.text.Html;

import com.fenvitix.kitylove.icemusic.utils.NetUtils;

public class LyricTask extends AsyncTask<String, String, Integer> {

	public interface Listener
	{
		public void LT_OnBegin();
		public void LT_OnReady(String lyric);
		public void LT_OnEnd(boolean failed);
	}
	
	private Listener mListener = null;
	
	public LyricTask(Listener listener)
	{
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(String... req_urls) {
		String lyric_url = req_urls[0];
		String lyric_html = NetUtils.loadStringAsPCZH(lyric_url);
		if (lyric_html == null)
		{
			return 0;
		}
		String lyric = SearchSongTask.getRangeText(lyric_html, "<div class=\"lyrbox\"", "</div>");
		if (lyric == null)
		{
			return 0;
		}
		// The start marker stops before the tag's closing '>', so this removes the rest of the
		// opening tag; if there is no '>', indexOf gives -1 and the whole text is kept.
		lyric = lyric.substring(lyric.indexOf(">") + 1);
		
		publishProgress(Html.fromHtml(lyric).toString());
		
		return 1;
	}
	
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.LT_OnBegin();
		}
	}
	
	protected void onProgressUpdate(String... results)
	{
		if (mListener != null)
		{
			mListener.LT_OnReady(results[0]);
		}
	}
	
	protected void onPostExecute(Integer result)
	{
		if (mListener != null)
		{
			mListener.LT_OnEnd(result == 1 ? false : true);
		}
	}
	
	@Override
	protected void onCancelled()
	{
		mListener = null;
	}
}
