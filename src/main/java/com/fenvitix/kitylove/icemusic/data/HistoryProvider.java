/*
 * Stores played-song history in one SQLite table with song, artist, album, surl and aurl text
 * columns, keyed by an autoincrement _id, and exposes it as a ContentProvider. Each URI is matched
 * against two patterns: the whole table, or one row by numeric id. query, update and delete accept
 * both patterns, while insert accepts only the whole-table form. Every data method gets its
 * database from the helper built in onCreate. Errors in those methods are caught and printed, and
 * the method then returns null or 0 rather than throwing. Writes notify observers of the request
 * URI, and query cursors are registered on that URI.
 */
package com.fenvitix.kitylove.icemusic.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.fenvitix.kitylove.icemusic.utils.Constants;
import com.fenvitix.kitylove.icemusic.utils.SQLiteOpenHelperEx;

public class HistoryProvider extends ContentProvider {

	/**
	 * No separator is added between the directory and "history.db", so the path is only correct
	 * when getAppDBDir() already ends with one.
	 */
	private static final String DB_NAME=Constants.getAppDBDir()+"history.db";
	
	/**
	 * Authority under which the matcher below registers the "history" and "history/#" paths.
	 */
	private static final String DB_URL="com.fenvitix.kitylove.icemusic.history";
	private static final String DB_TABLE="history";
	private static final int DB_VERSION = 1;
	/**
	 * Together with the next constant, this makes onUpgrade keep the data only for a 1-to-1
	 * transition.
	 */
	private static final int DB_VERSION_NOP_UPGRADE_FROM = 1;
	private static final int DB_VERSION_NOP_UPGRADE_TO = 1;
	
	private static final String TABLE_TYPE = "vnd.android.cursor.item/vnd.com.fenvitix.kitylove.icemusic.history";
	private static final String TABLE_LIST_TYPE = "vnd.android.cursor.dir/vnd.com.fenvitix.kitylove.icemusic.history";
	
	/**
	 * Any URI not added in the static block matches NO_MATCH, which every method treats as
	 * unknown.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
	private static final int TABLE = 1;
    private static final int TABLE_ID = 2;
    
	static {
        sURIMatcher.addURI(DB_URL, DB_TABLE, TABLE);
        // "#" matches only a numeric segment, so history/12 gives TABLE_ID while history/abc gives
        // NO_MATCH.
        sURIMatcher.addURI(DB_URL, DB_TABLE+"/#", TABLE_ID);
    }
    
    private SQLiteOpenHelperEx mOpenHelper = null;
    
    /**
     * Opens DB_NAME at DB_VERSION with no cursor factory, and creates or rebuilds the table
     * through the provider's createTable and dropTable.
     */
    private final class DatabaseHelper extends SQLiteOpenHelperEx {

        public DatabaseHelper() {
            super(DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        	// Any version pair other than 1 to 1 drops the table and recreates it, discarding
        	// every stored row.
        	if(oldV!=DB_VERSION_NOP_UPGRADE_FROM || newV!=DB_VERSION_NOP_UPGRADE_TO) {
	            dropTable(db);
	            createTable(db);
        	}
        }
    }

	@Override
	public boolean onCreate() {
		// If the helper constructor throws, mOpenHelper stays null and this returns false. Later
		// data calls then fail inside their try blocks and return null or 0.
		boolean ok=true;
        try {
            mOpenHelper = new DatabaseHelper();
        } catch (Exception e) {
        	ok=false;
			e.printStackTrace();
        } 
		return ok;
	}

	@Override
	public String getType(Uri uri) {
        // The whole table maps to the dir MIME type and a single row to the item type. Any other
        // URI throws instead of returning null.
        final int match = sURIMatcher.match(uri);
        switch(match) {
            case TABLE:
                return TABLE_LIST_TYPE;
            case TABLE_ID:
                return TABLE_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
	}

	/**
	 * AUTOINCREMENT keeps SQLite from reusing the id of a deleted row for a later insert.
	 */
	private void createTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE "+DB_TABLE+"("+
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "song TEXT, " +
                    "artist TEXT, " +
                    "album TEXT, " +
                    "surl TEXT, " +
                    "aurl TEXT" +
                ");");
        } catch (SQLException ex) {
            Log.e("MuzicWizard", "couldn't create table in downloads database");
            // Rethrown so the helper's create or upgrade fails instead of leaving a database
            // without its table.
            throw ex;
        }
	}
	
	private void dropTable(SQLiteDatabase db) {
        try {
            // IF EXISTS keeps the drop from failing when the table was never created.
            db.execSQL("DROP TABLE IF EXISTS "+DB_TABLE);
        } catch (SQLException ex) {
            Log.e("MuzicWizard", "couldn't drop table in downloads database");
            throw ex;
        }
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
	    Uri ret=null;
		try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	    int match = sURIMatcher.match(uri);
            // Row URIs such as history/5 are refused here. The exception is caught below and the
            // method returns null.
            if (match != TABLE) {
                throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
            }
            Context context = getContext();
            long rowID = db.insert(DB_TABLE, null, values);
            if (rowID != -1) {
                // The returned URI is History.CONTENT_URI plus the new id, so row 7 gives ".../7".
                // Observers are notified on the request URI, not on the new row's URI.
                ret = Uri.parse(History.CONTENT_URI + "/" + rowID);
                context.getContentResolver().notifyChange(uri, null);
            } else {
                // db.insert returns -1 on failure, so ret stays null and no notification is sent.
                Log.d("MuzicWizard", "couldn't insert into CommentListCache database");
            }
        } catch (Exception e) {
			e.printStackTrace();
			ret=null;
        }
        return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,	String sortOrder) {
		Cursor ret=null;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            int match = sURIMatcher.match(uri);
            switch (match) {
                case TABLE:
                    qb.setTables(DB_TABLE);
                    break;
                case TABLE_ID:
                    qb.setTables(DB_TABLE);
                    // Path segment 0 is "history" and segment 1 is the id. The query builder ANDs
                    // this restriction with the caller's selection.
                    qb.appendWhere("_id=");
                    qb.appendWhere(uri.getPathSegments().get(1));
                    break;
                default: {
                    Log.v("MuzicWizard", "querying unknown URI: " + uri);
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
            }
            ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            if (ret != null) {
                // The wrapper passes setNotificationUri through to the wrapped cursor, so the
                // returned cursor still hears changes on this URI.
                ret=new CursorWrapper(ret);
            }
            if (ret != null) {
                ret.setNotificationUri(getContext().getContentResolver(), uri);
                Log.v("MuzicWizard", "created cursor " + ret);
            } else {
                Log.v("MuzicWizard", "query failed in downloads database");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret=null;
        }
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count = 0;
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final int match = sURIMatcher.match(uri);
            switch (match) {
                case TABLE:
                case TABLE_ID: {
                    // For a row URI the caller's clause becomes "( where ) AND " and the id test
                    // is appended. For example, where "song=?" on history/5 gives "( song=? ) AND
                    // ( _id = 5 ) ". A null where on the table URI leaves an empty string, which
                    // SQLiteDatabase treats as no WHERE, so every row is affected.
                    String myWhere = "";
                    if (where != null) {
                        if (match == TABLE) {
                            myWhere = "( " + where + " )";
                        } else {
                            myWhere = "( " + where + " ) AND ";
                        }
                    }
                    if (match == TABLE_ID) {
                        String segment = uri.getPathSegments().get(1);
                        // The "#" pattern ensures the segment is digits, but a value beyond the
                        // long range makes parseLong throw. That is caught below and the method
                        // returns 0.
                        long rowId = Long.parseLong(segment);
                        myWhere += " ( _id = " + rowId + " ) ";
                    }
                    // With no values the update is skipped and 0 is returned, but the notification
                    // below is still sent.
                    if (values.size() > 0) {
                        count = db.update(DB_TABLE, values, myWhere, whereArgs);
                    }
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                }
                default: {
                    Log.d("MuzicWizard", "updating unknown/invalid URI: " + uri);
                    throw new UnsupportedOperationException("Cannot update URI: " + uri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final int match = sURIMatcher.match(uri);
            switch (match) {
                case TABLE:
                case TABLE_ID: {
                    String myWhere = "";
                    if (where != null) {
                        if (match == TABLE) {
                            myWhere = "( " + where + " )";
                        } else {
                            myWhere = "( " + where + " ) AND ";
                        }
                    }
                    if (match == TABLE_ID) {
                        String segment = uri.getPathSegments().get(1);
                        long rowId = Long.parseLong(segment);
                        myWhere += " ( _id = " + rowId + " ) ";
                    }
                    // Uses the same clause building as update, so a null where on the table URI
                    // deletes every row.
                    count = db.delete(DB_TABLE, myWhere, whereArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                }
                default: {
                    Log.d("MuzicWizard", "deleting unknown/invalid URI: " + uri);
                    throw new UnsupportedOperationException("Cannot delete URI: " + uri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        return count;
	}

}
