/*
 * Holds process-wide settings as mutable static fields; they stay null or false until assigned,
 * and nothing here checks them.
 */
package com.calvilio.union.ad.config;

/**
 * SDK 运行配置，启动时由 UnionAdSDK 填写
 */
public final class AppConfig {
    public static String sAppId;
    public static String sCpId;
    public static String sSD_FilePath;
    public static String sAppRootFilePath;
    public static boolean sIsDebug;
    public static boolean sIsTest;

    private AppConfig() {
    }
}
