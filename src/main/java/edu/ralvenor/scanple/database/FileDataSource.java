/*
 * Maps ScanpleFile objects to and from rows of the four file tables, and records scanner syncs in
 * the scanner table. Every public method reaches the database through db(), which opens it again
 * after close(). Table names from callers pass through fileTable, which accepts only the four file
 * tables, or are picked from a view mode by localTable. Batch writes (adding, starring, removing)
 * each run in one transaction, and reads build new ScanpleFile lists with the check state cleared.
 */
package edu.ralvenor.scanple.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import edu.ralvenor.scanple.models.ScanpleFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the file lists kept in DBHelper's tables. The database is opened on first use,
 * so open() is optional; close() releases it and the next call opens it again.
 */
public class FileDataSource {

	/** Sort 0: newest first. */
	private static final String ORDER_BY_TIME = DBHelper.COLUMN_TIME + " DESC, " + DBHelper.COLUMN_ID + " ASC";
	/** Sort 1: largest first. */
	private static final String ORDER_BY_SIZE = DBHelper.COLUMN_SIZE + " DESC, " + DBHelper.COLUMN_ID + " ASC";

	/**
	 * The order here fixes the cursor indexes 0 to 6 that query reads, so reordering it needs the
	 * same change there.
	 */
	private static final String[] FILE_COLUMNS = { DBHelper.COLUMN_PATH, DBHelper.COLUMN_NAME, DBHelper.COLUMN_EXT,
			DBHelper.COLUMN_SIZE, DBHelper.COLUMN_TIME, DBHelper.COLUMN_THUMBNAIL, DBHelper.COLUMN_STARED };

	private final DBHelper dbHelper;
	/**
	 * Null until the first db() call and again after close(); both methods hold the instance lock
	 * while touching it.
	 */
	private SQLiteDatabase database;

	public FileDataSource(Context context) {
		dbHelper = new DBHelper(context);
	}

	public void open() {
		db();
	}

	public synchronized void close() {
		dbHelper.close();
		database = null;
	}

	/**
	 * Synchronized so two threads calling at once do not both open; it also reopens when the held
	 * database is no longer open.
	 */
	private synchronized SQLiteDatabase db() {
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}

	/** Table names cannot be bound as parameters, so only the known file tables are accepted. */
	private static String fileTable(String table) {
		// The match is case-sensitive, e.g. "Image" returns the constant while "image" or
		// "Scanner" throws, so the scanner table can never be read, emptied or written as a file
		// table.
		for (String t : DBHelper.FILE_TABLES) {
			if (t.equals(table)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown table: " + table);
	}

	/** View mode 0 is the local image table, 1 the local document table. */
	private static String localTable(int viewMode) {
		// Any mode other than 1, not only 0, selects the local image table.
		return viewMode == 1 ? DBHelper.TABLE_LOCAL_DOCUMENT : DBHelper.TABLE_LOCAL_IMAGE;
	}

	public ArrayList<ScanpleFile> getAllFiles(int sort, String table) {
		return query(fileTable(table), null, null, sort);
	}

	public ArrayList<ScanpleFile> getFavoriteFiles(int sort, String table) {
		return query(fileTable(table), DBHelper.COLUMN_STARED + " = ?", new String[] { "1" }, sort);
	}

	private ArrayList<ScanpleFile> query(String table, String selection, String[] args, int sort) {
		ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
		// Only sort 1 orders by size; every other value orders by time. Ties go by _id, and a row
		// replaced through its path gets a new _id, so it moves after the other rows with the same
		// time.
		Cursor cursor = db().query(table, FILE_COLUMNS, selection, args, null, null,
				sort == 1 ? ORDER_BY_SIZE : ORDER_BY_TIME);
		try {
			while (cursor.moveToNext()) {
				ScanpleFile file = new ScanpleFile();
				file.setPath(cursor.getString(0));
				file.setName(cursor.getString(1));
				file.setExt(cursor.getString(2));
				file.setSize(cursor.getLong(3));
				// Time is read as an int; a yyyyMMdd value such as 20131205 fits.
				file.setTime(cursor.getInt(4));
				file.setThumnail(cursor.getString(5));
				file.setStared(cursor.getInt(6));
				// The table keeps no check state, so every loaded file starts unchecked.
				file.setCheckState(false);
				list.add(file);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Empties the table; the table itself stays. */
	public void dropTable(String table) {
		// Deletes every row but keeps the table; with AUTOINCREMENT, new ids keep counting from
		// the highest one used before.
		db().delete(fileTable(table), null, null);
	}

	/** Rows whose path is already stored replace the old row. */
	public void addScanpleFiles(List<ScanpleFile> list, String table) {
		String t = fileTable(table);
		SQLiteDatabase db = db();
		// One commit for the whole list; if an exception escapes before setTransactionSuccessful,
		// all inserts are rolled back.
		db.beginTransaction();
		try {
			for (ScanpleFile file : list) {
				// A null path breaks the NOT NULL rule, and insert then returns -1 instead of
				// throwing, so that file is left out while the rest still commit.
				db.insert(t, null, toValues(file));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void addScanpleFile(ScanpleFile file, String table) {
		db().insert(fileTable(table), null, toValues(file));
	}

	private static ContentValues toValues(ScanpleFile file) {
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_PATH, file.getPath());
		values.put(DBHelper.COLUMN_NAME, file.getName());
		values.put(DBHelper.COLUMN_EXT, file.getExt());
		values.put(DBHelper.COLUMN_SIZE, file.getSize());
		values.put(DBHelper.COLUMN_TIME, file.getTime());
		values.put(DBHelper.COLUMN_THUMBNAIL, file.getThumnail());
		// Stored as given; getFavoriteFiles matches only the value 1.
		values.put(DBHelper.COLUMN_STARED, file.getStared());
		return values;
	}

	/** Records the scanner's SSID with the time of this sync; one row per SSID. */
	public void addScannerRecord(String ssid) {
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_SSID, ssid);
		values.put(DBHelper.COLUMN_LAST_SYNC, System.currentTimeMillis());
		// Since ssid is UNIQUE ON CONFLICT REPLACE, a repeat sync replaces the old row with the
		// new time and a new _id.
		db().insert(DBHelper.TABLE_SCANNER, null, values);
	}

	public void setFavoriteFiles(List<ScanpleFile> list, int viewMode) {
		// The table comes from the view mode here, so only the local tables can be starred this
		// way.
		setStared(list, localTable(viewMode), 1);
	}

	public void setFavoriteFile(ScanpleFile file, String table) {
		List<ScanpleFile> list = new ArrayList<ScanpleFile>();
		list.add(file);
		setStared(list, fileTable(table), 1);
	}

	public void removeFavoriteFile(List<ScanpleFile> list, int viewMode) {
		setStared(list, localTable(viewMode), 0);
	}

	/**
	 * Rows are matched by path, so a file whose path is not stored updates nothing, yet its
	 * in-memory stared value is still set.
	 */
	private void setStared(List<ScanpleFile> list, String table, int stared) {
		SQLiteDatabase db = db();
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_STARED, stared);
		db.beginTransaction();
		try {
			for (ScanpleFile file : list) {
				db.update(table, values, DBHelper.COLUMN_PATH + " = ?", new String[] { file.getPath() });
				file.setStared(stared);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void removeScanpleFiles(List<ScanpleFile> list, String table) {
		String t = fileTable(table);
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (ScanpleFile file : list) {
				// The path is unique, so each call removes at most one row.
				db.delete(t, DBHelper.COLUMN_PATH + " = ?", new String[] { file.getPath() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Removes every row of the table with this file name. */
	public void removeScanpleFiles(String name, String table) {
		db().delete(fileTable(table), DBHelper.COLUMN_NAME + " = ?", new String[] { name });
	}
}
