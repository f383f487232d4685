/*
 * Static holder for the host's channel IDs, plus a reader that returns one meta-data value from
 * this app's own manifest as text.
 */
package com.calvilio.union.ad.shortcut;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 宿主应用的渠道 ID 与 manifest meta-data 读取
 */
public final class AppUtil {
    /**
     * Process-wide statics that this class never assigns, so they stay null until some caller sets
     * them.
     */
    public static String appId;
    public static String cpId;

    private AppUtil() {
    }

    /**
     * @return the meta-data value as text, or null when it is missing
     */
    public static String readMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // The value is fetched as an Object and passed through String.valueOf, so numeric or
            // boolean meta-data comes back in string form, e.g. 123 as "123".
            if (metaData != null && metaData.get(name) != null) {
                return String.valueOf(metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not finding our own package is only logged; the method then returns null, just as
            // for a missing key.
            e.printStackTrace();
        }
        return null;
    }
}
