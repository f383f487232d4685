/*
 * Builds home-screen shortcuts for ad orders by sending the launcher's install-shortcut broadcast.
 * App ads get an explicit intent to PluginLaunchActivty that carries the order data as extras. Web
 * ads get a WebActivity intent whose data URI is a redirect page carrying the target URL and the
 * order fields as query parameters. Both paths end in installShortcut, whose result tells only
 * whether the broadcast was sent, not whether a shortcut appeared.
 */
package com.calvilio.union.ad.shortcut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.calvilio.union.ad.activity.PluginLaunchActivty;
import com.calvilio.union.ad.activity.WebActivity;

import org.xutils.common.util.LogUtil;

/**
 * 桌面快捷方式
 */
public final class ShortcutHelper {

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private ShortcutHelper() {
    }

    /**
     * 创建推广应用的快捷方式，点击后打开 PluginLaunchActivty。订单参数放在 extras 中：
     * 不带 scheme 的 intent 由 PluginLaunchActivty 从 extras 读取（带 unionad scheme 的链接才从 URI 读取）
     *
     * @param host 启动页链接的 scheme (unionad)
     * @return 快捷方式广播已发出
     */
    public static boolean createLaunchAppShortCut(Context context, String host, Bitmap icon,
                                                  String adId, String title, String flowId,
                                                  String shortcutIcon, String adOrderId, int adType) {
        // The extra keys are all lower-case, and adtype is stored as an int extra rather than as
        // text.
        Intent intent = new Intent(context, PluginLaunchActivty.class);
        intent.putExtra("adid", adId);
        intent.putExtra("adflowid", flowId);
        intent.putExtra("shortcuticon", shortcutIcon);
        intent.putExtra("adorderid", adOrderId);
        intent.putExtra("adordertitle", title);
        intent.putExtra("adtype", adType);
        return installShortcut(context, intent, title, icon);
    }

    /**
     * 创建网页广告的快捷方式，点击后和开始推广时一样由 WebActivity 打开跳转地址
     *
     * @return 快捷方式广播已发出
     */
    public static boolean createShortCut(Context context, String webUrl, Bitmap icon,
                                         String adId, String title, String flowId,
                                         String shortcutIcon, String adOrderId, int adType) {
        StringBuffer bf = new StringBuffer("http://ads.example/redirect.html");
        // Only the redirect URL, the shortcut icon and the title are URI-encoded. For example, a
        // target URL containing ? and & becomes %3F and %26, so it stays a single redirectURL
        // value instead of splitting the query. The ids and the type are appended as they are.
        bf.append("?redirectURL=").append(Uri.encode(webUrl));
        bf.append("&adid=").append(adId);
        bf.append("&adflowid=").append(flowId);
        bf.append("&shortcuticon=").append(Uri.encode(shortcutIcon));
        bf.append("&adordertitle=").append(Uri.encode(title));
        bf.append("&adorderid=").append(adOrderId);
        bf.append("&adtype=").append(adType);
        // When the MAC or the Android ID is unavailable it is an empty string, which gives mac=
        // and deviceId= with no value.
        bf.append("&mac=").append(DeviceInfo.getWifiMac(context));
        bf.append("&deviceId=").append(DeviceInfo.getAndroidId(context));
        Intent intent = new Intent(context, WebActivity.class);
        intent.setData(Uri.parse(bf.toString()));
        // The raw target URL and the full redirect URL are also passed as extras, in addition to
        // the data URI.
        intent.putExtra(WebActivity.thirdUrlKey, webUrl);
        intent.putExtra(WebActivity.webUrlKey, bf.toString());
        return installShortcut(context, intent, title, icon);
    }

    private static boolean installShortcut(Context context, Intent target, String title, Bitmap icon) {
        // The legacy shortcut extras carry the target intent, the title and the bitmap icon.
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        try {
            // Any exception while sending is logged and turned into false.
            context.sendBroadcast(shortcut);
            return true;
        } catch (Exception e) {
            LogUtil.e("installShortcut.error : " + e.getMessage());
            return false;
        }
    }
}
