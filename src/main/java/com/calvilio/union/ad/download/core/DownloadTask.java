/*
 * Plain holder of one download request's parameters. The constructor fills every field except
 * isClickIcon, which stays false until set; toString lists every field for logging.
 */
package com.calvilio.union.ad.download.core;

/**
 * 一次下载请求：地址、保存的文件名与目录、校验值和大小
 */
public class DownloadTask {

    public String url;
    public String fileName;
    /**
     * 保存目录
     */
    public String filePath;
    public String md5;
    public long size;
    public boolean isClickIcon;

    public DownloadTask(String url, String fileName, String filePath, String md5, long size) {
        this.url = url;
        this.fileName = fileName;
        this.filePath = filePath;
        this.md5 = md5;
        this.size = size;
    }

    @Override
    public String toString() {
        return "DownloadTask{url=" + url + ", fileName=" + fileName + ", filePath=" + filePath
                + ", md5=" + md5 + ", size=" + size + ", isClickIcon=" + isClickIcon + "}";
    }
}
