package com.fenvitix.kitylove.icemusic.data;

import android.net.Uri;

/**
 * The songs recently opened, served by HistoryProvider.
 */
public class History {
	/**
	 * Rows hold song, artist, album, surl and aurl.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.fenvitix.kitylove.icemusic.history/history");
}
