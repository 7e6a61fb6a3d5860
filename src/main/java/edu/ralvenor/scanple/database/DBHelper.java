package edu.ralvenor.scanple.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's file database. It holds one table per file list (scanner images and documents,
 * local images and documents) with one row per path, and a table of the scanners synced with.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "files.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_IMAGE = "Image";
	public static final String TABLE_DOCUMENT = "Document";
	public static final String TABLE_LOCAL_IMAGE = "Local_Image";
	public static final String TABLE_LOCAL_DOCUMENT = "Local_Document";
	public static final String TABLE_SCANNER = "Scanner";

	/** The file tables, which all share one layout. */
	static final String[] FILE_TABLES = { TABLE_IMAGE, TABLE_DOCUMENT, TABLE_LOCAL_IMAGE, TABLE_LOCAL_DOCUMENT };

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_EXT = "ext";
	public static final String COLUMN_SIZE = "size";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	public static final String COLUMN_STARED = "stared";

	public static final String COLUMN_SSID = "ssid";
	public static final String COLUMN_LAST_SYNC = "last_sync";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : FILE_TABLES) {
			// A second row with the same path replaces the first, so loading a list again does
			// not duplicate it.
			db.execSQL("CREATE TABLE " + table + " ("
					+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_PATH + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, "
					+ COLUMN_NAME + " TEXT, "
					+ COLUMN_EXT + " TEXT, "
					+ COLUMN_SIZE + " INTEGER NOT NULL DEFAULT 0, "
					+ COLUMN_TIME + " INTEGER NOT NULL DEFAULT 0, "
					+ COLUMN_THUMBNAIL + " TEXT, "
					+ COLUMN_STARED + " INTEGER NOT NULL DEFAULT 0)");
		}
		db.execSQL("CREATE TABLE " + TABLE_SCANNER + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_SSID + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, "
				+ COLUMN_LAST_SYNC + " INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists so far.
	}
}
