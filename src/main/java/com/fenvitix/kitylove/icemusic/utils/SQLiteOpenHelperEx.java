package com.fenvitix.kitylove.icemusic.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

/**
 * What SQLiteOpenHelper does, for a database at a full path (e.g. on external storage): it is
 * opened or created once, onCreate runs for a new one and onUpgrade for an older version.
 */
public abstract class SQLiteOpenHelperEx {
	private final String mPath;
	private final CursorFactory mFactory;
	private final int mNewVersion;
	private SQLiteDatabase mDatabase = null;

	public SQLiteOpenHelperEx(String path, CursorFactory factory, int version) {
		mPath = path;
		mFactory = factory;
		mNewVersion = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * Synchronized so every caller shares one open database.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}
		// openOrCreateDatabase does not create folders.
		new File(mPath).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mPath, mFactory);
		int version = db.getVersion();
		if (version < mNewVersion) {
			// In one transaction, so a failed onCreate leaves version 0 and runs again next time.
			db.beginTransaction();
			try {
				// Version 0 means a newly created file.
				if (version == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, version, mNewVersion);
				}
				db.setVersion(mNewVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		mDatabase = db;
		return db;
	}

	/**
	 * Reads and writes share the same handle.
	 */
	public SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}
}
