/*
 * Fetches a JSON array of objects with "song" and "artist" string fields and hands each pair to
 * RT_OnReady in array order. It then reports through RT_OnFinished.
 */
package com.fenvitix.kitylove.icemusic.task;

import android.os.AsyncTask;

import com.fenvitix.kitylove.icemusic.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingTask extends AsyncTask<String, String, Integer> {

	public interface Listener
	{
		public void RT_OnBegin();
		public void RT_OnReady(String songName, String singerName);
		public void RT_OnFinished(boolean failed);
	}
	
	private Listener mListener = null;
	
	public RankingTask(Listener listener)
	{
		mListener = listener;
	}
	
	@Override
	protected Integer doInBackground(String... url) {
		String req_url = url[0];
		String resp_html = NetUtils.loadString(req_url);
		if (resp_html == null)
			return 0;
		// A parse error or a missing field at any element returns 0, but the pairs published
		// before that element have already been delivered.
		try
		{
			JSONArray jsonSongList = new JSONArray(resp_html);
			for (int i = 0; i < jsonSongList.length(); ++i)
			{
				JSONObject jsonSong = jsonSongList.getJSONObject(i);
				publishProgress(jsonSong.getString("song"), jsonSong.getString("artist"));
			}
		}
		catch (Exception e)
		{
			return 0;
		}
		return 1;
	}
	
	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.RT_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(String... results)
	{
		if (mListener != null)
		{
			mListener.RT_OnReady(results[0], results[1]);
		}
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		if (mListener != null)
		{
			// Only a result of 0 counts as failure here.
			mListener.RT_OnFinished(result == 0 ? true : false);
		}
	}
	
	@Override
	protected void onCancelled()
	{
		mListener = null;
	}
}
