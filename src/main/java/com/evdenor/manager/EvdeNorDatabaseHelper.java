/*
 * Wraps one SQLite database, evdenor.db at version 1, behind a process-wide singleton whose
 * methods are synchronized on the helper, so calls from different threads run one at a time. Reads
 * go through queryRawRows, which turns each cursor row into ContentValues. Writes either insert
 * with replace on key conflict or delete by condition or by raw statement.
 */
package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import dl.Logger;

/**
 * The SDK's database: message-center messages (InboxMessage), their form links (FormLink) and the
 * tracked events that wait for the batch sync (Event).
 */
class EvdeNorDatabaseHelper extends SQLiteOpenHelper {

    private static EvdeNorDatabaseHelper instance;

    private EvdeNorDatabaseHelper(Context context) {
        super(context, "evdenor.db", null, 1);
    }

    static synchronized EvdeNorDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Built on the application context so the singleton does not hold an activity.
            instance = new EvdeNorDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE InboxMessage (id TEXT PRIMARY KEY, subject TEXT, message TEXT, icon_url TEXT,"
                + " richmessage_url TEXT, richmessage_html TEXT, deeplink_url TEXT, message_center_name TEXT,"
                + " device_id TEXT, user_id TEXT, sent_ts TEXT, expiry_ts TEXT, expiry_datetime TEXT,"
                + " fetch_datetime TEXT)");
        db.execSQL("CREATE TABLE FormLink (messageID TEXT PRIMARY KEY, form_link TEXT, expiry_datetime TEXT)");
        // seq grows with each insert and gives events their arrival order, while the unique id
        // lets a repeated event replace the stored one.
        db.execSQL("CREATE TABLE Event (seq INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, name TEXT,"
                + " timestamp TEXT, session_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every row of the query, or null when the query fails.
     */
    synchronized List<ContentValues> queryRawRows(String sql, String... args) {
        // An empty result gives an empty list, so callers can tell no rows apart from a failed
        // query; the cursor is closed on every path.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            List<ContentValues> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
            return rows;
        } catch (SQLiteException e) {
            Logger.debug("PIODB qRR " + e.getMessage());
            return null;
        }
    }

    synchronized ContentValues queryRowByColumn(String table, String column, String value) {
        // Only value is bound as an argument; table and column go into the SQL text as given, so
        // they must be real names. Empty and failed queries both give null.
        List<ContentValues> rows = queryRawRows("SELECT * FROM " + table + " WHERE " + column + " = ?", value);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * A row with the same key replaces the stored one.
     */
    synchronized long insertRow(String table, ContentValues values) {
        // Under CONFLICT_REPLACE SQLite deletes the clashing row and inserts the new one, so a
        // replaced Event row gets a new seq; the return is the new row id, or -1 on error.
        return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized void deleteAllRows(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    synchronized int deleteRows(String table, String where, String... args) {
        // Returns the number of rows removed; a null where clause removes all of them.
        return getWritableDatabase().delete(table, where, args);
    }

    synchronized void deleteWithStatement(String table, String statement) {
        Logger.verbose("PIODB dWS " + table);
        getWritableDatabase().execSQL(statement);
    }
}
