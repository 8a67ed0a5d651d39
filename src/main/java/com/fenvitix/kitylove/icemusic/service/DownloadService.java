/*
 * Runs on the IntentService worker thread each time it is started. It walks the queue rows whose
 * status is not 200, one at a time. For each row it shows an ongoing notification keyed by the row
 * id while fetch writes the file, then stores fetch's values in that row. After the loop it
 * broadcasts DOWNLOAD_MOVE for the queue to DownloadReceiver.
 */
package com.fenvitix.kitylove.icemusic.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.fenvitix.kitylove.icemusic.R;
import com.fenvitix.kitylove.icemusic.data.DownloadQueue;
import com.fenvitix.kitylove.icemusic.utils.Constants;
import com.fenvitix.kitylove.icemusic.utils.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches every queued song not yet done into the download folder, on a worker thread, then has
 * DownloadReceiver move the finished ones to the downloaded list.
 */
public class DownloadService extends IntentService {
	/** The status of a row whose fetch failed before any answer came. */
	private static final int STATUS_UNKNOWN_ERROR = 491;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Failed rows keep a non-200 status, so each later run tries them again.
		Cursor cursor = getContentResolver().query(DownloadQueue.CONTENT_URI, null, "status<>200", null, null);
		while (cursor != null && cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String url = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
			Uri rowUri = ContentUris.withAppendedId(DownloadQueue.CONTENT_URI, id);
			PendingIntent list = PendingIntent.getBroadcast(this, 0,
					new Intent("muzilla.intent.action.DOWNLOAD_LIST", rowUri, this, DownloadReceiver.class), 0);
			// The row id doubles as the notification id, so each song has its own entry until the
			// cancel below.
			notificationMgr.notify((int) id, new Notification.Builder(this)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")))
					.setContentText(getString(R.string.notification_downloading))
					.setContentIntent(list).setOngoing(true).build());
			getContentResolver().update(rowUri, fetch(url, id), null, null);
			notificationMgr.cancel((int) id);
		}
		if (cursor != null) {
			cursor.close();
		}
		// Sent even when nothing was fetched or the query returned null.
		sendBroadcast(new Intent("muzilla.intent.action.DOWNLOAD_MOVE", DownloadQueue.CONTENT_URI, this, DownloadReceiver.class));
	}

	/**
	 * The row's new values: the file, its type and time with status 200, or the failure status.
	 */
	private ContentValues fetch(String url, long id) {
		ContentValues values = new ContentValues();
		// fetch returns the HTTP status, or 491 if it throws, and adds the path, type and time
		// only when the file was written on a 200.
		int status = STATUS_UNKNOWN_ERROR;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			status = conn.getResponseCode();
			if (status == 200) {
				// The row-id prefix keeps songs with the same file name apart. For example, row 7
				// fetching a.mp3 writes 7_a.mp3 in the download folder.
				File file = new File(Constants.getAppDownloadDir() + id + "_" + Uri.parse(url).getLastPathSegment());
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					NetUtils.copy(in, out);
				} finally {
					in.close();
					out.close();
				}
				values.put("_data", file.getAbsolutePath());
				values.put("mimetype", conn.getContentType());
				values.put("lastmod", file.lastModified());
			}
		} catch (IOException e) {
			Log.e("MusicZilla", "download failed: " + url, e);
			// Overrides a response code that was already read. For example, a 200 whose copy
			// failed is stored as 491 with no path.
			status = STATUS_UNKNOWN_ERROR;
		}
		values.put("status", status);
		return values;
	}
}
