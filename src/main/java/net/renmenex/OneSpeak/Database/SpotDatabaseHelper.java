package net.renmenex.OneSpeak.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The spot database: one row per beacon (uuid, major, minor) with the message it shows.
 */
public class SpotDatabaseHelper extends SQLiteOpenHelper {
	public SpotDatabaseHelper(Context context) {
		super(context, "spot.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists spot (_id integer primary key, uuid text, major integer, minor integer, message text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
