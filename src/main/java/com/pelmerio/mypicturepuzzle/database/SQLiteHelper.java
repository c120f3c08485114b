package com.pelmerio.mypicturepuzzle.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: game_progress holds one saved game per picture and solved_puzzle one row
 * per solved game, both under the picture's image_key (the MD5 of its path).
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mypicturepuzzle.db";
    private static final int DATABASE_VERSION = 1;

    private SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * An open, writable database; the caller closes it.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        return new SQLiteHelper(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table game_progress (image_key text primary key, pieces text not null, "
                + "grid_size integer not null, difficulty text not null, rotation integer not null, "
                + "effect text not null, time integer not null)");
        db.execSQL("create table solved_puzzle (id integer primary key autoincrement, image_key text not null, "
                + "difficulty text not null, number_pieces integer not null, total_time text not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
