/*
 * Opens download.db in a directory chosen by the caller and creates the single download table on
 * first open; one helper is shared by the whole process.
 */
package com.calvilio.union.ad.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * 下载数据库，库文件放在指定目录下
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "download.db";
    private static final int DB_VERSION = 1;

    private static DownloadDbHelper instance;

    private DownloadDbHelper(Context context, String path) {
        super(context, path, null, DB_VERSION);
    }

    /**
     * Synchronized so that two threads cannot build two helpers. The first call fixes the
     * directory, and later calls get the same helper whatever dir they pass. The application
     * context is kept, not the caller's context.
     */
    public static synchronized DownloadDbHelper getInstance(Context context, String dir) {
        if (instance == null) {
            instance = new DownloadDbHelper(context.getApplicationContext(), new File(dir, DB_NAME).getPath());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table download (id integer primary key autoincrement, url text unique, "
                + "file_name text, save_dir text, checksum text, status integer, total_size integer, "
                + "downloaded_size integer, mobile_allowed integer, priority integer, start_time integer, "
                + "elapsed_time integer, last_modified integer, create_time integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
