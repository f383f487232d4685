/*
 * Manages the lifecycle of ad orders: it fetches ad lists, keeps orders in memory and in a local
 * SQLite store, drives app downloads, installs, launches, web pages and shortcuts, and reports
 * each step to a server. The host sets context and fills adOrders, then calls initialize once;
 * that wires up singleton managers for install status, downloads, network and storage, and
 * registers AppStatusObserver with AdAppManager. App installs and download progress then come back
 * through AppStatusObserver into advanceStatus. advanceStatus turns those status codes into handle
 * statuses in the 1001 to 1010 range, saves them and sends them through reportAction. Two ad types
 * are handled: type 1 orders carry an AdAppInfo and type 2 orders carry web info.
 */
package com.calvilio.union.ad.managers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.db.LocalDatabase;
import com.calvilio.union.ad.activity.WebActivity;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.report.ActionEvent;
import com.calvilio.union.ad.report.ActionReportCallback;
import com.calvilio.union.ad.report.ActionReporter;
import com.calvilio.union.ad.shortcut.DeviceInfo;
import com.calvilio.union.ad.shortcut.ShortcutHelper;
import com.calvilio.union.ad.shortcut.StorageUtil;
import com.calvilio.union.ad.config.AppConfig;
import com.calvilio.union.ad.config.RequestUrlConfig;
import com.calvilio.union.ad.download.DownloadManager;
import com.calvilio.union.ad.download.core.DownloadEngine;
import com.calvilio.union.ad.download.core.DownloadTask;
import com.calvilio.union.ad.download.db.DownloadDao;
import com.calvilio.union.ad.download.db.DownloadDatabase;
import com.calvilio.union.ad.download.db.DownloadDbHelper;
import com.calvilio.union.ad.download.model.DownloadRecord;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * <p>
 * 广告订单管理类
 * </p>
 */
@SuppressWarnings("unchecked")
public final class AdOrderManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same order list and context.
     */
    private static AdOrderManager instance = new AdOrderManager();

    private AdOrderManager() {

    }

    public static AdOrderManager getInstance() {
        return instance;
    }

    /**
     * Must be set by the host before initialize, requestAdList, startAd or reportAction run,
     * because they call methods on it with no null check. Toasts, activity starts and shortcuts
     * all use it.
     */
    public Context context;

    /**
     * 订单列表
     */
    public List<AdOrderInfo> adOrders = new ArrayList<AdOrderInfo>();

    /**
     * 推广状态改变监听器
     */
    private AppStatusObserver statusObserver;

    /**
     * 广告媒介初始化
     *
     * @param databaseDir 下载数据库所在的目录
     * @param apkDir      本地文件保存的位置
     */
    public void initialize(String databaseDir, String apkDir) {

        // Only type 1 orders already in adOrders when initialize runs are copied to AdAppManager,
        // so orders must be loaded first. For example, orders of types 1, 2, 1 give two AdAppInfo
        // entries.
        List<AdAppInfo> adApps = new ArrayList<AdAppInfo>();
        for (AdOrderInfo adOrder : adOrders) {
            if (adOrder.getAdType() == 1) {
                adApps.add(adOrder.getAdAppInfo());
            }
        }

        statusObserver = new AppStatusObserver();

        // 安装状态管理
        AdAppManager appManager = AdAppManager.getInstance();
        // AdAppManager.context doubles as an "already initialized" flag, so all the setup below
        // runs only on the first call. Later calls only add another observer at the end of the
        // method.
        if (appManager.context == null) {
            // The application context is stored rather than the caller's context, so the
            // long-lived singletons and their receivers do not hold on to a short-lived component.
            appManager.context = context.getApplicationContext();
            appManager.apkDir = apkDir;
            appManager.adApps.addAll(adApps);
            if (appManager.appStatusReceiver == null) {
                LogUtil.d("registerAppStatusBroadCastReceiver");
                appManager.appStatusReceiver = appManager.new AppStatusBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.PACKAGE_ADDED");
                filter.addAction("android.intent.action.PACKAGE_REPLACED");
                filter.addAction("android.intent.action.PACKAGE_REMOVED");
                // Package broadcasts carry a package: data URI, and an IntentFilter with actions
                // but no data scheme does not match intents that have data. Without this line the
                // receiver would never fire.
                filter.addDataScheme("package");
                appManager.context.registerReceiver(appManager.appStatusReceiver, filter);
            }
            if (appManager.checkPluginReceiver == null) {
                LogUtil.d("registerCheckPluginCanInstallReceiver");
                appManager.checkPluginReceiver = appManager.new CheckPluginCanInstallReceiver();
                IntentFilter filter = new IntentFilter();
                // A custom action, delivered by whoever sends it, to the receiver AdAppManager
                // uses for its install check.
                filter.addAction("android.intent.action.CHECKCXAPPRESULT");
                appManager.context.registerReceiver(appManager.checkPluginReceiver, filter);
            }

            File dir = new File(databaseDir);
            // If the database directory can neither be found nor created, download and network
            // setup is skipped entirely, and no download status listener is added.
            if (dir.exists() || dir.mkdirs()) {
                // 文件下载管理
                DownloadManager downloadManager = DownloadManager.getInstance();
                if (context != null && downloadManager.context == null) {
                    downloadManager.context = context.getApplicationContext();
                    LogUtil.d("init download engine");
                    DownloadEngine engine = DownloadEngine.getInstance();
                    // The started flag stops the engine from being set up twice, for example when
                    // another component has already started it.
                    if (engine.started) {
                        LogUtil.d("DownloadEngine is init");
                    } else {
                        // The comparator, handler, store and executors are all assigned before
                        // restoreTasks at the end of this block, which may need them to reload
                        // saved tasks.
                        engine.comparator = engine.new TaskComparator();
                        engine.started = true;
                        Looper mainLooper = context.getMainLooper();
                        // A Handler on the main looper, so engine callbacks can be posted to the
                        // UI thread.
                        engine.handler = new Handler(mainLooper);
                        LogUtil.d("init db");
                        engine.store = DownloadDatabase.getInstance();
                        File dbDir = new File(databaseDir);
                        if (!dbDir.exists()) {
                            dbDir.mkdirs();
                        }
                        DownloadDatabase database = engine.store;
                        // The download database helper is created in the caller-supplied directory
                        // rather than in the app's default database location.
                        database.dbHelper = DownloadDbHelper.getInstance(context, databaseDir);
                        database.dao = new DownloadDao(database.dbHelper);
                        if (engine.executor == null) {
                            // Two separate pools of five threads each. There is one for ordinary
                            // tasks and one for priority tasks, so at most ten downloads run at
                            // once.
                            engine.executor = Executors.newFixedThreadPool(5);
                        }
                        if (engine.priorityExecutor == null) {
                            engine.priorityExecutor = Executors.newFixedThreadPool(5);
                        }
                        engine.validUrls = new ArrayList<>();
                        // The only URL prefix placed in validUrls is plain http.
                        engine.validUrls.add("http://");
                        engine.tasks = new HashMap<>();
                        // Restores saved download tasks only after tasks has been created as an
                        // empty map on the previous line.
                        engine.restoreTasks();
                    }

                    // 网络状态管理
                    NetWorkManager networkManager = NetWorkManager.getInstance();
                    // As with the other managers, a null context means not yet set up, so system
                    // services and the network receiver are registered only once.
                    if (networkManager.context == null) {
                        networkManager.context = context.getApplicationContext();
                        networkManager.connectivityManager = (ConnectivityManager) networkManager.context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        networkManager.wifiManager = (WifiManager) networkManager.context
                                .getSystemService(Context.WIFI_SERVICE);
                        networkManager.networkReceiver = networkManager.new NetWorkBroadcastReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                        filter.addAction("cn.vszone.ping.baidu");
                        networkManager.context.registerReceiver(
                                networkManager.networkReceiver, filter);
                        // Records the current network state right away, so listeners have a value
                        // before the first connectivity broadcast.
                        networkManager.networkType = networkManager.getNetworkState();
                    }
                    if (downloadManager.networkListener == null) {
                        downloadManager.networkListener = new DownloadManager.NetworkStatusListener();
                    }
                    // Runs only inside the first-time download setup, so the download manager's
                    // network listener is added once per process.
                    NetWorkManager.getInstance().addNetWorkChangeListener(downloadManager.networkListener);

                    if (downloadManager.storageReceiver == null) {
                        LogUtil.d("registStorageBroadcastReceiver");
                        downloadManager.storageReceiver = new DownloadManager.StorageBroadcastReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.intent.action.MEDIA_MOUNTED");
                        filter.addAction("android.intent.action.MEDIA_EJECT");
                        filter.addAction("android.intent.action.MEDIA_REMOVED");
                        // Media mount and eject broadcasts carry file: URIs, so the filter needs
                        // this scheme to match them.
                        filter.addDataScheme("file");
                        downloadManager.context.registerReceiver(downloadManager.storageReceiver, filter);
                    }
                }
                // Sends download progress and completion into AdAppManager. AdAppManager in turn
                // notifies install status listeners, including statusObserver.
                DownloadManager.getInstance().addListener(
                        appManager.new DownloadStatusListener());
            }
        }
        // This runs on every call to initialize, even when the setup above was skipped, and each
        // call adds a new observer instance.
        AdAppManager.getInstance().addListener(statusObserver);
    }

    /**
     * 请求广告列表
     *
     * @param context      上下文
     * @param appAdId      应用广告ID
     * @param numberAdType 广告类型
     * @param callback     请求结束后的回调对象
     */
    public Callback.Cancelable requestAdList(Context context, String appAdId,
                                             int numberAdType,
                                             Callback.CommonCallback callback) {
        // Stays null when configuration is missing or canShowOrder refuses, so callers must handle
        // a null Cancelable.
        Callback.Cancelable result = null;
        if (TextUtils.isEmpty(AppConfig.sAppId)
                || TextUtils.isEmpty(AppConfig.sCpId)) {
            Toast.makeText(
                    context,
                    "appid or cpid 没有配置或配置错误，请检查AndroidManifeast.xml",
                    Toast.LENGTH_LONG).show();
            // On missing configuration the callback gets onError directly and no request is sent;
            // the false flag is passed through as is.
            callback.onError(
                    new Throwable("appid or cpid 没有配置或配置错误"), false);
        } else {
            // Returns null without calling the callback, so a caller waiting on the callback gets
            // no signal when the install cap is reached.
            if (!canShowOrder(numberAdType)) {
                return null;
            } else {
                RequestParams params = new RequestParams();
                params.setUri(RequestUrlConfig.URL_GET_ADLIST);
                params.addBodyParameter("channelAppId", AppConfig.sAppId);
                params.addBodyParameter("channelAdId", appAdId);
                params.addBodyParameter("channelAdType",
                        String.valueOf(numberAdType));
                params.addBodyParameter("channelDevId", AppConfig.sCpId);
                params.addBodyParameter("mac", DeviceInfo.getWifiMac(context));
                params.addBodyParameter("deviceId", DeviceInfo.getAndroidId(context));
                // Uses this.context (the field), not the context parameter, so the field must
                // already be set.
                params.addBodyParameter("channelPkg", this.context.getPackageName());

                result = x.http().post(params, callback);
            }
        }
        return result;
    }

    /**
     * 是否能展示订单
     */
    public boolean canShowOrder(int numberAdType) {
        // Only type 1 requests are limited. Any other numberAdType, a null list or an empty list
        // returns true.
        boolean result = false;
        if (adOrders != null && !adOrders.isEmpty() && numberAdType == 1) {
            int installCount = 0;
            for (AdOrderInfo order : adOrders) {

                if (order.getAdType() != 1) {
                    continue;
                }

                // Installed: install, start, or the shortcut made after install.
                int status = order.getHandleStatus();
                // Counts orders whose handle status is 1004, 1005 or 1010, the codes reportAction
                // maps to install, start and create_shortcut. For example, type 1 orders at 1004,
                // 1005 and 1002 count 2, which gives true; seven orders at 1004 count 7, which is
                // over 5 and gives false.
                if (status == 1004 || status == 1005 || status == 1010) {
                    installCount++;
                    // Stops looking at this order but not the loop; the loop always walks the
                    // whole list and never returns early.
                    continue;
                }
            }

            if (installCount <= 5) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 根据订单ID查找订单
     *
     * @param adOrderId
     * @return 找到的订单，没有则为 null
     */
    public AdOrderInfo findOrderById(String adOrderId) {
        // A null or empty list returns null right away. Otherwise the first order whose id equals
        // adOrderId is returned, and a later duplicate is never reached.
        if (adOrders == null || adOrders.isEmpty()) {
            return null;
        } else {
            for (AdOrderInfo adOrderInfo : adOrders) {
                if (adOrderInfo.getAdOrderId().equals(adOrderId)) {
                    return adOrderInfo;
                }
            }

            return null;
        }
    }

    /**
     * 处理操作&上报
     *
     * @param adOrderInfo
     * @param status
     */
    public void updateHandleStatus(AdOrderInfo adOrderInfo, int status) {
        // Ignores orders that are not in adOrders (checked with equals), so statuses are never
        // saved or reported for removed or unknown orders.
        if (adOrderInfo == null || !adOrders.contains(adOrderInfo)) {
            return;
        }
        // The status must be set before reportAction, because reportAction chooses the event
        // action from the order's current handle status.
        adOrderInfo.setHandleStatus(status);
        reportAction(adOrderInfo);
        // The local row is updated after the report request is queued, so a failed report does not
        // stop the status from being saved.
        LocalDatabase.getInstance().updateAdOrder(adOrderInfo);
    }

    /**
     * 根据推广状态更新订单&上报
     *
     * @param adOrderInfo
     * @param status
     */
    public void advanceStatus(AdOrderInfo adOrderInfo, int status) {
        // Status 1001 is handled before the type switch, so it applies to every ad type. It is the
        // status addOrder uses to report a "show" event.
        if (status == 1001) {
            adOrderInfo.setHandleStatus(1001);
            reportAction(adOrderInfo);
            LocalDatabase.getInstance().updateAdOrder(adOrderInfo);
            return;
        }
        // Unlike updateHandleStatus, this does not check that the order is still in adOrders, and
        // it needs a non-null order. Status codes that are not listed fall through with no change,
        // no save and no report.
        switch (adOrderInfo.getAdType()) {
            case 1:
                switch (status) {
                    case 1:
                        // Each branch follows the same order: set the handle status, report it,
                        // then save it. For a type 1 order, incoming 1 becomes 1002 and is
                        // reported as "download".
                        adOrderInfo.setHandleStatus(1002);
                        reportAction(adOrderInfo);
                        LocalDatabase.getInstance().updateAdOrder(adOrderInfo);
                        break;
                    case 3:
                        adOrderInfo.setHandleStatus(1003);
                        reportAction(adOrderInfo);
                        LocalDatabase.getInstance().updateAdOrder(adOrderInfo);
                        // Install starts only after status 1003 has been reported and saved, so
                        // the "downloaded" event comes before any install events that follow.
                        AdAppManager.getInstance().installApk(
                                adOrderInfo.getAdAppInfo(),
                                adOrderInfo.getInstallType());
                        break;
                    case 4:
                        adOrderInfo.setHandleStatus(1004);
                        reportAction(adOrderInfo);
                        LocalDatabase.getInstance().updateAdOrder(adOrderInfo);
                        // A shortcut is made only when both flags are 1; installType 1 is the only
                        // install type that gets one here. Shortcut creation loads the icon
                        // asynchronously, so it finishes after this method returns.
                        if (adOrderInfo.getInstallType() == 1) {
                            if (adOrderInfo.getIsCreateShortcut() == 1) {
                                createShortcutWithIcon(adOrderInfo);
                            }
                        }
                        // Auto-start is checked separately from the shortcut flags, so an app may
                        // launch without a shortcut being made.
                        if (adOrderInfo.getIsAutoStart() == 1) {
                            AdAppManager.getInstance().launchApp(
                                    adOrderInfo.getAdAppInfo(),
                                    adOrderInfo.getInstallType());
                        }
                        break;
                    case 5:
                        adOrderInfo.setHandleStatus(1005);
                        reportAction(adOrderInfo);
                        LocalDatabase.getInstance().updateAdOrder(adOrderInfo);
                        break;
                    case 10:
                        // Incoming status 10 removes the order from memory and the database
                        // without a report; no event is sent for it.
                        removeOrder(adOrderInfo);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (status) {
                    case 1:
                        // For type 2 orders only incoming 1 is handled; it becomes 1006 and is
                        // reported as "open", which is how startAd records a web page being shown.
                        adOrderInfo.setHandleStatus(1006);
                        reportAction(adOrderInfo);
                        LocalDatabase.getInstance().updateAdOrder(adOrderInfo);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 移除订单
     *
     * @param adOrderInfo
     */
    public void removeOrder(AdOrderInfo adOrderInfo) {
        if (adOrderInfo != null && adOrders.contains(adOrderInfo)) {
            // The order is removed from memory first, so a database failure below still leaves it
            // out of adOrders. If dbHelper is null, only the memory list changes.
            adOrders.remove(adOrderInfo);

            LocalDatabase localDatabase = LocalDatabase.getInstance();
            if (localDatabase.dbHelper != null) {
                SQLiteDatabase database = localDatabase.dbHelper.getWritableDatabase();
                try {
                    StringBuilder sql = new StringBuilder();
                    sql.append("delete from adorder where id = ? ");
                    LogUtil.d("deleteAdOrderInfo.delete:" + sql.toString());
                    // The adorder row is deleted by the order id, while the adapp row below is
                    // deleted by the order's content id.
                    database.execSQL(sql.toString(), new Object[]{adOrderInfo.getAdOrderId()});
                    switch (adOrderInfo.getAdType()) {
                        case 1:
                            String contentId = adOrderInfo.getContentId();
                            // A nested try means a failure deleting the app row is logged on its
                            // own. It has no effect on the order row, which has already been
                            // deleted.
                            try {
                                StringBuilder appSql = new StringBuilder();
                                appSql.append("delete from adapp where id = ? ");
                                LogUtil.d("deleteAdApp.delete:" + appSql.toString());
                                database.execSQL(appSql.toString(), new Object[]{contentId});
                            } catch (Exception e) {
                                LogUtil.e("deleteAdApp.error : " + e.getMessage());
                            }
                            break;
                        default:
                            break;

                    }
                } catch (Exception e) {
                    LogUtil.e("deleteAdOrderInfo.error" + e.getMessage());
                }
            }
        }
    }

    /**
     * 添加订单并上报展示
     *
     * @param adOrderInfo
     */
    public void addOrder(AdOrderInfo adOrderInfo) {
        // Duplicates are checked with equals, so adding an order that is already present does
        // nothing. In that case no second "show" event is sent.
        if (adOrderInfo != null && !adOrders.contains(adOrderInfo)) {
            adOrders.add(adOrderInfo);
            LocalDatabase localDatabase = LocalDatabase.getInstance();
            // Orders with an empty id are still added to memory and still reported, but they are
            // not saved.
            if (localDatabase.dbHelper != null
                    && !TextUtils.isEmpty(adOrderInfo.getAdOrderId())) {
                SQLiteDatabase database = localDatabase.dbHelper.getWritableDatabase();
                try {
                    StringBuilder sql = new StringBuilder();
                    // Insert or replace overwrites any existing row whose key conflicts, so
                    // re-adding an order after a restart updates it rather than failing.
                    sql.append("insert or replace into  adorder  ");
                    sql.append("( id, ad_title, ad_type, content_id, ad_id, ");
                    sql.append("  ad_flowid, ad_icon, create_time, install_type, ");
                    sql.append("  handle_status, channel_ad_type, is_create_shortcut, shortcut_icon, is_auto_start ) ");
                    sql.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                    LogUtil.d("createAdOrderTable.insert:" + sql.toString());
                    database.execSQL(sql.toString(), new Object[]{
                            adOrderInfo.getAdOrderId(), adOrderInfo.getAdOrderTitle(),
                            adOrderInfo.getAdType(), adOrderInfo.getContentId(),
                            adOrderInfo.getChannelAdId(), adOrderInfo.getFlowId(),
                            adOrderInfo.getAdIcon(), System.currentTimeMillis(),
                            adOrderInfo.getInstallType(), adOrderInfo.getHandleStatus(),
                            adOrderInfo.getChannelAdType(), adOrderInfo.getIsCreateShortcut(),
                            adOrderInfo.getAdShortcutIcon(), adOrderInfo.getIsAutoStart()});
                } catch (Exception e) {
                    LogUtil.e("insertAdOrder.error : " + e.getMessage());
                }
                // This runs after the order insert's try block, so the app row is written even if
                // the order insert threw.
                switch (adOrderInfo.getAdType()) {
                    case 1:
                        LocalDatabase.insertAdApp(database,
                                adOrderInfo.getAdAppInfo());
                        break;
                    default:
                        break;

                }
            }
            // Always called for a newly added order, whether or not it was saved. It sets status
            // 1001, reports "show" and updates the local row.
            advanceStatus(adOrderInfo, 1001);
        }
    }

    /**
     * 开始推广订单&上报
     *
     * @param adOrderInfo
     * @param isClickIcon
     */
    public void startAd(AdOrderInfo adOrderInfo, boolean isClickIcon) {
        if (adOrderInfo != null) {
            switch (adOrderInfo.getAdType()) {
                case 1:
                    AdAppInfo adAppInfo = adOrderInfo.getAdAppInfo();
                    // Copies the order id onto the app info, so that AppStatusObserver can find
                    // this order again through findOrderById when install or download events
                    // arrive.
                    adAppInfo.setAdOrderId(adOrderInfo.getAdOrderId());
                    int installType = adOrderInfo.getInstallType();

                    // The checks run in order: installed (launch only if auto-start is 1), then an
                    // APK already on disk (install it), then a fresh download.
                    if (AdAppManager.getInstance().isInstalled(
                            adAppInfo.getPackageName(), installType)) {
                        if (adOrderInfo.getIsAutoStart() == 1) {
                            AdAppManager.getInstance().launchApp(adAppInfo,
                                    adOrderInfo.getInstallType());
                        }

                    } else if (StorageUtil.fileExists(AdAppManager.getInstance()
                            .getApkPath(adAppInfo))) {
                        Toast.makeText(
                                context,
                                context.getResources().getString(
                                        R.string.union_ad_loadingdown)
                                        + adAppInfo.getName(),
                                Toast.LENGTH_SHORT).show();
                        AdAppManager.getInstance().installApk(adAppInfo,
                                adOrderInfo.getInstallType());

                    } else {
                        // 开始下载安装包
                        AdAppManager appManager = AdAppManager.getInstance();
                        // The download toast is skipped when the channel ad type is 1 and shown
                        // for every other value.
                        boolean showToast = adOrderInfo.getChannelAdType() != 1;
                        if (adAppInfo != null) {
                            if (showToast) {
                                Toast.makeText(
                                        appManager.context,
                                        appManager.context.getResources().getString(
                                                R.string.union_ad_loadingdown)
                                                + adAppInfo.getName(),
                                        Toast.LENGTH_SHORT).show();
                            }
                            // The app is added to AdAppManager's list before the download starts,
                            // so download events for it can be matched; this add does not check
                            // for duplicates.
                            appManager.adApps.add(adAppInfo);
                            String downloadUrl = adAppInfo.getDownloadUrl();
                            String md5 = adAppInfo.getMd5();
                            long size = adAppInfo.getSize();
                            adAppInfo.setFileFullPath(appManager.getApkPath(adAppInfo));
                            // The file is named from the app id. For example, app id 42 gives
                            // 42.apk in apkDir.
                            String fileName = adAppInfo.getAppId() + ".apk";
                            DownloadTask task = new DownloadTask(downloadUrl, fileName,
                                    appManager.apkDir, md5, size);
                            task.isClickIcon = isClickIcon;
                            LogUtil.i("requestDownload:" + task.toString());
                            DownloadEngine engine = DownloadEngine.getInstance();
                            File file = null;
                            if (!TextUtils.isEmpty(task.filePath)) {
                                file = new File(task.filePath);
                            }
                            // An existing download record with the same file name is reused, so
                            // restarting an ad continues its earlier record instead of creating a
                            // second one.
                            DownloadRecord record = DownloadManager.findRecord(task.fileName);
                            if (record == null) {
                                record = new DownloadRecord(task.url, task.fileName, file,
                                        task.md5, task.size);
                            }
                            // The click flag is copied into mobileAllowed on both new and reused
                            // records, so the latest call's flag wins.
                            record.mobileAllowed = task.isClickIcon;
                            engine.addDownload(record);
                        }
                    }
                    break;
                case 2: {
                    if (adOrderInfo.getAdWebInfo() == null) {
                        // With no web info the method returns before the shortcut step, so no
                        // shortcut is made either.
                        return;
                    } else {
                        if (adOrderInfo.getIsAutoStart() == 1) {
                            if (adOrderInfo != null) {
                                Intent intent = new Intent(context,
                                        WebActivity.class);
                                // A new-task flag is needed because context may not be an
                                // Activity, and starting an activity from a non-Activity context
                                // requires it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                StringBuffer bf = new StringBuffer(
                                        "http://ads.example/redirect.html");
                                String redirectUrl = Uri.encode(adOrderInfo
                                        .getAdWebInfo().getWebUrl());
                                bf.append("?redirectURL=").append(redirectUrl);
                                bf.append("&adid=").append(
                                        adOrderInfo.getChannelAdId());
                                bf.append("&adflowid=").append(
                                        adOrderInfo.getFlowId());
                                bf.append("&shortcuticon=").append(
                                        Uri.encode(adOrderInfo.getAdShortcutIcon()));
                                bf.append("&adordertitle=").append(
                                        Uri.encode(adOrderInfo.getShortCutTitle()));
                                bf.append("&adorderid=").append(
                                        adOrderInfo.getAdOrderId());
                                bf.append("&adtype=").append(
                                        adOrderInfo.getChannelAdType());
                                bf.append("&mac=").append(
                                        DeviceInfo.getWifiMac(context));
                                bf.append("&deviceId=").append(
                                        DeviceInfo.getAndroidId(context));
                                intent.setData(Uri.parse(bf.toString()));
                                intent.putExtra(WebActivity.thirdUrlKey,
                                        adOrderInfo.getAdWebInfo().getWebUrl());
                                intent.putExtra(WebActivity.webUrlKey,
                                        bf.toString());
                                // The activity starts only if the web URL is non-empty. Even so,
                                // advanceStatus below still reports "open" when it did not start.
                                if (!TextUtils.isEmpty(adOrderInfo.getAdWebInfo().getWebUrl())
                                        && !TextUtils.isEmpty(bf.toString())) {
                                    context.startActivity(intent);
                                }
                            }
                            advanceStatus(adOrderInfo, 1);
                        }
                    }

                    // This runs whether or not auto-start is on, so a web order can get a shortcut
                    // without the page opening.
                    if (adOrderInfo.getIsCreateShortcut() == 1) {
                        createShortcutWithIcon(adOrderInfo);
                    }
                }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * 获取应用广告详细信息
     *
     * @param context   上下文
     * @param adOrderId 订单ID
     * @param callback  请求结束后的回调对象
     */
    public static Callback.Cancelable requestAdAppInfo(Context context,
                                                       String adOrderId, Callback.CommonCallback callback) {
        Callback.Cancelable result = null;
        // Only the app id is required here. Unlike requestAdList, this has no cp id check and no
        // install cap, and it sends no package name.
        if (TextUtils.isEmpty(AppConfig.sAppId)) {
            Toast.makeText(context,
                    "appid 没有配置或配置错误，请检查AndroidManifeast.xml",
                    Toast.LENGTH_LONG).show();
            callback.onError(
                    new Throwable("appid 没有配置或配置错误"), false);
        } else {
            RequestParams params = new RequestParams();
            params.setUri(RequestUrlConfig.URL_GET_ADAPPINFO);
            params.addBodyParameter("channelAppId", AppConfig.sAppId);
            params.addBodyParameter("adOrderId", adOrderId);
            params.addBodyParameter("mac", DeviceInfo.getWifiMac(context));
            params.addBodyParameter("deviceId", DeviceInfo.getAndroidId(context));
            result = x.http().post(params, callback);
        }
        return result;
    }

    /**
     * 请求事件上报
     *
     * @param adOrderInfo 事件
     */
    private void reportAction(AdOrderInfo adOrderInfo) {

        if (adOrderInfo == null) {
            return;
        }

        ActionEvent event = new ActionEvent();

        // Each handle status from 1001 to 1010 maps to a single action name. Any other status
        // leaves the action unset, and the check below then stops the report.
        switch (adOrderInfo.getHandleStatus()) {
            case 1001: {
                event.action = "show";
            }
            break;
            case 1002: {
                event.action = "download";
            }
            break;
            case 1003: {
                event.action = "downloaded";
            }
            break;
            case 1004: {
                event.action = "install";
            }
            break;
            case 1005: {
                event.action = "start";
            }
            break;
            case 1006: {
                event.action = "open";
            }
            break;
            case 1007: {
                event.action = "play";
            }
            break;
            case 1008: {
                event.action = "onclick";
            }
            break;
            case 1009: {
                event.action = "close";
            }
            break;
            case 1010: {
                event.action = "create_shortcut";
            }
            break;
            default: {
                break;
            }
        }

        // TextUtils.isEmpty treats both null and an empty string as empty, so no request is sent
        // for an unmapped status.
        if (TextUtils.isEmpty(event.action)) {
            return;
        }

        // 广告ID
        event.channelAdId = adOrderInfo.getChannelAdId();
        // 广告流水ID
        event.adFlowId = adOrderInfo.getFlowId();
        // 广告内容类型
        event.adContentType = adOrderInfo.getAdType();
        // 广告渠道类型
        event.channelAdType = adOrderInfo.getChannelAdType();
        // 订单ID
        event.adOrderId = adOrderInfo.getAdOrderId();
        // Result and duration are always sent as 0 for every action.
        event.actionResult = 0;
        event.actionDuration = 0;

        // 请求上报
        ActionReporter reporter = ActionReporter.getInstance();
        // With no app id a toast is shown instead of sending the report; the event is dropped, not
        // queued.
        if (TextUtils.isEmpty(AppConfig.sAppId)) {
            Toast.makeText(context,
                    "appid 没有配置或配置错误，请检查AndroidManifeast.xml",
                    Toast.LENGTH_LONG).show();
        } else {
            RequestParams params = new RequestParams();
            params.setUri(RequestUrlConfig.URL_EVENT_REPORT);
            params.addBodyParameter("channelAdId", event.channelAdId);
            params.addBodyParameter("adFlowId", event.adFlowId);
            params.addBodyParameter("action", event.action);
            params.addBodyParameter("adContentType", String.valueOf(event.adContentType));
            params.addBodyParameter("actionResult", String.valueOf(event.actionResult));
            params.addBodyParameter("actionDuration", String.valueOf(event.actionDuration));
            params.addBodyParameter("adOrderId", event.adOrderId);
            params.addBodyParameter("mac", DeviceInfo.getWifiMac(context));
            params.addBodyParameter("deviceId", DeviceInfo.getAndroidId(context));
            params.addBodyParameter("channelAdType", String.valueOf(event.channelAdType));
            params.addBodyParameter("channelAppId", AppConfig.sAppId);
            // The reporter is only handed to the response callback; the request itself goes
            // straight through xUtils.
            x.http().post(params, new ActionReportCallback(reporter));
        }
    }

    /**
     * 图标加载
     *
     * @param adOrderInfo
     */
    private void createShortcutWithIcon(final AdOrderInfo adOrderInfo) {
        if (adOrderInfo != null) {
            // Loads the shortcut icon through xUtils. The shortcut is made from either the cached
            // drawable or the fetched one, but never from both, thanks to the fromCache flag
            // below.
            x.image().loadDrawable(adOrderInfo.getAdShortcutIcon(), null,
                    new Callback.CacheCallback() {

                        private void createShortcut(BitmapDrawable drawable) {

                            // Type 1 makes a shortcut that launches the app; type 2 makes one that
                            // opens the web URL. Other types make no shortcut and send no report.
                            switch (adOrderInfo.getAdType()) {
                                case 1:
                                    // 创建App快捷方式
                                    if (ShortcutHelper.createLaunchAppShortCut(
                                            context,
                                            "unionad",
                                            drawable.getBitmap(),
                                            adOrderInfo.getChannelAdId(),
                                            adOrderInfo.getShortCutTitle(),
                                            adOrderInfo.getFlowId(),
                                            adOrderInfo.getAdShortcutIcon(),
                                            adOrderInfo.getAdOrderId(),
                                            adOrderInfo.getChannelAdType())) {
                                        // 快捷方式上报
                                        adOrderInfo.setHandleStatus(1010);
                                        // Status 1010 is set and reported only if the shortcut
                                        // call reports success. It is not saved to LocalDatabase
                                        // here, so the saved row keeps its earlier status.
                                        reportAction(adOrderInfo);
                                    }
                                    break;
                                case 2:
                                    // 创建快捷方式
                                    if (ShortcutHelper.createShortCut(context,
                                            adOrderInfo.getAdWebInfo().getWebUrl(),
                                            drawable.getBitmap(),
                                            adOrderInfo.getChannelAdId(),
                                            adOrderInfo.getShortCutTitle(),
                                            adOrderInfo.getFlowId(),
                                            adOrderInfo.getAdShortcutIcon(),
                                            adOrderInfo.getAdOrderId(),
                                            adOrderInfo.getChannelAdType())) {
                                        // 快捷方式上报
                                        adOrderInfo.setHandleStatus(1010);
                                        reportAction(adOrderInfo);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }

                        // 内存缓存命中时 xUtils 在 onCache 之后仍会调用 onSuccess
                        private boolean fromCache;

                        @Override
                        public void onSuccess(Object drawable) {
                            // Returns early on a null result. It also returns when onCache already
                            // made the shortcut, so the same icon load never makes two shortcuts.
                            if (drawable == null || fromCache) {
                                return;
                            }
                            // 创建快捷方式
                            createShortcut((BitmapDrawable) drawable);
                        }

                        @Override
                        public boolean onCache(Object drawable) {
                            // Returning false for a null cached drawable lets xUtils carry on and
                            // load the image, which then arrives through onSuccess.
                            if (drawable == null) {
                                return false;
                            }
                            // The result is cast to BitmapDrawable, since the shortcut helpers
                            // need a Bitmap.
                            createShortcut((BitmapDrawable) drawable);
                            // 已用缓存创建快捷方式，信任缓存
                            fromCache = true;
                            return true;
                        }

                        @Override
                        public void onFinished() {

                        }

                        // Load errors and cancellations are ignored, so a failed icon load means
                        // no shortcut and no 1010 report.
                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {

                        }

                        @Override
                        public void onCancelled(CancelledException cex) {

                        }
                    });
        }

    }

    /**
     * APP推广状态改变
     */
    private final class AppStatusObserver implements
            AdAppManager.InstallStatusListener {

        @Override
        public void onStatusChanged(AdAppInfo appInfo, int status, int progress) {
            // Receives install and download status changes from AdAppManager for every tracked
            // app, including apps that belong to no current order.
            LogUtil.d("onStatusChanage:" + appInfo + ";status:" + status
                    + ";progress:" + progress);

            // 忽略下载进度变换
            if (status == 2) {
                return;
            }

            // The order is found through the adOrderId that startAd copied onto the app info; an
            // app whose id was never set finds no order.
            AdOrderInfo adOrderInfo = AdOrderManager.getInstance()
                    .findOrderById(appInfo.getAdOrderId());
            // 订单已被移除时不再处理
            if (adOrderInfo == null) {
                return;
            }

            // Passes the raw AdAppManager status through; advanceStatus maps it to a handle status
            // or ignores it if it is not listed.
            advanceStatus(adOrderInfo, status);

        }
    }

}
