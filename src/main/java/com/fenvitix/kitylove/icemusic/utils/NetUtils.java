/*
 * Fetches web resources over HTTP into memory and turns them into a bitmap or a string. The
 * byte-based loaders buffer the whole response through copy into a byte array and convert it once
 * the stream ends. loadStringAsPCZH instead reads characters as GB2312, after a first request to a
 * fixed site root that collects two cookies for the real request. Failures are caught and reported
 * as null or an empty string, and streams are closed through closeStream in finally blocks.
 */
package com.fenvitix.kitylove.icemusic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {
	/**
	 * 4 KiB, used for the stream buffers, the copy buffer and the character read buffer.
	 */
	private final static int IO_BUFFER_SIZE = 4 * 1024;	
	
	public static Bitmap loadBitmap(final String url) {
		Bitmap retval = null;
		InputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);
			
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			out.flush();
			
			final byte[] data = dataStream.toByteArray();
			// decodeByteArray returns null when the bytes are not a decodable image, so callers
			// get null both for I/O errors and for non-image responses.
			retval = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			retval = null;
		} finally {
			closeStream(in);
			closeStream(out);
		}
		return retval;
	}
	public static String loadString(final String url) {
		String retval = "";
		InputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);
			
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			out.flush();
			
			final byte[] data = dataStream.toByteArray();
			// Decodes with the platform default charset; an unreachable or malformed URL yields ""
			// rather than an exception.
			retval = new String(data);
		} catch (IOException e) {
			retval = "";
		} finally {
			closeStream(in);
			closeStream(out);
		}
		return retval;
	}
	public static String loadStringAsPC(final String url) {
		String retval = "";
		InputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			final URL reqURL = new URL(url);
			HttpURLConnection urlConn = (HttpURLConnection) reqURL.openConnection();
			// Sends a fixed desktop browser User-Agent in place of the platform default; here any
			// exception, not just I/O, is caught and printed.
			urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; ja; rv:1.9.0.6) Gecko/2009011913 Firefox/3.0.6");
			urlConn.setDoInput(true);

			in = new BufferedInputStream(urlConn.getInputStream(), IO_BUFFER_SIZE);
			
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			out.flush();
			
			final byte[] data = dataStream.toByteArray();
			retval = new String(data);
		} catch (Exception e) {
			e.printStackTrace();
			retval = "";
		} finally {
			closeStream(in);
			closeStream(out);
		}
		return retval;
	}
	/**
	 * Two requests: the first only collects the SSUID and SUV cookies, the second fetches url with
	 * them and decoded as GB2312. If the second fails, the result is null.
	 */
	public static String loadStringAsPCZH(final String url) {
		String retval = "";
		InputStreamReader reader = null;

		String ssuidCookie = "";
		String suvCookie = "";

		// 中华网曲库フィルターのcookie取得のため
		try {
			final URL reqURL = new URL("http://mp3.sogou.com/");
			final HttpURLConnection urlConn = (HttpURLConnection) reqURL.openConnection();
			urlConn.setRequestProperty("Accept", "text/html, application/xhtml+xml, */*");
            urlConn.setRequestProperty("Accept-Language", "zh-CN");
            urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)");
			urlConn.setDoInput(true);
			
			String cookieval;
			int cookieEndPos;
			
			// Scans at most the first ten header fields, stopping at the first missing one; field
			// 0 of an HttpURLConnection is the status line, so it never matches. Each cookie value
			// is the text after its name up to the first ';', e.g. "SUV=abc; path=/" gives "abc".
			// A header without ';' leaves that cookie empty.
			for (int i=0; i<10; i++) {
				cookieval = urlConn.getHeaderField(i);
				if (cookieval == null) {
					break;
				}
				if(cookieval.startsWith("SSUID=")) {
					cookieEndPos = cookieval.indexOf(";");
					if (cookieEndPos > 0) {
						ssuidCookie = cookieval.substring(6, cookieEndPos);
					}
				} else if (cookieval.startsWith("SUV=")) {
					cookieEndPos = cookieval.indexOf(";");
					if (cookieEndPos > 0) {
						suvCookie = cookieval.substring(4, cookieEndPos);
					}
				}
			}
			
			reader = new InputStreamReader(urlConn.getInputStream(), "GB2312");
			StringBuilder sb = new StringBuilder(IO_BUFFER_SIZE);
			char[] readBuff = new char[IO_BUFFER_SIZE];
			int readSize = 0;
			
			while (true) {
				readSize = reader.read(readBuff, 0, IO_BUFFER_SIZE);
				if (readSize <= 0) {
					break;
				}
				sb.append(readBuff, 0, readSize);
			}
			
			retval = sb.toString();
		} catch (Exception e) {
			// An exception here is only printed, so the second request still runs with whatever
			// cookies were found, possibly both empty.
			e.printStackTrace();
		} finally {
			closeStream(reader);
		}
		
		try {
			final URL reqURL = new URL(url);
			HttpURLConnection urlConn = (HttpURLConnection) reqURL.openConnection();
			urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; ja; rv:1.9.0.6) Gecko/2009011913 Firefox/3.0.6");
			urlConn.setRequestProperty("Cookie", "SSUID=" + ssuidCookie + "; " + "SUV=" + suvCookie);
			urlConn.setDoInput(true);

			reader = new InputStreamReader(urlConn.getInputStream(), "GB2312");
			StringBuilder sb = new StringBuilder(IO_BUFFER_SIZE);
			char[] readBuff = new char[IO_BUFFER_SIZE];
			int readSize = 0;
			
			while (true) {
				readSize = reader.read(readBuff, 0, IO_BUFFER_SIZE);
				if (readSize <= 0) {
					break;
				}
				sb.append(readBuff, 0, readSize);
			}
			
			retval = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			retval = null;
		} finally {
			closeStream(reader);
		}
		return retval;
	}

	
	/**
	 * Accepts null so finally blocks can close streams that were never opened; close failures are
	 * ignored.
	 */
	private static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Copies until end of stream in 4 KiB chunks; it neither flushes nor closes either stream,
	 * leaving that to the caller.
	 */
	public static void copy(final InputStream in, final OutputStream out) throws IOException {
		final byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
}
