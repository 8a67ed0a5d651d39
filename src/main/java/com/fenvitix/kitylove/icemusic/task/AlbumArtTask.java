/*
 * Fetches cover art in the background and returns it with a fading mirror reflection underneath.
 * doInBackground reads the artist from params[0] and the album from params[1]. It tries the album
 * info first, and only if that gives no link or no bitmap does it try the artist image. The chosen
 * bitmap passes through createReflectedImage and reaches AAT_OnReady once. The constructor must
 * run first, since it sets the static scale the reflection code reads.
 */
package com.fenvitix.kitylove.icemusic.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.AsyncTask;

import com.fenvitix.kitylove.icemusic.utils.LastFMHelper;
import com.fenvitix.kitylove.icemusic.utils.NetUtils;

public class AlbumArtTask extends AsyncTask<String, Bitmap, Integer> {
	/**
	 * AAT_OnFinished receives true when no image was produced.
	 */
	public interface Listener
	{
		public void AAT_OnBegin();
		public void AAT_OnReady(Bitmap bmp);
		public void AAT_OnFinished(boolean failed);
	}
	private Listener mListener = null;
	
	protected Integer doInBackground(String... params)
	{
		String artist = params[0];
		String album = params[1];
		String album_info = NetUtils.loadStringAsPC(LastFMHelper.getAlbumInfoURL(artist, album));
		String album_art_link = parseLargeAlbumArtLink(album_info);
		if (album_art_link != null)
		{
			Bitmap album_art = NetUtils.loadBitmap(album_art_link);
			if (album_art != null)
			{
				publishProgress(createReflectedImage(album_art));
				return 1;
			}
		}
		String artist_html = NetUtils.loadStringAsPC(LastFMHelper.getArtistImageURL(artist));
		String artist_image_link = parseArtistImageLink(artist_html);
		if (artist_image_link != null)
		{
			Bitmap artist_img = NetUtils.loadBitmap(artist_image_link);
			if (artist_img != null)
			{
				publishProgress(createReflectedImage(artist_img));
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Takes the text between the first 'extralarge">' and the following '</image>', trimmed; a
	 * null input or a missing marker gives null, which sends doInBackground to the artist
	 * fallback.
	 */
	private static String parseLargeAlbumArtLink(String album_info_xml)
	{
		if (album_info_xml == null)
			return null;
		String large_art_link = SearchSongTask.getRangeText(album_info_xml, "extralarge\">", "</image>");
		if (large_art_link != null)
		{
			large_art_link = large_art_link.trim();
		}
		return large_art_link;
	}
	
	/**
	 * Works in two passes: it first cuts the block from '"extralarge"' to '/size>', then takes
	 * what lies between the first '>' and the next '<' inside that block, trimmed.
	 */
	private static String parseArtistImageLink(String artist_html)
	{
		if (artist_html == null)
			return null;
		String image_url = null;
		image_url = SearchSongTask.getRangeText(artist_html, "\"extralarge\"", "/size>");
		if (image_url != null)
		{
			image_url = SearchSongTask.getRangeText(image_url, ">", "<");
			if (image_url != null)
				image_url = image_url.trim();
		}
		return image_url;
	}
	
	/**
	 * Every constructor writes this from the display density; with a density of 2.0, a 300x300
	 * download becomes 600x600 before the reflection is added.
	 */
	private static float mScale;
	private static Bitmap createReflectedImage(Bitmap originalImage) {
		
		try
		{
			originalImage = Bitmap.createScaledBitmap(originalImage, (int) (originalImage.getWidth() * mScale), (int) (originalImage.getHeight() * mScale), true);
		}
		catch (Exception e)
		{
			return originalImage;
		}
	    final int reflectionGap = 4;  
	    int width = originalImage.getWidth();  
	    int height = originalImage.getHeight();  
	      
	    Matrix matrix = new Matrix();  
	    matrix.preScale(1, -1);  
	      
	    Bitmap reflectionImage;
	    Bitmap bitmapWithReflection;
	    
	    try
	    {
		    // The flipped slice covers the bottom quarter of the source rows, so a 400px-high
		    // image gives a 100px reflection of rows 300–400.
		    reflectionImage = Bitmap.createBitmap(originalImage, 0, height - height/4, width,  
		    height/4, matrix, false);  
		  
		    // The output is the image height plus a quarter, so the 600x600 image becomes 600x750.
		    bitmapWithReflection = Bitmap.createBitmap(width, (height + height/4),  
		    Bitmap.Config.ARGB_8888);  
	    }
	    catch (Exception e)
	    {
	    	return originalImage;
	    }
	      
	    Canvas canvas = new Canvas(bitmapWithReflection);  
	    canvas.drawBitmap(originalImage, 0, 0, null);  
	    Paint deafaultPaint = new Paint();  
	    // A default Paint draws opaque black, so this fills a 4-pixel strip that separates the
	    // image from its reflection.
	    canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);  
	    canvas.drawBitmap(reflectionImage,0, height + reflectionGap, null);  
	      
	    Paint paint = new Paint();   
	    LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,  
	    bitmapWithReflection.getHeight() + reflectionGap, 0x70FFFFFF, 0x00FFFFFF,  
	    Shader.TileMode.CLAMP);  
	    paint.setShader(shader);    
	    // DST_IN keeps the pixels already drawn and scales their alpha by the gradient's, so the
	    // strip and reflection fade from alpha 0x70 at the image's bottom edge to transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));  
	    canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);  
	    return bitmapWithReflection;  
	}  
	
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.AAT_OnBegin();
		}
	}
	
	protected void onProgressUpdate(Bitmap... bmps)
	{
		if (mListener != null)
		{
			mListener.AAT_OnReady(bmps[0]);
		}
	}
	
	protected void onPostExecute(Integer result)
	{
		if (mListener != null)
		{
			mListener.AAT_OnFinished(result == 1 ? false : true);
		}
	}
	
	public AlbumArtTask(Context ctx, Listener listener)
	{
		mListener = listener;
		mScale = ctx.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Dropping the listener makes the null checks skip any callback that arrives after
	 * cancellation.
	 */
	protected void onCancelled()
	{
		mListener = null;
	}
}
