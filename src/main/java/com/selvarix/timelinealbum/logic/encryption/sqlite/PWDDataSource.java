/*
 * Stores and reads one row holding two password strings in a local SQLite table. Each public call
 * opens the database through PWDSQLiteHelper, does a single replace or query, and closes it again
 * in a finally block, so nothing stays open between calls. Both calls run under a lock on the
 * interned class-name string, which every instance shares, so open, work and close from different
 * instances never interleave.
 */
package com.selvarix.timelinealbum.logic.encryption.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PWDDataSource {
    private SQLiteDatabase database;
    private PWDSQLiteHelper dbHelper;
    private String[] allColumns = {PWDSQLiteHelper.COLUMN_ID, PWDSQLiteHelper.COLUMN_PWD, PWDSQLiteHelper.COLUMN_FAKE_PWD};

    public PWDDataSource(Context context) {
        dbHelper = new PWDSQLiteHelper(context);
    }

    private void open() {
        database = dbHelper.getWritableDatabase();
    }

    private void close() {
        dbHelper.close();
    }

    public long updatePWD(String pwd, String fakePWD) {
        ContentValues v = new ContentValues();
        v.put(PWDSQLiteHelper.COLUMN_PWD, pwd);
        v.put(PWDSQLiteHelper.COLUMN_FAKE_PWD, fakePWD);
        long id;
        // The interned class name is one object for all instances, so this serializes access to
        // the file across every PWDDataSource.
        synchronized (this.getClass().getName().intern()) {
            try {
                open();
                // No id is put in v, so the _id column takes its default of 1 and replace
                // overwrites that single row rather than adding one; the row id, or -1 on error,
                // is returned.
                id = database.replace(PWDSQLiteHelper.TABLE_PWD, null, v);
            } finally {
                close();
            }
        }
        return id;
    }

    /**
     * Returns null when the row is missing, else a three-slot array with the password at 0, the
     * fake one at 1 and slot 2 left null.
     */
    public String[] query() {
        String[] found = null;
        Cursor c = null;
        synchronized (this.getClass().getName().intern()) {
            try {
                open();
                c = database.query(PWDSQLiteHelper.TABLE_PWD, allColumns, PWDSQLiteHelper.COLUMN_ID + "=?", new String[]{"1"}, null, null, null, "1");
                // An empty result reports isAfterLast as true, so a missing row returns null here;
                // the finally block still closes cursor and database.
                if (c == null || c.isAfterLast()) {
                    return found;
                }
                c.moveToFirst();
                found = new String[3];
                found[0] = c.getString(c.getColumnIndex(PWDSQLiteHelper.COLUMN_PWD));
                found[1] = c.getString(c.getColumnIndex(PWDSQLiteHelper.COLUMN_FAKE_PWD));
            } finally {
                if (c != null)
                    c.close();
                close();
            }
        }
        return found;
    }
}
