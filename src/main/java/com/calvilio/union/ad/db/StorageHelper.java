/*
 * Holds the order database opened at start-up in a public field and reads every stored order back
 * as AdOrderInfo objects. queryAll left-joins each order to the adapp row whose id equals the
 * order's content_id. App ads therefore come back with an AdAppInfo, and other orders come back
 * without one. Until database is assigned, or while its helper is null, queryAll returns an empty
 * list.
 */
package com.calvilio.union.ad.db;

import android.database.Cursor;

import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * 持有启动时打开的本地订单库，并读出已保存的订单
 */
public final class StorageHelper {
    private static final StorageHelper INSTANCE = new StorageHelper();

    /**
     * Assigned by start-up code; LocalDatabase.getInstance reads it.
     */
    public LocalDatabase database;

    private StorageHelper() {
    }

    public static StorageHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Every stored order, oldest first, with its app info for app ads.
     */
    public List<AdOrderInfo> queryAll() {
        List<AdOrderInfo> orders = new ArrayList<AdOrderInfo>();
        // Returns a new empty list rather than null, so callers can iterate without checks.
        if (database == null || database.dbHelper == null) {
            return orders;
        }
        Cursor cursor = null;
        try {
            cursor = database.dbHelper.getReadableDatabase().rawQuery(
                    "select o.id, o.ad_title, o.ad_type, o.content_id, o.ad_id, o.ad_flowid, o.ad_icon, o.install_type, "
                            + "o.handle_status, o.channel_ad_type, o.is_create_shortcut, o.shortcut_icon, o.is_auto_start, "
                            + "a.id, a.ad_order_id, a.name, a.package_name, a.download_url, a.md5, a.size, a.file_full_path "
                            + "from adorder o left join adapp a on a.id = o.content_id order by o.create_time", null);
            while (cursor.moveToNext()) {
                AdOrderInfo order = new AdOrderInfo();
                order.setAdOrderId(cursor.getString(0));
                order.setAdOrderTitle(cursor.getString(1));
                order.setAdType(cursor.getInt(2));
                order.setContentId(cursor.getString(3));
                order.setChannelAdId(cursor.getString(4));
                order.setFlowId(cursor.getString(5));
                order.setAdIcon(cursor.getString(6));
                order.setInstallType(cursor.getInt(7));
                order.setHandleStatus(cursor.getInt(8));
                order.setChannelAdType(cursor.getInt(9));
                order.setIsCreateShortcut(cursor.getInt(10));
                order.setAdShortcutIcon(cursor.getString(11));
                order.setIsAutoStart(cursor.getInt(12));
                // Column 13 is the app's id. It is null when the left join found no adapp row, and
                // then no AdAppInfo is attached.
                if (!cursor.isNull(13)) {
                    AdAppInfo app = new AdAppInfo();
                    app.setAppId(cursor.getString(13));
                    // The app's order id is taken from the order row's id in column 0.
                    app.setAdOrderId(cursor.getString(0));
                    app.setName(cursor.getString(15));
                    app.setPackageName(cursor.getString(16));
                    app.setDownloadUrl(cursor.getString(17));
                    app.setMd5(cursor.getString(18));
                    app.setSize(cursor.getLong(19));
                    app.setFileFullPath(cursor.getString(20));
                    order.setAdAppInfo(app);
                }
                orders.add(order);
            }
        } catch (Exception e) {
            // On any exception, the error is logged and the orders read so far are returned; the
            // finally block closes the cursor either way.
            LogUtil.e("queryAll.error : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orders;
    }
}
