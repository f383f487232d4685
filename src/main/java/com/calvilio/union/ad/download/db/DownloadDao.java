/*
 * Reads download rows into DownloadRecord objects. One column list is used, so every query fills
 * records the same way by column index. find asks for one URL; because url is unique in the table
 * it gets at most one row, and an empty result gives null. The cursor is closed in a finally block
 * even when reading fails.
 */
package com.calvilio.union.ad.download.db;

import android.database.Cursor;

import com.calvilio.union.ad.download.core.DownloadInfo;
import com.calvilio.union.ad.download.model.DownloadRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取下载记录
 */
public class DownloadDao {

    private static final String COLUMNS = "id, url, file_name, save_dir, checksum, status, total_size, "
            + "downloaded_size, mobile_allowed, priority, start_time, elapsed_time, last_modified, create_time";

    private final DownloadDbHelper dbHelper;

    public DownloadDao(DownloadDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public boolean contains(String url) {
        return find(url) != null;
    }

    /**
     * The stored record of the url, or null.
     */
    public DownloadRecord find(String url) {
        List<DownloadRecord> records = query("select " + COLUMNS + " from download where url = ?",
                new String[]{url});
        return records.isEmpty() ? null : records.get(0);
    }

    public List<DownloadRecord> findAll() {
        // Rows come back in no defined order, because the query has no order by clause.
        return query("select " + COLUMNS + " from download", null);
    }

    private List<DownloadRecord> query(String sql, String[] args) {
        List<DownloadRecord> records = new ArrayList<DownloadRecord>();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                String dir = cursor.getString(3);
                // total_size (column 6) becomes the record's size. The constructor stamps
                // createTime with the current time, which column 13 overwrites below.
                DownloadRecord record = new DownloadRecord(cursor.getString(1), cursor.getString(2),
                        dir == null ? null : new File(dir), cursor.getString(4), cursor.getLong(6));
                record.id = cursor.getLong(0);
                DownloadInfo info = record.getInfo();
                info.status = cursor.getInt(5);
                info.downloadedSize = cursor.getLong(7);
                // DownloadDatabase stores this as 1 or 0; any value other than 1 reads as false.
                record.mobileAllowed = cursor.getInt(8) == 1;
                record.priority = cursor.getInt(9);
                record.startTime = cursor.getLong(10);
                record.elapsedTime = cursor.getLong(11);
                record.lastModified = cursor.getLong(12);
                record.createTime = cursor.getLong(13);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
