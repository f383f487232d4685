/*
 * Mutable record of one download's status and byte counts, keyed by URL. status starts at 100
 * until it is set. copy makes a new object with the same field values; the error reference is
 * shared, not duplicated, so both objects point to one DownloadException.
 */
package com.calvilio.union.ad.download.core;

/**
 * 下载状态信息
 * 状态: 100 空闲, 101 下载中, 103 下载完成, 104 挂起, 105 取消, 106 暂停, 107 失败,
 * 108 请求下载, 112 任务已加入, 113 文件校验不一致
 */
public class DownloadInfo {

    public int status = 100;
    public String url;
    public long totalSize;
    public long downloadedSize;
    /**
     * 最近一次通知以来下载的字节数
     */
    public long recentBytes;
    public long elapsedTime;
    public DownloadException error;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public DownloadInfo copy() {
        DownloadInfo info = new DownloadInfo();
        info.status = status;
        info.url = url;
        info.totalSize = totalSize;
        info.downloadedSize = downloadedSize;
        info.recentBytes = recentBytes;
        info.elapsedTime = elapsedTime;
        info.error = error;
        return info;
    }

    @Override
    public String toString() {
        return "DownloadInfo{status=" + status + ", url=" + url + ", totalSize=" + totalSize
                + ", downloadedSize=" + downloadedSize + ", recentBytes=" + recentBytes
                + ", elapsedTime=" + elapsedTime + ", error=" + error + "}";
    }
}
