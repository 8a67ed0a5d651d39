package com.fenvitix.kitylove.icemusic.data;

import android.net.Uri;

/**
 * The songs downloaded, served by DownloadProvider.
 */
public class Downloaded {
	/**
	 * Table name, also the matched path; it has no status column.
	 */
	public static final String TABLE = "downloaded";
	public static final Uri CONTENT_URI = Uri.parse("content://" + DownloadProvider.AUTHORITY + "/" + TABLE);
}
