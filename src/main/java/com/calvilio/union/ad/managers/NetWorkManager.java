/*
 * Classifies the active connection into a numeric network type, caches it in networkType, and
 * tells listeners when it changes. Callers set context and connectivityManager and register
 * networkReceiver for connectivity broadcasts. Each broadcast recomputes the type with
 * getNetworkState. isNetworkConnected and isWifiConnected read the cached value, which stays 0
 * until a broadcast changes it.
 */
package com.calvilio.union.ad.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * <p>
 * 网络状态管理
 * </p>
 * 网络类型: 0 无网络, 1 WIFI, 2 以太网等其它非移动网络, 3 2G, 4 3G, 5 4G 及以上
 */
public final class NetWorkManager {

    private static NetWorkManager instance = new NetWorkManager();

    private NetWorkManager() {

    }

    public static NetWorkManager getInstance() {
        return instance;
    }

    public Context context;

    public ConnectivityManager connectivityManager;

    public WifiManager wifiManager;

    public NetWorkBroadcastReceiver networkReceiver;

    /**
     * 当前网络类型
     */
    public int networkType;

    private List<NetworkChangeListener> listeners = new ArrayList<NetworkChangeListener>();

    /**
     * 按当前活动网络计算网络类型
     */
    public int getNetworkState() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A missing or not-yet-connected network counts as no network.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                // Example: an LTE connection returns 5 and HSPA returns 4; EDGE, or any subtype
                // not listed, falls to default and returns 3.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return 4;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return 5;
                    default:
                        // 2G 及未知制式
                        return 3;
                }
            default:
                // Any type other than Wi-Fi and mobile, such as Ethernet, returns 2.
                return 2;
        }
    }

    public boolean isNetworkConnected() {
        return networkType != 0;
    }

    /**
     * WIFI 或以太网等不计流量的网络
     */
    public boolean isWifiConnected() {
        return networkType == 1 || networkType == 2;
    }

    /**
     * 加入监听器，并立即告知当前网络类型
     */
    public void addNetWorkChangeListener(NetworkChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Called even when the listener was already registered, so the listener learns the current
        // type at once.
        listener.onNetWorkChanged(networkType);
    }

    public void removeNetWorkChangeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * 网络变化监听器
     */
    public interface NetworkChangeListener {
        void onNetWorkChanged(int networkType);
    }

    /**
     * 网络变化广播：网络类型改变时通知所有监听器
     */
    public class NetWorkBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = getNetworkState();
            LogUtil.d("onNetWorkChanged:" + networkType + "->" + type);
            // Only a real change notifies listeners; repeated broadcasts with the same type are
            // ignored.
            if (type == networkType) {
                return;
            }
            // Updated before notifying, so a listener that reads networkType or isWifiConnected
            // sees the new type.
            networkType = type;
            // Iterates a copy, so a listener can remove itself during the callback.
            for (NetworkChangeListener listener : new ArrayList<NetworkChangeListener>(listeners)) {
                listener.onNetWorkChanged(type);
            }
        }
    }
}
