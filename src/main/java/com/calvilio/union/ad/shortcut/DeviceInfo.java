/*
 * Returns device identifiers as strings, the Wi-Fi MAC and the Android ID, giving an empty string
 * instead of null whenever the system supplies nothing.
 */
package com.calvilio.union.ad.shortcut;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * 设备标识：WiFi MAC 与 Android ID
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getMacAddress(Context context) {
        // The Wi-Fi service is looked up on the application context; a null manager or a null
        // connection info falls through to the empty result.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * Alias of getMacAddress.
     */
    public static String getWifiMac(Context context) {
        return getMacAddress(context);
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Alias of getDeviceId.
     */
    public static String getAndroidId(Context context) {
        return getDeviceId(context);
    }
}
