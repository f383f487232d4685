/*
 * Hooks the ad SDK into the host Application's lifecycle. onAppAttachBaseContext and onAppCreate
 * forward to the plugin application singleton, and in the main process onAppCreate also does the
 * rest of the setup. It fills AppConfig from manifest metadata and storage paths, opens the local
 * order database once, loads stored orders into AdOrderManager and posts a startup event.
 * onExitApp later releases the download engine, broadcast receivers and listeners held by the
 * AdAppManager and DownloadManager singletons. AppConfig must be filled by initAppConfig before
 * any path or debug flag below is read.
 */
package com.calvilio.union.ad;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.cx.puse.PluginApplication;
import com.cx.puse.PluginManager;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.config.AppConfig;
import com.calvilio.union.ad.config.RequestUrlConfig;
import com.calvilio.union.ad.db.LocalDatabase;
import com.calvilio.union.ad.db.StorageHelper;
import com.calvilio.union.ad.download.DownloadManager;
import com.calvilio.union.ad.download.core.DownloadEngine;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.managers.NetWorkManager;
import com.calvilio.union.ad.report.ActionReporter;
import com.calvilio.union.ad.report.ReportCallback;
import com.calvilio.union.ad.shortcut.AppUtil;
import com.calvilio.union.ad.shortcut.DeviceInfo;
import com.calvilio.union.ad.shortcut.StorageUtil;

import java.io.File;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * SDK初始化管家
 */
public final class UnionAdSDK {
    /**
     * Only the presence of these marker files under the union folder is checked, in initAppConfig;
     * each one turns on its flag.
     */
    private static final String DEBUG_CONFIG = "/.debug";
    private static final String TEST_CONFIG = "/.test";
    
    private UnionAdSDK() {
    }

    /**
     * Ids already set on AppUtil are kept, and only empty ones are read from manifest metadata.
     * replace removes every occurrence of the marker word, so a metadata value of appid1001
     * becomes 1001. A missing key leaves the id empty, which onAppCreate later treats as a missing
     * app id.
     */
    private static void initAppConfig(Context context) {
        if (TextUtils.isEmpty(AppUtil.appId)) {
            AppUtil.appId = AppUtil.readMetaData(context, "union_appid");
            if (!TextUtils.isEmpty(AppUtil.appId)) {
                AppUtil.appId = AppUtil.appId.replace("appid", "");
            }
        }
        AppConfig.sAppId = AppUtil.appId;
        if (TextUtils.isEmpty(AppUtil.cpId)) {
            AppUtil.cpId = AppUtil.readMetaData(context, "union_cpid");
            if (!TextUtils.isEmpty(AppUtil.cpId)) {
                AppUtil.cpId = AppUtil.cpId.replace("cpid", "");
            }
        }
        AppConfig.sCpId = AppUtil.cpId;

        AppConfig.sSD_FilePath = StorageUtil.getSdCardPath(context);
        // With an SD path of /sdcard and app id 1001, the root is /sdcard/union/1001; the db and
        // download folders in onAppCreate are built under it.
        AppConfig.sAppRootFilePath = new StringBuffer(AppConfig.sSD_FilePath).append("/union/").append(AppConfig.sAppId).toString();

        String unionConfigPath = new StringBuffer(AppConfig.sSD_FilePath).append("/union/").toString();
        String debugConfig = unionConfigPath + DEBUG_CONFIG;
        String testConfig = unionConfigPath + TEST_CONFIG;
        AppConfig.sIsDebug = StorageUtil.fileExists(debugConfig);
        AppConfig.sIsTest = StorageUtil.fileExists(testConfig);
    }

    /**
     * Passes the host application and its package name to the plugin application singleton;
     * onAppCreate later calls onCreate on that same instance.
     */
    public static void onAppAttachBaseContext(Application application) {
        PluginApplication pluginApplication = PluginApplication.getApp();
        pluginApplication.attachBaseContext(application, application.getPackageName());
    }

    /**
     * The plugin onCreate and the xUtils init run in every process, while config, database, order
     * loading and the startup report run only in the main process.
     */
    public static void onAppCreate(Application application) {
        PluginApplication pluginApplication = PluginApplication.getApp();
        pluginApplication.onCreate();
        x.Ext.init(application);
        if (PluginManager.isMainProcess()) {
            initAppConfig(application);
            // xUtils debug mode follows the .debug marker, so it can only be set after
            // initAppConfig has read it.
            x.Ext.setDebug(AppConfig.sIsDebug);
            AdOrderManager orderManager = AdOrderManager.getInstance();
            // A null context marks the order manager as not yet initialized, so repeated calls
            // skip opening the database and loading orders again.
            if (orderManager.context == null) {
                LogUtil.d("init");
                orderManager.context = application;
                String dbPath = new StringBuffer(AppConfig.sAppRootFilePath).append("/db").toString();
                String downloadPath = new StringBuffer(AppConfig.sAppRootFilePath).append("/download").toString();
                StorageHelper storageHelper = StorageHelper.getInstance();
                Context context = orderManager.context;
                // The database is opened at most once. If the db folder neither exists nor can be
                // created, the field stays null.
                if (storageHelper.database == null) {
                    File file = new File(dbPath);
                    // 数据库目录不存在时先创建
                    if (file.exists() || !file.exists() && file.mkdirs()) {
                        storageHelper.database = new LocalDatabase(context, dbPath);
                    }
                }
                // Stored orders are added to the in-memory list before initialize receives the db
                // and download paths.
                orderManager.adOrders.addAll(StorageHelper.getInstance().queryAll());
                orderManager.initialize(dbPath, downloadPath);
            }
            ActionReporter reporter = ActionReporter.getInstance();
            LogUtil.d("reportAppStartUp");
            // Without an app id no startup event is sent; a long toast is shown instead.
            if (TextUtils.isEmpty(AppConfig.sAppId)) {
                Toast.makeText(application,
                        "appid \u6ca1\u6709\u914d\u7f6e\u6216\u914d\u7f6e\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5AndroidManifeast.xml",
                        Toast.LENGTH_LONG).show();
            } else {
                // Apart from device identity and the channel app id and package, every body field
                // is a fixed constant for the startup action. The response goes to a
                // ReportCallback built around the shared ActionReporter.
                RequestParams params = new RequestParams();
                params.setUri(RequestUrlConfig.URL_EVENT_REPORT);
                params.addBodyParameter("channelAdId", "1");
                params.addBodyParameter("adFlowId", "1");
                params.addBodyParameter("action", "startup");
                params.addBodyParameter("adContentType", "0");
                params.addBodyParameter("actionResult", "0");
                params.addBodyParameter("actionDuration", "0");
                params.addBodyParameter("adOrderId", "1");
                params.addBodyParameter("mac", DeviceInfo.getMacAddress(application));
                params.addBodyParameter("deviceId", DeviceInfo.getDeviceId(application));
                params.addBodyParameter("channelAdType", "0");
                params.addBodyParameter("channelAppId", AppConfig.sAppId);
                params.addBodyParameter("channelPkg", application.getPackageName());
                x.http().post(params, new ReportCallback(reporter));
            }
        }
    }
    
    /**
     * The ad app list is always cleared. Download teardown runs only when DownloadManager still
     * holds a context, so a second call skips it.
     */
    public static void onExitApp() {
        AdAppManager appManager = AdAppManager.getInstance();
        appManager.adApps.clear();
        DownloadManager downloadManager = DownloadManager.getInstance();
        if (downloadManager.context != null) {
            DownloadEngine engine = DownloadEngine.getInstance();
            // The started flag guards the teardown. Executors are shut down and the task list is
            // dropped, so the engine is unusable until it is started again.
            if (!engine.started) {
                LogUtil.d("DownloadEngine is not init");
            } else {
                engine.started = false;
                engine.handler = null;
                if (engine.executor != null) {
                    engine.executor.shutdownNow();
                }
                if (engine.priorityExecutor != null) {
                    engine.priorityExecutor.shutdownNow();
                }
                if (engine.tasks != null) {
                    engine.tasks.clear();
                    engine.tasks = null;
                }
            }
            // The network listener is unregistered before its field is nulled; nulling it first
            // would leave the registered instance behind.
            NetWorkManager.getInstance().removeNetWorkChangeListener(downloadManager.networkListener);
            if (downloadManager.storageReceiver != null) {
                LogUtil.d("unregistStorageBroadcastReceiver");
                downloadManager.context.unregisterReceiver(downloadManager.storageReceiver);
                downloadManager.storageReceiver = null;
            }
            downloadManager.listeners.clear();
            downloadManager.listeners = null;
            downloadManager.networkListener = null;
            // context is cleared last because the receiver unregistration above still needs it.
            downloadManager.context = null;
        }
        // Each receiver is unregistered through appManager.context, which is only nulled after
        // both receivers are released.
        if (appManager.appStatusReceiver != null) {
            appManager.context.unregisterReceiver(appManager.appStatusReceiver);
            appManager.appStatusReceiver = null;
        }
        LogUtil.d("registerCheckPluginCanInstallReceiver");
        if (appManager.checkPluginReceiver != null) {
            appManager.context.unregisterReceiver(appManager.checkPluginReceiver);
            appManager.checkPluginReceiver = null;
        }
        appManager.context = null;
    }
}
