/*
 * Writes DownloadRecord rows through the shared DownloadDbHelper; dbHelper and dao are public
 * fields that must be assigned before any call. Every write converts the record with toValues, so
 * all columns are written together, including status and byte counts from the record's
 * DownloadInfo. Rows are matched by url, which is unique in the table.
 */
package com.calvilio.union.ad.download.db;

import android.content.ContentValues;

import com.calvilio.union.ad.download.core.DownloadInfo;
import com.calvilio.union.ad.download.model.DownloadRecord;

/**
 * 下载记录的保存、更新与删除
 */
public class DownloadDatabase {

    private static final DownloadDatabase INSTANCE = new DownloadDatabase();

    public DownloadDbHelper dbHelper;
    public DownloadDao dao;

    private DownloadDatabase() {
    }

    public static DownloadDatabase getInstance() {
        return INSTANCE;
    }

    public void save(DownloadRecord record) {
        // A url already in the table breaks its unique constraint, so the row is not added;
        // SQLiteDatabase.insert reports that by returning -1 rather than throwing.
        dbHelper.getWritableDatabase().insert("download", null, toValues(record));
    }

    /**
     * Stores the url unless it is stored already, and returns the stored record with its id.
     */
    public DownloadRecord insert(String url) {
        // insert or ignore leaves an existing row untouched, so calling this twice returns the
        // same record and id.
        dbHelper.getWritableDatabase().execSQL("insert or ignore into download (url) values (?)",
                new Object[]{url});
        return dao.find(url);
    }

    public void update(DownloadRecord record) {
        dbHelper.getWritableDatabase().update("download", toValues(record), "url = ?",
                new String[]{record.url});
    }

    public void delete(String url) {
        dbHelper.getWritableDatabase().delete("download", "url = ?", new String[]{url});
    }

    private static ContentValues toValues(DownloadRecord record) {
        DownloadInfo info = record.getInfo();
        ContentValues values = new ContentValues();
        values.put("url", record.url);
        values.put("file_name", record.fileName);
        // Stored as a path string, which DownloadDao turns back into a File; null stays null.
        values.put("save_dir", record.saveDir == null ? null : record.saveDir.getPath());
        values.put("checksum", record.checksum);
        values.put("status", info.status);
        values.put("total_size", info.totalSize);
        values.put("downloaded_size", info.downloadedSize);
        values.put("mobile_allowed", record.mobileAllowed ? 1 : 0);
        values.put("priority", record.priority);
        values.put("start_time", record.startTime);
        values.put("elapsed_time", record.elapsedTime);
        values.put("last_modified", record.lastModified);
        values.put("create_time", record.createTime);
        return values;
    }
}
