package com.tallelia.tele7solitaire.databank;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read-only access to the deals table games(id, deck, cards, mode, percent) shipped in
 * assets/games.db.
 */
public class DataAdapter {

    private static final String DB_NAME = "games.db";

    private File dbFile;
    private SQLiteDatabase db;
    private Cursor cursor;

    public DataAdapter(Context ctx) {
        dbFile = ctx.getDatabasePath(DB_NAME);
    }

    /**
     * Copies the shipped database to the app's database folder, once.
     */
    public void createDatabase(Context ctx) {
        if (dbFile.exists())
            return;
        dbFile.getParentFile().mkdirs();
        File tmp = new File(dbFile.getPath() + ".tmp");
        try (InputStream in = ctx.getAssets().open(DB_NAME); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } catch (IOException e) {
            Log.e("DataAdapter", "Could not copy the games database", e);
            return;
        }
        tmp.renameTo(dbFile);
    }

    public void open() {
        db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * The cursor is on its first row; close() closes the last one given.
     */
    public Cursor getResultData(String sql) {
        cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        return cursor;
    }

    public void close() {
        if (cursor != null)
            cursor.close();
        db.close();
    }
}
