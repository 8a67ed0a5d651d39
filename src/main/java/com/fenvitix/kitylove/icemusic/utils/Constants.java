package com.fenvitix.kitylove.icemusic.utils;

import android.os.Environment;

import java.io.File;

/**
 * App-wide settings and folders.
 */
public class Constants {
	/** The album-art web service's API key; none is known, so it ships empty. */
	public static final String LASTFM_API_KEY = "";

	private static final String APP_DIR = "icemusic";

	/**
	 * The app's database folder on external storage, created when missing, ending in '/'.
	 */
	public static String getAppDBDir() {
		return getAppDir("db");
	}

	/**
	 * The folder downloaded songs are written to, created when missing, ending in '/'.
	 */
	public static String getAppDownloadDir() {
		return getAppDir("download");
	}

	private static String getAppDir(final String name) {
		// E.g. <external storage>/icemusic/download/.
		File dir = new File(new File(Environment.getExternalStorageDirectory(), APP_DIR), name);
		// Does nothing when the folder exists, and the path is returned either way.
		dir.mkdirs();
		// The trailing slash lets callers append a file name directly, as with "download.db".
		return dir.getAbsolutePath() + "/";
	}
}
