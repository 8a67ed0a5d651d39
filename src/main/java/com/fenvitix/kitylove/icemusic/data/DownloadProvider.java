/*
 * Serves two SQLite tables, the download queue and the downloaded list, from one database file on
 * external storage. Every URI goes through sURIMatcher. Its code picks the table (code / 2) and
 * tells a table URI from a row URI (code % 2). For row URIs, rowWhere adds the row's _id to the
 * caller's where clause. Inserts accept table URIs only. Each successful insert and every update
 * or delete notifies observers of the URI it was given.
 */
package com.fenvitix.kitylove.icemusic.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.fenvitix.kitylove.icemusic.utils.Constants;
import com.fenvitix.kitylove.icemusic.utils.SQLiteOpenHelperEx;

/**
 * The download queue and the downloaded list, each table under its own URI and its rows'.
 */
public class DownloadProvider extends ContentProvider {

	private static final String DB_NAME = Constants.getAppDBDir() + "download.db";
	static final String AUTHORITY = "com.fenvitix.kitylove.icemusic.download";
	private static final int DB_VERSION = 1;

	/**
	 * Shared by both tables; the queue also gets a status column when it is created.
	 */
	private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT, "
			+ "mimetype TEXT, lastmod INTEGER, title TEXT, artist TEXT, album TEXT, lyric TEXT";

	// Matches are 2*i for table i, 2*i+1 for one of its rows
	private static final String[] TABLES = { DownloadQueue.TABLE, Downloaded.TABLE };
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int i = 0; i < TABLES.length; i++) {
			// The queue (i=0) gets codes 0 and 1, and downloaded (i=1) gets 2 and 3. For example,
			// downloaded/7 matches 3, which gives table 3/2=1 and a row URI since 3%2=1.
			sURIMatcher.addURI(AUTHORITY, TABLES[i], 2 * i);
			sURIMatcher.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
		}
	}

	private SQLiteOpenHelperEx mOpenHelper = null;

	@Override
	public boolean onCreate() {
		// The database is opened lazily by the first query or write, not here.
		mOpenHelper = new SQLiteOpenHelperEx(DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + DownloadQueue.TABLE + "(" + COLUMNS + ", status INTEGER);");
				db.execSQL("CREATE TABLE " + Downloaded.TABLE + "(" + COLUMNS + ");");
			}

			// DB_VERSION is 1, so no upgrade step exists yet.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		int match = sURIMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			// An unmatched URI throws instead of falling into a table.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return match;
	}

	/**
	 * The caller's where clause, narrowed to the row a row URI names.
	 */
	private static String rowWhere(Uri uri, int match, String where) {
		if (match % 2 == 0) {
			return where;
		}
		// For example, where "status<>200" on queue/5 becomes "( status<>200 ) AND _id = 5".
		String myWhere = "_id = " + ContentUris.parseId(uri);
		return where == null ? myWhere : "( " + where + " ) AND " + myWhere;
	}

	@Override
	public String getType(Uri uri) {
		int match = match(uri);
		// For example, code 1 gives vnd.android.cursor.item/vnd. followed by the authority and
		// ".queue".
		return (match % 2 == 0 ? "vnd.android.cursor.dir/vnd." : "vnd.android.cursor.item/vnd.")
				+ AUTHORITY + "." + TABLES[match / 2];
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		// A row URI already fixes the id, so inserting there is refused.
		if (match % 2 != 0) {
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}
		long rowID = mOpenHelper.getWritableDatabase().insert(TABLES[match / 2], null, values);
		if (rowID == -1) {
			Log.d("MuzicWizard", "couldn't insert into downloads database");
			return null;
		}
		// Listeners of the table URI hear of the new row, and the returned URI names that row by
		// its id.
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, rowID);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLES[match / 2]);
		Cursor ret = qb.query(mOpenHelper.getReadableDatabase(), projection, rowWhere(uri, match, selection),
				selectionArgs, null, null, sortOrder);
		// The cursor watches the URI it was asked for, so later notifyChange calls on that URI
		// reach it.
		ret.setNotificationUri(getContext().getContentResolver(), uri);
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int match = match(uri);
		int count = mOpenHelper.getWritableDatabase().update(TABLES[match / 2], values,
				rowWhere(uri, match, where), whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int match = match(uri);
		int count = mOpenHelper.getWritableDatabase().delete(TABLES[match / 2], rowWhere(uri, match, where), whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
