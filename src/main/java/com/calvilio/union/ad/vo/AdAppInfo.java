/*
 * Serializable record of an app ad's package: its identifiers, name, download address, checksum,
 * size and local file path, with plain accessors.
 */
package com.calvilio.union.ad.vo;

import java.io.Serializable;

/**
 * 应用广告的安装包信息
 */
public class AdAppInfo implements Serializable {
    /**
     * A fixed serial version keeps serialized copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String appId;
    private String adOrderId;
    private String name;
    private String packageName;
    private String downloadUrl;
    /**
     * The checksum is only stored here; nothing in this class compares it with a file.
     */
    private String md5;
    private long size;
    private String fileFullPath;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAdOrderId() { return adOrderId; }
    public void setAdOrderId(String adOrderId) { this.adOrderId = adOrderId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
    public String getMd5() { return md5; }
    public void setMd5(String md5) { this.md5 = md5; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getFileFullPath() { return fileFullPath; }
    public void setFileFullPath(String fileFullPath) { this.fileFullPath = fileFullPath; }

    @Override
    public String toString() {
        // toString shows only appId and packageName, so the URL, checksum and path stay out of
        // logs.
        return "AdAppInfo{appId=" + appId + ", packageName=" + packageName + "}";
    }
}
