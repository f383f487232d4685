/*
 * Reads the interstitial ad slot ID from the union_iadid manifest meta-data through AppUtil; the
 * result is null when the entry is absent.
 */
package com.jalsalio.copter.transform.ab.utils;

import android.content.Context;

import com.calvilio.union.ad.shortcut.AppUtil;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * 插屏广告位 ID，来自 manifest 的 meta-data union_iadid
     */
    public static String getIAdId(Context context) {
        return AppUtil.readMetaData(context, "union_iadid");
    }
}
