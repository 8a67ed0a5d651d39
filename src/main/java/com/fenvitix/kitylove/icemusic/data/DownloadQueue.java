package com.fenvitix.kitylove.icemusic.data;

import android.net.Uri;

/**
 * The songs waiting to be downloaded, served by DownloadProvider; status 200 marks a finished one.
 */
public class DownloadQueue {
	/**
	 * Table name, and the URI path DownloadProvider matches.
	 */
	public static final String TABLE = "queue";
	public static final Uri CONTENT_URI = Uri.parse("content://" + DownloadProvider.AUTHORITY + "/" + TABLE);
}
