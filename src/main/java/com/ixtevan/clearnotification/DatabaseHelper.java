/*
 * Opens the app's SQLite database through one lazily created SQLiteOpenHelper at schema version 1.
 * The helper creates the notification table from Constants.CREATE_QUERY the first time the
 * database is created.
 */
package com.ixtevan.clearnotification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper DBHelper = null;
    static Context ctx;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Only the first call's context is stored and used; later calls get the same helper whatever
     * context they pass.
     */
    public static DatabaseHelper getInstance(Context ctx) {

        if (DBHelper == null) {
            DatabaseHelper.ctx = ctx;
            DBHelper = new DatabaseHelper(ctx, Constants.DATABASE_NAME, null, 1);
        }
        return DBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Constants.CREATE_QUERY);
    }

    private void dropTables(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
