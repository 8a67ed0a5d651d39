/*
 * Resolves a song page to a playable link. Spaces in the request URL become '+', the first anchor
 * after "linkbox" is cut out, and its href value is published once to SLT_OnReady.
 */
package com.fenvitix.kitylove.icemusic.task;

import android.os.AsyncTask;

import com.fenvitix.kitylove.icemusic.utils.NetUtils;


public class SongLinkTask extends AsyncTask<String, String, Integer> {

	public interface Listener
	{
		public void SLT_OnBegin();
		public void SLT_OnReady(String url);
		public void SLT_OnEnd(boolean failed);
	}
	
	private Listener mListener = null;
	
	public SongLinkTask(Listener listener)
	{
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(String... req_urls) {
		String req_url = req_urls[0];
		String resp_html = NetUtils.loadStringAsPCZH(req_url.replace(" ", "+"));
		if (resp_html == null)
			return 0;
		
		String infoText = SearchSongTask.getRangeText(resp_html, "linkbox", "</a>");
		if (infoText == null)
		{
			return 0;
		}
		
		// The href value ends at a quote followed by a space; a missing href leaves url null.
		String url = SearchSongTask.getRangeText(infoText, "href=\"", "\" ");
		
		// A null url throws inside this try and is reported as failure, like a link shorter than 6
		// characters.
		try
		{
			if (url.length() < 6)
				return 0;
		}
		catch (Exception e)
		{
			return 0;
		}
		
		publishProgress(url);
		
		return 1;
	}

	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.SLT_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(String... urls)
	{
		if (mListener != null)
		{
			mListener.SLT_OnReady(urls[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		if (mListener != null)
		{
			mListener.SLT_OnEnd(result == 1 ? false : true);
		}
	}
	
	@Override
	protected void onCancelled()
	{
		mListener = null;
	}
}
