// Stand-in for the outside plug-in runtime com.cx.puse, which no package registry serves.
// It keeps only the members the SDK calls.
package com.cx.puse;

import android.content.Context;

import org.xutils.common.util.LogUtil;

/**
 * 插件运行时的应用入口，由宿主 Application 转发生命周期
 */
public final class PluginApplication {

    private static final PluginApplication APP = new PluginApplication();

    /**
     * 宿主包名，用于判断主进程
     */
    String hostPackageName;

    private PluginApplication() {
    }

    public static PluginApplication getApp() {
        return APP;
    }

    /**
     * 宿主 attachBaseContext 时调用，记录宿主包名
     */
    public void attachBaseContext(Context context, String packageName) {
        hostPackageName = packageName;
    }

    /**
     * 宿主 onCreate 时调用
     */
    public void onCreate() {
        LogUtil.d("plugin runtime created for " + hostPackageName);
    }
}
