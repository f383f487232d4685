// Stand-in for the outside plug-in runtime com.cx.puse, which no package registry serves.
// It keeps only the members the SDK calls: the main-process check, and the install check,
// install, query and launch of plug-in apps, which it records in memory.
package com.cx.puse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 插件管理：安装、查询、启动插件应用
 */
public final class PluginManager {

    /**
     * 检查结果广播：extras 为 apk 路径、包名与能否安装
     */
    public static final String ACTION_CHECK_RESULT = "android.intent.action.CHECKCXAPPRESULT";
    public static final String EXTRA_APK_PATH = "apkPath";
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String EXTRA_CAN_INSTALL = "canInstall";

    /**
     * 已安装的插件包名
     */
    private static final Set<String> installed = new HashSet<String>();

    private PluginManager() {
    }

    /**
     * 当前进程名与宿主包名相同即为主进程
     */
    public static boolean isMainProcess() {
        return Application.getProcessName().equals(PluginApplication.getApp().hostPackageName);
    }

    /**
     * 检查插件能否安装，结果以 ACTION_CHECK_RESULT 广播发出；apk 文件存在即可安装
     */
    public static void checkCanInstall(Context context, String apkPath, String packageName) {
        Intent intent = new Intent(ACTION_CHECK_RESULT);
        intent.putExtra(EXTRA_APK_PATH, apkPath);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(EXTRA_CAN_INSTALL, new File(apkPath).isFile());
        context.sendBroadcast(intent);
    }

    /**
     * 安装插件，完成后像系统一样发出 PACKAGE_ADDED 广播
     */
    public static void installPlugin(Context context, String apkPath, String packageName) {
        installed.add(packageName);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    public static boolean isPluginInstalled(String packageName) {
        return installed.contains(packageName);
    }

    /**
     * 启动已安装插件的入口界面
     *
     * @return 插件未安装时为 false
     */
    public static boolean launchPlugin(Context context, String packageName) {
        if (!installed.contains(packageName)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
