/*
 * Builds album.getinfo and artist.getimages request URLs for the audioscrobbler API, with the
 * artist and album URL-encoded as UTF-8.
 */
package com.fenvitix.kitylove.icemusic.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Requests of the album-art web service.
 */
public class LastFMHelper {
	private static final String API_ROOT = "http://ws.audioscrobbler.com/2.0/";

	public static String getAlbumInfoURL(String artist, String album) {
		return API_ROOT + "?method=album.getinfo&api_key=" + Constants.LASTFM_API_KEY
				+ "&artist=" + encode(artist) + "&album=" + encode(album);
	}

	public static String getArtistImageURL(String artist) {
		return API_ROOT + "?method=artist.getimages&api_key=" + Constants.LASTFM_API_KEY
				+ "&artist=" + encode(artist);
	}

	private static String encode(String value) {
		// Spaces become +, so Sara Bareilles becomes Sara+Bareilles. The raw value is returned
		// only if encoding throws.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
