/*
 * Keeps the app's SQLite database, created on first open by SQLiteOpenHelper with two tables:
 * records, the designs the grid lists and the detail shows, and notifications, the apps that
 * type-2 pushes promote. Callers use thin wrappers over raw SQL queries, inserts and updates, and
 * the same object also answers whether a network is connected.
 */
package com.pritanix.mehndidesign;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The app's database: the design records that the grid lists, and the apps that pushes promoted.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "mehndidesign.db";
	private static final int DATABASE_VERSION = 1;
	private final Context context;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is the local row id that tiles and pushes pass on as itemID, while serverId holds
		// the feed's own id.
		db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER,"
				+ " title TEXT, textlong TEXT, category INTEGER, seq INTEGER, favourite INTEGER DEFAULT 0)");
		// A type-2 push stores its app_url here, with showed left at its default of 0.
		db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
				+ " type INTEGER, text TEXT, app_url TEXT, large_icon TEXT, showed INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each arg binds to the next ? in sql, in order. The caller owns the cursor and must close it.
	 */
	public Cursor query(String sql, String... args) {
		return getReadableDatabase().rawQuery(sql, args);
	}

	/** Returns the new row's _id, or -1 on failure. */
	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where) {
		// where is raw SQL with no bound arguments. The result is the number of rows changed, and
		// 0 when none match.
		return getWritableDatabase().update(table, values, where, null);
	}

	public boolean isNetworkAvailable() {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network, for example in airplane mode, info is null and the result is
		// false.
		return info != null && info.isConnected();
	}
}
