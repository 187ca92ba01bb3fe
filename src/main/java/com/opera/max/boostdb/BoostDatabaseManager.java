/*
 * Owns one BoostDatabaseHelper and, after open() runs, a writable and a readable handle from it;
 * both handle fields stay null until open() is called, so callers must open first.
 */
package com.opera.max.boostdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BoostDatabaseManager {
    private BoostDatabaseHelper helper;
    SQLiteDatabase readDatabase;
    SQLiteDatabase writeDatabase;

    protected BoostDatabaseManager(Context context) {
        this.helper = new BoostDatabaseHelper(context);
    }

    protected void open() {
        this.writeDatabase = this.helper.getWritableDatabase();
        this.readDatabase = this.helper.getReadableDatabase();
    }
}
