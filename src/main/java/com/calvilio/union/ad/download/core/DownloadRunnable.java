/*
 * Contract for a runnable download job that exposes its stored record, its DownloadInfo, its
 * priority and state checks, and declares TaskListener for receiving DownloadInfo events.
 */
package com.calvilio.union.ad.download.core;

import com.calvilio.union.ad.download.model.DownloadRecord;

/**
 * 下载任务接口，由下载引擎提交到线程池执行
 */
public interface DownloadRunnable extends Runnable {

    /**
     * 下载状态监听
     */
    interface TaskListener {
        void onEvent(DownloadInfo info);
    }

    DownloadRecord getRequest();

    DownloadInfo getInfo();

    int getPriority();

    void pause();

    void reset();

    void markRunning();

    boolean isRunning();

    boolean isSuspended();

    boolean isDownloading();

    boolean isPaused();

    boolean isFailed();
}
