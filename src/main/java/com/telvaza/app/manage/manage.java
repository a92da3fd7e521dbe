/*
 * Stores four integer values per integer id in a SQLite table T, with columns a to d, in the app
 * database file.db. open must run first; if it fails or was never called, every call falls back to
 * zeros, false or -1. load copies one row into the static elements array, and getElement reads
 * from that copy, so values change only after another load. set inserts or updates a row, and
 * begin, commit and rollback issue raw transaction statements.
 */
package com.telvaza.app.manage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class manage {

    private static SQLiteDatabase database;
    /**
     * Holds the last row read by load and starts zero-filled; indexes 0 to 3 map to columns a to
     * d, and any other index throws.
     */
    private static int [] elements = new int[4];

    /**
     * Yields all zeros when there is no database, no matching row, or any query error, since
     * exceptions are swallowed.
     */
    private static int[] loadElements(int id) {

        if (database == null) {
            return new int[]{0, 0, 0, 0};
        }

        int row[] = new int[]{0, 0, 0, 0};
        // The id is an int, so the concatenated SQL can only hold a number.
        String query_sql = "select * from T where _id=" + String.valueOf(id);
        try {
            Cursor c = database.rawQuery(query_sql, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    try {
                        c.moveToFirst();
                        row[0] = c.getInt(c.getColumnIndex("a"));
                        row[1] = c.getInt(c.getColumnIndex("b"));
                        row[2] = c.getInt(c.getColumnIndex("c"));
                        row[3] = c.getInt(c.getColumnIndex("d"));
                    } finally {
                        c.close();
                    }
                } else {
                    c.close();
                }
            }
        } catch (Exception e) {
        }
        return row;
    }

    /**
     * Counts rows with this id; any failure leaves the count at 0 and reports the row as absent.
     */
    private static boolean rowExists(int id) {

        int count = 0;
        if (database == null) {
            return false;
        }

        String query_sql;
        Cursor c;

        query_sql = "select count(*) from T where _id=" + String.valueOf(id);
        try {
            c = database.rawQuery(query_sql, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    try {
                        c.moveToFirst();
                        count = c.getInt(0);
                    } finally {
                        c.close();
                    }
                }
            }
        } catch (Exception e) {
        }

        return (count > 0);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Schema version 1; raising it runs onUpgrade, which drops T and recreates it empty,
            // discarding all stored rows.
            super(context, "file.db", null, 1);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists T ( _id integer primary key, a integer, b integer, c integer, d integer);");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table T;");
            onCreate(db);
        }
    }

    public static void begin() {
        if (database == null) {
            return;
        }
        database.execSQL("BEGIN TRANSACTION");
    }

    public static void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public static void commit() {
        if (database == null) {
            return;
        }
        database.execSQL("COMMIT TRANSACTION");
    }

    public static int getElement(int iIndex) {
        return elements[iIndex];
    }

    public static void load(int id) {
        elements = loadElements(id);
    }

    public static void open(Activity activity) {
        Context context = activity.getApplicationContext();
        try {
            database = new DatabaseHelper(context).getWritableDatabase();
        } catch (SQLiteException e) {
            // On failure the field is reset to null, so later calls take their no-database paths.
            database = null;
        }
    }

    public static void rollback() {
        if (database == null) {
            return;
        }
        database.execSQL("ROLLBACK TRANSACTION");
    }

    /**
     * Returns the update's affected-row count (1 for an existing id) or the insert's row id, which
     * for an integer primary key equals _id; -1 means there is no database or the write failed.
     * Example: set(7, ...) for a new id returns 7.
     */
    public static int set(int id, int a, int b, int c, int d) {
        int ret_code = -1;
        if (database == null) {
            return -1;
        }

        ContentValues values = new ContentValues();
        // The existence check and the write share one transaction; if the write throws,
        // setTransactionSuccessful is skipped and endTransaction rolls it back.
        database.beginTransaction();
        if (rowExists(id)) {
            values.put("a", a);
            values.put("b", b);
            values.put("c", c);
            values.put("d", d);
            String[] whereArgs = new String[] { String.valueOf(id) };

            try {
                ret_code = database.update("T", values, "_id=?", whereArgs);
                database.setTransactionSuccessful();
            } catch (Exception e) {
            }
        } else {
            values.put("_id", id);
            values.put("a", a);
            values.put("b", b);
            values.put("c", c);
            values.put("d", d);

            try {
                ret_code = (int) database.insert("T", null, values);
                database.setTransactionSuccessful();
            } catch (Exception e) {
            }
        }
        database.endTransaction();
        return ret_code;
    }
}
