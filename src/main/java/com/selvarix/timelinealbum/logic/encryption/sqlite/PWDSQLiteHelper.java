/*
 * Defines the pwd.db schema: one table with an integer id that defaults to 1 and is the primary
 * key, plus two non-null text columns. onCreate builds it, and when the version rises onUpgrade
 * drops and rebuilds it, discarding stored values.
 */
package com.selvarix.timelinealbum.logic.encryption.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PWDSQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "pwd.db";
    public static final String TABLE_PWD = "pwd";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PWD = "pwd";
    public static final String COLUMN_FAKE_PWD = "fake_pwd";

    private static final int DATABASE_VERSION = 1;

    /**
     * The default of 1 on the primary key keeps the table to one row whenever inserts omit the id.
     */
    private static final String DATABASE_CREATE = String.format("create table %s (%s INT not null default 1 primary key, %s text not null, %s text not null);", TABLE_PWD, COLUMN_ID, COLUMN_PWD, COLUMN_FAKE_PWD);

    public PWDSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PWD);
        onCreate(db);
    }

}
