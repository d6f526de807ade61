package com.google.android.vending.expansion.downloader.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Stand-in for the downloader library: the record of expansion files and their sizes, in SQLite. */
public class DownloadsDB extends SQLiteOpenHelper {
    private DownloadsDB(Context context) {
        super(context, "DownloadsDB", null, 1);
    }

    public static DownloadsDB getDB(Context context) {
        return new DownloadsDB(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloads (FN TEXT PRIMARY KEY, TOTALBYTES INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Null when no file is recorded. */
    public DownloadInfo[] getDownloads() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT FN, TOTALBYTES FROM downloads", null);
        DownloadInfo[] infos = new DownloadInfo[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++)
            infos[i] = new DownloadInfo(cursor.getString(0), cursor.getLong(1));
        cursor.close();
        close();
        return infos.length == 0 ? null : infos;
    }

    public void updateDownload(DownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("FN", info.mFileName);
        values.put("TOTALBYTES", info.mTotalBytes);
        getWritableDatabase().insertWithOnConflict("downloads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }
}
