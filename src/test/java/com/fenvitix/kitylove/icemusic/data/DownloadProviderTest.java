/*
 * Checks that the download queue and the downloaded list stay apart although both are reached
 * through one resolver. A row id used under the other table's URI must not reach the first row,
 * and each table answers its own MIME types.
 */
package com.fenvitix.kitylove.icemusic.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	private String title(Uri uri) {
		Cursor c = mResolver.query(uri, null, null, null, null);
		try {
			// Gives null when the URI matches no row, so an absent row reads as null rather than
			// failing.
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("title")) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void eachTableKeepsToItsOwnUris() {
		ContentValues values = new ContentValues();
		values.put("title", "queued");
		values.put("status", 0);
		Uri queued = mResolver.insert(DownloadQueue.CONTENT_URI, values);
		// Only the queued table gets a status value; the downloaded insert reuses the same values
		// without it.
		values.remove("status");
		values.put("title", "done");
		Uri done = mResolver.insert(Downloaded.CONTENT_URI, values);
		assertEquals("queued", title(queued));
		assertEquals("done", title(done));

		// The queued row's id is put on the Downloaded URI. Whatever that reaches must not be the
		// queued row, and a delete through it must leave the queued row in place.
		Uri queuedIdInDownloaded = ContentUris.withAppendedId(Downloaded.CONTENT_URI, ContentUris.parseId(queued));
		assertFalse("queued".equals(title(queuedIdInDownloaded)));
		mResolver.delete(queuedIdInDownloaded, "title=?", new String[] { "queued" });
		assertEquals("queued", title(queued));

		assertEquals("vnd.android.cursor.dir/vnd.com.fenvitix.kitylove.icemusic.download.queue",
				mResolver.getType(DownloadQueue.CONTENT_URI));
		assertEquals("vnd.android.cursor.item/vnd.com.fenvitix.kitylove.icemusic.download.downloaded",
				mResolver.getType(done));
	}
}
