package com.pelmerio.globallib.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the maker's globallib library, which no registry serves: the database helper that
 * this app calls.
 */
public class SQLiteUtils {

    /**
     * Runs the query with its arguments; each row comes back as column name to text.
     */
    public static ArrayList<HashMap<String, String>> query(String sql, SQLiteDatabase db, String[] args) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }
}
