/*
 * Loads an album page and publishes its cover bitmap first, then each song name found in its song
 * table, one progress update per item. Failure is reported if the page, the cover or the table is
 * missing. Rows that yield no name are skipped, and the task still counts as a success.
 */
package com.fenvitix.kitylove.icemusic.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fenvitix.kitylove.icemusic.utils.NetUtils;

public class AlbumTask extends AsyncTask<String, Object, Integer> {

	public interface Listener
	{
		public void AT_OnBegin();
		
		public void AT_OnAlbumArtReady(Bitmap bmp);
		
		public void AT_OnAlbumSongReady(String song);
		
		public void AT_OnEnd(boolean failed);
	}
	
	private Listener mListener = null;
	
	public AlbumTask(Listener listener)
	{
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(String... req_urls) {
		String album_url = req_urls[0];
		String album_html = NetUtils.loadStringAsPCZH(album_url);
		if (album_html == null)
		{
			return 0;
		}
		Bitmap album_art = parseAlbumArt(album_html);
		if (album_art == null)
		{
			return 0;
		}
		publishProgress(album_art);
		
		// The table is cut from the first "songlist" marker to the next closing table tag, and
		// rows are found by moving an offset through it.
		String tableSrc = SearchSongTask.getRangeText(album_html, "songlist", "</table>");
		if (tableSrc == null)
		{
			return 0;
		}
		int traceLen = 0;
		String rowSrc = SearchSongTask.getRangeText(tableSrc, "<tr>", "</tr>");
		while (rowSrc != null)
		{
			traceLen += rowSrc.length();
			rowSrc = SearchSongTask.getRangeText(tableSrc, traceLen, "<tr>", "</tr>");
			if (rowSrc == null)
			{
				break;
			}
			String songName = parseAlbumSong(rowSrc);
			if (songName != null)
			{
				publishProgress(songName);
			}
		}
		
		return 1;
	}
	
	private static Bitmap parseAlbumArt(String album_html)
	{
		Bitmap res = null;
		// The cover is the first src attribute inside the first "singerprofile" block, downloaded
		// as a bitmap.
		String singerSrc = SearchSongTask.getRangeText(album_html, "singerprofile", "</div>");
		if (singerSrc != null)
		{
			String coverSrc = SearchSongTask.getRangeText(singerSrc, "src=\"", "\"");
			if (coverSrc != null)
			{
				res = NetUtils.loadBitmap(coverSrc);
			}
		}
		return res;
	}
	
	/**
	 * Skips the row's first cell and reads the next cell. Inside it, the value of the first
	 * s="..." attribute after "hidden" is the song name. If "hidden" is absent, indexOf gives -1,
	 * which the search treats as 0, so it starts at the cell's beginning.
	 */
	private static String parseAlbumSong(String rowSrc)
	{
		String res = null;
		int idx = rowSrc.indexOf("</td>");
		if (idx < 0)
		{
			return null;
		}
		String titleSrc = SearchSongTask.getRangeText(rowSrc.substring(idx), "<td>", "</td>");
		
		if (titleSrc != null)
		{
			idx = titleSrc.indexOf("hidden");
			res = SearchSongTask.getRangeText(titleSrc, idx, "s=\"", "\"");
			
		}
		
		return res;
	}
	
	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.AT_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(Object... results)
	{
		if (mListener != null)
		{
			// An exact class comparison picks the callback: a Bitmap goes to the art callback and
			// a String to the song callback.
			if (results[0].getClass() == Bitmap.class)
			{
				mListener.AT_OnAlbumArtReady((Bitmap)results[0]);
			}
			else if (results[0].getClass() == String.class)
			{
				mListener.AT_OnAlbumSongReady((String)results[0]);
			}
		}
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		if (mListener != null)
		{
			mListener.AT_OnEnd(result == 1 ? false : true);
		}
	}
	
	@Override
	protected void onCancelled()
	{
		mListener = null;
	}
}
