/*
 * Fans download events out to registered listeners, and pauses or resumes download tasks when the
 * network type or storage mounts change. DownloadEngine does the work. NetworkStatusListener calls
 * pauseTask for each task, or resumeTasks. StorageBroadcastReceiver calls pauseTasksInDir or
 * resumeTasksInDir with the mount path. NotifyTask reads the shared instance's listener list each
 * time it runs, so listeners added later still receive events. findRecord reads from the engine's
 * store, which must be set up before it is called.
 */
package com.calvilio.union.ad.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvilio.union.ad.download.core.DownloadEngine;
import com.calvilio.union.ad.download.core.DownloadInfo;
import com.calvilio.union.ad.download.core.DownloadRunnable;
import com.calvilio.union.ad.download.model.DownloadRecord;
import com.calvilio.union.ad.managers.NetWorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xutils.common.util.LogUtil;

/**
 * 下载管理：把下载事件分发给监听者，并随网络和存储卡状态暂停、恢复下载
 */
public final class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    public Context context;
    public NetworkStatusListener networkListener;
    public StorageBroadcastReceiver storageReceiver;
    /**
     * 下载事件监听者
     */
    public List<DownloadRunnable.TaskListener> listeners = new CopyOnWriteArrayList<DownloadRunnable.TaskListener>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * No duplicate check, so adding the same listener twice delivers each event to it twice.
     */
    public void addListener(DownloadRunnable.TaskListener listener) {
        listeners.add(listener);
    }

    /**
     * 按文件名查找保存的下载记录，没有时返回 null
     */
    public static DownloadRecord findRecord(String fileName) {
        // Loads every record and scans linearly. The first record with an equal file name is
        // returned, and a record with a null file name never matches.
        for (DownloadRecord record : DownloadEngine.getInstance().store.dao.findAll()) {
            if (record.fileName != null && record.fileName.equals(fileName)) {
                return record;
            }
        }
        return null;
    }

    /**
     * 在主线程把下载事件交给每个监听者
     */
    public static class NotifyTask implements Runnable {

        private final DownloadInfo info;

        public NotifyTask(DownloadInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            // 退出后监听列表已清空
            List<DownloadRunnable.TaskListener> listeners = getInstance().listeners;
            if (listeners != null) {
                // Every listener receives the same DownloadInfo object.
                for (DownloadRunnable.TaskListener listener : listeners) {
                    listener.onEvent(info);
                }
            }
        }
    }

    /**
     * 移动网络或断网时暂停下载，切回 Wi-Fi 时恢复
     */
    public static class NetworkStatusListener implements NetWorkManager.NetworkChangeListener {

        @Override
        public void onNetWorkChanged(int networkType) {
            LogUtil.d("download onNetWorkChanged:" + networkType);
            DownloadEngine engine = DownloadEngine.getInstance();
            // Values 3, 4 and 5 are mobile types and 0 is no network, as numbered by
            // NetWorkManager; 1 and 2 are Wi-Fi and other non-mobile networks. Any value not
            // listed leaves tasks alone.
            switch (networkType) {
                case 3:
                case 4:
                case 5:
                case 0:
                case 7:
                    // pauseTask 不暂停允许移动网络下载的任务
                    if (engine.tasks != null) {
                        // Iterates a copy of the task map's values, so changes made to
                        // engine.tasks while pausing do not disturb the loop. Each task is
                        // addressed by its request URL.
                        for (DownloadRunnable task : new ArrayList<DownloadRunnable>(engine.tasks.values())) {
                            engine.pauseTask(task.getRequest().url);
                        }
                    }
                    break;
                case 1:
                case 2:
                    engine.resumeTasks();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 存储卡移除时暂停其中的下载，挂载后恢复
     */
    public static class StorageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For media broadcasts the data URI is a file URI of the mount point, so getPath gives
            // the directory whose tasks are paused or resumed.
            String path = intent.getData().getPath();
            LogUtil.d("storage " + action + ":" + path);
            if (Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action)) {
                DownloadEngine.getInstance().pauseTasksInDir(path);
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                DownloadEngine.getInstance().resumeTasksInDir(path);
            }
        }
    }
}
