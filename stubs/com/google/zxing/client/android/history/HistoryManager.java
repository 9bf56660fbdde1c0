// Replacement for zxing's Android app HistoryManager: the scan history kept in a SQLite database, newest first.
package com.google.zxing.client.android.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

public final class HistoryManager {
    private static final String TABLE = "history";
    private static final String[] COLUMNS = {"id", "text", "format", "timestamp", "details"};
    private static final String ORDER = "timestamp DESC, id DESC";

    private final DBHelper helper;

    public HistoryManager(Activity activity) {
        helper = new DBHelper(activity);
    }

    /**
     * Each call inserts a new row, even for text already stored, and nothing caps the row count.
     * The zxing app, by default, drops earlier rows with the same text and trims the history to a
     * fixed maximum.
     */
    public void addHistoryItem(Result result) {
        ContentValues values = new ContentValues();
        values.put("text", result.getText());
        values.put("format", result.getBarcodeFormat().toString());
        values.put("timestamp", result.getTimestamp());
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.insert(TABLE, null, values);
        } finally {
            db.close();
        }
    }

    public boolean hasHistoryItems() {
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE, new String[] {"COUNT(1)"}, null, null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursor.getInt(0) > 0;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    public List<HistoryItem> buildHistoryItems() {
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, ORDER);
            try {
                while (cursor.moveToNext()) {
                    Result result = new Result(cursor.getString(1), null, null,
                            BarcodeFormat.valueOf(cursor.getString(2)), cursor.getLong(3));
                    items.add(new HistoryItem(result, cursor.getString(4)));
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return items;
    }

    /** Deletes the item at this index of buildHistoryItems. */
    public void deleteHistoryItem(int number) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            Cursor cursor = db.query(TABLE, new String[] {"id"}, null, null, null, null, ORDER);
            try {
                if (cursor.moveToPosition(number)) {
                    db.delete(TABLE, "id = ?", new String[] {cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /** Stores the details with the newest scan of this text. */
    public void setHistoryItemDetails(String resultText, String itemDetails) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            Cursor cursor = db.query(TABLE, new String[] {"id"}, "text = ?", new String[] {resultText}, null, null, ORDER, "1");
            try {
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("details", itemDetails);
                    db.update(TABLE, values, "id = ?", new String[] {cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    private static final class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, "barcode_scanner_history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, text TEXT, format TEXT, timestamp INTEGER, details TEXT)");
        }

        /**
         * The body is empty here, so a version change leaves the old table as it is. The zxing
         * app's helper drops the table and creates it again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
