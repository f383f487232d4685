/*
 * Reads the icon from an APK file on disk, which need not be installed, by having PackageManager
 * parse the archive.
 */
package com.calvilio.union.ad.shortcut;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * 读取安装包文件中的应用图标
 */
public final class ApkIconLoader {

    private ApkIconLoader() {
    }

    /**
     * @return 安装包的图标，文件不存在或无法解析时为 null
     */
    public static Drawable loadIcon(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        // Flags 0 asks only for basic package info; a null result covers both a missing file and a
        // file that is not a parsable package.
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return null;
        }
        // 未安装的包需指明资源路径才能读取图标
        ApplicationInfo appInfo = info.applicationInfo;
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        return appInfo.loadIcon(pm);
    }
}
