/*
 * One download's stored fields plus a DownloadInfo that the record owns; getInfo returns that same
 * object, so status and byte counts changed through it are the values DownloadDatabase writes.
 */
package com.calvilio.union.ad.download.model;

import com.calvilio.union.ad.download.core.DownloadInfo;

import java.io.File;

/**
 * 下载记录，保存在下载数据库中，按创建时间先后排序
 */
public class DownloadRecord implements Comparable<DownloadRecord> {

    public long id;
    public String url;
    public String fileName;
    /**
     * 保存目录
     */
    public File saveDir;
    public String checksum;
    public boolean mobileAllowed;
    public int priority;
    public long startTime;
    public long elapsedTime;
    public long lastModified;
    public long createTime;

    private final DownloadInfo info = new DownloadInfo();

    public DownloadRecord(String url, String fileName, File saveDir, String checksum, long size) {
        this.url = url;
        this.fileName = fileName;
        this.saveDir = saveDir;
        this.checksum = checksum;
        // Default for new records; DownloadDao overwrites it with the stored value.
        this.createTime = System.currentTimeMillis();
        info.url = url;
        info.totalSize = size;
    }

    public DownloadInfo getInfo() {
        return info;
    }

    @Override
    public int compareTo(DownloadRecord another) {
        // Long.compare avoids the overflow that subtracting two long timestamps and casting to int
        // could cause.
        return Long.compare(createTime, another.createTime);
    }
}
