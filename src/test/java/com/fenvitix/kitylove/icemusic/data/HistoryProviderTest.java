/*
 * Exercises the History content provider through the app's resolver, with insert, query, update
 * and delete on both the table URI and single-row URIs. A bare provider instance is then asked for
 * the MIME types of the table, of a row and of an unknown path.
 */
package com.fenvitix.kitylove.icemusic.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Uri insert(String song) {
		ContentValues values = new ContentValues();
		values.put("song", song);
		values.put("artist", "artist of " + song);
		return mResolver.insert(History.CONTENT_URI, values);
	}

	private String get(Uri row, String column) {
		Cursor c = mResolver.query(row, new String[] { column }, null, null, null);
		try {
			// Null means no row matched, which the checks after each delete rely on.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void insertsQueriesUpdatesAndDeletes() {
		Uri a = insert("history-a");
		Uri b = insert("history-b");
		assertEquals("history-a", get(a, "song"));
		assertEquals("artist of history-b", get(b, "artist"));

		ContentValues values = new ContentValues();
		values.put("album", "changed");
		// On the table URI the where clause alone picks the rows, so only history-a's row changes
		// and b's album stays null.
		assertEquals(1, mResolver.update(History.CONTENT_URI, values, "song=?", new String[] { "history-a" }));
		assertEquals("changed", get(a, "album"));
		assertEquals(null, get(b, "album"));
		// On a row URI the where clause narrows that row only
		assertEquals(0, mResolver.update(b, values, "song=?", new String[] { "history-a" }));
		assertEquals(1, mResolver.update(b, values, null, null));
		assertEquals("changed", get(b, "album"));

		assertEquals(1, mResolver.delete(a, null, null));
		assertEquals(null, get(a, "song"));
		// Row b still exists, but its row URI combined with a clause naming history-a matches
		// nothing, so 0 rows are deleted.
		assertEquals(0, mResolver.delete(b, "song=?", new String[] { "history-a" }));
		assertEquals(1, mResolver.delete(History.CONTENT_URI, "song=?", new String[] { "history-b" }));
		assertEquals(null, get(b, "song"));
	}

	@Test
	public void typesOfTheTableARowAndAnUnknownUri() {
		// The provider is never attached to a context here, so getType must work without one.
		HistoryProvider provider = new HistoryProvider();
		assertEquals("vnd.android.cursor.dir/vnd.com.fenvitix.kitylove.icemusic.history",
				provider.getType(History.CONTENT_URI));
		assertEquals("vnd.android.cursor.item/vnd.com.fenvitix.kitylove.icemusic.history",
				provider.getType(Uri.withAppendedPath(History.CONTENT_URI, "7")));
		try {
			// A path under the history authority that is neither the table nor a row is rejected
			// with IllegalArgumentException.
			provider.getType(Uri.parse("content://com.fenvitix.kitylove.icemusic.history/other"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
