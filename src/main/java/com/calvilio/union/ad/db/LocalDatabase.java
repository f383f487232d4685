/*
 * Wraps a SQLiteOpenHelper for the local order database. The file name and version come from the
 * first two entries of one string-array resource, and the tables are created from another. The
 * instance built at start-up is stored in StorageHelper.database. getInstance falls back to a
 * shared object whose helper is null, and updateAdOrder returns early on that object, so calls
 * made before start-up do nothing. insertAdApp is static and writes to whatever SQLiteDatabase the
 * caller passes.
 */
package com.calvilio.union.ad.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.io.File;

import org.xutils.common.util.LogUtil;

/**
 * 本地订单库（adorder、adapp 两张表），库名、版本与建表语句来自资源数组。
 * 启动时打开的那一个库挂在 StorageHelper 上，getInstance 返回的就是它。
 */
public final class LocalDatabase {
    /**
     * Sentinel with dbHelper left null, returned so callers need not check for null.
     */
    private static final LocalDatabase NONE = new LocalDatabase();

    public SQLiteOpenHelper dbHelper;

    private LocalDatabase() {
    }

    public LocalDatabase(Context context, String dbDir) {
        final String[] info = context.getResources().getStringArray(R.array.DATABASE_INFO);
        final String[] createSql = context.getResources().getStringArray(R.array.CREATE_TABLE_SQL);
        // info[0] is the file name, placed under dbDir; info[1] must parse as an int, or the
        // constructor throws NumberFormatException.
        String path = new File(dbDir, info[0]).getPath();
        dbHelper = new SQLiteOpenHelper(context, path, null, Integer.parseInt(info[1])) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the file is first created, and executes the statements in array
                // order.
                for (String sql : createSql) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The database opened at start-up, or one without a helper before that.
     */
    public static LocalDatabase getInstance() {
        LocalDatabase database = StorageHelper.getInstance().database;
        return database != null ? database : NONE;
    }

    public static void insertAdApp(SQLiteDatabase database, AdAppInfo adAppInfo) {
        if (adAppInfo == null) {
            return;
        }
        try {
            // With insert or replace, a row that clashes on a unique or primary key is deleted and
            // this one is written in its place. Failures are logged and swallowed.
            database.execSQL("insert or replace into adapp (id, ad_order_id, name, package_name, download_url, md5, size, file_full_path) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{adAppInfo.getAppId(), adAppInfo.getAdOrderId(),
                    adAppInfo.getName(), adAppInfo.getPackageName(), adAppInfo.getDownloadUrl(), adAppInfo.getMd5(),
                    adAppInfo.getSize(), adAppInfo.getFileFullPath()});
        } catch (Exception e) {
            LogUtil.e("insertAdApp.error : " + e.getMessage());
        }
    }

    public void updateAdOrder(AdOrderInfo adOrderInfo) {
        if (dbHelper == null || adOrderInfo == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("handle_status", adOrderInfo.getHandleStatus());
            values.put("is_auto_start", adOrderInfo.getIsAutoStart());
            values.put("channel_ad_type", adOrderInfo.getChannelAdType());
            values.put("ad_id", adOrderInfo.getChannelAdId());
            values.put("ad_flowid", adOrderInfo.getFlowId());
            // Changes only these five columns, in the row whose id equals the order id; if no row
            // matches, nothing is written.
            dbHelper.getWritableDatabase().update("adorder", values, "id = ?",
                    new String[]{adOrderInfo.getAdOrderId()});
        } catch (Exception e) {
            LogUtil.e("updateAdOrder.error : " + e.getMessage());
        }
    }
}
