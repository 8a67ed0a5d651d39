package com.fenvitix.kitylove.icemusic.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Links of the music site.
 */
public class SiteHelper {
	public static final String SEARCH_PAGE = "http://mp3.sogou.com/music.so";

	/**
	 * The site's search page for the keywords, encoded in the site's charset (GBK).
	 */
	public static String getSearchLink(String keywords) {
		try {
			// The site expects GBK, e.g. a space becomes '+'.
			return SEARCH_PAGE + "?query=" + URLEncoder.encode(keywords, "GBK");
		} catch (UnsupportedEncodingException e) {
			// Callers get null if the runtime lacks GBK.
			return null;
		}
	}
}
