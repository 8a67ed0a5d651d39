package com.fenvitix.kitylove.icemusic.task;

import java.io.Serializable;

/**
 * One song row of a search page, as SearchSongTask scrapes it.
 */
public class SearchResult implements Serializable {
	/**
	 * SongActivity passes it as an Intent extra, which needs Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public String mSong;
	public String mSongURL;
	public String mArtist;
	public String mAlbum;
	public String mAlbumURL;
	public String mSize;
	public String mLyricURL;
}
