package net.renmenex.OneSpeak.Database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class SpotQueries {
	/**
	 * Returns the message of the spot with this beacon identity, or null when there is none.
	 */
	public static String getSpotMessage(SQLiteDatabase db, String uuid, int major, int minor) {
		Cursor c = db.rawQuery("select message from spot where uuid = ? and major = ? and minor = ?",
				new String[] { uuid, String.valueOf(major), String.valueOf(minor) });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
