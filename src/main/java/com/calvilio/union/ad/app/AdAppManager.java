/*
 * Tracks promoted apps and turns package broadcasts, download events and launch results into
 * numbered status changes for registered listeners. Callers fill in context, apkDir and adApps on
 * the shared instance before use: install and launch calls read context, and lookups read adApps.
 * Plugin installs (install type 1) happen in two steps. installApk asks PluginManager whether the
 * file may be installed, and CheckPluginCanInstallReceiver later calls installPlugin when the
 * answer is yes. Other installs open the system installer on the file at getApkPath. The receivers
 * and the download listener are inner classes of this instance, so they find apps through findApp
 * and report through notifyStatus.
 */
package com.calvilio.union.ad.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calvilio.union.ad.download.core.DownloadInfo;
import com.calvilio.union.ad.download.core.DownloadRunnable;
import com.calvilio.union.ad.shortcut.StorageUtil;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.cx.puse.PluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * <p>
 * 推广应用管理：安装、启动应用，并把下载与安装状态通知给监听器
 * </p>
 * 状态: 1 开始下载, 2 下载中, 3 下载完成, 4 已安装, 5 已启动, 10 已卸载
 * 安装方式: 1 由插件运行时安装启动, 其它由系统安装器与桌面启动
 */
public final class AdAppManager {

    /**
     * Created eagerly, so every getInstance call returns this one object.
     */
    private static AdAppManager instance = new AdAppManager();

    private AdAppManager() {

    }

    public static AdAppManager getInstance() {
        return instance;
    }

    /**
     * Set by the caller; isInstalled, installApk and launchApp dereference it, so it must be
     * assigned first.
     */
    public Context context;

    /**
     * 安装包保存目录
     */
    public String apkDir;

    /**
     * 推广中的应用
     */
    public List<AdAppInfo> adApps = new ArrayList<AdAppInfo>();

    /**
     * 状态监听器
     */
    public List<InstallStatusListener> statusListeners = new ArrayList<InstallStatusListener>();

    /**
     * Held so the same receiver object can be registered and later unregistered; this class does
     * not register it.
     */
    public AppStatusBroadcastReceiver appStatusReceiver;

    public CheckPluginCanInstallReceiver checkPluginReceiver;

    /**
     * Ignores a listener already in the list (compared with equals), so one listener gets each
     * status once.
     */
    public void addListener(InstallStatusListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    /**
     * Loops over a copy of the list, so a listener may add or remove listeners inside
     * onStatusChanged without a ConcurrentModificationException.
     */
    private void notifyStatus(AdAppInfo appInfo, int status, int progress) {
        for (InstallStatusListener listener : new ArrayList<InstallStatusListener>(statusListeners)) {
            listener.onStatusChanged(appInfo, status, progress);
        }
    }

    /**
     * 最近加入的同包名（或同下载地址）应用
     */
    private AdAppInfo findApp(String packageName, String downloadUrl) {
        // Scans from the end so the most recently added match wins. A non-null packageName is the
        // only key used; downloadUrl is compared only when packageName is null, and with both null
        // nothing matches.
        for (int i = adApps.size() - 1; i >= 0; i--) {
            AdAppInfo appInfo = adApps.get(i);
            if (packageName != null ? packageName.equals(appInfo.getPackageName())
                    : downloadUrl != null && downloadUrl.equals(appInfo.getDownloadUrl())) {
                return appInfo;
            }
        }
        return null;
    }

    /**
     * 安装包路径：apkDir/appId.apk
     */
    public String getApkPath(AdAppInfo appInfo) {
        // Example: apkDir "/sdcard/ad" and app id "42" give "/sdcard/ad/42.apk".
        return apkDir + "/" + appInfo.getAppId() + ".apk";
    }

    /**
     * 下载完成的安装包才会以最终文件名存在
     */
    public boolean isApkReady(AdAppInfo appInfo) {
        return StorageUtil.fileExists(getApkPath(appInfo));
    }

    public boolean isInstalled(String packageName, int installType) {
        // Plugin apps are checked with the plugin runtime, not the system package list.
        if (installType == 1) {
            return PluginManager.isPluginInstalled(packageName);
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not on the device,
            // which is mapped to false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 安装应用。插件安装先询问插件运行时，结果由 CheckPluginCanInstallReceiver 接收
     */
    public void installApk(AdAppInfo appInfo, int installType) {
        String apkPath = getApkPath(appInfo);
        LogUtil.d("installApk:" + apkPath + ";installType:" + installType);
        if (installType == 1) {
            PluginManager.checkCanInstall(context, apkPath, appInfo.getPackageName());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                    "application/vnd.android.package-archive");
            // NEW_TASK is required when startActivity is called from a context that is not an
            // Activity, which context may be.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 启动应用，启动成功后通知状态 5
     */
    public void launchApp(AdAppInfo appInfo, int installType) {
        boolean launched;
        if (installType == 1) {
            launched = PluginManager.launchPlugin(context, appInfo.getPackageName());
        } else {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(appInfo.getPackageName());
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // activity, and that counts as not launched.
            launched = intent != null;
            if (launched) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        LogUtil.d("launchApp:" + appInfo.getPackageName() + ";launched:" + launched);
        // Status 5 is sent only after a launch that reported success; a failed launch sends
        // nothing.
        if (launched) {
            notifyStatus(appInfo, 5, 0);
        }
    }

    /**
     * 安装状态监听器
     */
    public interface InstallStatusListener {
        void onStatusChanged(AdAppInfo appInfo, int status, int progress);
    }

    /**
     * 应用安装、覆盖、卸载广播：安装与覆盖为状态 4，卸载为状态 10
     */
    public class AppStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 覆盖安装时系统另发带 EXTRA_REPLACING 的 REMOVED 与 ADDED，只按 REPLACED 处理
            if (!Intent.ACTION_PACKAGE_REPLACED.equals(action)
                    && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            // The data URI of a package broadcast has the form package:<name>, so the
            // scheme-specific part is the package name; a package not in adApps is ignored.
            AdAppInfo appInfo = findApp(intent.getData().getSchemeSpecificPart(), null);
            LogUtil.d("onReceive:" + action + ";appInfo:" + appInfo);
            if (appInfo != null) {
                // Example: ACTION_PACKAGE_ADDED or ACTION_PACKAGE_REPLACED for a tracked package
                // sends status 4, and ACTION_PACKAGE_REMOVED sends 10; any other action that gets
                // here also sends 4.
                notifyStatus(appInfo, Intent.ACTION_PACKAGE_REMOVED.equals(action) ? 10 : 4, 0);
            }
        }
    }

    /**
     * 插件运行时的检查结果：可以安装时继续安装插件
     */
    public class CheckPluginCanInstallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String apkPath = intent.getStringExtra(PluginManager.EXTRA_APK_PATH);
            String packageName = intent.getStringExtra(PluginManager.EXTRA_PACKAGE_NAME);
            // A missing EXTRA_CAN_INSTALL counts as false, so the plugin is installed only on an
            // explicit yes.
            if (intent.getBooleanExtra(PluginManager.EXTRA_CAN_INSTALL, false)) {
                PluginManager.installPlugin(context, apkPath, packageName);
            } else {
                LogUtil.w("plugin can not install:" + apkPath);
            }
        }
    }

    /**
     * 下载事件转为应用状态: 112 加入下载为 1, 101 下载中为 2 (带百分比进度), 103 下载完成为 3
     */
    public class DownloadStatusListener implements DownloadRunnable.TaskListener {

        @Override
        public void onEvent(DownloadInfo info) {
            // Matches by download URL only, since packageName is passed as null; events for URLs
            // not in adApps are dropped.
            AdAppInfo appInfo = findApp(null, info.url);
            if (appInfo == null) {
                return;
            }
            switch (info.status) {
                case 112:
                    notifyStatus(appInfo, 1, 0);
                    break;
                case 101:
                    // Multiplies before dividing, in long arithmetic: 2,500,000 of 10,000,000
                    // bytes gives 250,000,000 / 10,000,000 = 25. An unknown total (0 or less)
                    // reports 0 instead of dividing by zero.
                    int progress = info.totalSize > 0
                            ? (int) (info.downloadedSize * 100 / info.totalSize) : 0;
                    notifyStatus(appInfo, 2, progress);
                    break;
                case 103:
                    // Completion always reports 100, whatever the byte counts say.
                    notifyStatus(appInfo, 3, 100);
                    break;
                // Other download statuses, such as pause or failure, produce no app status.
                default:
                    break;
            }
        }
    }
}
