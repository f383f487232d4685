/*
 * Builds the endpoint addresses once, when the class loads, from a server root; setting the system
 * property after that leaves them unchanged.
 */
package com.calvilio.union.ad.config;

/**
 * 广告服务器接口地址。服务器根地址可由系统属性 union.ad.server 指定，默认为代码自带的地址。
 */
public final class RequestUrlConfig {
    public static final String SERVER = System.getProperty("union.ad.server", "http://ads.example");
    public static final String URL_GET_ADLIST = SERVER + "/adList";
    public static final String URL_GET_ADAPPINFO = SERVER + "/adAppInfo";
    public static final String URL_EVENT_REPORT = SERVER + "/eventReport";

    private RequestUrlConfig() {
    }
}
