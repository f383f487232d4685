/*
 * Opens the SDK's private preferences file union_ad; getEditor hands out a new editor, whose
 * changes persist only after apply or commit.
 */
package com.calvilio.union.ad.shortcut;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的 SharedPreferences
 */
public final class PrefsHelper {
    private static final String PREFS_NAME = "union_ad";

    private PrefsHelper() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }
}
