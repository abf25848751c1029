/*
 * Stores bookmarks in a single SQLite table and converts rows to and from BookmarkData. Creating
 * the helper opens a writable database, which makes SQLiteOpenHelper create or upgrade the table
 * through DataOpener before any other method runs; close() releases it. Reads use the SQL_INDEX
 * constants as column positions and writes use the matching names in queryAllString, so the two
 * must stay in the same order. Rows are addressed by the _ID column, and deleting a row also
 * removes a per-row image file from app storage.
 */
package com.jalsaria.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

import java.io.File;

public class BookmarkHelper
{
	private static final String DATABASE_NAME = "DroidGuard.db";
	private static final String TABLE_NAME = "bookmark";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on the next
	 * open. Version 2 is the schema that has the notification column.
	 */
	private static final int DATABASE_VERSION = 2;

	// The order is based on the order in the query
	public static final int SQL_INDEX_ROW_ID = 0;
	public static final int SQL_INDEX_NAME = 1;
	public static final int SQL_INDEX_DEVICE_TYPE = 2;
	public static final int SQL_INDEX_ADDRESS = 3;
	public static final int SQL_INDEX_PORT = 4;
	private static final int SQL_INDEX_USERNAME = 5;
	private static final int SQL_INDEX_PASSWORD = 6;
	private static final int SQL_INDEX_DUALSTREAM = 7;
	private static final int SQL_INDEX_NOTIFICATION = 8;
	
	// The order should be the same as above
	private static final String queryAllString[] = { "_ID", "name", "deviceType", "address", "port", "username", "password", 
		"dualstream", "notification"};

	public static final int SAVE_SUCCESS = 1;
	public static final int SAVE_FAILED = 0;

	private Context context;

	private SQLiteDatabase db;

	private static class DataOpener extends SQLiteOpenHelper
	{

		DataOpener(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase _db)
		{
			// Columns are created in queryAllString order. _ID is INTEGER PRIMARY KEY, so SQLite
			// assigns it on insert when no value is given, as insert() does.
			String str = "CREATE TABLE " + TABLE_NAME + "(" + queryAllString[0] + " INTEGER PRIMARY KEY," + queryAllString[1] + " TEXT,"
					+ queryAllString[2] + " INTEGER," + queryAllString[3] + " TEXT," + queryAllString[4] + " INTEGER," + 
					queryAllString[5] + " TEXT," + queryAllString[6] + " TEXT," + queryAllString[7] + " INTEGER," + 
					queryAllString[8] + " INTEGER);";
			_db.execSQL(str);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion)
		{

			Log.w("Example", "Upgrading database, this will drop tables and recreate.");
			DebugMessage.getInstance().debug("db old ver: " + oldVersion + "- db new ver: " + newVersion, 1);

			if (newVersion > oldVersion)
			{
				// Version is changed. We need to make correct updates

				DebugMessage.getInstance().debug("Database version has changed.", 1);
				// Runs in one transaction that is committed only if a known step succeeded. For
				// any old version other than 1, success stays false and endTransaction rolls back,
				// leaving the schema unchanged.
				_db.beginTransaction();

				boolean success = false;

				switch (oldVersion)
				{
					case 1:
						
						// Version 1 to 2: adds the notification column, and existing rows get 0
						// (NOTIFICATION_OFF).
						_db.execSQL("ALTER TABLE bookmark ADD COLUMN notification integer DEFAULT 0");
						
						success = true;
						break;
				}

				if (success)
				{
					// After updating the database version to current version,
					// we reach here.
					_db.setTransactionSuccessful();
				}

				_db.endTransaction();
			}
			else
			{
				DebugMessage.getInstance().debug("Same Database Version.", 1);
			}
		}
	}

	public BookmarkHelper(Context context)
	{
		this.context = context;
		DataOpener dbOpener = new DataOpener(this.context);
		// Opening here triggers onCreate or onUpgrade if needed; the handle stays open for the
		// helper's lifetime.
		db = dbOpener.getWritableDatabase();
	}

	public Cursor getAll()
	{
		// A null projection returns every column in table order, which is why the SQL_INDEX
		// positions apply to this cursor. The caller must close it.
		return (db.query(TABLE_NAME, null, null, null, null, null, null, null));
	}

	public int totalCount()
	{
		Cursor cursor = getAll();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public BookmarkData getBookmark(long rID)
	{
		BookmarkData result = null;

		DebugMessage.getInstance().debug("RID: " + rID, 1);

		// The where clause is built from the id, e.g. rID 5 gives "_ID=5". Fields are then read
		// from the first row after moveToFirst.
		Cursor cursor = db.query(TABLE_NAME, null, queryAllString[SQL_INDEX_ROW_ID] + "=" + rID, null, null, null, null, null);
		if (cursor != null)
		{
			cursor.moveToFirst();
			result = new BookmarkData(rID);
			result.setName(cursor.getString(SQL_INDEX_NAME));
			result.setDeviceType(cursor.getInt(SQL_INDEX_DEVICE_TYPE));
			result.setAddress(cursor.getString(SQL_INDEX_ADDRESS));
			result.setPort(cursor.getInt(SQL_INDEX_PORT));
			result.setUsername(cursor.getString(SQL_INDEX_USERNAME));
			result.setPassword(cursor.getString(SQL_INDEX_PASSWORD));
			result.setDualStream(cursor.getInt(SQL_INDEX_DUALSTREAM));
			result.setNotification(cursor.getInt(SQL_INDEX_NOTIFICATION));
			cursor.close();
		}

		return result;
	}

	/**
	 * Reads the row the cursor currently points at without moving or closing it, so the caller
	 * positions and closes the cursor. A null cursor gives null.
	 */
	public BookmarkData getBookmarkFromCursor(Cursor cursor)
	{
		BookmarkData result = null;

		if (cursor == null)
		{		
			result = null;
		}
		else
		{
			result = new BookmarkData(cursor.getLong(SQL_INDEX_ROW_ID));
			result.setName(cursor.getString(SQL_INDEX_NAME));
			result.setDeviceType(cursor.getInt(SQL_INDEX_DEVICE_TYPE));
			result.setAddress(cursor.getString(SQL_INDEX_ADDRESS));
			result.setPort(cursor.getInt(SQL_INDEX_PORT));
			result.setUsername(cursor.getString(SQL_INDEX_USERNAME));
			result.setPassword(cursor.getString(SQL_INDEX_PASSWORD));
			result.setDualStream(cursor.getInt(SQL_INDEX_DUALSTREAM));
			result.setNotification(cursor.getInt(SQL_INDEX_NOTIFICATION));
		}

		return result;
	}

	public int insert(BookmarkData data)
	{
		int result = SAVE_SUCCESS;
		ContentValues args = new ContentValues();

		args.put(queryAllString[SQL_INDEX_NAME], data.getName());
		args.put(queryAllString[SQL_INDEX_DEVICE_TYPE], data.getDeviceType());
		args.put(queryAllString[SQL_INDEX_ADDRESS], data.getAddress());
		args.put(queryAllString[SQL_INDEX_PORT], data.getPort());
		args.put(queryAllString[SQL_INDEX_USERNAME], data.getUsername());
		args.put(queryAllString[SQL_INDEX_PASSWORD], data.getPassword());
		args.put(queryAllString[SQL_INDEX_DUALSTREAM], data.getDualStream());
		args.put(queryAllString[SQL_INDEX_NOTIFICATION], data.getNotification());

		// db.insert returns the new row id, or -1 on error; only -1 maps to SAVE_FAILED. No _ID is
		// put in args, so SQLite assigns a new one.
		if (db.insert(TABLE_NAME, null, args) == -1)
		{
			result = SAVE_FAILED;
		}
		return result;
	}

	public int update(long rID, BookmarkData data)
	{
		int result = SAVE_SUCCESS;
		ContentValues args = new ContentValues();
		args.put(queryAllString[SQL_INDEX_NAME], data.getName());
		args.put(queryAllString[SQL_INDEX_DEVICE_TYPE], data.getDeviceType());
		args.put(queryAllString[SQL_INDEX_ADDRESS], data.getAddress());
		args.put(queryAllString[SQL_INDEX_PORT], data.getPort());
		args.put(queryAllString[SQL_INDEX_USERNAME], data.getUsername());
		args.put(queryAllString[SQL_INDEX_PASSWORD], data.getPassword());
		args.put(queryAllString[SQL_INDEX_DUALSTREAM], data.getDualStream());
		args.put(queryAllString[SQL_INDEX_NOTIFICATION], data.getNotification());

		// db.update returns the number of rows changed. A result of 0, e.g. when no row has that
		// _ID, is reported as SAVE_FAILED.
		if (db.update(TABLE_NAME, args, queryAllString[SQL_INDEX_ROW_ID] + "=" + rID, null) == 0)
		{
			result = SAVE_FAILED;
		}

		return result;
	}

	public void delete(long rID)
	{
		if (db.delete(TABLE_NAME, queryAllString[SQL_INDEX_ROW_ID] + "=" + rID, null) == 0)
		{
			DebugMessage.getInstance().debug("Delete Failed at rID:" + rID, 1);
		}
		
		// For row 5 the image is "site_5.png" in the app's private file directory. It is removed
		// even if no row was deleted.
		String fileName = "site_" + rID + ".png";
		File imgFile = context.getFileStreamPath(fileName);
		if(imgFile.exists()) imgFile.delete();
	}

	public void close()
	{
		db.close();
	}
}
