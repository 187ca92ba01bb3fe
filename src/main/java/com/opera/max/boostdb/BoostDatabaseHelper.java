/*
 * Opens the SQLite file "boost.db" at schema version 9, handing table creation to
 * TrafficDatabase.createTables and any upgrade to TrafficDatabase.recreateTables, which receives
 * the old version.
 */
package com.opera.max.boostdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class BoostDatabaseHelper extends SQLiteOpenHelper {
    public BoostDatabaseHelper(Context context) {
        super(context, "boost.db", null, 9);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        TrafficDatabase.createTables(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TrafficDatabase.recreateTables(db, oldVersion);
    }
}
