/*
 * Wraps one SQLite database with three tables for transactions, offers and notifications, created
 * by the nested SQLiteOpenHelper. open() must be called before any other method, since update,
 * insert, query and delete all use the database field it sets, and close() releases the helper
 * afterwards. Insert and query map a tableIndex to a row of TABLE_COLUMNS, so columns are named by
 * position rather than passed in by the caller.
 */
package com.tellalin.sdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalin.sdk.debugging.Logger;

/**
 * 1. Save transaction, notification and offer data
 * 2. Handle database operations
 */
public class DatabaseManager {

    /**
     * The index of each row is the tableIndex argument; the order must match the table
     * layouts below, and sr_no is first in each.
     */
    private static final String[][] TABLE_COLUMNS = {
            {"sr_no", "t_id", "coins", "type", "app_install_type", "package_name", "status"},
            {"sr_no", "offer_id", "use_date", "expiry_days", "url", "video_file_name", "image_file_name", "event_uri"},
            {"sr_no", "notification_id", "app_id", "header", "body", "image_url", "image_local_path", "uuid", "timestamp", "update_time", "repeat_by", "frequency", "dates", "hour", "days"},
            {"_i"}
    };
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private Context context = null;

    public DatabaseManager(Context context) {
        this.context = context;
    }

    /**
     * Pairs columns[i] with values[i]; unequal lengths throw before anything is written. Returns
     * the number of rows SQLite reports as changed.
     */
    public int update(String tableName, String columns[], String values[], String where, String args[]) throws Exception {
        ContentValues cv = new ContentValues();
        if (columns.length != values.length) {
            throw new Exception("columns array length not equal to value array length");
        }
        for (int i = 0; i < values.length; i++) {
            cv.put(columns[i], values[i]);
        }
        return database.update(tableName, cv, where, args);
    }

    /**
     * vals[i] goes into column i+1 of the chosen row, skipping the autoincrement sr_no: for
     * tableIndex 0, six values fill t_id through status. More values than the row has columns
     * throws ArrayIndexOutOfBoundsException. Returns the new row id, or -1 if SQLite's insert
     * fails.
     */
    public synchronized long insert(String tableName, int tableIndex, String[] vals) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < vals.length; i++) {
            values.put(TABLE_COLUMNS[tableIndex][i + 1], vals[i]);
        }
        return database.insert(tableName, null, values);
    }

    /**
     * Any exception from the query is swallowed and null is returned, so callers must check for
     * null and close a returned cursor themselves.
     */
    public synchronized Cursor queryQuietly(String table, int tableIndex, String where, String orderby) {
        Cursor cursor = null;
        try {
            // Selects every column listed for tableIndex, sr_no included, with no selection
            // arguments.
            cursor = database.query(table, TABLE_COLUMNS[tableIndex], where, null, null, null, orderby);
        } catch (Exception e) {
        }
        return cursor;
    }

    public synchronized Cursor query(String tableName, int tableIndex, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) throws SQLException {
        return database.query(tableName, TABLE_COLUMNS[tableIndex], whereClause, whereArgs, groupBy, having, orderBy);
    }

    /**
     * Each call builds a new helper. The first getWritableDatabase call on a device runs onCreate,
     * and a stored version below 3 runs onUpgrade.
     */
    public synchronized DatabaseManager open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Returns true only when at least one row matched and was deleted.
     */
    public synchronized boolean delete(String tableName, String whereClause, String[] whereArgs) {
        return database.delete(tableName, whereClause, whereArgs) > 0;
    }

    public void close() {
        dbHelper.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Column order in these statements must match rows 0 to 2 of TABLE_COLUMNS, since insert
         * and query address columns by position.
         */
        private static final String CREATE_ITEMS_TRANSACTION = "create table tbl_transaction (sr_no integer primary key autoincrement,t_id text,coins text,type text,app_install_type text,package_name text,status text);";
        private static final String CREATE_ITEMS_OFFERS = "create table tbl_offer (sr_no integer primary key autoincrement, offer_id text, use_date text, expiry_days text, url text,video_file_name text, image_file_name text, event_uri text default null);";
        private static final String CREATE_ITEMS_NOTIFICATION = "create table tbl_notification (sr_no integer primary key autoincrement, notification_id text, app_id text, header text, body text,image_url text, image_local_path text, uuid text, timestamp text, update_time text, repeat_by text, frequency text, dates text, hour text, days text);";
        private static final String DATABASE_NAME = "tellalin_sdk";
        // ---------------------------VERSION-----------------------------------------------//
        private static final int DATABASE_VERSION = 3;
        private static final String TABLE_TRANSACTION = "tbl_transaction";
        private static final String TABLE_OFFER = "tbl_offer";
        private static final String TABLE_NOTIFICATION = "tbl_notification";

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_ITEMS_TRANSACTION);
            db.execSQL(CREATE_ITEMS_OFFERS);
            db.execSQL(CREATE_ITEMS_NOTIFICATION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every upgrade drops and recreates all three tables, so stored transactions, offers
            // and notifications are lost whatever the old version was.
            Logger.e("DataBase : " + "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSACTION);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFER);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
            db.execSQL(CREATE_ITEMS_TRANSACTION);
            db.execSQL(CREATE_ITEMS_OFFERS);
            db.execSQL(CREATE_ITEMS_NOTIFICATION);
        }
    }
}
