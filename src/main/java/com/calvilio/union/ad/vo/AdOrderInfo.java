/*
 * Serializable ad order that Gson fills from the server by field name and that can travel in an
 * Intent. It points to an app package or a web page through its nested records. Its integer fields
 * hold codes that this class stores without interpreting.
 */
package com.calvilio.union.ad.vo;

import java.io.Serializable;

/**
 * 广告订单，由服务器下发（JSON 字段名与成员名一致），也随 Intent 传递
 */
public class AdOrderInfo implements Serializable {
    /**
     * A fixed serial version, so an order placed in an Intent reads back as the same class.
     */
    private static final long serialVersionUID = 1L;

    private String adOrderId;
    private String adOrderTitle;
    private int adType;
    private String contentId;
    private String channelAdId;
    private int channelAdType;
    private String flowId;
    private String adIcon;
    /**
     * Unlike the fields around it, this one keeps the m prefix, so its JSON key is
     * mAdHorizontalIcon and its accessors are getmAdHorizontalIcon and setmAdHorizontalIcon.
     */
    private String mAdHorizontalIcon;
    private String adShortcutIcon;
    private String shortCutTitle;
    private int installType;
    private int handleStatus;
    /**
     * isCreateShortcut and isAutoStart are ints, not booleans, so their getters return the raw
     * number.
     */
    private int isCreateShortcut;
    private int isAutoStart;
    /**
     * The nested records are Serializable as well, so the whole order can be serialized; either
     * one stays null when the JSON lacks it.
     */
    private AdAppInfo adAppInfo;
    private AdWebInfo adWebInfo;

    public String getAdOrderId() { return adOrderId; }
    public void setAdOrderId(String adOrderId) { this.adOrderId = adOrderId; }
    public String getAdOrderTitle() { return adOrderTitle; }
    public void setAdOrderTitle(String adOrderTitle) { this.adOrderTitle = adOrderTitle; }
    public int getAdType() { return adType; }
    public void setAdType(int adType) { this.adType = adType; }
    public String getContentId() { return contentId; }
    public void setContentId(String contentId) { this.contentId = contentId; }
    public String getChannelAdId() { return channelAdId; }
    public void setChannelAdId(String channelAdId) { this.channelAdId = channelAdId; }
    public int getChannelAdType() { return channelAdType; }
    public void setChannelAdType(int channelAdType) { this.channelAdType = channelAdType; }
    public String getFlowId() { return flowId; }
    public void setFlowId(String flowId) { this.flowId = flowId; }
    public String getAdIcon() { return adIcon; }
    public void setAdIcon(String adIcon) { this.adIcon = adIcon; }
    public String getmAdHorizontalIcon() { return mAdHorizontalIcon; }
    public void setmAdHorizontalIcon(String mAdHorizontalIcon) { this.mAdHorizontalIcon = mAdHorizontalIcon; }
    public String getAdShortcutIcon() { return adShortcutIcon; }
    public void setAdShortcutIcon(String adShortcutIcon) { this.adShortcutIcon = adShortcutIcon; }
    public String getShortCutTitle() { return shortCutTitle; }
    public void setShortCutTitle(String shortCutTitle) { this.shortCutTitle = shortCutTitle; }
    public int getInstallType() { return installType; }
    public void setInstallType(int installType) { this.installType = installType; }
    public int getHandleStatus() { return handleStatus; }
    public void setHandleStatus(int handleStatus) { this.handleStatus = handleStatus; }
    public int getIsCreateShortcut() { return isCreateShortcut; }
    public void setIsCreateShortcut(int isCreateShortcut) { this.isCreateShortcut = isCreateShortcut; }
    public int getIsAutoStart() { return isAutoStart; }
    public void setIsAutoStart(int isAutoStart) { this.isAutoStart = isAutoStart; }
    public AdAppInfo getAdAppInfo() { return adAppInfo; }
    public void setAdAppInfo(AdAppInfo adAppInfo) { this.adAppInfo = adAppInfo; }
    public AdWebInfo getAdWebInfo() { return adWebInfo; }
    public void setAdWebInfo(AdWebInfo adWebInfo) { this.adWebInfo = adWebInfo; }

    @Override
    public String toString() {
        // Lists only the ID, type, title and handle status, leaving the nested records out of
        // logs.
        return "AdOrderInfo{adOrderId=" + adOrderId + ", adType=" + adType + ", title=" + adOrderTitle
                + ", handleStatus=" + handleStatus + "}";
    }
}
